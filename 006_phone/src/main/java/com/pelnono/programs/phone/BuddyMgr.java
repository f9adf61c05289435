package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyEvent;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.BuddyListener;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ServiceOfflineException;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.SortedArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 *  This class controls BuddyList updating and notifying the frame.
 */
public class BuddyMgr implements BuddyListener
{

  /**
   * Logger shared with the rest of the phone program under the package name, so one logging
   * setting covers all of it.
   */
  static Log log = LogFactory.getLog("com.pelnono.programs.phone");

  /**
   * Static, and replaced by every new BuddyMgr, so the static helpers and all instances act for
   * the Phone passed in most recently.
   */
  private static Phone theProg = null;

  // element to hold buddy's address which HTML editor can parse
  private static final String ADDRESS_EL = "address";
  // element to hold buddy's im account
  private static final String IM_ACCOUNT_EL = "imAccount";
  // element to hold buddy's im account name
  private static final String IM_NAME_EL = "imName";
  // element to hold buddy's aol group name
  private static final String GROUP_EL = "group";

  private static final String CATEGORY_ATTR = "category";

  private static final String AOL = "AOL";
  private static final String PEPPER = "Pepper";

  // element to hold buddy's email address
  private static final String EMAIL_ADDRESS_EL = "emailAddress";

  // element to hold buddy's pager number
  private static final String PAGE_EL = "page";

  // element for SMS username under userDataSet
  private static final String USERNAME_EL = "userName";

  // element for aol username under userDataSet
  private static final String AOL_USER_EL = "aolName";
  // element for aol password under userDataSet
  private static final String AOL_PWD_EL = "aolPassword";
  // element for aol port under userDataSet
  private static final String AOL_PORT_EL = "aolPort";
  // element for SMS autoSignon under userDataSet
  private static final String AOL_AUTOSIGNON_EL = "aolAutoSignon";
  // element for Local autoSignon under userDataSet
  private static final String LOCAL_AUTOSIGNON_EL = "localAutoSignon";
  // element to hold buddy's sip account name
  private static final String THE_ADDRESS_EL = "theAddress";


  private static final String USER_EL = "user";

  private static final String PREFERRED_ATTR = "preferred";
  private static final String VALUE_TRUE = "true";

  private BuddyListPanel buddyListPanel = null;

  /**
   * Group name given to every SIP buddy built by makeBuddyFromElement. It is null until the first
   * BuddyMgr is constructed, so static callers running before then get SIP buddies with a null
   * group.
   */
  private static String sipGroupName = null;


  /**
   *  Creates a new BuddyMgr object.
   *
   *@param  prog Phone
   */
  public BuddyMgr(Phone prog)
  {

    theProg = prog;

    buddyListPanel = theProg.getChatUIMgr().getBuddyListPanel();

    // Set here because makeBuddyFromElement is static and reads this field rather than asking a
    // program instance.
    sipGroupName = prog.getMessage ("IM.SipBuddies");

  }

  /**
   *  Adds the buddies carried by the event to the buddy list panel.
   *
   *@param  event  the event holding the buddy or buddy list to add
   */
  public void addBuddy(BuddyEvent event) {
    if (log.isDebugEnabled() && event.getBuddy() != null)
      log.debug("\nIn addBuddy for buddy username=" + event.getBuddy().getUsername(event.getType()) +
        " displayName="+event.getBuddy().getDisplayname(event.getType()) + 
        "\n");

    NewBuddyAction nba = new NewBuddyAction(theProg);

    // An event carries either a whole list or a single buddy. A lone buddy is wrapped in a
    // one-element list so both cases share the loop below. With neither, nothing is added.
    ArrayList buddyList = event.getBuddyList();
    if (buddyList == null) {
      BuddyInfo buddy = event.getBuddy();
      if (buddy == null)
        return;
      else {
        buddyList = new ArrayList();
        buddyList.add(buddy);
      }
    }
    for (int i=0; i < buddyList.size(); i++) {
      BuddyInfo theBuddy = (BuddyInfo)buddyList.get(i);
      if (log.isDebugEnabled())
        log.debug("\nIn addBuddy for buddy username=" + theBuddy.getUsername(event.getType()) +
          " displayName="+theBuddy.getDisplayname(event.getType()) + 
          "\n");

      // Each buddy is added on its own, so a failure is logged and the rest of the list is still
      // added.
      try {
        // userAdded is false, so only the panel is updated. The chat service is not asked to add
        // the buddy.
        addTheBuddy(event.getType(), theBuddy, false);
      } catch (Exception e) {
        log.error("Error adding buddy",e);
      }
    }
  }

