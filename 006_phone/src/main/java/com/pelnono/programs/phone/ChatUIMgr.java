/*
 * Builds and drives the phone program's chat and dialing panel: a split view with the buddy list
 * on one side and a card area on the other, holding a tabbed set of chat panels and, when video is
 * on, a video card, with the buddy toolbar and, when voice is on, a dial bar across the top. As a
 * ChatListener and ChatRoomListener it turns connection, sign-on, message and room events into
 * status lines, tray icon changes and per-session ChatPanels kept in panelMap under each session
 * key, each shown under a tab. Panels are registered in the map on the calling thread, while tabs
 * are inserted and panels swapped on the event thread through SwingUtilities.invokeLater.
 * postStartupTasks must run after construction, because it creates the tray objects and the tab
 * config helper that sign-on handling and tab insertion depend on. Nested actions place calls,
 * hang up and send keypad tones on background threads so the event thread is not held up.
 */
package com.pelnono.programs.phone;

import com.pelnono.guiutils.ActionEventPopupShower;
import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PepperCardPanel;
import com.pelnono.guiutils.PepperTabPanel;
import com.pelnono.guiutils.SystemTrayAction;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.guiutils.TabButton;
import com.pelnono.guiutils.TabConfig;
import com.pelnono.guiutils.TextComponentTransferHandler;
import com.pelnono.guiutils.ToggleIconButton;
import com.pelnono.platform.chat.BuddyEvent;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.BuddySession;
import com.pelnono.platform.chat.ChatEvent;
import com.pelnono.platform.chat.ChatListener;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatRoomListener;
import com.pelnono.platform.chat.ChatRoomSession;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.chat.PhoneCallSession;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.TabConfigHelper;
import com.pelnono.platform.sharing.IMTransport;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.OSXDockHelper;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.platform.voip.VoipManager;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main UI class for im.
 *
 *
 */
