/*
 * Shows a dialog for starting a chat room: the user picks or types a room name, lists the people
 * to invite, and edits an invite message. The caller reads the result afterwards through
 * wasCancelled and the getters, which read straight from the inner ChatInvitePanel's components.
 * The panel builds its name control from the ChatUIMgr's chat room sessions: a plain text field
 * when there are none, otherwise an editable combo box of the sessions' display names. getInvitees
 * turns the typed names into BuddyInfo objects through the chat service's AOL lookup. The send and
 * cancel actions set the cancelled flag, then hide and dispose the dialog.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatRoomSession;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays dialog box to begin a chat room
 */
public class ChatInviteDialog extends JDialog {

static Log log = LogFactory.getLog("com.pelnono.programs.binder.im");

    /**
     * Keys looked up in the MessageCatalog for the labels, the button texts, the prefix of the
     * default room name and the default invite message.
     */
    private static final String CHAT_ROOM_NAME_KEY = "IM.ChatRoomName";
    private static final String CHAT_KEY = "IM.Chat";
    private static final String NAMES_TO_INVITE_KEY = "IM.Label.NamesToInvite";
    private static final String INVITE_MSG_KEY = "IM.Label.InviteMessage";
    private static final String INVITE_MSG_TEXT_KEY = "IM.Text.InviteMessage";
    private static final String SEND_KEY = "IM.Send";
    private static final String CANCEL_KEY = "IM.Cancel";

    /**
     * Created in init from the constructor, and every public getter delegates to it.
     */
    private ChatInvitePanel invitePanel = null;
    private boolean cancelled = true;
    protected ChatUIMgr chatUIMgr = null;
    protected MessageCatalog catalog = null;

    /**
     * Passes no initial room name and takes the catalog from the chat manager's program.
     */
    public ChatInviteDialog (ChatUIMgr chatUIMgr, BuddyInfo[] buddies, Frame parent, String title, boolean modal) {
        this(chatUIMgr, buddies, parent, title, modal, null, chatUIMgr.getProgram().getMessageCatalog());
    }

    public ChatInviteDialog (ChatUIMgr chatUIMgr, BuddyInfo[] buddies, Frame parent, String title, boolean modal, String chatRoomName, MessageCatalog catalog) {
        super(parent, title, modal);

        // chatUIMgr and catalog must be assigned before init, because the panel's constructor
        // reads both through the dialog.
        this.chatUIMgr = chatUIMgr;
        this.catalog = catalog;
        init(buddies, chatRoomName);
    }

    private void init(BuddyInfo[] buddies, String chatRoomName) {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        invitePanel = new ChatInvitePanel (this, buddies, chatRoomName);
        getContentPane().add(invitePanel);
        // Pressing Enter runs OKAction through the send button, except in a component that handles
        // Enter itself, such as the invitee text area, where it inserts a line break.
        getRootPane().setDefaultButton(invitePanel.getOKButton());
    }

    /**
     * Matches roomName exactly against the sessions' display names; returns null when nothing
     * matches or there are no sessions.
     */
    public ChatRoomSession getExistingSession(String roomName) {
        return invitePanel.getExistingSession(roomName);
    }

    /**
     * Only OKAction sets this to false. Closing the dialog from its title bar runs neither
     * action, so this stays true in that case.
     */
    public boolean wasCancelled() {
        return cancelled;
    }

    void setCancelled(boolean state) {
        cancelled = state;
    }

    /**
     * Reads whichever control the panel built; with the combo box this can be typed text that
     * names no existing session.
     */
    public String getChatRoomName() {
        return invitePanel.getChatRoomName();
    }

    public String getInviteMessage() {
        return invitePanel.getInviteMessage();
    }

    /**
     * Parses the invitee text at the moment of the call, so later edits in the field are not seen.
     */
    public BuddyInfo[] getInvitees() {
        return invitePanel.getInvitees();
    }

    // inner class to handle the actual editing
    static class ChatInvitePanel extends JPanel {
        private JTextField chatRoomNameField;
        private JComboBox nameComboBox;
        private JTextField messageField;
        private JTextArea inviteeField;
        private JButton okButton;
        private BuddyInfo[] buddies = null;
        /**
         * ChatRoomSession objects from the ChatUIMgr; anySessions tests its size, and that decides
         * whether initUI builds chatRoomNameField or nameComboBox and which of the two
         * getChatRoomName reads.
         */
        private ArrayList sessionList = null;
        private String initialChatRoomName = null;

