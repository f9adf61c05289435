package com.pelnono.programs.mailwriter;

import com.pelnono.platform.mail.MailAccount;
import com.pelnono.platform.mail.MailException;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.Section;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runnable that downloads unseen messages from the account's incoming INBOX, creates one page per
 * message under data/Messages, and records each message's UID so that later runs skip it.
 */
public class MailRetriever implements Runnable
{
  private static final String CONNECTING_KEY = "Status.Connecting";
  private static final String CONFIG_ERROR_MSG_KEY = "Message.ConfigError";
  private static final String OPENING_KEY = "Status.Opening";
  private static final String OPEN_ERROR = "Status.UnableToOpen";
  private static final String GETTING_MESSAGES_KEY = "Status.GettingMessages";
  private static final String GETTING_MESSAGE_KEY = "Status.GettingMessage";
  private static final String CLOSING_KEY = "Status.Closing";
  private static final String NO_MESSAGE_UIDS_KEY = "Status.UnableToGetUIDS";
  private static final String NO_MESSAGE_UID_KEY = "Status.UnableToGetUID";
  private static final String INBOX_NAME = "INBOX";


  private AbstractPepperProgram theProg = null;
  private MailAccount account = null;


  static Log log = LogFactory.getLog("com.pelnono.programs.mailwriter");


  public MailRetriever(AbstractPepperProgram theProg, MailAccount account)
  {
    this.theProg = theProg;
    this.account = account;
  }