public class ChatUIMgr
    extends JPanel
    implements ChatListener, ChatRoomListener
    {

        /**
         * Prefix for the trace and error log lines written by the chat room listener callbacks,
         * followed by the session's string form.
         */
        private static final String SESSION_TXT = "Called for session: ";

        /**
         * Message catalog keys, turned into display text through theProg.getMessage or the
         * program's message catalog, so each used key needs a matching catalog entry.
         */
        private static final String BUDDY_SIGNED_OFF_MSG = "IM.Text.BuddySignedOff";
        private static final String BUDDY_SIGNED_ON_MSG = "IM.Text.BuddySignedOn";
        private static final String CONNECT_ATTEMPT_MSG = "IM.Status.ConnectAttempt";
        private static final String CONNECT_FAILED_MSG = "IM.Status.ConnectFailed";
        private static final String CONNECTION_LOST_MSG = "IM.Status.ConnectLost";
        private static final String CONNECT_RETRY_MSG = "IM.Status.ConnectRetry";
        private static final String BUDDY_SIGNED_ON_AOL_KEY = "IM.Status.BuddySignedOnAOL";
        private static final String BUDDY_SIGNED_ON_LOCAL_KEY = "IM.Status.BuddySignedOnLocal";
        private static final String BUDDY_IS_AWAY_KEY = "IM.Status.BuddyAway";
        private static final String SAVE_BUDDY_KEY = "IM.SaveBuddy";
        private static final String INVITE_BUDDIES_KEY = "IM.InviteBuddies";
        private static final String AOL_KEY = "IM.AOL";
        private static final String LOCAL_KEY = "IM.Local";
        private static final String SIGNON_FAILED_KEY = "IM.Status.SignonFailed";


        private static final String CHAT_INVITE_KEY = "IM.Message.JoinChat";
        private static final String CHAT_INVITE_TITLE_KEY = "IM.Title.JoinChat";

        private static final String JOIN_CHAT_KEY = "IM.Option.JoinChat";
        private static final String DECLINE_CHAT_KEY = "IM.Option.DeclineChat";


        /**
         * Wrapped around the timestamped sign-on and sign-off notices that buddyOnline and
         * buddyOffline write into an already open chat panel.
         */
        private static final String HTML_BOLD_END_TAG = "</b>";
        private static final String HTML_BOLD_START_TAG = "<b>";

        private static final String LOG_NAME = "com.pelnono.programs.phone";

        /**
         * Background that tabSelected gives a tab when it becomes the selected one.
         */
        public static final Color TAB_COLOR = Color.blue;
        public static final Color FLASHING_TAB_COLOR = Color.red;

        /**
         * Maps each session key to its ChatPanel. It is a Collections.synchronizedMap, so single
         * get, put and remove calls are atomic, but any walk over its key set must hold the map's
         * own lock, which every iterating method in this class does.
         */
        private Map panelMap = null;
        /**
         * One tab per open session; each tab's id is the session key and its data is the
         * ChatSession, which is how a tab index is turned back into a panelMap entry.
         */
        private PepperTabPanel tabPanel = null;

        Phone theProg = null;
        /**
         * Holds the single ChatPanel on view in the chat card; displayChatPanel removes its child
         * and adds the next one.
         */
        private JPanel wrapperPanel = null;

        // indicate that user has signed on.
        private boolean aolSignedOn = false;
        /**
         * Like aolSignedOn, set by signonOK and cleared by signedOff, which returns early while
         * the flag is already false so a repeated sign-off for the same service does nothing.
         */
        private boolean localSignedOn = false;

        /**
         * Created and loaded from IMFlags.xml by initTabConfigHelper; it stays null until
         * postStartupTasks or updateTabConfig has run, and handleChatMessage reads it whenever it
         * inserts a tab.
         */
        private TabConfigHelper tabConfigHelper;
        private BuddyListPanel buddyListPanel = null;

        private JSplitPane splitPane;

        /**
         * Tray entries for the two chat services, created by initTrayObjects; setAOLIcon and
         * setLocalIcon read their ids, so those methods need initTrayObjects to have succeeded
         * first.
         */
        private SystemTrayObject aolTrayObject = null;
        private SystemTrayObject localTrayObject = null;
        ImageIcon frameBlinkIcon = null; // Icon for blinking the Pepper IM window.

        /**
         * Tray icons for the ChatServiceType.AOL service in its signed-on, signed-off and away
         * states, loaded by initUI and left null if loading throws.
         */
        ImageIcon aimIcon=null;
        ImageIcon aimIconOffline=null;
        ImageIcon aimAwayIcon=null;

        private ImageIcon localIcon = null;
        private ImageIcon localIconOffline = null;

        /**
         * Tooltips built by signonOK and handed to setAOLIcon or setLocalIcon from the runnable it
         * queues on the event thread.
         */
        String aolTrayToolTip = null;
        String localTrayToolTip = null;
        
        /**
         * Page holding buddy data, loaded or created by loadBuddyPage during postStartupTasks and
         * then passed to the buddy list panel; it stays null if both loading and creation fail.
         */
        private Page buddyPage = null;
        
        static final String BUDDY_PAGE_ID = "data/buddies";

        // the current selection index
        private int currentSelIndex = 0;

        Log log = LogFactory.getLog(LOG_NAME);

        /**
         * The editable text component inside phoneCombo, assigned by DialPanel; it stays null when
         * voice is disabled, since no DialPanel is built then.
         */
        JTextField phoneNumField = null;

        /**
         * Created in the constructor only when voice or video is enabled respectively, so either
         * may be null; hangUpAction is created later, by DialPanel.
         */
        CallAction callAction = null;
        CallAction videoCallAction = null;
        HangUpAction hangUpAction = null;

        JComboBox phoneCombo = null;

        /**
         * Popup holding the keypad, created by ShowKeypadAction; keypadButton toggles it, and
         * DialPopupMenu deselects that button when the popup hides.
         */
        DialPopupMenu dialPopupMenu = null;

        JToggleButton keypadButton = null;

        /**
         * Card container showing either the "chat" card or, when video is enabled, the "video"
         * card; showVideo switches between them by name.
         */
        PepperCardPanel cardPanel = null;

        /**
         * Canvas for video output; VideoPanel's constructor assigns it, so after initUI it refers
         * to the canvas placed inside the video card.
         */
        Canvas videoCanvas = null;

        /**
         * Fixed size returned as the preferred, minimum and maximum size of both VideoPanel and
         * VideoCanvas.
         */
        static final Dimension VIDEO_DIM = new Dimension(352, 288);
        /**
         * Set by DialPanel; HangUpAction.updateName clears its text, so the dial bar must exist
         * before updateName is called.
         */
        private JButton hangupButton = null;

        /**
         * Constructor
         * Initializes private data members and creates the UI.
         *
         * @param theProg The main Pepper overlord.
         */
        public ChatUIMgr (Phone theProg)
        {
            // The call actions are built before initUI because DialPanel, created inside initUI,
            // attaches the call button to callAction; they start out disabled here.
            this.theProg = theProg;
            this.panelMap = Collections.synchronizedMap(new HashMap());

            if (theProg.isVoiceEnabled()) {
                this.callAction = new CallAction(this, "Call", false);
                this.callAction.setEnabled(false);
            }
            if (theProg.isVideoEnabled()) {
                this.videoCallAction = new CallAction(this, "Video Call", true);
                this.videoCallAction.setEnabled(false);
            }

            initUI();
        }

        /**
         * Called when this panel is displayed to set it focus.
         */
        public void requestFocus ()
        {
            // Focus goes to the buddy tree rather than to this panel, and nothing happens while
            // the buddy list panel has not yet been created.
            if (buddyListPanel != null) {
                buddyListPanel.getTree().requestFocus();
            }
        }

        void postStartupTasks()
        {

            // Order matters: the tray objects must exist before any sign-on event updates their
            // icons, the buddy page is loaded before it is handed to the buddy list panel, and
            // initTabConfigHelper creates the helper that handleChatMessage needs when it inserts
            // the first tab.
            initTrayObjects();

            buddyPage = loadBuddyPage();
            initTabConfigHelper();

            buddyListPanel.postStartupTasks(buddyPage);

        }

        /**
         * Null until postStartupTasks has run, and also null when the page could neither be loaded
         * nor created.
         */
        public Page getBuddyPage ()
        {
            return buddyPage;
        }

        private Page loadBuddyPage ()
        {
            Page page = null;

            // Any exception from loadPage is taken to mean the page does not exist yet, so an
            // empty page is then created and saved under the same id.
            try {
                page = this.theProg.loadPage(BUDDY_PAGE_ID);
            }
            catch (Exception e) {
                try {
                	// this is new, there is no page yet, create it
					page = this.theProg.createNewPage(BUDDY_PAGE_ID, "Buddies", "default", null);
					page.save();
				}
				catch (Exception ef) {
					// When creation fails too, the error is only logged and null is returned.
					log.error("error creating page " + BUDDY_PAGE_ID, ef);
				}
            }
            return page;
        }

        /**
         * Removes the tray objects.
         */
        void destroy ()
        {
            // Need to remove all icons on AWT thread!
            SwingUtilities.invokeLater(
                                       new Runnable() {
                    // Runs on the event thread; each tray object is removed by its id, and one
                    // that was never created is skipped.
                    public void run ()
                    {
                        if (aolTrayObject != null) {
                            theProg.getGSP().getSystemTray().remove(aolTrayObject.getId());
                        }
                        if (localTrayObject != null) {
                            theProg.getGSP().getSystemTray().remove(localTrayObject.getId());
                        }
                    }
                }
                );
        }

        CallAction getCallAction()
        {
            return callAction;
        }

        CallAction getVideoCallAction()
        {
            return videoCallAction;
        }

        HangUpAction getHangUpAction()
        {
            return hangUpAction;
        }
        /**
         * Returns the Pepper object.
         */
        protected Phone getProgram ()
        {
            return this.theProg;
        }

        /**
         * Returns the buddy list panel.
         */
        public BuddyListPanel getBuddyListPanel ()
        {
            return this.buddyListPanel;
        }

        /**
         * A buddy signed on...
         * sets the online flag in the ChatPanel for certain chat panels only.
         */
        void buddyOnline (BuddyEvent event)
        {
            // Events without a session, and phone call sessions, produce neither a notice nor a
            // sound.
            if (event.getSession() == null) {
                return;
            }

            ChatSession session = event.getSession();
            
            if (session instanceof PhoneCallSession) {
            	return;
            }

            String sessionKey = session.getKey();
            if (log.isDebugEnabled()) {
                log.debug("key is: " + sessionKey);
            }

            // A notice is written only when a panel is open for the session and its online flag
            // actually changes, so a repeated online event for a buddy already shown online adds
            // no duplicate line; the sound below plays either way.
            if (this.panelMap.containsKey(sessionKey)) {
                ChatPanel panel = (ChatPanel)this.panelMap.get(sessionKey);
                if (!panel.isOnline()) {
                    panel.setOnline(true);

                    // The notice goes through handleChatMessage as an incoming, non-auto-reply
                    // message, so it can flash the tab and blink the frame like a received
                    // message.
                    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                    handleChatMessage(event.getSession(),
                                      HTML_BOLD_START_TAG + theProg.getMessage(BUDDY_SIGNED_ON_MSG) + df.format(new Date()) + HTML_BOLD_END_TAG, false, true);
                }
            }

            // Any service type other than ChatServiceType.AOL gets the local sound name.
            if (session.getType() == ChatServiceType.AOL) {
                this.theProg.getGSP().playSound("aimBuddyOnline");
            }
            else {
                this.theProg.getGSP().playSound("localBuddyOnline");
            }
        }

        /**
         * A buddy signed off...
         * sets the online flag in the ChatPanel for certain chat panels only.
         */
        void buddyOffline (BuddyEvent event)
        {

            // Same guards and flow as buddyOnline, mirrored: the notice is written only when the
            // open panel was marked online, and it is then marked offline.
            if (event.getSession() == null) {
                return;
            }
            ChatSession session = event.getSession();
            
            if (session instanceof PhoneCallSession) {
            	return;
            }

            String sessionKey = session.getKey();
            if (log.isDebugEnabled()) {
                log.debug("key is: " + sessionKey);
            }

            if (this.panelMap.containsKey(sessionKey)) {
                ChatPanel panel = (ChatPanel)this.panelMap.get(sessionKey);
                if (panel.isOnline()) {
                    panel.setOnline(false);

                    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                    handleChatMessage(event.getSession(),
                                      HTML_BOLD_START_TAG + theProg.getMessage(BUDDY_SIGNED_OFF_MSG) + df.format(new Date()) + HTML_BOLD_END_TAG, false, true);
                }
            }
            if (session.getType() == ChatServiceType.AOL) {
                this.theProg.getGSP().playSound("aimBuddyOffline");
            }
            else {
                this.theProg.getGSP().playSound("localBuddyOffline");
            }
        }

        /**
         * Null when video is disabled.
         */
        Canvas getVideoCanvas()
        {
            return videoCanvas;
        }

        /**
         * Switches the right-hand card area between the video card and the tabbed chat card.
         */
        void showVideo(boolean state)
        {
            if (state) {
                cardPanel.showPanel("video");
            }
            else {
                cardPanel.showPanel("chat");
            }
        }

        ChatSession findSession(String key)
        {
            // Exact lookup by session key; returns null when no panel is registered for the key.
            ChatPanel chatPanel = (ChatPanel)panelMap.get(key);
            if (chatPanel != null) {
                return chatPanel.getSession();
            }
            return null;
        }

        ChatSession findSession(String key, String phoneNumber)
        {
            // Only when the exact lookup fails and a number is given, keys are scanned for one
            // containing the number as a substring, and the first hit wins in the map's iteration
            // order, which a HashMap does not define; for example, the number 5551234 matches a
            // key such as sip:5551234.
            ChatSession session = findSession(key);
            if (session == null && phoneNumber != null) {
                synchronized (panelMap) {
                Iterator iter = panelMap.keySet().iterator();
                String theKey = null;
                while (iter.hasNext()) {
                    theKey = (String)iter.next();
                    if (theKey.indexOf(phoneNumber) != -1) {
                        return findSession(theKey);
                    }
                }
                }
            }
            return session;
        }

        void updatePhoneNumber(String phoneNumber)
        {
            // The call actions follow the field: text that StringUtils.isBlank accepts disables
            // them, anything else enables them. The video action is touched only when video is
            // enabled, since it is null otherwise.
            phoneNumField.setText(phoneNumber);
            if (StringUtils.isBlank(phoneNumber)) {
                callAction.setEnabled(false);
                if (theProg.isVideoEnabled()) {
                    videoCallAction.setEnabled(false);
                }
            }
            else {
                callAction.setEnabled(true);
                if (theProg.isVideoEnabled()) {
                    videoCallAction.setEnabled(true);
                }
            }
        }

        void insertPhoneNumber(String num)
        {
            // replaceSelection puts the text at the caret and overwrites any selected text, so a
            // fully selected field is replaced rather than appended to; the call actions are then
            // enabled without checking the result.
            phoneNumField.replaceSelection(num);
            callAction.setEnabled(true);
            if (theProg.isVideoEnabled()) {
                videoCallAction.setEnabled(true);
            }

        }

        PhoneCallSession findPhoneCallSession(int callId)
        {
            // Linear scan under the map's lock; only PhoneCallSession entries are compared, and
            // the first whose call id equals callId is returned, or null when none match.
            synchronized (panelMap) {
            Iterator iter = panelMap.keySet().iterator();
            ChatSession session = null;
            ChatPanel panel = null;
            while (iter.hasNext()) {
                panel = (ChatPanel)panelMap.get(iter.next());
                session = panel.getSession();
                if (session instanceof PhoneCallSession) {
                    if (!(((PhoneCallSession)session).getCallId() == callId)) {
                        continue;
                    }
                    return (PhoneCallSession)session;
                }
            }
            }
            return null;
        }
        

        boolean anyOpenChatRooms()
        {
            // Stops at the first panel whose session is a ChatRoomSession; the null check covers a
            // key whose panel is missing.
            Set s = this.panelMap.keySet();
            ChatPanel panel;
            synchronized (this.panelMap) {
                Iterator iter = s.iterator();
                while (iter.hasNext()) {
                    panel = (ChatPanel)this.panelMap.get(iter.next());
                    if (panel != null && panel.getSession() instanceof ChatRoomSession) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Returns an ArrayList of ChatRoomSession objects.
         */
        ArrayList getChatRoomSessions()
        {
            // The sessions are copied into a new list while the map's lock is held, so callers can
            // walk the result without locking; an empty list means no room is open.
            ArrayList results = new ArrayList();
            Set s = this.panelMap.keySet();
            ChatPanel panel;
            synchronized (this.panelMap) {
                Iterator iter = s.iterator();

                while (iter.hasNext()) {
                    panel = (ChatPanel)this.panelMap.get(iter.next());
                    if (panel != null && panel.getSession() instanceof ChatRoomSession) {
                        results.add(panel.getSession());
                    }
                }
            }

            return results;
        }

        /**
         * Utility method to setup the UI
         */
        private void initUI ()
        {
            // Icons come from the program's design resources; if any load throws, the error is
            // logged and every icon not yet loaded stays null.
            try {
                frameBlinkIcon = new ImageIcon(Env.makeThePepperURL("design/images/aim-128.gif", null, theProg.getPackageId(), false));

                aimIcon = new ImageIcon(Env.makeThePepperURL("design/images/aim-16.png", null, theProg.getPackageId(), false));
                aimAwayIcon = new ImageIcon(Env.makeThePepperURL("design/images/aim_away.png", null, theProg.getPackageId(), false));
                aimIconOffline = new ImageIcon(Env.makeThePepperURL("design/images/aim-16-off.png", null, theProg.getPackageId(), false));

                localIcon = new ImageIcon(Env.makeThePepperURL("design/images/local-im-16.png", null, theProg.getPackageId(), false));
                localIconOffline = new ImageIcon(Env.makeThePepperURL("design/images/local-im-16-off.png", null, theProg.getPackageId(), false));

            }
            catch (Exception e) {
                log.error("Couldn't load image", e);
            }

            setLayout(new BorderLayout());
            // A zero minimum size lets the surrounding layout shrink this panel as far as it
            // needs; the preferred size is 500 by 175 pixels.
            setMinimumSize(new Dimension(0, 0));
            setPreferredSize(new Dimension(500, 175));

            this.buddyListPanel = new BuddyListPanel(this.theProg, this);

            cardPanel = new PepperCardPanel();

            // add video panel to cardPanel
            if (this.theProg.isVideoEnabled()) {
            	
            	videoCanvas = new VideoCanvas(this);
                videoCanvas.setBackground(Color.white);
                JPanel wrap = new JPanel();

                wrap.setBackground(Color.white);
                // The flow layout centers the fixed-size video panel with a 25-pixel vertical gap,
                // leaving white space around it.
                wrap.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 25));
                // VideoPanel builds its own VideoCanvas and stores it in videoCanvas, so
                // getVideoCanvas returns the canvas shown in this card.
                JPanel videoPanel = new VideoPanel(this);
                wrap.add(videoPanel);
                cardPanel.addPanel(wrap, "video");
            }

            // chat session panel, the main chat area and tab area
            JPanel chatSessionPanel = new JPanel();

            chatSessionPanel.setLayout(new BorderLayout());
            this.tabPanel = new PepperTabPanel(SwingConstants.NORTH);
            this.tabPanel.setBackground(UIManager.getColor("Pepper.background"));
            this.tabPanel.addChangeListener(new TabListener());
            this.wrapperPanel = new JPanel(new BorderLayout(0, 0));
            // A session-less ChatPanel fills the chat area until the first tab is created, and
            // closeSession puts a fresh one back when the last tab closes.
            this.wrapperPanel.add(new ChatPanel(this));

            chatSessionPanel.add(this.wrapperPanel, BorderLayout.CENTER);
            chatSessionPanel.add(this.tabPanel, BorderLayout.SOUTH);

            cardPanel.addPanel(chatSessionPanel, "chat");

            // Buddy list on the left, chat or video cards on the right, separated by a 5-pixel
            // divider.
            this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.buddyListPanel, cardPanel);
            this.splitPane.setDividerSize(5);
            add(this.splitPane, BorderLayout.CENTER);
            

            // panel for buddy button and dial panel
            JPanel northPanel = new JPanel();

            // The north strip holds the buddy toolbar and, only when voice is enabled, the dial
            // panel.
            northPanel.setLayout(new PartitionLayout(true, "p,p", 1));
            northPanel.add(buddyListPanel.getToolBar());
            
            if (this.theProg.isVoiceEnabled()) {
                DialPanel dialPanel = new DialPanel(this);
                northPanel.add(dialPanel);
            }
            add(northPanel, BorderLayout.NORTH);
        }

        /**
         * Utility method to create the tray icons for AIM and local chat
         * as well as the popup menus
         */
        void initTrayObjects()
        {
            // Both tray entries start with the offline icon and the "IM.Offline" text, and their
            // menus come from the buddy list panel, so initUI must already have created it.
            try{
                String msg = theProg.getMessage("IM.Offline");
                this.aolTrayObject = new SystemTrayObject("AIM", msg, aimIconOffline);
                this.aolTrayObject.setMenuWithAction(buddyListPanel.getAimMenu(), buddyListPanel.getAimMenuAction());
                this.localTrayObject = new SystemTrayObject("LocalChat", msg, localIconOffline);
                this.localTrayObject.setMenuWithAction(buddyListPanel.getLocalChatMenu(), buddyListPanel.getLocalMenuAction());

                // need to add tray icons on AWT thread!
                SwingUtilities.invokeLater(
                                           new Runnable() {
                        public void run ()
                        {
                            theProg.getGSP().getSystemTray().add(aolTrayObject);
                            theProg.getGSP().getSystemTray().add(localTrayObject);
                        }
                    }
                    );
            }
            catch (Exception e) {
                // Any failure is only logged, which can leave one or both tray objects null.
                this.log.error(e);
            }
        }

        public void updateTabConfig ()
        {
            // Reloads IMFlags.xml into a new helper, then gives every existing tab the north tab
            // configuration so open tabs match the ones inserted afterwards.
            initTabConfigHelper();
            int count = this.tabPanel.getTabCount();
            TabButton button = null;
            for (int i = 0; i < count; i++) {
                button = this.tabPanel.getTabButton(i);
                button.setTabConfig(this.tabConfigHelper.getTabConfigAt(SwingConstants.NORTH));
            }
        }

        private void initTabConfigHelper ()
        {
            // A new helper replaces the old one on each call; its background color is applied only
            // when the tab panel exists and the config supplies a color, and any failure is only
            // logged.
            try {
                this.tabConfigHelper = new TabConfigHelper();
                this.tabConfigHelper.loadConfig(getProgram(), "IMFlags.xml");
                if (this.tabPanel != null && this.tabConfigHelper.getBackgroundColor() != null) {
                    this.tabPanel.setBackground(this.tabConfigHelper.getBackgroundColor());
                }
            }
            catch (Exception e) {
                this.log.error("Error initting tab config helper", e);
            }
        }

        /**
         * A connect attempt happened.
         * Displays a status message.
         *
         * @param event chatEvent.
         */
        public void connectAttempt (ChatEvent event)
        {

            // Only a status line is shown; unlike connectFailed and connectionLost, the service's
            // sessions stay open.
            ChatServiceType type = event.getType();
            ChatServiceType[] services = {type};
            displayError(type, theProg.getMessage(CONNECT_ATTEMPT_MSG));
        }

        /**
         * A ConnectFailed happened.
         * Shuts down the service and displays a status message.
         *
         * @param event chatEvent.
         */
        public void connectFailed (ChatEvent event)
        {
            ChatServiceType type = event.getType();
            ChatServiceType[] services = {type};
            // Sessions of the failed service are closed and the service shut down before the
            // status line is written, so its tabs disappear from the panel.
            shutdown(services);
            displayError(type, theProg.getMessage(CONNECT_FAILED_MSG));
        }

        /**
         * Handles a ConnectionLost event.
         * Shuts down the service and displays a status message.
         *
         * @param event chatEvent.
         */
        public void connectionLost (ChatEvent event)
        {
            ChatServiceType type = event.getType();
            ChatServiceType[] services = {type};
            shutdown(services);
            displayError(type, theProg.getMessage(CONNECTION_LOST_MSG));
        }

        /**
         * Handles a ConnectRetry event.
         * Displays a status message.
         *
         * @param event chatEvent.
         */
        public void connectRetry (ChatEvent event)
        {

            ChatServiceType type = event.getType();
            ChatServiceType[] services = {type};
            displayError(type, theProg.getMessage(CONNECT_RETRY_MSG));
        }

        /**
         *  Handle new display names.
         *
         * @param chatEvent chatEvent.
         */
        public void displayName (ChatEvent chatEvent)
        {
        }

        /**
         * Displays an error message.
         *
         * @param event chatEvent.
         */
        public void errorReceived (ChatEvent event)
        {
            // The service's own error text is shown after the service prefix and is also logged.
            log.trace("called.");
            ChatServiceType type = event.getType();
            String message = event.getMessage();
            displayError(type, message);
            this.log.error("error received for - " + type + "; " + message);
        }

        /**
         * Handles an InMessage event.
         * Pass this message along to the proper ChatPanel
         *
         * @param event
         */
        public void inMessage (final ChatEvent event)
        {
            // Received messages go through handleChatMessage as incoming, which opens a tab when
            // the session has none and plays the arrival sound only in that case.
            if (this.log.isTraceEnabled()) {
                this.log.trace("called - " + event.getMessage());
            }
            // this function handles the tabbing and displaying of msgs
            handleChatMessage(event.getSession(), event.getMessage(), event.getAutoReply(), true);
        }

        /**
         * Handles an OutMessage event.
         * Pass this message along to the proper ChatPanel
         *
         * @param event
         */
        public void outMessage (final ChatEvent event)
        {
            if (this.log.isTraceEnabled()) {
                this.log.trace("called - " + event.getMessage());
            }

            // Sending a message that is not an auto-reply while marked away clears the away state
            // for that service; auto-replies leave it set.
            boolean auto = event.getAutoReply();
            ChatSession session = event.getSession();
            ChatServiceType service = session.getType();

            //if user is away, then set back to false
            ChatService chatService = ClientManager.getInstance().getChatService();
            if (chatService.getAway(service) != null && !auto) {
                this.theProg.getIMHelper().resetAway(service);
            }
            String message = event.getMessage();
            // The text is filtered through IMTransport before display; a null message is passed on
            // unchanged.
            if (message != null) {
                message = IMTransport.removeGetPepper(message);
            }
            handleChatMessage(session, message, auto, false);

        }

        public void roomInvite (final ChatRoomSession session, final BuddyInfo buddy, final String message)
        {
            // The dialog is shown later on the event thread, so this method returns at once.
            if (log.isTraceEnabled()) {
                log.trace(ChatUIMgr.SESSION_TXT + session);
            }

            SwingUtilities.invokeLater(
                                       new Runnable() {
                    public void run ()
                    {

                        // ask the user whether to join the chatroom
                        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                        String buddyName = buddy.getDisplayname(session.getType());
                        String sessionName = session.getDisplayname();
                        // The invite text is filled with the room name, the inviting buddy's name
                        // for this service, the current time in medium format and the invite
                        // message.
                        String dialogMessage = theProg.getMessageCatalog().getMessage(CHAT_INVITE_KEY,
                                                                                      sessionName,
                                                                                      buddyName,
                                                                                      df.format(new Date()),
                                                                                      message);

                        Object[] options = {theProg.getMessage(JOIN_CHAT_KEY),
                                            theProg.getMessage(DECLINE_CHAT_KEY)};

                        int results = JOptionPane.showOptionDialog(theProg.getMainFrame(),
                                                                   dialogMessage.toString(),
                                                                   theProg.getMessageCatalog().getMessage(CHAT_INVITE_TITLE_KEY,
                                                                                                          buddyName),
                                                                   JOptionPane.DEFAULT_OPTION,
                                                                   JOptionPane.INFORMATION_MESSAGE,
                                                                   null,
                                                                   options,
                                                                   options[0]);
                        // Only the first option, Join, accepts; choosing Decline or closing the
                        // dialog, which returns JOptionPane.CLOSED_OPTION, leaves the invite
                        // unanswered here.
                        if (results == 0) {
                            try {
                                session.acceptInvite();
                            }
                            catch (Exception e) {
                                log.error("Error accepting invite", e);
                            }
                        }
                    }
                });
        }

        public void roomJoined (ChatRoomSession session)
        {
            // A null message sent as outgoing creates the room's panel and tab, and because
            // outgoing creation selects the new tab, the room is shown at once.
            if (log.isTraceEnabled()) {
                log.trace(ChatUIMgr.SESSION_TXT + session);
            }


            // just create the chat panel and add to the map.
            handleChatMessage(session, null, false, false);
        }

        public void roomFailed (ChatRoomSession session)
        {
            log.error(ChatUIMgr.SESSION_TXT + session);
        }

        public void roomUpdate (final ChatRoomSession session, final BuddyInfo[] buddies, final boolean insideFlag)
        {
            if (log.isTraceEnabled()) {
                log.trace(ChatUIMgr.SESSION_TXT + session);
            }

            // Member list changes go to the room's open panel; an update for a room without a
            // panel is only logged.
            ChatPanel panel = (ChatPanel)this.panelMap.get(session.getKey());
            if (panel != null) {
                panel.updateChatRoomBuddies(session, buddies, insideFlag);
            }
            else {
                log.error("panel is null!!!");
            }
        }

        public void roomLeft (ChatRoomSession session)
        {
            if (log.isTraceEnabled()) {
                log.trace(ChatUIMgr.SESSION_TXT + session);
            }
        }

        public void roomInMessage (final ChatRoomSession session, final BuddyInfo sender, final String message, final boolean whisper)
        {
            // The sender and whisper flag are passed along so ChatPanel.messageReceived receives
            // them with the text.
            if (log.isTraceEnabled()) {
                log.trace("called - " + message);
            }

            // this function handles the tabbing and displaying of msgs
            handleChatMessage(session, message, false, true, sender, whisper);
        }

        public void roomOutMessage (final ChatRoomSession session, final BuddyInfo buddy, final String message)
        {
            // An outgoing room message is marked as a whisper exactly when a target buddy is
            // given; with a null buddy it is not a whisper.
            if (log.isTraceEnabled()) {
                log.trace("called - " + message);
            }

            // this function handles the tabbing and displaying of msgs
            handleChatMessage(session, message, false, false, buddy, buddy != null);
        }

        /**
         * Handles a SignonFailed event.
         * Need to handle some of the local signon errors.
         *
         * @param chatEvent
         */
        public void signonFailed (ChatEvent chatEvent)
        {

            // For ChatServiceType.LOCAL the service's own failure text is shown, while any other
            // type gets the generic catalog text.
            ChatServiceType type = chatEvent.getType();
            if (type.equals(ChatServiceType.LOCAL)) {
                displayError(type, chatEvent.getMessage());
            }
            else {
                displayError(type, theProg.getMessage(SIGNON_FAILED_KEY));
            }
        }


        /**
         * Reset the UI
         * @param event chatEvent
         */
        public void signedOff (final ChatEvent event)
        {
            if (this.log.isTraceEnabled()) {
                this.log.trace("called - " + event.getType());
            }

            // if not signed on - do nothing
            if (event.getType() == ChatServiceType.AOL) {
                // This guard makes sign-off idempotent: a second event while already signed off
                // returns before any session is closed or any action changes.
                if (aolSignedOn == false) {
                    return;
                }
                aolSignedOn = false;
            }
            else if (event.getType() == ChatServiceType.LOCAL) {
                if (localSignedOn == false) {
                    return;
                }
                localSignedOn = false;
            }

            // Sessions for the service are closed first, then the sign-on action is enabled and
            // sign-off disabled, while the status line and offline tray icon are queued on the
            // event thread. Any type other than ChatServiceType.AOL takes the local branch,
            // including one that skipped the guard above.
            ChatServiceType[] services = {event.getType()};
            this.closeAllSessions(services);
            if (event.getType() == ChatServiceType.AOL) {
                this.theProg.getAction("SignOnAOL").setEnabled(true);
                this.theProg.getAction("SignOffAOL").setEnabled(false);
                this.theProg.getAction("ClearAwayAOL").setEnabled(false);
                SwingUtilities.invokeLater(new Runnable() {
                        public void run ()
                        {
                            theProg.getGSP().writeStatus(theProg.getMessageCatalog().getString("IM.SignedOffAIM"));
                            setAOLIcon(aimIconOffline, theProg.getMessage("IM.Offline"));
                        }
                    }
                    );
            }
            else {
                theProg.getAction("SignOnLocal").setEnabled(true);
                theProg.getAction("SignOffLocal").setEnabled(false);
                SwingUtilities.invokeLater(new Runnable() {
                        public void run ()
                        {
                            theProg.getGSP().writeStatus(theProg.getMessageCatalog().getString("IM.SignedOffLocal"));
                            setLocalIcon(localIconOffline, theProg.getMessage("IM.Offline"));
                        }
                    }
                    );
            }

            if (buddyListPanel != null) {
                buddyListPanel.signedOff(services);
            }
        }

        /**
         * Reset the boolean state and handle tray object icons.
         *
         * @param chatEvent chatEvent
         */
        public void signonOK (ChatEvent chatEvent)
        {
            log.trace("called.");
            // After a successful sign-on both the sign-on and the sign-off actions for that
            // service are left enabled.
            if (chatEvent.getType() == ChatServiceType.AOL) {
                log.debug("changing signon action state");

                this.aolSignedOn = true;
                this.theProg.getAction("SignOnAOL").setEnabled(true);
                this.theProg.getAction("SignOffAOL").setEnabled(true);

                // The display name is held in a final local so the queued runnable can use it; the
                // tooltip built from it is kept in aolTrayToolTip and applied with the online icon
                // on the event thread.
                final String displayName = IMHelper.getDisplayname(chatEvent.getType());
                aolTrayToolTip = this.theProg.getMessageCatalog().getMessage(BUDDY_SIGNED_ON_AOL_KEY, displayName);

                SwingUtilities.invokeLater(new Runnable() {
                        public void run ()
                        {
                            theProg.getGSP().writeStatus(theProg.getMessageCatalog().getMessage("IM.SignOnAIMSuccess", displayName));
                            setAOLIcon(aimIcon, aolTrayToolTip);
                        }
                    }
                    );
            }
            else if (chatEvent.getType() == ChatServiceType.LOCAL) {
                log.info("Local Sign On Event received..");
                localSignedOn = true;
                this.theProg.getAction("SignOnLocal").setEnabled(true);
                this.theProg.getAction("SignOffLocal").setEnabled(true);
                // The local branch shows the username, where the other branch shows the display
                // name.
                final String username = IMHelper.getUsername(chatEvent.getType());
                localTrayToolTip = this.theProg.getMessageCatalog().getMessage(BUDDY_SIGNED_ON_LOCAL_KEY, username);

                SwingUtilities.invokeLater(new Runnable() {
                        public void run ()
                        {
                            theProg.getGSP().writeStatus(theProg.getMessageCatalog().getMessage("IM.SignOnLocalSuccess", username));
                            setLocalIcon(localIcon, localTrayToolTip);
                        }
                    }
                    );
            }
        }

        /**
         *
         * @param icon ImageIcon
         */
        public void setAOLIcon (ImageIcon icon, String message)
        {
            // Icon and tooltip are set by the tray object's id, so this needs aolTrayObject from
            // initTrayObjects; the callers in this class run it on the event thread.
            this.theProg.getGSP().getSystemTray().setIcon(this.aolTrayObject.getId(), icon);
            this.theProg.getGSP().getSystemTray().setToolTipText(this.aolTrayObject.getId(), message);
        }

        /**
         *
         * @param icon ImageIcon
         */
        public void setLocalIcon (ImageIcon icon, String message)
        {
            // Same as setAOLIcon, for the local tray entry.
            this.theProg.getGSP().getSystemTray().setIcon(this.localTrayObject.getId(), icon);
            this.theProg.getGSP().getSystemTray().setToolTipText(this.localTrayObject.getId(), message);
        }

        /**
         * Displays an incoming or outgoing message in the IM Panel.
         * Handles putting incoming messages on tabs.
         *
         * @param session chat session
         * @param message string containing the message
         * @param autoReply whether this is an auto reply message
         * @param incomingMessage whether this message comes in or goes out.
         * @see #handleChatMessage(ChatSession, String, boolean, boolean, BuddyInfo, boolean)
         */
        private void handleChatMessage (ChatSession session, String message, boolean autoReply, boolean incomingMessage)
        {
            // Messages outside chat rooms carry no sender and are never whispers.
            handleChatMessage(session, message, autoReply, incomingMessage, null, false);
        }

        /**
         * The real version used to display IM messages in the chat panel.
         *
         * @param session ChatSession associated with the chat panel.
         * @param message String containing the message text.
         * @param autoReply if this is an autoreply.
         * @param incomingMessage if true , then this is an incoming message.
         * @param chatRoomBuddy BuddyInfo object or null
         * @param chatRoomWhisper whether this message was a whisper.
         */
        private void handleChatMessage (ChatSession session,
                                        final String message,
                                        boolean autoReply,
                                        final boolean incomingMessage,
                                        final BuddyInfo chatRoomBuddy,
                                        final boolean chatRoomWhisper)
        {
            // Two paths: a known key updates its panel on the event thread, while an unknown key
            // creates the panel, registers it in panelMap right away and inserts its tab later on
            // the event thread. Because registration comes first, a second message for the same
            // session takes the update path, and since invokeLater runs tasks in order, that
            // update runs after the tab insertion.
            final String key = session.getKey();
            if (this.panelMap.containsKey(key)) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run ()
                        {
                            // The tab index is looked up inside the runnable, after any earlier
                            // queued tab insertion has run.
                            int index = tabPanel.indexOfTabById(key);
                            log.debug("panelMap contains key.. index=" + index);
                            ChatPanel panel = (ChatPanel)panelMap.get(key);
                            panel.messageReceived(message,
                                                  incomingMessage,
                                                  autoReply,
                                                  chatRoomBuddy,
                                                  chatRoomWhisper);


                            // indicate that frame has changed.
                            if (incomingMessage && theProg.getGSP().getVisibleProgram() != theProg) {
                                // The program's flag blinks only for incoming messages while
                                // another program is the visible one.
                                theProg.getGSP().blinkFlag(theProg.getPackageId());
                            }

                            //start or stop the flashing tab depending if selected or not
                            if (incomingMessage && index != tabPanel.getSelectedIndex()) {
                                // An incoming message for a tab that is not selected starts that
                                // tab flashing, while an outgoing one switches the selection to
                                // its tab.
                                tabPanel.getTabButton(index).startTimer(true);
                            }
                            // need to select the tab here.,,,only if this is outgoing msg
                            else if (!incomingMessage && index != tabPanel.getSelectedIndex()) {
                                selectTab(index);
                            }

                            // blinking the main frame icon.
                            if (incomingMessage) {
                                theProg.getGSP().blinkFrame(frameBlinkIcon);
                            }
                        }
                    }
                    );
            }
            else {

                //play sound
                if (incomingMessage) {
                    // The arrival sound plays only when a new panel is created; messages for an
                    // open panel play no sound in this method.
                    if (session.getType() == ChatServiceType.AOL) {
                        theProg.getGSP().playSound("aimInstantMessage");
                    }
                    else {
                        theProg.getGSP().playSound("localInstantMessage");
                    }
                }

                //need to create a new ChatPanel and add it to panelMap
                final ChatPanel panel = new ChatPanel(this, session, message, incomingMessage, autoReply, chatRoomBuddy, chatRoomWhisper);
                // Put into the map on the calling thread, before the tab exists, so findSession
                // and the other lookups see the session immediately.
                this.panelMap.put(key, panel);

                //insert the tab for the new session
                SwingUtilities.invokeLater(new Runnable() {

                        public void run ()
                        {
                            TabConfig tabConfig = tabConfigHelper.getTabConfigAt(SwingConstants.NORTH);
                            String displayName = session.getDisplayname();
                            // New tabs always go in at index 0; a session without a display name
                            // gets the literal title "null".
                            tabPanel.insertTab(key, displayName != null ? displayName : "null", session, 0, tabConfig, false);

                            log.debug("tab added");

                            // indicate that frame has changed.
                            if (incomingMessage && theProg.getGSP().getVisibleProgram() != theProg) {
                                theProg.getGSP().blinkFlag(theProg.getPackageId());
                            }


                            // this is important because if there is a tab there already, we want it to focus there
                            // instead of focusing to the new tab when it comes up.
                            if (incomingMessage && tabPanel.getTabCount() > 1) {
                                // Inserting at index 0 shifts every existing tab right by one, so
                                // the remembered selection moves with it: if tab 2 was selected it
                                // is now tab 3, and currentSelIndex goes from 2 to 3. The new tab
                                // only flashes and is not selected.
                                tabPanel.getTabButton(0).startTimer(true);
                                currentSelIndex++;
                            }
                            else {
                                // For an outgoing message, or when the new tab is the only one,
                                // its panel is shown and tab 0 selected, which also sets
                                // currentSelIndex to 0.
                                displayChatPanel(panel);
                                selectTab(0);

                                // blinking the main frame icon.
                                if (incomingMessage) {
                                    theProg.getGSP().blinkFrame(frameBlinkIcon);
                                }
                            }
                        }
                    }
                    );
            }

            // Bounce the dock icon if we're OS X.
            if (Env.isMacOS()) {
                // Runs on every call, for new and open sessions alike and in both directions.
                OSXDockHelper.bounceDockIcon(false);
            }
        }

        /**
         * Returns the index of the session for removal.
         * Returns -1 if not found.
         *
         * @param sessionKey String containing session key
         * @return int of found session or -1
         */
        private int getTabIndex (String sessionKey)
        {
            return this.tabPanel.indexOfTabById(sessionKey);
        }

        /**
         * Removes the session and closes it.
         * Displays a blank panel.
         *
         * @param session ChatSession
         */
        protected void closeSession (ChatSession session)
        {
            // The one-argument form always removes the map entry.
            closeSession(session, true);
        }

        /**
         * @param session ChatSession
         * @param removeFromMap marks the entry in the panelMap to be removed
         */
        protected void closeSession (ChatSession session, boolean removeFromMap)
        {
            String key = session.getKey();
            closeSession(key, removeFromMap);
        }

        /**
         * Closes the session and tab and clears its contents.
         *
         * @param sessionKey key to be closed.
         * @param removeFromMap marks the entry in the panelMap to be removed
         *
         * @see #closeAllSessions(ChatServiceType[])
         */
        protected void closeSession (String sessionKey, boolean removeFromMap)
        {
            // Tab removal and reselection happen on the calling thread; the session is then
            // closed, and the map entry is removed last, only when removeFromMap is set.
            int removeIndex = this.getTabIndex(sessionKey);
            if (removeIndex != -1) {
                int tabCount = this.tabPanel.getTabCount();
                // Closing the last tab leaves the chat area on a fresh session-less ChatPanel
                // instead of the closed one.
                if (tabCount == 1) {
                    this.tabPanel.removeTabAt(removeIndex);
                    displayChatPanel(new ChatPanel(this));
                    
                }
                else {
                    this.tabPanel.removeTabAt(removeIndex);
                    // Otherwise the tab to the left is selected, or index 0 when the first tab
                    // closed: with four tabs, closing index 2 selects 1, and closing index 0
                    // selects the tab that moved into 0.
                    selectTab(removeIndex == 0 ? 0 : removeIndex - 1);
                }
            }

            // close the session of the chat panel
            ChatPanel chatPanel = (ChatPanel)this.panelMap.get(sessionKey);
            // The session is closed even when it had no tab, as long as a panel is registered for
            // its key.
            if (chatPanel != null) {
                ChatSession session = chatPanel.getSession();
                if (session != null) {
                    session.close();
                }
            }

            // Need to remove the panel from the map.
            // closeAllSessions removes the entries itself.
            if (removeFromMap ) {
                this.panelMap.remove(sessionKey);
            }

        }

        /**
         * Calls closeSession() for all the sessions of the given services.
         *
         * @param services chat types
         */
        private void closeAllSessions (ChatServiceType[] services)
        {
        	
            // Each service is scanned separately under the map's lock; matching sessions are
            // closed with removeFromMap false and their keys collected, and the keys are removed
            // in the loop below once no iterator is open.
            ArrayList panelsToRemove = new ArrayList();

            for (int i = 0; i < services.length; i++) {
                ChatServiceType chatType = services[i];

                synchronized (this.panelMap) {
                Iterator panelIt = this.panelMap.keySet().iterator();
                String key = null;
                while (panelIt.hasNext()) {
                    key = (String)panelIt.next();

                    // Every map value must be a ChatPanel with a session, since the session's type
                    // is read with no null check.
                    ChatSession session = ((ChatPanel)this.panelMap.get(key)).getSession();

                    if (session.getType() == chatType) {

                        this.closeSession(key, false);


                        // this is a workaround, you can't remove a key from a map while
                        // iterating over it.
                        panelsToRemove.add(key);
                    }
                }
                }
            }

            for (int i = 0; i < panelsToRemove.size(); i++) {
                this.panelMap.remove(panelsToRemove.get(i));
            }

        }

        /**
         * Utility method to get the server type prefix
         *
         * @param type
         * @return
         */
        private String getPrefix (ChatServiceType type)
        {
            // Only ChatServiceType.AOL gets its own prefix; every other type gets the local one.
            if (type == ChatServiceType.AOL) {
                return this.theProg.getMessage(AOL_KEY);
            }
            return this.theProg.getMessage(LOCAL_KEY);
        }

        /**
         * Displays an error message
         *
         * @param type
         * @param message
         */
        private void displayError (ChatServiceType type, String message)
        {
            // The status text is the localized service prefix, one space and the message, such as
            // the local prefix followed by the connect-failed text.
            String prefix = getPrefix(type) + " ";
            String errorMessage = prefix + message;
            this.theProg.getGSP().writeStatus(errorMessage, false, false);
        }

        /**
         * Selects the passed in tab.
         * Make sure tab is highlighted
         * Also swap out the proper component in the center area
         * called from handleChatMessage() when going out and from closeSession().
         *
         * @param index int of the tab to select
         */
        private void selectTab (int index)
        {
            // tabSelected is run directly after the selection changes, so the panel swap, color
            // reset and currentSelIndex update all happen on this call path.
            this.tabPanel.setSelectedIndex(index);
            tabSelected(index);
        }

        /**
         * Called from the change listener
         * updates the UI for the selected tab.
         *
         * @param index int of the new tab selection
         */
        private void tabSelected (int index)
        {
            // currentSelIndex is updated first; TabListener compares each new selection against it
            // to recognise a click on the tab already showing.
            this.currentSelIndex = index;

            // reset the tab background color
            this.tabPanel.setBackgroundAt(index, ChatUIMgr.TAB_COLOR);

            // get the session from the tab button
            ChatSession session = (ChatSession)this.tabPanel.getDataAt(index);
            // get the panel from the panel map
            ChatPanel panel = (ChatPanel)this.panelMap.get(session.getKey());

            // Assumes the selected tab carries a session with a registered panel; displayChatPanel
            // swaps that panel in on the event thread.
            displayChatPanel(panel);

            // If connected to phone, don't change phone number.
            // otherwise, set the phone number in the edit field from the session
            if (theProg.isVoiceEnabled()) {
            	
                // While a call is connected the number field is left alone; otherwise a
                // phone-capable session puts its buddy's username in the field and any other
                // session clears it. The cast requires every phone-capable session to be a
                // BuddySession.
                if (session.getType().supportsPhone()) {
                	
                    if (!theProg.getConnected()) {
                        final ChatSession fSession = session;
                        
                        SwingUtilities.invokeLater(
                                                   new Runnable() {
                                public void run ()
                                {
                                    phoneNumField.setText(((BuddySession)fSession).getUsername());
                                }
                            });

                    }
                }
                else {
                    // set text only when not connected
                    if (!theProg.getConnected()) {
                        SwingUtilities.invokeLater(
                                                   new Runnable() {
                                public void run ()
                                {
                                    phoneNumField.setText("");
                                }
                            });
                    }
                }
            }

        }

        /**
         * Returns the screen name for the currently selected chatpanel
         *
         * @return String screen name or null if not found
         */
        public String getCurrentChatBuddy ()
        {
            // Returns null when the selected tab carries no session.
            ChatSession session = (ChatSession)this.tabPanel.getDataAt(this.tabPanel.getSelectedIndex());
            if (session == null) {
                return null;
            }
            return session.getDisplayname();
        }

        /**
         * Returns the current chatPanel
         *
         * @return
         */
        private ChatPanel getCurrentChatPanel ()
        {
            // If no tabs, return null
            if (this.tabPanel.getTabCount() == 0) {
                return null;
            }
            // With at least one tab, the selected tab's session key picks the panel from panelMap,
            // giving null if no panel is registered for it.
            ChatSession session = (ChatSession)this.tabPanel.getDataAt(this.tabPanel.getSelectedIndex());
            ChatPanel panel = (ChatPanel)this.panelMap.get(session.getKey());
            return panel;
        }

        /**
         * Called to put the cursor in the chat/text area
         */
        public void putCursorInTextArea ()
        {
            // Does nothing while no tab is open.
            ChatPanel panel = getCurrentChatPanel();
            if (panel == null) {
                return;
            }
            panel.putCursorInTextArea();
        }

        /**
         * Inserts a dialed number in the combo box.
         *
         * @param text
         */
        void insertInComboBox (String text)
        {
            // Keeps dialed entries unique with the newest first: with entries [555, 123], dialing
            // 123 only selects index 1, while dialing 999 inserts it at index 0 and selects it.
            // The combo's model must be a DefaultComboBoxModel.
            DefaultComboBoxModel model = (DefaultComboBoxModel)phoneCombo.getModel();
            int index = model.getIndexOf(text);
            if (index < 0) {
                model.insertElementAt(text, 0);
                phoneCombo.setSelectedIndex(0);
            }
            else {
                phoneCombo.setSelectedIndex(index);
            }
        }

        /**
         * Utility method to replace the ChatPanel being displayed
         *
         * @param panel
         */
        private void displayChatPanel (final ChatPanel panel)
        {
            // The swap runs on the event thread: the wrapper is hidden while its child is
            // replaced, laid out again with invalidate and validate, shown, and then focus moves
            // to the new panel's text area.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run ()
                    {
                        wrapperPanel.setVisible(false);
                        wrapperPanel.removeAll();
                        wrapperPanel.add(panel, BorderLayout.CENTER);
                        wrapperPanel.invalidate();
                        wrapperPanel.validate();
                        wrapperPanel.setVisible(true);

                        panel.putCursorInTextArea();
                    }
                }
                );
        }

        /**
         * Shutdown all chat sessions of the given services.
         *
         * @param services
         */
        private void shutdown (ChatServiceType[] services)
        {
            // UI sessions are closed first, then the chat service is told to shut the services
            // down, then the sign-on actions and the buddy list are reset.
            this.closeAllSessions(services);
            ClientManager.getInstance().getChatService().shutdown(services);

            this.theProg.getAction("SignOnAOL").setEnabled(true);
            this.theProg.getAction("SignOffAOL").setEnabled(false);

            if (buddyListPanel != null) {
                buddyListPanel.signedOff(services);
            }
        }

        /**
         * Returns the current selected session
         * @return ChatSession
         */
        ChatSession getSelectedSession ()
        {
            // Returns the ChatSession stored as data on the currently selected tab.
            int idx = this.tabPanel.getSelectedIndex();
            ChatSession session = (ChatSession)tabPanel.getDataAt(idx);
            return session;
        }

        /**
         * This class handles the selection of a new tab.
         *
         */
        class TabListener
            implements ChangeListener
            {

                /**
                 * The main event handling method.
                 * When tabs are switched, the selected tab's panel is displayed,
                 * and a save buddy or invite popup is shown when the tab was already selected.
                 * When a tab close event arrives, we need to close the session.
                 *
                 * @param e ChangeEvent
                 */
                public void stateChanged (ChangeEvent e)
                {
                    // Session and index are read before anything changes. tabAlreadyShowing below
                    // must be computed before tabSelected runs, because tabSelected overwrites
                    // currentSelIndex with selIndex and the comparison would then always be true.
                    ChatSession session = getSelectedSession();
                    int selIndex = tabPanel.getSelectedIndex();
                    Object source = e.getSource();
                    if (source instanceof TabButton) {
                        // A close event from a tab button closes the selected session and removes
                        // its map entry, then returns without any of the selection handling below.
                        if (((TabButton)source).isCloseEvent()) {
                            
                            if (session != null) {

                            	// close the session, but don't disconnect
                            	closeSession(session);
                            }
                            return;
                        }
                    }

                    // check if selIndex is same as current
                    //
                    boolean tabAlreadyShowing = (selIndex == currentSelIndex ? true : false);

                    // Tab selected... make sure that tab reflects proper state
                    tabSelected(selIndex);
                    putCursorInTextArea();
                    // Need to handle addbuddy... if the tab was already showing
                    // then create a popup
                    if (session.getType().supportsAddBuddy() && tabAlreadyShowing) {
                        // A second click on the tab already showing opens a popup: a save entry
                        // for a buddy session whose user is not yet in the buddy list, or an
                        // invite entry for a chat room. Both paths cast the event source to
                        // TabButton, so the event must come from a tab button.
                        if (session instanceof BuddySession) {
                            String username = ((BuddySession)session).getUsername();
                            BuddyInfo info = ChatManager.getInstance().getBuddy(BuddyInfo.makeBuddyId(session.getType(), username));
                            // A buddy that ChatManager already knows under the id built from
                            // service type and username gets no popup; otherwise a new BuddyInfo
                            // is prefilled with the session's username and display name.
                            if (info == null) {
                                JPopupMenu menu = new JPopupMenu();
                                BuddyInfo bInfo = new BuddyInfo();
                                bInfo.setUsername(session.getType(), ((BuddySession)session).getUsername());
                                bInfo.setDisplayname(session.getType(), session.getDisplayname());
                                menu.add(new JMenuItem(new NewBuddyDialogAction(theProg.getMessage(SAVE_BUDDY_KEY),
                                                                                theProg,
                                                                                buddyListPanel,
                                                                                session.getType(), bInfo)));

                                showPopup((TabButton)source, menu);
                            }
                        }
                        else if (session instanceof ChatRoomSession) {
                            JPopupMenu menu = new JPopupMenu();

                            menu.add(new JMenuItem(new ChatRoomInviteAction(ChatUIMgr.this, session, theProg.getMessage(INVITE_BUDDIES_KEY))));
                            showPopup((TabButton)source, menu);
                        }


                    }
                }

                /**
                 * Shows the popup menu.
                 *
                 * @param sourceComponent
                 * @param popup
                 */
                public void showPopup (Component sourceComponent, JPopupMenu popup)
                {
                    // Wraps the popup in an ActionEventPopupShower and hands it a synthetic
                    // ACTION_PERFORMED event whose source is the tab button, giving the shower the
                    // component to show the popup for.
                    ActionEventPopupShower popupShower = new ActionEventPopupShower(popup);
                    ActionEvent event = new ActionEvent(sourceComponent, ActionEvent.ACTION_PERFORMED, "ShowBuddyPopup");
                    popupShower.showPopUp(event);
                }
            }

        static class SaveBuddyAction extends AbstractAction {
            ChatSession session;
            private final ChatUIMgr mgr;

            public SaveBuddyAction (final ChatUIMgr mgr, ChatSession session, String name) {
                super(name);
                this.mgr = mgr;
                this.session = null;
                this.session = session;
            }

            public void actionPerformed(ActionEvent event) {
                String username = ((BuddySession)session).getUsername();
                BuddyInfo buddyInfo = ClientManager.getInstance().getChatService().getBuddyFromName(session.getType(), username);
                ArrayList buddyList = new ArrayList();
                buddyList.add(buddyInfo);
            }
        }

        /**
         * Menu action built by TabListener for chat room tabs; it acts only on ChatServiceType.AOL
         * room sessions, starting a chat through BuddyListPanel.ChatAction.initiateChat with an
         * empty buddy array and the room's display name.
         */
        static class ChatRoomInviteAction extends AbstractAction {
            ChatSession session;
            private final ChatUIMgr mgr;

            public ChatRoomInviteAction (final ChatUIMgr mgr, ChatSession session, String name)
            {
                super(name);
                this.mgr = mgr;
                this.session = null;
                this.session = session;
            }

            public void actionPerformed(ActionEvent event)
            {
                if (session.getType() == ChatServiceType.AOL) {
                    if (session instanceof ChatRoomSession) {
                        BuddyListPanel.ChatAction.initiateChat(mgr.theProg, session.getType(), new BuddyInfo[0], session.getDisplayname());
                    }
                }
            }
        }

        static class ShowIMAction extends SystemTrayAction {
            Phone theProg;

            private final ChatUIMgr mgr;

            public ShowIMAction(final ChatUIMgr mgr, SystemTrayObject info, Phone theProg)
            {
                super(info);
                this.mgr = mgr;
                this.theProg = null;
                this.theProg = theProg;
            }

            public void actionPerformed(ActionEvent event)
            {
            }
        }

        /**
         * The class response for creating and managing the Phone dial panel.
         *
         */
        static class DialPanel
            extends JPanel
            {

                /**
                 * Owning manager; initUI writes keypadButton, phoneCombo, phoneNumField,
                 * hangUpAction and hangupButton back into it, so those fields are set only once a
                 * DialPanel has been built.
                 */
                final ChatUIMgr mgr;

                /**
                 * Constructor
                 *
                 * @param mgr The owning ChatUIMgr.
                 */
                public DialPanel (final ChatUIMgr mgr)
                {
                    this.mgr = mgr;

                    initUI();
                }

                /**
                 * Utility method to setup the dial panel.
                 */
                private void initUI ()
                {
                    // Layout: the keypad toggle on the west, the labelled number combo in the
                    // center, and the call and hang-up buttons on the east.
                    setLayout(new BorderLayout());

                    setBackground(UIManager.getColor("Pepper.background"));

                    // Include call and hangup buttons in the eastside panel
                    JPanel mainPanel = new JPanel();
                    mainPanel.setBackground(UIManager.getColor("Pepper.background"));
                    // Preferred and maximum heights of the combo and of its editor are held at 22
                    // pixels.
                    final int maxHeight = 22;

                    mainPanel.setLayout(new PartitionLayout(false, "p,p", 2));

                    JPanel comboWrapperPanel = new JPanel();
                    comboWrapperPanel.setBackground(UIManager.getColor("Pepper.background"));

                    comboWrapperPanel.setLayout(new PartitionLayout(true,
                                                                    "p",
                                                                    0,
                                                                    6,
                                                                    2,
                                                                    "comboWrapperPanel"));

                    JPanel comboPanel = new JPanel();
                    comboPanel.setBackground(UIManager.getColor("Pepper.background"));
                    comboPanel.setLayout(new PartitionLayout(false, "p,r", 2));

                    JLabel label = new JLabel("Name or Number:");

                    ImageIcon icon = new ImageIcon(this.mgr.theProg.getDesignResource("design/images/keypad32.gif"));

                    ShowKeypadAction keypadAction = new ShowKeypadAction(this.mgr, "Dial");
                    // The toggle's selected state drives ShowKeypadAction: selecting it shows the
                    // keypad popup and deselecting hides it.
                    this.mgr.keypadButton = new ToggleIconButton(keypadAction, icon, 32, 32);

                    this.mgr.keypadButton.setText("");
                    this.mgr.keypadButton.setToolTipText("Dial");
                    this.mgr.keypadButton.setBorder(new EmptyBorder(2, 2, 2, 2));
                    this.mgr.keypadButton.setEnabled(true);

                    this.mgr.phoneCombo = new JComboBox();
                    // phoneNumField is the combo's own editor component, so text typed or inserted
                    // there is what CallAction dials and what insertInComboBox records.
                    this.mgr.phoneNumField = (JTextField)this.mgr.phoneCombo.getEditor().getEditorComponent();

                    if (Env.isPadOS()) {
                        mgr.phoneNumField.setTransferHandler(new TextComponentTransferHandler());
                    }


                    // select the text when the field gains focus
                    this.mgr.phoneNumField.addFocusListener(new FocusListener() {
                            public void focusGained (FocusEvent event)
                            {
                                // Selecting all text on focus means the next typed character or
                                // keypad digit replaces the old number instead of adding to it.
                                mgr.phoneCombo.getEditor().selectAll();
                            }

                            public void focusLost (FocusEvent event) { }
                        }
                        );

                    this.mgr.phoneCombo.setAlignmentY(0.5f);
                    this.mgr.phoneCombo.setMaximumSize(new Dimension(1000, maxHeight));
                    this.mgr.phoneCombo.setPreferredSize(new Dimension(1000, maxHeight));
                    this.mgr.phoneNumField.setMaximumSize(new Dimension(1000, maxHeight));
                    this.mgr.phoneNumField.setPreferredSize(new Dimension(1000, maxHeight));


                    this.mgr.phoneCombo.setEditable(true);
                    this.mgr.phoneCombo.setToolTipText("Type phone number, name or sip url");
                    this.mgr.phoneCombo.setEnabled(true);
                    this.mgr.phoneCombo.addActionListener(new ActionListener() {
                            public void actionPerformed (ActionEvent event)
                            {
                                // Choosing or editing an entry in the combo enables the call
                                // actions only when the field is not blank.
                                boolean enable = !StringUtils.isBlank(mgr.phoneNumField.getText());
                                mgr.callAction.setEnabled(enable);
                                if (mgr.theProg.isVideoEnabled()) {
                                    mgr.videoCallAction.setEnabled(enable);
                                }
                            }
                        }
                        );
                    this.mgr.phoneNumField.addKeyListener(
                                                          new KeyAdapter() {
                                public void keyPressed (KeyEvent event)
                                {
                                    // Any key press enables the call actions, even one that leaves
                                    // the field empty; Enter then dials, but only if the call
                                    // action is enabled.
                                    mgr.callAction.setEnabled(true);
                                    if (mgr.theProg.isVideoEnabled()) {
                                        mgr.videoCallAction.setEnabled(true);
                                    }
                                    if (event.getKeyChar() == '\n') {
                                        handleEnterKey();
                                    }
                                }

                                private void handleEnterKey ()
                                {
                                    if (!mgr.callAction.isEnabled()) {
                                        return;
                                    }

                                    // The action runs with a null event, which
                                    // CallAction.actionPerformed never reads.
                                    mgr.callAction.actionPerformed(null);
                                }
                            });

                    icon = new ImageIcon(this.mgr.theProg.getDesignResource("design/images/CallActive32.png"));

                    JButton callButton = new IconButton(this.mgr.callAction, icon);
                    callButton.setText("");
                    callButton.setToolTipText("Call");
                    callButton.setBorder(new EmptyBorder(2, 2, 2, 2));
                    // Enables the call action once the dial bar exists, replacing the disabled
                    // state set in the constructor.
                    this.mgr.callAction.setEnabled(true);

                    icon = new ImageIcon(this.mgr.theProg.getDesignResource("design/images/HangUpActive32.png"));

                    // Hang-up starts disabled with the not-connected label; updateName later
                    // switches the label.
                    this.mgr.hangUpAction = new HangUpAction(this.mgr, this.mgr.theProg.getMessage("Phone.NotConnected"));
                    this.mgr.hangUpAction.setEnabled(false);

                    this.mgr.hangupButton = new IconButton(this.mgr.hangUpAction, icon);
                    this.mgr.hangupButton.setText("");
                    this.mgr.hangupButton.setToolTipText("Hang Up");
                    this.mgr.hangupButton.setBorder(new EmptyBorder(2, 2, 2, 2));

                    comboPanel.add(label);
                    comboPanel.add(this.mgr.phoneCombo);

                    comboWrapperPanel.add(comboPanel);

                    JPanel westPanel = new JPanel();

                    westPanel.setLayout(new PartitionLayout(false, "p", 2));
                    westPanel.setBackground(UIManager.getColor("Pepper.background"));
                    westPanel.add(this.mgr.keypadButton);

                    mainPanel.add(callButton);
                    mainPanel.add(this.mgr.hangupButton);

                    add(westPanel, BorderLayout.WEST);

                    add(comboWrapperPanel, BorderLayout.CENTER);

                    add(mainPanel, BorderLayout.EAST);


                }
            }

        static class CallAction
            extends AbstractAction
            {
                /**
                 * Passed to placeCall to request a video call rather than a voice-only one.
                 */
                boolean videoCall = false;

                final ChatUIMgr mgr;

                public CallAction (final ChatUIMgr mgr, String name, boolean videoCall)
                {
                    super(name);
                    this.mgr = mgr;
                    this.videoCall = videoCall;
                }

                public void actionPerformed (ActionEvent event)
                {

                    // The number is recorded in the combo history on the event thread, then
                    // placeCall runs on a new thread so the interface stays responsive; any
                    // exception is logged and written as a status line.
                    this.mgr.insertInComboBox(this.mgr.phoneNumField.getText());

                    Thread t = new Thread() {
                            public void run ()
                            {
                                try {
                                    // The field text is read again inside the thread, after
                                    // insertInComboBox has run.
                                    mgr.theProg.placeCall(mgr.phoneNumField.getText(), videoCall);
                                }
                                catch (Exception e) {
                                    mgr.log.error("Error placing call", e);
                                    mgr.theProg.getGSP().writeStatus("Error placing call", false, false);
                                }
                            }
                        };
                    t.start();
                }
            }

        static class HangUpAction
            extends AbstractAction
            {

                final ChatUIMgr mgr;

                public HangUpAction (final ChatUIMgr mgr, String name)
                {
                    super(name);
                    this.mgr = mgr;
                }

                public void actionPerformed (ActionEvent event)
                {

                    // Hang-up runs on a new thread; afterwards this action is disabled and the
                    // call actions enabled again, ready for the next call.
                    Thread t = new Thread() {
                            public void run ()
                            {
                                mgr.theProg.hangUp();
                                setEnabled(false);
                                mgr.callAction.setEnabled(true);
                                if (mgr.theProg.isVideoEnabled()) {
                                    mgr.videoCallAction.setEnabled(true);
                                }
                            }
                        };
                    t.start();
                }

                public void updateName (boolean connected, String phoneNumber)
                {
                    // The label names the number while connected and returns to the not-connected
                    // text otherwise. A change to an action's NAME updates the text of buttons
                    // built from it, so the hang-up button's text is cleared again afterwards.
                    if (connected) {
                        putValue(Action.NAME, mgr.theProg.getMessage("Phone.HangUp", phoneNumber));
                    }
                    else {
                        putValue(Action.NAME, mgr.theProg.getMessage("Phone.NotConnected"));
                    }

                    // keep the button icon-only
                    mgr.hangupButton.setText("");
                }
            }

        static class ShowKeypadAction
            extends AbstractAction
            {

                private KeypadPanel keypadPanel;
                private ActionEventPopupShower popupShower;

                private final ChatUIMgr mgr;

                public ShowKeypadAction (final ChatUIMgr mgr, String name)
                {
                    super(name);
                    this.mgr = mgr;
                    // The keypad panel and its popup are built once here and reused for every
                    // toggle; the popup is also stored in mgr.dialPopupMenu, through which
                    // actionPerformed hides it.
                    this.keypadPanel = null;
                    this.popupShower = null;
                    this.keypadPanel = new KeypadPanel(this.mgr);
                    this.mgr.dialPopupMenu = new DialPopupMenu(this.mgr);
                    this.mgr.dialPopupMenu.add(this.keypadPanel);
                    this.popupShower = new ActionEventPopupShower(this.mgr.dialPopupMenu);
                }

                /**
                 * Displays or hides the keypad popup when action performed.
                 *
                 * @param event actionevent
                 */
                public void actionPerformed (ActionEvent event)
                {

                    // whether the toggle button is selected
                    boolean selected = ((AbstractButton)event.getSource()).getModel().isSelected();

                    // The event source must be a button whose model reports the toggle state.
                    // reallyHide skips DialPopupMenu.setVisible, so hiding here does not queue a
                    // deselect of a toggle that is already deselected.
                    if (selected) {

                        // show popup for event
                        this.popupShower.showPopUp(event);
                    }
                    else {

                        // put popup into a hidden state
                        this.mgr.dialPopupMenu.reallyHide();
                    }
                }
            }

        static class KeypadPanel
            extends JPanel
            implements ActionListener
            {

                JButton oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton;
                JButton starButton, zeroButton, poundButton;

                /**
                 * Every keypad button gets this 65 by 45 preferred size and the 12-point font set
                 * in the constructor.
                 */
                Dimension BUTTON_DIM = new Dimension(65, 45);
                Font buttonFont = null;

                final ChatUIMgr mgr;

                /**
                 * Constructor
                 *
                 * @param mgr The owning ChatUIMgr.
                 */
                public KeypadPanel (final ChatUIMgr mgr)
                {
                    this.mgr = mgr;
                    // change font size to small
                    this.buttonFont = new Font("Courier", Font.PLAIN, 12);

                    setLayout(new PartitionLayout(false, "p,p,p", 2));

                    // Buttons are added in keypad order 1 to 9, then star, 0 and pound; each HTML
                    // label puts the letters on the first line and the digit beneath.
                    this.oneButton = makeDialButton("<html><center><br>1</center></html>");
                    add(this.oneButton);

                    this.twoButton = makeDialButton("<html><center>ABC<br>2</center></html>");
                    add(this.twoButton);

                    this.threeButton = makeDialButton("<html><center>DEF<br>3</center></html>");
                    add(this.threeButton);

                    this.fourButton = makeDialButton("<html><center>GHI<br>4</center></html>");
                    add(this.fourButton);

                    this.fiveButton = makeDialButton("<html><center>JKL<br>5</center></html>");
                    add(this.fiveButton);

                    this.sixButton = makeDialButton("<html><center>MNO<br>6</center></html>");
                    add(this.sixButton);

                    this.sevenButton = makeDialButton("<html><center>PQRS<br>7</center></html>");
                    add(this.sevenButton);

                    this.eightButton = makeDialButton("<html><center>TUV<br>8</center></html>");
                    add(this.eightButton);

                    this.nineButton = makeDialButton("<html><center>WXYZ<br>9</center></html>");
                    add(this.nineButton);

                    this.starButton = makeDialButton("<html><center><br>*</center></html>");
                    add(this.starButton);

                    this.zeroButton = makeDialButton("<html><center><br>0</center></html>");
                    add(this.zeroButton);

                    this.poundButton = makeDialButton("<html><center><br>#</center></html>");
                    add(this.poundButton);
                }

                /**
                 * @param text String containing html
                 * @return
                 */
                JButton makeDialButton (String text)
                {
                    // Registers this panel as the listener, so actionPerformed tells the buttons
                    // apart by comparing the event source with the button fields.
                    JButton button = new JButton(text);
                    button.setMargin(new Insets(2, 2, 2, 2));
                    button.setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());
                    button.setFont(buttonFont);
                    button.addActionListener(this);
                    button.setPreferredSize(BUTTON_DIM);

                    return button;
                }

                /**
                 * Event handler which looks for which button has been clicked,
                 * inserts its character and sends it as DTMF when connected.
                 */
                public void actionPerformed (ActionEvent event)
                {
                    String dtmfChar = "0";
                    Object source = event.getSource();

                    // The source's identity picks the character; an event from any other source is
                    // logged and ignored.
                    if (source == this.oneButton) {
                        dtmfChar = "1";
                    }
                    else if (source == this.twoButton) {
                        dtmfChar = "2";
                    }
                    else if (source == this.threeButton) {
                        dtmfChar = "3";
                    }
                    else if (source == this.fourButton) {
                        dtmfChar = "4";
                    }
                    else if (source == this.fiveButton) {
                        dtmfChar = "5";
                    }
                    else if (source == this.sixButton) {
                        dtmfChar = "6";
                    }
                    else if (source == this.sevenButton) {
                        dtmfChar = "7";
                    }
                    else if (source == this.eightButton) {
                        dtmfChar = "8";
                    }
                    else if (source == this.nineButton) {
                        dtmfChar = "9";
                    }
                    else if (source == this.starButton) {
                        dtmfChar = "*";
                    }
                    else if (source == this.zeroButton) {
                        dtmfChar = "0";
                    }
                    else if (source == this.poundButton) {
                        dtmfChar = "#";
                    }
                    else {
                        this.mgr.log.error("no valid dial button pressed");
                        return;
                    }

                    final String theDTMFChar = dtmfChar;

                    // put char into the combo box.
                    this.mgr.insertPhoneNumber(dtmfChar);
                    
                    // The character always goes into the number field at the caret; only while a
                    // call is connected is it also sent as a DTMF tone, on a new thread, with
                    // failures logged and written as a status line.
                    if (this.mgr.theProg.getConnected()) {
                        Thread t = new Thread() {
                                public void run ()
                                {
                                    try {
                                        mgr.log.info("calling DTMF with char=" + theDTMFChar);
                                        
                                        // dial dtmf buttons here.
                                        VoipManager.getInstance().getProvider().DTMF(theDTMFChar);
                                    }
                                    catch (Exception e) {
                                        mgr.log.error("Error in DTMFAction", e);
                                        mgr.theProg.getGSP().writeStatus("Error in DTMFAction", false, false);
                                    }
                                }
                            };
                        t.start();
                    }
                }
            }

        /**
         * This class is just an extension of the popup menu to handle dialpad popups.
         *
         */
        static class DialPopupMenu
            extends JPopupMenu
            {
                final ChatUIMgr mgr;

                public DialPopupMenu (final ChatUIMgr mgr)
                {
                    this.mgr = mgr;
                }

                /**
                 * Need to reset the key button when popup hides.
                 */
                public void setVisible (boolean state)
                {
                    // Whenever the popup is hidden through setVisible(false), the keypad toggle is
                    // deselected later on the event thread, so the button's state matches the
                    // popup.
                    super.setVisible(state);
                    if (!state && this.mgr.keypadButton != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run ()
                                {
                                    mgr.keypadButton.setSelected(false);
                                }
                            }

                            );
                    }
                }

                public void hide ()
                {
                    super.hide();
                }

                /**
                 * Hides the popup.
                 */
                public void reallyHide ()
                {
                    // Calls the superclass directly, skipping the toggle reset in setVisible;
                    // ShowKeypadAction uses it after the toggle has just been deselected.
                    super.setVisible(false);
                }
            }

        static class VideoPanel
            extends JPanel
            {

                private final ChatUIMgr mgr;

                /**
                 * Constructor
                 */
                public VideoPanel (final ChatUIMgr mgr)
                {
                    this.mgr = mgr;
                    setBackground(Color.white);
                    setLayout(new BorderLayout());

                    setBorder(BorderFactory.createLineBorder(Color.darkGray, 2));
                    // Creates the canvas shown in the video card and records it in
                    // mgr.videoCanvas, where getVideoCanvas reads it.
                    this.mgr.videoCanvas = new VideoCanvas(this.mgr);
                    add(this.mgr.videoCanvas, BorderLayout.CENTER);
                }

                /**
                 * Returns the preferred size.
                 */
                public Dimension getPreferredSize ()
                {
                    // The preferred, minimum and maximum sizes all return VIDEO_DIM, so the panel
                    // asks for the same size whichever of them a layout queries.
                    return VIDEO_DIM;
                }

                public Dimension getMinimumSize ()
                {
                    return VIDEO_DIM;
                }

                public Dimension getMaximumSize ()
                {
                    return VIDEO_DIM;
                }
            }

        /**
         * The class only needed to set the video dimensions
         *
         */
        static class VideoCanvas
            extends Canvas
            {
                private final ChatUIMgr mgr;

                public VideoCanvas (final ChatUIMgr mgr)
                {
                    this.mgr = mgr;
                }

                public void paint (Graphics g)
                {
                    super.paint(g);

                }


                /**
                 * Returns the preferred size.
                 */
                public Dimension getPreferredSize ()
                {
                    // Same fixed size as VideoPanel, reported through all three size methods.
                    return VIDEO_DIM;
                }

                public Dimension getMinimumSize ()
                {
                    return VIDEO_DIM;
                }

                public Dimension getMaximumSize ()
                {
                    return VIDEO_DIM;
                }

            }
    }