        private final ChatInviteDialog dialog;

        public ChatInvitePanel(final ChatInviteDialog dialog_, BuddyInfo[] buddies, String chatRoomName) {
            dialog = dialog_;
            this.buddies = buddies;
            this.initialChatRoomName = chatRoomName;
            // Must be set before initUI, which reads the list through anySessions.
            this.sessionList = dialog.chatUIMgr.getChatRoomSessions();
            initUI();
        }

        private boolean anySessions() {
            return sessionList.size() > 0;
        }

        private void initUI() {
            setLayout(new BorderLayout());

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new PartitionLayout(true, "p,r,p", 2));
            messageField = new JTextField(25);

            try {
                com.pelnono.platform.program.ClientManager.getInstance().getChatService().getDisplayname(com.pelnono.platform.chat.ChatServiceType.AOL);
            }
            catch (Exception e) {
                log.error ("Error getting AOL display name", e);
            }

            JPanel namePanel = new JPanel();
            namePanel.setLayout(new PartitionLayout(true, "p,p", 2));
            namePanel.add(new JLabel(dialog.catalog.getString(CHAT_ROOM_NAME_KEY)));

            // The catalog text for CHAT_KEY followed by the current time in milliseconds, so if
            // the catalog gives "Chat" the name is "Chat" plus a long run of digits, which differs
            // between dialogs opened at different moments.
            String defaultRoomName = dialog.catalog.getString(CHAT_KEY) + System.currentTimeMillis();
            if (!anySessions()) {
                chatRoomNameField = new JTextField(25);
                if (initialChatRoomName == null) {
                    // use a default name
                    chatRoomNameField.setText(defaultRoomName);
                }
                else {
                    chatRoomNameField.setText(initialChatRoomName);
                }
                namePanel.add(chatRoomNameField);
            }
            else {
                // Collects the display names in list order as the combo box items.
                String[] sessionNames = new String[sessionList.size()];
                for (int i = 0; i < sessionList.size(); i++) {
                    sessionNames[i] = ((ChatRoomSession) sessionList.get(i)).getDisplayname();
                }
                nameComboBox = new JComboBox(sessionNames);
                if (initialChatRoomName == null) {
                    // use a default name
                    nameComboBox.insertItemAt(defaultRoomName, 0);
                    nameComboBox.setSelectedIndex(0);
                }
                else {
                    // Made editable first, so a name that matches no session is still
                    // selected by JComboBox.
                    nameComboBox.setEditable(true);
                    nameComboBox.setSelectedItem(initialChatRoomName);
                }
                nameComboBox.setEditable(true);
                namePanel.add(nameComboBox);
            }

            JPanel inviteePanel = new JPanel();
            inviteePanel.setLayout(new BorderLayout());
            // Pre-fills one buddy name per line; with null buddies the text is null and the area
            // starts empty.
            inviteeField = new JTextArea(makeString(buddies), 5, 40);
            inviteePanel.add(new JLabel(dialog.catalog.getString(NAMES_TO_INVITE_KEY)), BorderLayout.NORTH);
            inviteePanel.add(new JScrollPane(inviteeField), BorderLayout.CENTER);