  /**
   * With userAdded true the chat service is told first, then the panel. If the service call
   * throws, the panel is left unchanged.
   */
  private void addTheBuddy(ChatServiceType type, BuddyInfo buddyInfo, boolean userAdded) 
    throws Exception{

    log.debug ("in addTheBuddy for " + buddyInfo);

    if (userAdded)
      ClientManager.getInstance().getChatService().addBuddy(buddyInfo);

    if (buddyListPanel != null)
      buddyListPanel.addBuddy(type, buddyInfo);

  }

  private void removeTheBuddy(ChatServiceType type, BuddyInfo buddyInfo) 
    throws Exception{

    log.debug ("in removeTheBuddy for " + buddyInfo);

    // Removes the buddy from every chat service, not only the one named by type, before it leaves
    // the panel.
    ClientManager.getInstance().getChatService().removeBuddy(
        ChatServiceType.ALL_SERVICES, buddyInfo);

    if (buddyListPanel != null)
      buddyListPanel.removeBuddy(type, buddyInfo, true);

  }


  /**
   *  Handles a buddy going offline.
   *
   *@param  event the buddy event
   */
  public void offline(BuddyEvent event)
  {
    log.debug("Got buddy-offline for buddyName: "
        + event.getBuddy().getUsername(event.getType()));

    // The chat UI manager hears of the change before the buddy list panel.
    theProg.getChatUIMgr().buddyOffline(event);
    if (buddyListPanel != null)
      buddyListPanel.offline(event);
  }


  /**
   *  Handles a buddy coming online.
   *
   *@param  event the buddy event
   */
  public void online(BuddyEvent event)
  {

    log.debug("Got buddy-online for buddyName: "
        + event.getBuddy().getUsername(event.getType()));

    theProg.getChatUIMgr().buddyOnline(event);
    if (buddyListPanel != null)
      buddyListPanel.online(event);
  }


  /**
   *  Handles a buddy becoming unavailable.
   *
   *@param  event the buddy event
   */
  public void unAvailable(BuddyEvent event)
  {

    log.debug("Got buddyUnAvailable for buddyName: "
        + event.getBuddy().getUsername(event.getType()));

    if (buddyListPanel != null)
      buddyListPanel.unAvailable(event);
  }


  /**
   *  Handles a buddy becoming available.
   *
   *@param  event the buddy event
   */
  public void available(BuddyEvent event)
  {

    log.debug("Got buddyAvailable for buddyName: "
        + event.getBuddy().getUsername(event.getType()));

    if (buddyListPanel != null)
      buddyListPanel.available(event);
  }


  /**
   * Handles a buddy status change; currently only logged.
   *
   * @param  event the buddy event
   */
  public void buddyStatusChange(BuddyEvent event)
  {
    log.debug("TODO: got buddyStatusChange for buddyName: "
        + event.getBuddy().getUsername(event.getType()));
  }


  /**
   *  Handles a buddy starting to type; currently only logged.
   *
   *@param  event the buddy event
   */
  public void typingOn(BuddyEvent event)
  {
    log.debug("TODO: got typingOn for buddy: "
        + event.getBuddy());
  }


  /**
   *  Handles a buddy stopping typing; currently only logged.
   *
   *@param  event the buddy event
   */
  public void typingOff(BuddyEvent event)
  {
    log.debug("TODO: got typingOff for buddy: "
        + event.getBuddy());
  }