  public void run()
  {
    Store store = null;
    Folder inbox = null;
    Vector uidList = null;
    String host = account.getIncomingServer().getHost();
    String username = account.getIncomingServer().getUsername();

    // Connect to mail server
    try
    {
      theProg.getGSP().writeStatus(theProg.getMessageCatalog().getMessage(CONNECTING_KEY, host), true, false);
      store = MailUtils.connectToIncoming(account);
    }
    catch (AuthenticationFailedException afExc)
    {
      // Nothing is open yet at this point, so returning here leaves nothing to close.
      MailUtils.displayBadLoginDialog(account);
      return;
    }
    catch (MailException mExc)
    {
      MailUtils.handleMailException(mExc, account);
      return;
    }
    catch (MessagingException mExc)
    {
      MailUtils.handleMessagingException(mExc, account, true);
      return;
    }

    // Open the inbox
    try
    {
      theProg.getGSP().writeStatus(theProg.getMessageCatalog().getMessage(OPENING_KEY, username), true, false);
      inbox = store.getFolder(INBOX_NAME);
      inbox.open(Folder.READ_WRITE);
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
      try
      {
        store.close();
      }
      catch (MessagingException closeExc)
      {
        log.error("Error closing store", closeExc);
      }
      theProg.writeStatus(theProg.getMessageCatalog().getMessage(OPEN_ERROR, username), true);
      return;
    }

    // Load the UIDL file
    uidList = loadUIDList(username, host);

    // Retrieve the messages
    try
    {
      // get all the messages
      Message[] messages = inbox.getMessages();

      // whittle off the ones we've already seen
      theProg.getGSP().writeStatus(theProg.getMessage(GETTING_MESSAGES_KEY), true, false);
      Vector newMessages = getNewMessageList(uidList, messages, inbox);

      // Set up the page
      Page newPage = null;
      boolean isPOP = (inbox instanceof POP3Folder);

      // Initialize size of progress bar
      theProg.getGSP().setProgressBarMax(newMessages.size());

      // Create a new page for each new message
      for (int i = 0, n2 = newMessages.size(); i < n2; i++)
      {
        Integer newNum = (Integer) newMessages.get(i);
        // The list holds indexes into the messages array, in ascending order, not message numbers.
        Message message = messages[newNum.intValue()];
        theProg.getGSP().writeStatus(theProg.getMessageCatalog().getMessage(GETTING_MESSAGE_KEY, (i + 1), n2) +
          ": " + message.getSubject(), true, false);
        theProg.getGSP().setProgressBarValue(i + 1);

        ClientManager.getInstance().getAddressCache().update(message.getReplyTo());

        try
        {
          newPage = theProg.createNewPage("data/Messages", "data/" + System.currentTimeMillis(),
                                          "", "mimemessage", message, false, false);
          newPage.unload();

          if (!account.getLeaveOnServer())
          {
            message.setFlag(Flags.Flag.DELETED, true);
          }

          // Lets the POP3 message release its cached content once its page has been written.
          if (isPOP)
          {
            ((POP3Message) message).invalidate(true);
          }
          // The UID is recorded only after the page was created, so a message whose page creation
          // throws stays unrecorded and is offered again on the next run.
          addUID(uidList, message, inbox);
        }
        catch (Exception ex)
        {
          log.error("Error creating page", ex);
        }
      }
    }
    catch (Exception ex)
    {
      log.error("Error reading messages", ex);
    }

    // The library page is synced once after the loop, even if retrieval failed.
    try
    {
      // Get the "Messages" library page
      Section section = theProg.getSection("data/Messages");
      Page sectionPage = section.getSectionPage();

      // Sync the library page
      theProg.getPageMgr().modify(sectionPage, true);
    }
    catch (Exception e)
    {
      log.error("Unable to update library page", e);
    }

    // The refresh is queued onto the Swing event thread, because this method runs on a worker
    // thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        theProg.refreshCurrentPage();
      }
    });

    // Close the inbox, and the store.
    try
    {
      theProg.writeStatus(theProg.getMessage(CLOSING_KEY), true);
      // Passing true expunges the messages flagged DELETED above, so when the account does not
      // leave mail on the server, those messages are removed only at this point.
      inbox.close(true);
      store.close();
    }
    catch (Exception ex)
    {
      log.error("Error closing inbox", ex);
    }

    // Save the UIDL file
    try
    {
      // The UID list is saved even when reading messages failed part way, so every message that
      // did get a page is still remembered.
      saveUIDList(uidList, username, host);
    }
    catch (Exception ex)
    {
      log.error("Error saving UID list", ex);
    }

    // finished with job
    theProg.writeStatus("", true);
  }


  /**
   * Loads a list of UID's for the user
   * @param username String Username
   * @param host The host name
   * @return Vector A list of string UIDS
   */
  private Vector loadUIDList(String username, String host)
  {
    // Look for the UIDL file in the project folder
    File uidlFile = new File(theProg.getBaseDirPath(), "UIDL" + username.hashCode() + host.hashCode());

    // The file name joins the two hash codes, e.g. hashes 42 and -7 give "UIDL42-7". Any read
    // failure yields an empty list, which makes every message on the server count as new.
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(uidlFile);
      BufferedInputStream bis = new BufferedInputStream(fis, 16 * 1024);
      ObjectInputStream ois = new ObjectInputStream(bis);
      Vector uidList = (Vector) ois.readObject();
      ois.close();
      return uidList;
    }
    catch (FileNotFoundException fnfe)
    {

      // ok if doesn't exist...is probably first time downloading from this host/user
      return new Vector();
    }
    catch (IOException ioe)
    {
      return new Vector();
    }
    catch (ClassNotFoundException cnfe)
    {
      // this should never happen...
      return new Vector();
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException closeExc)
        {
          log.error("Error closing UID list file", closeExc);
        }
      }
    }
  }


  /**
   * Takes a UID list and saves it to the filesystem
   * @param uidList
   */
  private void saveUIDList(Vector uidList, String username, String host) throws IOException
  {
    File uidlFile = new File(theProg.getBaseDirPath(), "UIDL" + username.hashCode() + host.hashCode());
    FileOutputStream fos = new FileOutputStream(uidlFile);
    try
    {
      ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos, 16 * 1024));
      oos.writeObject(uidList);
      oos.close();
    }
    finally
    {
      fos.close();
    }
  }


  /**
   * Returns a list of Integers that index those messages that everything in
   * the messages array tat are not in the uidlist
   *
   * (e.g. given a uidlist String("hi"), and a messages array which equals
   *  {Object to String("boy"), Object to string ("momma"), Object to
   *  string("hi")}) would return Integer(0), Integer(1) as these are the
   *  indexes of those messages in the messages array that are not in the
   *  uidlist.)
   * @param uidList A list of UID'S
   * @param messages An array of Messages
   * @return Vector A list of Integers that index those messages not in the
   *         uidlist
   */
  private Vector getNewMessageList(Vector uidList, Message[] messages, Folder inbox)
  {
    Vector newMessageList = new Vector();
    String uid = null;

    try
    {
      FetchProfile fp = new FetchProfile();
      fp.add(UIDFolder.FetchProfileItem.UID);
      // UIDs are fetched for all messages in one batch before the per-message lookups. If this
      // batch fails, an empty list is returned and nothing is downloaded this run.
      inbox.fetch(messages, fp);
    }
    catch (Exception e)
    {
      theProg.writeStatus(theProg.getMessage(NO_MESSAGE_UIDS_KEY));
      return newMessageList;
    }

    for (int i = 0, n = messages.length; i < n; i++)
    {
      try
      {
        uid = getUID(inbox, messages[i]);
      }
      catch (Exception e)
      {
        // A message whose UID lookup throws is skipped, not downloaded.
        theProg.writeStatus(theProg.getMessage(NO_MESSAGE_UID_KEY));
        continue;
      }

      // A null UID comes from a folder that is neither POP3 nor IMAP, and such messages are never
      // treated as new.
      if (uid != null && !uidList.contains(uid))
      {
        // only messages not downloaded before are new
        newMessageList.addElement(new Integer(i));
      }
    }
    return newMessageList;
  }


  /**
   * Adds the UID for the message to the known messages list
   * @param uidList A Vector of UID's
   * @param message The message whose UID is added
   * @param inbox The folder holding the message
   */
  private void addUID(Vector uidList, Message message, Folder inbox)
  {
    try
    {
      uidList.addElement(getUID(inbox, message));
    }
    catch (Exception e)
    {
      log.error("Error adding UID", e);
    }
  }


  /**
   * Gets the UID for the message depending on the type of folder its in
   * @param folder
   * @param message
   */
  private String getUID(Folder folder, Message message) throws MessagingException
  {
    if (folder instanceof POP3Folder)
    {
      return ((POP3Folder) folder).getUID(message);
    }
    else if (folder instanceof IMAPFolder)
    {
      // IMAP UIDs are longs and are stored as decimal strings, so the saved list holds strings for
      // both protocols and contains() compares them with equals.
      return Long.toString(((IMAPFolder) folder).getUID(message));
    }
    else
    {
      return null;
    }
  }
}
