/*
 * Lets the user create a named away message, or pick, edit and delete saved ones, kept in the IM
 * settings page as XML: user, then aolAwayMessages, then message elements with a name attribute
 * and CDATA data. The constructor loads the settings page first, then builds the panel, which in
 * edit mode reads the saved messages into a combo box. OK writes the text back and saves, Delete
 * removes the selected entry and saves without closing, and Cancel only closes. After the dialog
 * closes, callers read wasCancelled, wasItemDeleted and the name and text getters. Every read or
 * change of the settings document is synchronized on that document.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

public class AwayMessageDialog extends JDialog {

 static Log log = LogFactory.getLog("com.pelnono.programs.phone");
 
 private static final String MESSAGE_NAME_KEY = "IM.Label.MessageName";
 private static final String AWAY_MESSAGE_KEY = "IM.Label.AwayMessage";
 private static final String ACTION_CANCEL = "AwayMsgDialog.Cancel";
 private static final String ACTION_SAVE = "AwayMsgDialog.Save";
 private static final String ACTION_DELETE = "AwayMsgDialog.Delete";

 private static final String AOL_AWAY_EL = "aolAwayMessages";
 private static final String DATA_EL = "data";
 private static final String MESSAGE_EL = "message";
 private static final String NAME_ATTR = "name";
 private static final String USER_EL = "user";

 private AwayMessagePanel awayMessagePanel = null;
 /**
  * Only CancelAction sets this to true and only OKAction sets it to false, so it starts out false.
  */
 private boolean cancelled = false;
 /**
  * Set by DeleteAction so the caller can tell that the saved list changed even though the dialog
  * stayed open.
  */
 private boolean itemDeleted = false;
 protected Phone binder = null;
 private boolean newMessage = false;
 private Page settingsPage = null;

 public AwayMessageDialog(Phone binder, Frame owner, String title, boolean modal, boolean newMessage) {
  super(owner, title, modal);
  this.binder = binder;
  this.newMessage = newMessage;
  init(newMessage);
 }

 boolean getNewMessage() {
  return this.newMessage;
 }

 Page getSettingsPage() {
  return this.settingsPage;
 }

 private void init(boolean newMessage) {
  log.debug(new StringBuffer().append("binder is:").append(binder)
			  .toString());
  settingsPage = binder.getPage("data/Settings/IM",
			  "data/Settings");
  // A failed load is logged, and the dialog is still built from whatever the page holds.
  if (!settingsPage.isLoaded()) {
   try {
    settingsPage.load();
   } catch (Exception e) {
    log.error("Error loading settings page", e);
   }
  }
  setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  // Must follow the settings-page lookup, because the panel reads the page in its constructor when
  // editing.
  awayMessagePanel = new AwayMessagePanel(this, newMessage);
  getContentPane().add(awayMessagePanel);
  // Make the OK button the dialog's default button
  getRootPane().setDefaultButton(awayMessagePanel.getOKButton());
 }

 public boolean wasCancelled() {
  return cancelled;
 }

 void setCancelled(boolean state) {
  this.cancelled = state;
 }

 public boolean wasItemDeleted() {
  return itemDeleted;
 }

 void setItemDeleted(boolean state) {
  this.itemDeleted = state;
 }


 public String getMessageName() {
  return awayMessagePanel.getMessageName();
 }

 public String getAwayMessage() {
  return awayMessagePanel.getAwayMessage();
 }


 public JComboBox getComboBox() {
  return awayMessagePanel.getComboBox();
 }

 static class AwayMessagePanel extends JPanel implements ItemListener {
  private JTextField messageNameField;
  private JComboBox nameComboBox;
  private JTextField messageField;
  private JTextArea inviteeField;
  private JButton okButton;
  private BuddyInfo[] buddies;
  private ArrayList sessionList;
  private String initialChatRoomName;
  private boolean newMessage = true;
  private Vector messageVector;
  private ChatPanel chatPanel;
  private final AwayMessageDialog dialog;

  public AwayMessagePanel(AwayMessageDialog dialog, boolean newMessage) {
   this.dialog = dialog;
   this.buddies = null;
   this.sessionList = null;
   this.initialChatRoomName = null;
   this.newMessage = true;
   this.messageVector = null;
   this.chatPanel = null;
   this.newMessage = newMessage;
   if (!newMessage) {
    messageVector = new Vector();
    log.debug(new StringBuffer().append("settingsPage=").append(dialog.settingsPage)
				.toString());
    Document theDoc = dialog.getSettingsPage().getPageData();
    // Locks the same document object that OKAction and DeleteAction lock while changing it.
    synchronized (theDoc) {
     Element root = theDoc.getRootElement();
     Element msgsEl = root.getChild(USER_EL).getChild(
				     AOL_AWAY_EL);
     // With no saved-message container, the combo offers one entry, the catalog's default name and
     // text; it reaches the document only if OK is pressed.
     if (msgsEl == null) {
      messageVector.add(dialog.new MessageInfo(dialog.binder.getMessage("IM.Label.DefaultAway"), 
            dialog.binder.getMessage("IM.DefaultAwayMsg")));
     } else {
      List messages = msgsEl.getChildren(MESSAGE_EL);
      int size = messages.size();
      Element msgEl = null;
      String name = null;
      String message = null;
      for (int i = 0; i < size; i++) {
       msgEl = (Element) messages.get(i);
       name = msgEl.getAttributeValue(NAME_ATTR);
       // JDOM returns null here when a message has no data child.
       message = msgEl.getChildText(DATA_EL);
       log.debug(new StringBuffer().append("name=").append(name)
				   .toString());
       log.debug(new StringBuffer().append("message=").append(message)
				   .toString());
       messageVector.add(dialog.new MessageInfo(name, message));
      }
     }
    }
   }
   initUI();
  }

  private void initUI() {
   this.setLayout(new BorderLayout(5, 5));

   JPanel namePanel = new JPanel();
   namePanel.setLayout(new PartitionLayout(true, "p,p", 2));
   namePanel.add(new JLabel(dialog.binder.getMessage(MESSAGE_NAME_KEY)));
   // New mode shows a free-text name field; edit mode shows a fixed choice of the saved names.
   if (newMessage) {
    messageNameField = new JTextField(25);
    namePanel.add(messageNameField);
   } else {
    nameComboBox = new JComboBox(messageVector);
    nameComboBox.setEditable(false);
    nameComboBox.addItemListener(this);
    nameComboBox.setSelectedIndex(0);
    namePanel.add(nameComboBox);
   }

   JPanel messagePanel = new JPanel();
   messagePanel.setLayout(new PartitionLayout(true, "p,r", 2));
   messagePanel.add(new JLabel(dialog.binder.getMessage(AWAY_MESSAGE_KEY)));

   chatPanel = new ChatPanel(dialog.binder.getChatUIMgr(), true);

   messagePanel.add(chatPanel);

   JPanel buttonPanel = new JPanel();
   buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
   OKAction okAction = new OKAction(dialog);
   dialog.binder.registerAction(ACTION_SAVE, okAction);
   okButton = new JButton(okAction);

   CancelAction cancelAction = new CancelAction(dialog);
   dialog.binder.registerAction(ACTION_CANCEL, cancelAction);
   JButton cancelButton = new JButton(cancelAction);

   buttonPanel.add(okButton);

   if (!newMessage) {
    DeleteAction deleteAction = new DeleteAction(dialog);
    dialog.binder.registerAction(ACTION_DELETE, deleteAction);
    JButton deleteButton = new JButton(deleteAction);
    buttonPanel.add(deleteButton);
   }
   buttonPanel.add(cancelButton);
   // Escape cancels while focus is anywhere inside this panel.
   registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
   
   // Mac OS convention is that cmd-. has the same action as Esc keystroke
   if (Env.isMacOS()) {
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,KeyEvent.META_MASK), WHEN_IN_FOCUSED_WINDOW);
   }
   
   // The editor is filled here rather than by the item listener, because chatPanel did not exist
   // yet when index 0 was selected.
   if (!newMessage) {
    MessageInfo msgInfo = (MessageInfo) nameComboBox.getSelectedItem();
    chatPanel.getMessageEditor().setText(chatPanel.replaceEmoticonChars(msgInfo.getMessage()));
   }
   this.add(namePanel, BorderLayout.NORTH);
   this.add(messagePanel, BorderLayout.CENTER);
   this.add(buttonPanel, BorderLayout.SOUTH);
  }

  public JComboBox getComboBox() {
   return this.nameComboBox;
  }

  public void itemStateChanged(ItemEvent e) {
   if (e.getStateChange() == ItemEvent.SELECTED) {
    MessageInfo msgInfo = (MessageInfo) nameComboBox.getSelectedItem();
    chatPanel.getMessageEditor().setText(chatPanel.replaceEmoticonChars(msgInfo.getMessage()));
   }
  }

  public JButton getOKButton() {
   return okButton;
  }

  public String getMessageName() {
   if (newMessage) {
    return messageNameField.getText();
   } else {
    Object selected = nameComboBox.getSelectedItem();
    // In edit mode the name is the selected MessageInfo's name, through its toString, or "" when
    // nothing is selected.
    return selected == null ? "" : selected.toString();
   }
  }

  public String getAwayMessage() {
   return chatPanel.getNormalizedMessage();
  }

 }

 static class OKAction extends AbstractAction {
  private final AwayMessageDialog dialog;
  
  public OKAction(AwayMessageDialog dialog) {
   this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
   Document theDoc = dialog.getSettingsPage().getPageData();
   synchronized (theDoc) {
    Element root = theDoc.getRootElement();
    Element msgsEl = root.getChild(USER_EL).getChild(
				    AOL_AWAY_EL);
    // The new element is used only when appending or creating the container; the edit branch
    // reuses the existing element.
    Element theMsgEl = new Element(MESSAGE_EL);
    theMsgEl.setAttribute(NAME_ATTR, dialog.getMessageName());
    Element dataEl = new Element(DATA_EL);
    dataEl.addContent(new CDATA(dialog.getAwayMessage()));
    theMsgEl.addContent(dataEl);
    // Edit mode updates in place: the first message whose name matches, ignoring case, has its
    // data children replaced by one new CDATA block. If no name matches, nothing changes.
    if (!dialog.getNewMessage() && msgsEl != null) {
     String theMessageName = dialog.getMessageName();
     List messages = msgsEl.getChildren(MESSAGE_EL);
     Element newDataEl = null;
     int size = messages.size();
     Element msgEl = null;
     String msgName = null;
     for (int i = 0; i < size; i++) {
      msgEl = (Element) messages.get(i);
      msgName = msgEl.getAttributeValue(NAME_ATTR);
      if (msgName.equalsIgnoreCase(theMessageName)) {
       msgEl.removeChildren(DATA_EL);
       newDataEl = new Element(DATA_EL);
       newDataEl.addContent(new CDATA(dialog.getAwayMessage()));
       msgEl.addContent(newDataEl);
       break;
      }
     }
    } else {
     // Reached in new mode, or when editing the default entry with no container yet. For example,
     // saving the default creates aolAwayMessages holding one message named with the default
     // label.
     if (msgsEl == null) {
      Element awayEl = new Element(AOL_AWAY_EL);
      awayEl.addContent(theMsgEl);
      root.getChild(USER_EL).addContent(awayEl);
     } else {
      List messages = msgsEl.getChildren(MESSAGE_EL);
      // JDOM's child list is live, so adding here appends to the document. A new name that repeats
      // an existing one becomes a second entry, and later edits and deletes match only the first.
      messages.add(theMsgEl);
     }
    }
   }
   // Saving runs after the lock is released. A failure is only logged, and the dialog still closes
   // as not cancelled.
   try {
    dialog.getSettingsPage().save();
   } catch (Exception ee) {
    log.error("Error saving settings page", ee);
   }
   dialog.setCancelled(false);
   dialog.setVisible(false);
   dialog.dispose();
  }

 }

 static class DeleteAction extends AbstractAction {
  private final AwayMessageDialog dialog;

  public DeleteAction(AwayMessageDialog dialog) {
   this.dialog = dialog;
  }
  
  public void actionPerformed(ActionEvent e) {
   Document theDoc = dialog.getSettingsPage().getPageData();
   synchronized (theDoc) {
    Element root = theDoc.getRootElement();
    Element msgsEl = root.getChild(USER_EL).getChild(
				    AOL_AWAY_EL);
    String theMessageName = dialog.getMessageName();
    // The built-in default away message cannot be deleted
    if (theMessageName.equals(dialog.binder.getMessage("IM.Label.DefaultAway")))
      return;
    List messages = msgsEl.getChildren(MESSAGE_EL);
    int size = messages.size();
    Element msgEl = null;
    String msgName = null;
    for (int i = 0; i < size; i++) {
      msgEl = (Element) messages.get(i);
      msgName = msgEl.getAttributeValue(NAME_ATTR);
      if (msgName.equalsIgnoreCase(theMessageName)) {
       // Removes the entry from the live list, and so from the document. The break matters because
       // size and later indexes are stale after removal.
       messages.remove(i);
       // Remove the current message from the combo box 
       dialog.getComboBox().removeItem(dialog.getComboBox().getSelectedItem());
       dialog.setItemDeleted(true);
       break;
      }
     }
   }
   // Saves even when no name matched; the dialog stays open for further edits or deletes.
   try {
    dialog.getSettingsPage().save();
   }catch (Exception ee) {
    log.error("Error saving settings page", ee);
   }
  }

 }

 static class CancelAction extends AbstractAction {
  private final AwayMessageDialog dialog;

  public CancelAction(AwayMessageDialog dialog) {
   this.dialog = dialog;
  }
  
  public void actionPerformed(ActionEvent e) {
    dialog.setCancelled(true);
    dialog.setVisible(false);
    dialog.dispose();
  }

 }

 /**
  * An inner class created through dialog.new. Its toString returns the name, so the combo box
  * lists message names.
  */
 class MessageInfo {
  private String name = null;
  private String message = null;

  public MessageInfo(String name, String message) {
   this.name = name;
   this.message = message;
  }

  public String toString() {
   return this.name;
  }

  public String getName() {
   return this.name;
  }

  public String getMessage() {
   return this.message;
  }

 }

}