  /**
   *  Removes the buddies carried by the event from the buddy list panel.
   *
   *@param  event the event holding the buddy or buddy list to remove
   */
  public void removeBuddy(BuddyEvent event)
  {
    // Same list-or-single-buddy handling as addBuddy. Unlike removeTheBuddy, only the panel is
    // changed and the chat service is not called.
    ArrayList buddyList = event.getBuddyList();

    if (buddyList == null) {
      BuddyInfo buddy = event.getBuddy();
      if (buddy == null)
        return;
      else {
        buddyList = new ArrayList();
        buddyList.add(buddy);
      }
    }

    for (int j=0; j < buddyList.size(); j++) {
      BuddyInfo theBuddy = (BuddyInfo)buddyList.get(j);

      if (buddyListPanel != null)
        buddyListPanel.removeBuddy(event.getType(), theBuddy);
    }
  }

  // Get Username for a particular ChatService from a userData page file
  static String getUsername( ChatServiceType type, 
      Page page )
  {
    String username = null;

    Document theDoc = page.getPageData();
    // Reads are done while holding the page's Document, so they cannot interleave with other code
    // that locks the same Document.
    synchronized(theDoc) {
      Element root = theDoc.getRootElement();
      if (type == ChatServiceType.AOL) {
        username = root.getChild(USER_EL).getChild(
          AOL_USER_EL).getText();
      }
      else if (type == ChatServiceType.LOCAL) {
        username = root.getChild(USER_EL).getChild( 
          USERNAME_EL).getText();
      }

    }

    return username;
  }

  // Get Password for a particular ChatService from a userData page file
  static String getPassword( ChatServiceType type, 
      Page page )
  {
    String pwd = null;

    Document theDoc = page.getPageData();
    synchronized(theDoc) {
      Element root = theDoc.getRootElement();
      if (type == ChatServiceType.AOL) {
        String roastedPwd = root.getChild(USER_EL).getChild(
          AOL_PWD_EL).getText();

        if (roastedPwd != null)
          pwd = roastedPwd;
      }
    }

    return pwd;
  }

  // Get port for a particular ChatService from a userData page file
  static String getPort( ChatServiceType type, 
      Page page )
  {
    String port = null;

    Document theDoc = page.getPageData();
    synchronized(theDoc) {
      Element root = theDoc.getRootElement();
      if (type == ChatServiceType.AOL) {
        Element aolPort = root.getChild(USER_EL).getChild(
          AOL_PORT_EL);
        if (aolPort != null) 
          port = aolPort.getText();
      }
    }

    return port;
  }

  /**
   * Only a case-insensitive "true" enables auto sign-on. Empty, "false" and any other text give
   * false. Types other than AOL and LOCAL are logged and give false.
   */
  static boolean getAutoSignOnEnabled( ChatServiceType type, Page page)
  {
    String autoSignOnString = null, autoSignOnEl = null;
    if (type == ChatServiceType.AOL) {
      autoSignOnEl = AOL_AUTOSIGNON_EL;
    }
    else if (type == ChatServiceType.LOCAL) {
      autoSignOnEl = LOCAL_AUTOSIGNON_EL;
    }
    else {
      log.error("Unsupported chat service type - " + type);
      return false;
    }

    Document theDoc = page.getPageData();
    synchronized(theDoc) {
      Element root = theDoc.getRootElement();

      autoSignOnString = root.getChild( USER_EL).getChild(autoSignOnEl).getText();
      if (autoSignOnString == null || autoSignOnString.equalsIgnoreCase("false")) 
        return false;
      else if (autoSignOnString.equalsIgnoreCase("true"))
        return true;

      return false;
    }
  }


   /**
   *  Gets the buddy groups for the buddies in a specified page. 
   *  The result may not neccesarily be the complete set of Buddies that is resident on the IM server.
   *  However, it is the BuddyList that we are obtaining from a single source.
   *
   *@param  sectionPage A <code>Page<code>
   *@param  prog the program
   *@return HashMap of group name to the buddies in that group
   *@see BuddyInfo
   *@see Page
   */
  public static HashMap getGroups( Page sectionPage, AbstractPepperProgram prog)
  {
    return getGroups(makeBuddyInfoArray(sectionPage, prog));
  }