            JPanel messagePanel = new JPanel();
            messagePanel.setLayout(new PartitionLayout(true, "p,p", 2));
            messagePanel.add(new JLabel(dialog.catalog.getString(INVITE_MSG_KEY)));
            messagePanel.add(messageField);
            messageField.setText(dialog.catalog.getString(INVITE_MSG_TEXT_KEY));

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            // Kept in a field so init can make it the root pane's default button.
            okButton = new JButton(new OKAction(dialog, dialog.catalog.getString(SEND_KEY)));
            CancelAction cancelAction = new CancelAction(dialog, dialog.catalog.getString(CANCEL_KEY));
            JButton cancelButton = new JButton(cancelAction);
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            // Let the escape key also do what the cancel button does
            registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                   WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            if (Env.isMacOS()) {
                // Let command-period also do what the cancel button does
                cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
                                                                                         ActionEvent.META_MASK),
                                                    WHEN_IN_FOCUSED_WINDOW);
            }

            mainPanel.add(namePanel);
            mainPanel.add(inviteePanel);
            mainPanel.add(messagePanel);

            add(mainPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * Joins the buddies' AOL display names with newlines and no trailing newline, so buddies A
         * and B give "A\nB" and an empty array gives "".
         */
        private String makeString(BuddyInfo[] buddies) {
            if (buddies == null) {
                return null;
            }
            StringBuffer results = new StringBuffer();
            for (int i = 0; i < buddies.length; i++) {
                results.append(buddies[i].getDisplayname(ChatServiceType.AOL));
                if (i < buddies.length - 1) {
                    results.append("\n");
                }
            }
            return results.toString();
        }

        public JButton getOKButton() {
            return okButton;
        }

        public String getChatRoomName() {
            if (!anySessions()) {
                return chatRoomNameField.getText();
            }
            else {
                // The combo box is editable, so the result may be typed text; getExistingSession
                // tells whether it names an open session.
                return (String) nameComboBox.getSelectedItem();
            }
        }

        /**
         * Gets the existing session, if exists.
         */
        public ChatRoomSession getExistingSession(String chatRoomName) {
            if (!anySessions()) {
                return null;
            }

            for (int i = 0; i < sessionList.size(); i++) {
                // Returns the first session whose name equals the argument exactly, comparing case
                // and spaces too.
                if (((ChatRoomSession) sessionList.get(i)).getDisplayname().equals(chatRoomName)) {
                    return (ChatRoomSession) sessionList.get(i);
                }
            }
            return null;
        }

        /**
         * Gets the invite message
         */
        public String getInviteMessage() {
            return messageField.getText();
        }

        /**
         * Gets the list of users to invite to the chat
         */
        public BuddyInfo[] getInvitees() {
            String inviteeText = inviteeField.getText();
            // Splits on newlines and commas, so "alice,bob\ncarol" gives three lookups;
            // StringTokenizer skips empty tokens, so blank lines add nothing, but spaces are kept,
            // and "alice, bob" looks up " bob".
            StringTokenizer tokenizer = new StringTokenizer(inviteeText, "\n,");
            ArrayList results = new ArrayList();
            ChatService chatService = ClientManager.getInstance().getChatService();
            String displayName = null;
            BuddyInfo buddy = null;
            while (tokenizer.hasMoreTokens()) {
                displayName = tokenizer.nextToken();
                log.info ("displayName: " + displayName);
                buddy = chatService.getBuddyFromName(ChatServiceType.AOL, displayName);
                // Names the service can't resolve are logged and dropped, so the array can be
                // shorter than the list typed, or empty, but it is never null.
                if (buddy == null) {
                    log.warn ("Could not find buddy: " + displayName);
                }
                else {
                    log.info ("Found buddy: " + buddy);
                    results.add(buddy);
                }
            }
            BuddyInfo[] buddyInfo = new BuddyInfo[results.size()];
            results.toArray(buddyInfo);
            return buddyInfo;
        }
    } // end ChatInvitePanel

    /**
     * Clears the cancelled flag before hiding, so code waiting on a modal setVisible(true) reads
     * wasCancelled as false.
     */
    static class OKAction extends AbstractAction {
        private final ChatInviteDialog dialog;

        public OKAction(final ChatInviteDialog dialog_, String text) {
            super(text);
            dialog = dialog_;
        }

        public void actionPerformed(ActionEvent e) {
            dialog.setCancelled(false);
            dialog.setVisible(false);
            dialog.dispose();
        }
    } // end OKAction


    /**
     * Sets the flag back to true, so the dialog reads as cancelled even if the flag was cleared
     * earlier.
     */
    static class CancelAction extends AbstractAction {
        private final ChatInviteDialog dialog;

        public CancelAction(final ChatInviteDialog dialog_, String text) {
            super(text);
            dialog = dialog_;
        }

        public void actionPerformed(ActionEvent e) {
            dialog.setCancelled(true);
            dialog.setVisible(false);
            dialog.dispose();
        }
    } // end CancelAction

} // end ChatInviteDialog