  /**
   * Sort buddies by groups. The keys of the hashmap are the group names. The values
   * of the hashmap are SortedArrayLists, one for each group, containing the BuddyInfo
   * objects of all the buddies in that group.
   *
   * @param buddyInfoArray BuddyInfo[] specifies all the Buddies for which groups need to be constructed
   * @return HashMap specifies Groups for the Buddies in the array
   * @see BuddyInfo
   */
  public static HashMap getGroups(BuddyInfo[] buddyInfoArray)
  {

	// group -> list of Buddies 
    HashMap groupHash = new HashMap();

    BuddyInfo buddyInfo = null;
    ArrayList buddies = null;

    String groupName = null;
    // loop through buddy info's and create groupHash

    for(int i=0; i < buddyInfoArray.length; i++) {
      buddyInfo = buddyInfoArray[i];

      groupName = buddyInfo.getGroup(ChatServiceType.AOL);
      if (groupName == null) 
        groupName = buddyInfo.getGroup(ChatServiceType.SIP);
      if (groupName == null) 
        groupName = buddyInfo.getGroup(ChatServiceType.LOCAL);

      if (groupName != null) {
        // The first buddy of a group creates that group's list. Later buddies join the existing
        // list.
        buddies = (SortedArrayList)groupHash.get(groupName);
        if (buddies == null){
          buddies = new SortedArrayList();
          buddies.add(buddyInfo);

          groupHash.put(groupName, buddies);
        }
        else {
           buddies.add(buddyInfo);
        }
      }
    }

    return groupHash;
  }
    

  /**
   * Maps each valid buddy's username for the given type to its BuddyInfo. Buddies with a null or
   * blank name for that type are skipped. If two buddy elements share a username, the later one
   * replaces the earlier.
   */
  public static HashMap getBuddies(Page page, ChatServiceType type, 
      AbstractPepperProgram prog)
  {
    HashMap buddyMap = new HashMap();

    Document theDoc = page.getPageData();
    synchronized(theDoc) {
      Element root = theDoc.getRootElement();
      List buddies = root.getChildren("buddy");
      BuddyInfo buddy = null;
      Element buddyEl = null;
      boolean validImName = false;
      String username = null;
      for (int i=0; i < buddies.size(); i++) {
        buddy = new BuddyInfo();
        buddyEl = (Element)buddies.get(i);
        validImName = makeBuddyFromElement(buddyEl, buddy, prog);
        username = buddy.getUsername(type);
        if (validImName && username != null && !username.trim().equals("")) {
          log.debug("adding to initial buddyList, buddy=" + buddy.getId());

          buddyMap.put(username, buddy);
        }
      }
    }
    return buddyMap;
  }

   /**
   *  Gets BuddyList corresponding to a specified page. 
   *  The result may not neccesarily be the complete set of Buddies that is resident on the IM server.
   *  However, it is the BuddyList that we are obtaining from a single source.
   *
   *@param  page A <code>Page<code>
   *@param  prog the program
   *@return BuddyInfo[] of the valid buddies in the page
   *@see BuddyInfo
   *@see Page
   */
  public static BuddyInfo[] makeBuddyInfoArray(Page page, AbstractPepperProgram prog)
  {
    // Valid buddies keep the order of their buddy elements in the page.
    ArrayList result = new ArrayList();

    Document theDoc = page.getPageData();
    synchronized(theDoc) {
      Element root = theDoc.getRootElement();
      List buddies = root.getChildren("buddy");
      BuddyInfo buddy = null;
      Element buddyEl = null;
      boolean validImName = false;
      for (int i=0; i < buddies.size(); i++) {
        buddy = new BuddyInfo();
        buddyEl = (Element)buddies.get(i);
        validImName = makeBuddyFromElement(buddyEl, buddy, prog);
        if (validImName) {
          log.debug("adding to initial buddyList, buddy=" + buddy.getId());

          result.add(buddy);
        }
      }
    }
    return (BuddyInfo[])result.toArray(new BuddyInfo[result.size()]);
  }


  /**
   * Fills buddy from a buddy element and returns true only for type "SIP". For other types the
   * buddy is left untouched. The id attribute becomes the username and the id, and the display
   * name falls back to it when displayName is missing or empty.
   */
  public static boolean makeBuddyFromElement(Element buddyEl, BuddyInfo buddy, AbstractPepperProgram prog)
  {
    ChatServiceType type = null;

    boolean found = false;

    String typeString = buddyEl.getAttributeValue("type");
    if (typeString.equals("SIP")) {
      String userName = buddyEl.getAttributeValue("id");
      String displayName = userName;

      type = ChatServiceType.SIP;

      Element displayNameEl = buddyEl.getChild("displayName");
      if (displayNameEl != null) {
        String val = displayNameEl.getText();
        if (val != null && !val.equals(""))
          displayName = val;        
      }

      buddy.setUsername(type, userName);
      buddy.setDisplayname(type, displayName);
      // Every SIP buddy is put in the one group named by sipGroupName, whatever group the page may
      // hold.
      buddy.setGroup(type, sipGroupName);
      buddy.setId(BuddyInfo.makeBuddyId(type,userName));

      found = true;
    }

    return found;
  }
  

  /**
   * Reads the page's root element as a single buddy and keeps the chat service in step with it by
   * SIP username. A buddy with a blank or missing name is ignored.
   */
  void buddyPageModified (Page page) {
    BuddyInfo modifiedBuddy = new BuddyInfo();
    Document theDoc = page.getPageData();
    synchronized (theDoc) {
      makeBuddyFromElement(theDoc.getRootElement(), modifiedBuddy, theProg);
    }

    String username = modifiedBuddy.getUsername(ChatServiceType.SIP);
    String groupname = modifiedBuddy.getGroup(ChatServiceType.SIP);

    if (username == null || username.trim().equals("")) 
      return;

    if (log.isDebugEnabled())
      log.debug("chatProvider is:" + ClientManager.getInstance().getChatService());
    BuddyInfo buddy = ClientManager.getInstance().getChatService().
      getBuddyFromName(ChatServiceType.SIP, username);
    // A known buddy is replaced only when its group differs. It is removed first and then added
    // with userAdded true, so both the chat service and the panel hold the new group.
    if (buddy != null) { // must be a group change
      String currentGroupName = buddy.getGroup(ChatServiceType.SIP);
      try {
        if (currentGroupName == null ? groupname != null : !currentGroupName.equals (groupname)) {
          removeTheBuddy(ChatServiceType.SIP, buddy);
          addTheBuddy(ChatServiceType.SIP, modifiedBuddy, true);
        }
        
      } catch (Exception e) {
        log.error("Error changing buddy group", e);
      }
    }
    else {  
      try {
        addTheBuddy(ChatServiceType.SIP, modifiedBuddy, true);
      }
      catch (ServiceOfflineException soe){
      }
      catch (Exception eb){
        log.error("Error adding buddy", eb);
      }
    }

  }

  /**
   * Looks up the live buddy by SIP username so the object removed is the one the chat service
   * holds, not the copy built from the page.
   */
  void buddyPageRemoved (Page page) {
    BuddyInfo modifiedBuddy = new BuddyInfo();

    Document theDoc = page.getPageData();
    synchronized (theDoc) {
      makeBuddyFromElement(theDoc.getRootElement(), modifiedBuddy, theProg);
    }

    String username = modifiedBuddy.getUsername(ChatServiceType.SIP);
    if (username == null || username.trim().equals("")) 
      return;

    BuddyInfo buddy = ClientManager.getInstance().getChatService().
      getBuddyFromName( ChatServiceType.SIP, username);
    if (buddy != null) {
      try {
        removeTheBuddy(ChatServiceType.SIP, buddy);
      }
      catch (ServiceOfflineException soe){
      }
      catch (Exception e) {
        log.error("Error removing buddy", e);
      }
    }
    else{
      log.debug("Info:Buddy does not exist with ChatService buddy=" + buddy);
    }

  }

}
