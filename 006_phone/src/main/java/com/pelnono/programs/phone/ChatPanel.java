/*
 * Swing panel for one chat conversation, or for a standalone formatted-message editor. A read-only
 * HTML pane shows the growing transcript and an editable HTML pane composes the next message; a
 * formatting toolbar sits between them, and chat-room sessions also get a side list of the people
 * in the room. To send, the editor's HTML loses its body wrapper and first paragraph, emoticon
 * image tags become their alt text, and control characters are removed; the text then goes to the
 * ChatSession on a worker thread and the editor is cleared. Incoming and outgoing lines both pass
 * through addToConversation, which on the event thread appends a colored sender prefix and the
 * body, with emoticon shortcuts turned into image tags, to one shared buffer and re-renders the
 * whole transcript. initUI must build the message editor before the toolbar, and the toolbar
 * creates the emoticon panel that transcript rendering needs.
 */
package com.pelnono.programs.phone;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.TextComponentTransferHandler;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatRoomSession;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.chat.ServiceOfflineException;
import com.pelnono.platform.chat.toc.TocUtils;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.URLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChatPanel extends JPanel implements ActionListener, KeyListener
{
    /**
     * Shared logger, used both by the panel and by its static nested action classes.
     */
    static Log log = LogFactory.getLog("com.pelnono.programs.phone");
    
    
    /**
     * Keys looked up in the program's MessageCatalog for button labels, tooltips, transcript
     * notices and status-bar text.
     */
    private static final String BOLD_KEY = "IM.Bold";
    private static final String CLOSE_KEY = "IM.Close";
    private static final String CREATE_HYPERLINK_KEY = "IM.CreateHyperlink";
    private static final String DECREASE_FONT_SIZE_KEY = "IM.DecreaseFontSize";
    private static final String FG_COLOR_KEY = "IM.FgColor";
    private static final String INCREASE_FONT_SIZE_KEY = "IM.IncreaseFontSize";
    private static final String INSERT_SMILEY_KEY = "IM.InsertSmiley";
    private static final String ITALIC_KEY = "IM.Italic";
    private static final String NORMAL_FONT_SIZE_KEY = "IM.NormalFontSize";
    private static final String SEND_KEY = "IM.Send";
    private static final String TEXT_COLOR_KEY = "IM.TextColor";
    private static final String UNDERLINE_KEY = "IM.Underline";
    private static final String INSERT_HYPERLINK_KEY = "IM.Label.InsertHyperlink";
    private static final String NO_USERS_KEY = "IM.Label.NoUsers";
    private static final String PEOPLE_IN_ROOM_KEY = "IM.Label.PeopleInRoom";
    private static final String PERSON_IN_ROOM_KEY = "IM.Label.PersonInRoom";
    private static final String PRIVATE_IM_KEY = "IM.Label.PrivateIMWithUser";
    private static final String BUDDY_ENTERED_ROOM_KEY = "IM.Message.BuddyEnteredRoom";
    private static final String BUDDY_LEFT_ROOM_KEY = "IM.Message.BuddyLeftRoom";
    private static final String SELECT_TEXT_COLOR_KEY = "IM.Message.SelectTextColor";
    private static final String SEND_FAILED_KEY = "IM.Status.SendFailed";
    private static final String IOERROR_KEY = "IM.Text.IOError";
    private static final String OFFLINE_KEY = "IM.Text.Offline";
    private static final String INSERT_HYPERLINK_TITLE_KEY = "IM.Title.InsertHyperlink";
    /**
     * Action commands set on the Send and Close buttons and matched in actionPerformed; they are
     * never shown to the user.
     */
    private static final String CLOSE_BUTTON = "Close";
    private static final String SEND_BUTTON = "Send";
    /**
     * The *_START_ELEMENT values leave out the closing '>' so stripTag can match a tag that
     * carries attributes, such as a body tag with a color, and then skip ahead to the next '>'.
     * They are compared against a lower-cased copy of the text, so they must stay lower case.
     */
    private static final String BODY_START_ELEMENT  = "<body";
    private static final String BODY_END_TAG        = "</body>";
    private static final String PARA_START_ELEMENT  = "<p";
    private static final String PARA_END_TAG        = "</p>";
    private static final String IMG_START_ELEMENT   = "<img";
    private static final String ALT_ATTR            = "alt";
    private static final String END_ELEMENT = ">";
    private static final String BODY_START_TAG      = "<body>";
    private static final String BR_TAG              = "<br>";
    private static final String BUDDY_END           = "</font></b>";
    private static final String HTML_END            = "</body></html>";
    private static final String HTML_START          = "<html><body>";
    private static final String HTML_END_TAG        = "</html>";
    private static final String HTML_START_TAG      = "<html>";
    private static final String HTML_START_ELEMENT      = "<html";
    /**
     * Sender prefixes. The local user's name is wrapped in red bold and everyone else's in blue
     * bold. BUDDY_END closes both the font and the bold tag, whichever start was used.
     */
    private static final String LOCAL_BUDDY_START   = "<b><font color=\"red\">";
    private static final String REMOTE_BUDDY_START  = "<b><font color=\"blue\">";
    private static final String SEPERATOR           = ": ";
    
    /**
     * Base style added to the transcript's style sheet by setConversationStyles. It does not
     * depend on currentFontSize, which only drives the message editor's size buttons.
     */
    private static final String DEFAULT_FONT_SIZE   = "12pt";
    private static final String DEFAULT_FONT_FAMILY = "Sans-Serif";
    
    /**
     * Toolbar icon paths, resolved through the program's common resources in
     * loadIconFromResources.
     */
    private static final String ICON_TEXT_COLOR = "resources/editor/textColor.png";
    private static final String ICON_EMOTICON = "resources/editor/emoticon.png";
    private static final String ICON_FONT_BIG = "resources/editor/fontSizeBig.png";
    private static final String ICON_FONT_SMALL = "resources/editor/fontSizeSmall.png";
    private static final String ICON_FONT_NORMAL = "resources/editor/fontSizeNormal.png";
    private static final String ICON_STYLE_BOLD = "resources/editor/fontStyleBold.png";
    private static final String ICON_STYLE_ITALIC = "resources/editor/fontStyleItalics.png";
    private static final String ICON_STYLE_UNDERLINE = "resources/editor/fontStyleUnderline.png";
    private static final String ICON_LINK = "resources/editor/link.png";
    
    /**
     * Added after the sender's name, still inside the bold font run, when formatMessageSender is
     * called with autoReply true.
     */
    private static final String AUTO_REPLY = " [Auto-Reply]";
    private static final String TEXT_HTML = "text/html";
    
    
    
    /**
     * Last size chosen through the size buttons. FontSizeAction steps from this value and
     * makeEditorToolBar resets it to 12, so it does not follow the caret or the size of existing
     * text.
     */
    private int currentFontSize = 12;
    /**
     * Created in makeEditorToolBar. replaceEmoticonChars reads its map and image tags, so no
     * transcript line can be rendered until the toolbar exists.
     */
    private EmoticonPanel emoticonPanel;
    /**
     * False only for the display-only panel made by ChatPanel(ChatUIMgr). There the editor is not
     * editable, the buttons are disabled and get no listeners, and the transcript pane never gets
     * HTML content.
     */
    private boolean enabled = true;
    /**
     * Both are built only by makeChatRoomPanel, that is, only when the session is a
     * ChatRoomSession; updateChatRoomBuddies depends on them.
     */
    private JList chatRoomBuddyList = null;
    private JLabel userCountLabel = null;
    /**
     * Read once from Env at construction. It decides whether Enter is handled in keyPressed or in
     * keyReleased.
     */
    private boolean isPad = false;
    /**
     * True only for the editor-only layout. That layout has no transcript and no send buttons, and
     * Enter neither sends nor is trapped by the key listener.
     */
    private boolean messageEditorMode = false;
    
    /**
     * HTML fragments for every transcript line so far. addToConversation appends to it on the
     * event thread and rebuilds the whole transcript from it, so it only grows for as long as the
     * panel lives.
     */
    private StringBuffer conText = new StringBuffer();
    private JTextPane conversation;
    private JTextPane messageEditor;
    ChatUIMgr uiMgr = null;
    ChatSession session = null;
    /**
     * Set true by the full constructor. The other constructors leave it false, and callers change
     * it through setOnline.
     */
    private boolean online = false;
    
    MessageCatalog catalog = null;
    
    
    /**
     * Shortcut for one-to-one chats: no chat-room sender and no whisper flag.
     */
    public ChatPanel(ChatUIMgr uiMgr, ChatSession session,
        String message, boolean incomingRequest, boolean autoReply)
    {
        this(uiMgr, session, message, incomingRequest, autoReply, null, false);
    }
    
    /**
     * Builds the UI first and then queues the opening message. addToConversation renders that
     * message later on the event thread, after initUI has created the emoticon panel it needs.
     */
    public ChatPanel(ChatUIMgr uiMgr, ChatSession session,
            String message, boolean incomingRequest, boolean autoReply,
                BuddyInfo chatRoomBuddy, boolean chatRoomWhisper)
    {
        super();
        this.uiMgr = uiMgr;
        this.session = session;
        this.isPad = Env.isPadOS();
        this.online = true;
        
        // Must be set before initUI, which reads button labels and tooltips from the catalog.
        catalog = uiMgr.getProgram().getMessageCatalog();
        
        // Create GUI
        initUI();
        
        // Initialize contents with first message
        addToConversation(formatMessageSender(session, incomingRequest, autoReply, chatRoomBuddy, chatRoomWhisper), message);
    }
    
    /**
     * Display-only panel with no session. enabled is false before initUI runs, so every control
     * built there comes out disabled and without listeners.
     */
    ChatPanel(ChatUIMgr uiMgr)
    {
       this.enabled = false;
       this.uiMgr = uiMgr;        
       this.isPad = Env.isPadOS();
            
       catalog = uiMgr.getProgram().getMessageCatalog();
       // Create GUI
       initUI();
    }
    
    /**
     * Creation handled for use as an editor window
     */
    ChatPanel(ChatUIMgr uiMgr, boolean messageEditorMode)
    {
       this.enabled = true;
       this.uiMgr = uiMgr;        
       this.isPad = Env.isPadOS();
       // initUI reads this flag and builds only the message editor and its toolbar; there is no
       // transcript, chat-room list or button row.
       this.messageEditorMode = true;
            
       catalog = uiMgr.getProgram().getMessageCatalog();
       // Create GUI
       initUI();
    }
    
   
    boolean isOnline()
    {
        return online;
    }
    
    void setOnline(boolean online)
    {
        this.online = online;
    }
    
    ChatSession getSession()
    {
        return session;
    }
    
    /**
     * The chat-room layout is chosen from the session's runtime type. A null session, as in the
     * display-only and editor-only panels, counts as not a chat room.
     */
    private boolean isChatRoom()
    {
        if ((session != null) && (session instanceof ChatRoomSession))
        {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Builds one of two layouts. Editor-only mode gets the toolbar above the editor. Chat mode
     * gets a main panel stacking transcript, toolbar and send row, plus the room list on the east
     * edge for chat rooms. In both, the message editor is created before makeEditorToolBar runs.
     */
    private void initUI()
    {
        setLayout(new BorderLayout());
        setOpaque(false);
        
        if (messageEditorMode)
        {
            // Created before the toolbar, because the bold, italic and underline buttons fetch
            // their actions from this editor's action map.
            messageEditor = makeMessageEditor();
            JScrollPane messagePane = new JScrollPane(messageEditor);
            messagePane.getViewport().setPreferredSize(new Dimension(300, 60));
            messagePane.setOpaque(false);
            JToolBar toolBar = makeEditorToolBar();
            
            
            add(toolBar, BorderLayout.NORTH);
            add(messagePane, BorderLayout.CENTER);
        } else {
            // The zero minimum size lets an enclosing container shrink the panel below its 500 by
            // 175 preferred size.
            setMinimumSize(new Dimension(0, 0));
            setPreferredSize(new Dimension(500, 175)); 

            JPanel mainPanel = new JPanel();
            Color background = UIManager.getColor("Pepper.background");
            mainPanel.setBackground(background);
             mainPanel.setLayout(new PartitionLayout(true, "r,p,p", 0));

            // Made before the room panel and send row; it is only filled with HTML when enabled is
            // true.
            conversation = makeConversationEditor();
            JPanel conversationPanel = new JPanel();
            conversationPanel.setLayout(new BorderLayout());
            conversationPanel.setOpaque(false);
            conversationPanel.setLayout(new BorderLayout());
            JScrollPane conScroller = new JScrollPane(conversation);
            conScroller.getViewport().setPreferredSize(new Dimension(300, 135));
            conversationPanel.add(conScroller, BorderLayout.CENTER);

            JPanel chatRoomPanel = null;
            
            // Built here but added after the main panel, so it ends up on the panel's east edge
            // beside the conversation.
            if (isChatRoom())
            {
                chatRoomPanel = makeChatRoomPanel();
            }

            JPanel sendPanel = new JPanel();
            sendPanel.setLayout(new BorderLayout());
            sendPanel.setBackground(background);
            sendPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            // Created before makeEditorToolBar below for the same reason as in editor-only mode:
            // the toolbar binds to this editor's actions.
            messageEditor = makeMessageEditor();
            
            JScrollPane messagePane = new JScrollPane(messageEditor);
            messagePane.getViewport().setPreferredSize(new Dimension(300, 60));
            messagePane.setOpaque(false);
            sendPanel.add(messagePane, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setBackground(background);
            buttonPanel.setLayout(new PartitionLayout(true, "p,p", 5));
            JButton sendButton = new JButton(catalog.getString(SEND_KEY));

            sendButton.setActionCommand(SEND_BUTTON);
            // Both buttons follow the enabled flag, so the display-only panel shows them greyed
            // out.
            sendButton.setEnabled(enabled);
            JButton closeButton = new JButton(catalog.getString(CLOSE_KEY));
            closeButton.setActionCommand(CLOSE_BUTTON);
            closeButton.setEnabled(enabled);
            buttonPanel.add(sendButton);
            buttonPanel.add(closeButton);
            sendPanel.add(buttonPanel, BorderLayout.EAST);

            JToolBar toolBar = makeEditorToolBar();

            mainPanel.add(conversationPanel);
            mainPanel.add(toolBar);
            mainPanel.add(sendPanel);
            
            add(mainPanel, BorderLayout.CENTER);
            if (isChatRoom())
            {
                add(chatRoomPanel, BorderLayout.EAST);
            }

            // Listeners are attached only when enabled, so a display-only panel never routes Send
            // or Close to actionPerformed.
            if (enabled)
            {
                sendButton.addActionListener(this);  
                closeButton.addActionListener(this);
            }
        }
    }
    
    
    /**
     * Loads from the program's design resources. On any failure it only logs, and the button keeps
     * its text label instead of an icon.
     */
    private void loadIcon(JButton button, String iconPath)
    {
        try
        {
            ImageIcon icon = new ImageIcon(getProgram().getDesignResource(iconPath));
            button.setIcon(icon);
            button.setText(null);
        }
        catch (Exception e)
        {
            log.debug(e);
        }
    }
    
    /**
     * Loads from the common resources and returns null on any failure. addToolBarButton then
     * builds an icon-less button whose text has been cleared.
     */
    private ImageIcon loadIconFromResources(String iconPath)
    {
        ImageIcon ret = null;

        try
        {
            URL imageURL = uiMgr.getProgram().getCommonResource(iconPath);
            ret = new ImageIcon(imageURL);
        } catch (Exception e) {
            log.debug(e);
        }
        return ret;
    }

    public JTextPane getMessageEditor()
    {
        return messageEditor;
    }
    
    /**
     * The null check covers calls that arrive before initUI has created the editor.
     */
    void putCursorInTextArea()
    {
        // place cursor in main textarea
       if (messageEditor != null)
       {
           messageEditor.requestFocus(); 
       }
    }
    
    int getCurrentFontSize()
    {
        return currentFontSize;
    }
    
    void setCurrentFontSize(int size)
    {
        currentFontSize = size;
    }
    
    /**
     * Adds the rule body {font-size: 12pt; font-family: Sans-Serif;} to the kit's style sheet. The
     * cast needs an HTML kit, so this runs only after makeConversationEditor has set the text/html
     * content type.
     */
    private void setConversationStyles(JTextPane conversation)
    {
        StringBuffer buffer = new StringBuffer("body {");
        buffer.append("font-size: ");
        buffer.append(DEFAULT_FONT_SIZE);
        buffer.append("; ");
        buffer.append("font-family: ");
        buffer.append(DEFAULT_FONT_FAMILY);
        buffer.append(";}");
        HTMLEditorKit kit = (HTMLEditorKit)conversation.getEditorKit();
        log.debug("conversation kit="+kit);
        StyleSheet ss = kit.getStyleSheet();
        ss.addRule(buffer.toString());
        kit.setStyleSheet(ss);
    }
    
    /**
     * Adds p { margin-top: 2;} so paragraphs in the editor get a small top margin. initDocument
     * calls this after every fresh document it installs.
     */
    private void setMessageEditorStyles(JTextPane messageEditor)
    {
        StringBuffer buffer = new StringBuffer("p { ");
        buffer.append("margin-top");
        buffer.append(": ");
        buffer.append("2");
        buffer.append(";");
        buffer.append("}");
        HTMLEditorKit kit = (HTMLEditorKit)messageEditor.getEditorKit();
        log.debug("messageEditor kit="+kit);
        StyleSheet ss = kit.getStyleSheet();
        ss.addRule(buffer.toString());
        kit.setStyleSheet(ss);
    }
    
    /**
     * Send runs the same path as Enter. Close hands this panel's session to the UI manager, which
     * owns closing.
     */
    public void actionPerformed(ActionEvent e)
    {
       
       if (e.getActionCommand().equals(SEND_BUTTON))
       {
          sendMessage(true);
       }
       else if(e.getActionCommand().equals(CLOSE_BUTTON))
       {    
           uiMgr.closeSession(session);
       }
    }
    
    
    /**
     * Does nothing when there is no UI manager; otherwise it asks the manager to close this
     * panel's session.
     */
    public void endChat()
    {
       if(uiMgr!=null)
       {
          uiMgr.closeSession(session); 
       }
    }

    public void keyPressed(KeyEvent e)
    {
     // On the pad the return key is handled on keyPressed, elsewhere on keyReleased
       log.debug("KeyPressed keyCode:" + e.getKeyCode() + " text:" +
           KeyEvent.getKeyText(e.getKeyCode()));
        
       // Only one of the two key callbacks acts, depending on isPad, so a single Enter press never
       // sends twice.
       if (isPad)
       {
           handleEnterKey(e);
       }
    }
    
    public void keyReleased(KeyEvent e)
    {
        log.debug("KeyReleased keyCode:" + e.getKeyCode() + " text:" +
            KeyEvent.getKeyText(e.getKeyCode()));
        if (!isPad)
        {
            handleEnterKey(e);
        }
    }
    
    /**
     * '\n' equals KeyEvent.VK_ENTER (10). The event is consumed, and the selection is collapsed to
     * position 0 so later style buttons do not apply to the selected newline. A message is sent
     * only in an enabled chat panel.
     */
    private void handleEnterKey(KeyEvent e)
    {
        if ('\n' == e.getKeyCode())
        {
            e.consume();
            // need to reset the selection to remove the new-line
            // selection, otherwise formatting buttons, etc, add the
            // attributes to a new line character
            messageEditor.setSelectionStart(0);
            messageEditor.setSelectionEnd(0);
            
            if (enabled && !messageEditorMode)
            {
                sendMessage(true);
            }
        }
    }

    
    
    /**
     * Required by KeyListener; typed characters need no handling here.
     */
    public void keyTyped(KeyEvent e)
    {
    }
    
    /* Removes tab, carriage return, newline and form feed characters */  
    public String stripControlChars(String message)
    {
       StringBuffer results = new StringBuffer();
       
       log.debug("stripControlChars being called for message length="+
         message.length()+"message=" + message);
       
       // Tab, CR, LF and FF act as separators and the tokens are joined with nothing between them,
       // so "a\tb\nc" becomes "abc".
       StringTokenizer tokenizer = new StringTokenizer(message, "\t\r\n\f", false);
       
       // With no tokens the input is kept as it is. An empty string gives "", and a string made
       // only of separators, such as "\n\n", comes back unchanged.
       if (tokenizer.countTokens() > 0)
       {
          while (tokenizer.hasMoreTokens() )
          {
             log.debug("found token..");
             results.append(tokenizer.nextToken());
          }
       } else {
          results.append(message);
       }

       String theResults = results.toString();
       log.debug("stripControlChars returning message length: " + theResults.length() + " message=" + theResults );
       
       return theResults;
    }
    
    /**
     *  This method strips all the open/close body tags but no others
     *
     **/
    private String getMessageBody(String htmlMessage)
    {
        // Keeps only what lies between the first body tag's '>' and the first '</body>'. Text with
        // no body tag comes back trimmed.
        return stripTag(BODY_START_ELEMENT, BODY_END_TAG, htmlMessage);
    }
    
    /**
     * Strips the paragraph tags
     */
    private String stripParaTag(String htmlMessage)
    {
        // Unlike stripFirstParaTag, this drops everything after the first '</p>'. For example,
        // "<p>a</p><p>b</p>" gives "a".
        return stripTag(PARA_START_ELEMENT, PARA_END_TAG, htmlMessage);
    }
    
    private String stripFirstParaTag(String htmlMessage)
    {
        // Keeps the rest of the document: "<p>a</p><p>b</p>" gives "a<p>b</p>". The editor wraps
        // what is typed in a paragraph, and only that outer wrapper is removed.
        return stripFirstTag(PARA_START_ELEMENT, PARA_END_TAG, htmlMessage);
    }
    
    /**
     *  This method strips off the front tag, e.g., <body> and the closing tag,
     *  e.g., </body>
     *
     **/
    private String stripTag(String startTag, String endTag, String htmlMessage)
    {
        // The result is the trimmed text between the end of the opening tag and the first closing
        // tag. For "<html><body x=1>Hi</body></html>" and "<body", the start is just past "x=1>"
        // and the end is at "</body>", giving "Hi".
        StringBuffer results = new StringBuffer();
        
        // Null or blank input gives an empty string, never null.
        if ((htmlMessage  == null) || (htmlMessage.trim().equals(""))) 
        {
            return results.toString();
        }
        
        int start = 0;
        int end = 0;
        
        // The search runs on a lower-cased copy, so "<BODY>" also matches; the offsets then slice
        // the original string, whose case is kept.
        int startPos = htmlMessage.toLowerCase().indexOf(startTag);
        
        if (startPos != -1)
        {
            int endPos = htmlMessage.toLowerCase().indexOf(END_ELEMENT, startPos);
            start = startPos + ( (endPos - startPos) + 1);
            // The closing tag is searched from the start of the string, not from after the opening
            // tag.
            end = htmlMessage.toLowerCase().indexOf(endTag);
            
            if (end == -1)
            {      
                // end wasn't provided (maybe the sending client had trouble with it)
                results.append(htmlMessage.substring(start).trim());
            } 
            else
            {
                // start and end tags found, trim at those positions
                results.append(htmlMessage.substring(start, end).trim());
            }
        }
        else 
        {
           // no start tag found, send the content unmolested 
          results.append(htmlMessage.trim());
        }

        return results.toString();
    }
    
    /**
     *  This method strips off the first front tag, e.g., <p> and its closing tag,
     *  e.g., </p>, keeping the rest of the document
     *
     **/
    private String stripFirstTag(String startTag, String endTag, String htmlMessage)
    {
        StringBuffer results = new StringBuffer();
        
        if ((htmlMessage  == null) || (htmlMessage.trim().equals(""))) 
        {
            return results.toString();
        }
        
        int start = 0;
        int end = 0;
        // Same matching as stripTag, but anything after the first closing tag is appended
        // afterwards rather than discarded.
        int startPos = htmlMessage.toLowerCase().indexOf(startTag);
        
        if (startPos != -1)
        {
            // found the first start tag, find it's end tag, and strip it
            int endPos = htmlMessage.toLowerCase().indexOf(END_ELEMENT, startPos);
            start = startPos + ( (endPos - startPos) + 1);
            end = htmlMessage.toLowerCase().indexOf(endTag);
            
            if (end == -1)
            {      
                // end wasn't provided (maybe the sending client had trouble with it)
                results.append(htmlMessage.substring(start).trim());
            } 
            else
            {
                // start and end tags found, trim at those positions
                results.append(htmlMessage.substring(start, end).trim());
                
                // now append the rest of the document
                results.append(htmlMessage.substring(end+endTag.length()).trim());
            }
        }
        else 
        {
           // no start tag found, send the content unmolested 
          results.append(htmlMessage.trim());
        }
        
        return results.toString();
    }
    
    /**
     * Runs the same cleaning as sendMessage without sending or clearing the editor. An empty body
     * comes back as an empty string, with no emoticon or control-character pass.
     */
    public String getNormalizedMessage()
    {
        // strip off extraneous html
        String theMessage = stripFirstParaTag(getMessageBody(messageEditor.getText()));
        
        // strip out control chars
        if (null != theMessage && 0 < theMessage.length())
        {
            return stripControlChars(replaceEmoticonImages(theMessage));
        }
        return theMessage;
    }
    
    
    
    /**
     * Reads the editor, sends on a background thread, clears the editor and then queues a focus
     * request. When the cleaned body is empty, nothing is sent and the editor is not cleared, but
     * focus still returns to it.
     */
    private void sendMessage(boolean insertNewline)
    {

        
        if (log.isDebugEnabled())
        {
            log.debug("MessageEditor text: " + messageEditor.getText());
        }
       
        // strip off extraneous html
        String theMessage = stripFirstParaTag(getMessageBody(messageEditor.getText()));
        
        if (log.isDebugEnabled())
        {
            log.debug("messageEditor body="+theMessage);
        }
        
        if (null != theMessage && 0 < theMessage.length())
        {
            // strip out control chars
            final String theString = stripControlChars(replaceEmoticonImages(theMessage));
            
            // The network send runs off the event thread so a slow service does not freeze the
            // panel. Failures are reported back on the event thread.
            Thread thread = new Thread() {
                public void run() 
                {
                    String reasonStr = null;
                    try
                    {
                        session.sendMessage(theString, false);
                    }
                    catch (IOException ioe)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("IOException thrown by sendMessage, type - " +
                                session.getType());
                        }
                       // IOException and ServiceOfflineException each map to their own catalog
                       // text. That text is appended to the send-failed prefix below.
                       reasonStr = catalog.getString(IOERROR_KEY);
                    }
                    catch (ServiceOfflineException soe)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("ServiceOfflineException thrown by sendMessage, type - " +
                                session.getType());
                        }
                        reasonStr =  catalog.getString(OFFLINE_KEY);
                    }
                    if ( reasonStr != null)
                    {
                        final String errMsg = catalog.getString(SEND_FAILED_KEY) + reasonStr;
                        // writeStatus touches Swing, so it is queued onto the event thread from
                        // the worker.
                        SwingUtilities.invokeLater (new Runnable () {
                            public void run()
                            {
                                uiMgr.getProgram().writeStatus(errMsg);
                            }
                        });
                    
                    }
                }
            };
            // The editor is cleared right after the thread starts, without waiting for the send,
            // so a failed message is not put back into the editor.
            thread.start();
            
            //  clear out the text area for the user 
            initDocument(messageEditor);
        }
        
        // Queued rather than called directly, so focus is requested after the current event, such
        // as the Send click, has finished.
        SwingUtilities.invokeLater(new Runnable ()
        {
            public void run() 
            {
                putCursorInTextArea();
            }
        });
    }

    /* For chat we need to display User who sent + message */  
    protected void messageReceived(String message, boolean incomingMessage,
       boolean autoReply )
    {
        // One-to-one variant: no chat-room sender and no whisper.
        messageReceived(message, incomingMessage, autoReply, null, false);
    }
    
    protected void messageReceived(String message, boolean incomingMessage,
            boolean autoReply, BuddyInfo chatRoomBuddy, boolean chatRoomWhisper)
    {   
        // Shares the rendering path with the constructor. A false incomingMessage renders the
        // local user's name in red, so the same call also displays lines the user sent.
        addToConversation(formatMessageSender(session, incomingMessage,
            autoReply, chatRoomBuddy, chatRoomWhisper), message);
    }
    
    /**
     * Runs on the event thread. It updates the list model and posts one transcript notice per
     * buddy, then refreshes the head count. It needs the chat-room list from makeChatRoomPanel.
     */
    protected void updateChatRoomBuddies(final ChatRoomSession session, final BuddyInfo [] buddies,
            final boolean enteredRoom)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                if (enteredRoom)
                {
                    // add the buddy to the model
                    ((BuddyListModel) chatRoomBuddyList.getModel()).add(session.getType(), buddies);

                    for (int i=0; i<buddies.length; i++)
                    {
                        log.debug("got entered room for "+buddies[i].getDisplayname(session.getType()));
                        // Display names are HTML-escaped before going into the catalog text,
                        // because the transcript is rendered as HTML. A null sender means the
                        // notice gets no name prefix.
                        addToConversation(null, catalog.getString(BUDDY_ENTERED_ROOM_KEY,
                            escapeHtml(buddies[i].getDisplayname(session.getType()))));
                    }
                } else {
                    ((BuddyListModel) chatRoomBuddyList.getModel()).remove(session.getType(), buddies);

                    for (int i=0; i<buddies.length; i++)
                    {
                        log.debug("got leave room for "+buddies[i].getDisplayname(session.getType()));
                        addToConversation(null, catalog.getString(BUDDY_LEFT_ROOM_KEY,
                            escapeHtml(buddies[i].getDisplayname(session.getType()))));
                    }
                }

                // Counts of 0 and 1 both use the singular key; only counts above 1 use the plural
                // key. The count itself is passed to the message.
                int size = chatRoomBuddyList.getModel().getSize();
                if (size > 1)
                {
                    userCountLabel.setText(catalog.getMessage(PEOPLE_IN_ROOM_KEY, size));
                } else {
                    userCountLabel.setText(catalog.getMessage(PERSON_IN_ROOM_KEY, size));
                }
            }
        });
    }
    
    /**
    * Looks at the session type and incoming flag to decide what to put
    * in front of the line we're adding to the message box
    */      
    private static String formatMessageSender(ChatSession session, boolean incomingMessage,
                boolean autoReply, BuddyInfo chatRoomBuddy, boolean chatRoomWhisper)
    {
        // Example: an incoming one-to-one message from "a<b" with autoReply gives <b><font
        // color="blue">a&lt;b [Auto-Reply]</font></b>. Outgoing lines use the local user's name in
        // red.
        StringBuffer result = new StringBuffer();
        // The local name comes from IMHelper for the session's service type and is needed in both
        // branches.
        String localUserDisplayName = IMHelper.getDisplayname(session.getType());
        
        if (incomingMessage)
        {       
            if (chatRoomBuddy == null)
            {
                result.append(REMOTE_BUDDY_START);
                result.append(escapeHtml(session.getDisplayname()));
            } else
            {
                String buddyDisplayName =
                    chatRoomBuddy.getDisplayname(session.getType());
                
                // A chat-room line whose sender has the local user's display name, such as the
                // room echoing the user's own message, is shown in red like outgoing text.
                if (localUserDisplayName.equals(buddyDisplayName))
                {
                    result.append(LOCAL_BUDDY_START);
                } else
                {
                    result.append(REMOTE_BUDDY_START);
                }

                result.append(escapeHtml(buddyDisplayName));
            }

        } else
        {
            result.append(LOCAL_BUDDY_START);
            result.append(escapeHtml(localUserDisplayName));
        }

        if (autoReply)
        {
            result.append(AUTO_REPLY);
        }

        result.append(BUDDY_END);
        
        return result.toString();
    }

    /**
    * Encodes plain text so it displays literally inside HTML content
    */
    private static String escapeHtml(String text)
    {
        // Null passes through as null rather than an empty string.
        if (text == null)
        {
            return null;
        }
        // Escapes the five HTML-significant characters one at a time, so "a<b & c>" becomes
        // "a&lt;b &amp; c&gt;".
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
        

    /**
    *  Adds markup to the given message and prepends this name.   
    */        
    void addToConversation(String from, String message)
    {
        // The sender is captured for the event-thread runnable; the whole append and render
        // happens later on that thread.
        final String fromBuddy = from;
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() 
            {
                // A blank message is dropped entirely, including its sender prefix, because the
                // check runs before anything is appended.
                if (message == null || message.trim().equals("")) return;
                
                log.debug("in addMessage message:" + message);
                
                String messageBodyContents = null;
                
                // System notices such as entering or leaving a room pass a null sender and get no
                // prefix.
                if ( fromBuddy != null )
                {
                   conText.append(fromBuddy);
                   conText.append( SEPERATOR );
                }
                // Incoming text may be a full HTML page, so the html wrapper and then the body
                // wrapper are removed. Text without those tags passes through trimmed.
                String htmlContents = stripTag(HTML_START_ELEMENT, HTML_END_TAG, message);
                messageBodyContents = stripTag(BODY_START_ELEMENT, BODY_END_TAG, htmlContents);
                // Shortcuts such as typed smileys become image tags here, so both sent and
                // received lines show the images.
                conText.append( replaceEmoticonChars(messageBodyContents));
                conText.append( BR_TAG );
                // The whole transcript is rewrapped and setText replaces the pane's document each
                // time, so the cost of a line grows with the length of the conversation.
                String convBuffer = HTML_START + conText.toString() + HTML_END;

                log.debug("convBuffer is - " + convBuffer);

                log.debug("ConText: " + convBuffer);
                conversation.setText(convBuffer);
                
                log.debug(conversation.getText());
            }
        });
    }
    
    /**
    * replace any image tags in the message with their respective 
    * replacement values
    */        
    protected String replaceEmoticonImages(String message)
    {
        // Replaces each <img ...> with the text of its alt attribute. Example: "hi <img
        // src="s.png" alt=":-)"> there" becomes "hi :-) there". It assumes each image tag has an
        // alt value in double quotes.
        String tempMessage = message;
        String ascii = null;

        // we will now have the emoticon replacement string (ASCII)
        int imgStartPos = tempMessage.toLowerCase().indexOf(IMG_START_ELEMENT);

        while (imgStartPos != -1)
        {
            String tmp = null,tmp1 = null;
            log.debug("found image in message: " + tempMessage);
            StringBuffer results = new StringBuffer();

            tmp = tempMessage.substring(0,imgStartPos);
            results.append(tmp);

            // now let's find the alt value.  We will use this as is in place
            // of the image tag
            int altStart = tempMessage.toLowerCase().indexOf(ALT_ATTR,imgStartPos);
            // The value runs from just after the first '"' following "alt" to the next '"'. That
            // second quote is searched from one character further on, so the closing quote is
            // found only for alt values of at least one character.
            int altValueStartPos = tempMessage.indexOf("\"", altStart)+1;
            int altValueEndPos = tempMessage.indexOf("\"", altValueStartPos + 1);
            ascii = tempMessage.substring(altValueStartPos, altValueEndPos);

            log.debug("found ascii="+ascii);

            results.append(ascii);

            // The rest of the tag, up to its '>', is skipped. Text resumes right after it.
            int imgEndPos = tempMessage.indexOf(END_ELEMENT, altValueEndPos);
            tmp1 = tempMessage.substring(imgEndPos+1);
            results.append(tmp1);

            tempMessage = results.toString();

            // need to find the next start image
            imgStartPos = tempMessage.indexOf(IMG_START_ELEMENT, imgStartPos + ascii.length());
        }

        log.debug("replaceEmoticonImages returning: " + tempMessage);
        return tempMessage;
    }

    /**
    * Replace the emoticon characters for the page loaded
    */        
    String replaceEmoticonChars(String message)
    {

        // Applies every shortcut in the emoticon map to the message in turn. The map comes from
        // emoticonPanel, so this needs the toolbar to have been built.
        String tempMessage = message;
        HashMap emoticonMap = emoticonPanel.getEmoticonMap();
        // longer shortcuts first, so that "O:-)" is not read as "O" and ":-)"
        ArrayList shortcuts = new ArrayList(emoticonMap.keySet());
        // Because longer shortcuts are replaced first, a shorter one that then appears inside an
        // inserted image tag's alt text is skipped by insideMarkup and not replaced again.
        shortcuts.sort((a, b) -> ((String) b).length() - ((String) a).length());
        Iterator iter = shortcuts.iterator();
        String ascii=null;

        log.debug("in replaceEmoticonChars for message:"+message);

        while (iter.hasNext())
        {
            ascii = (String)iter.next();

            // we will now have the emoticon replacement string (ASCII)
            tempMessage = replaceEmoticonChars( ascii, tempMessage);
        }
        log.debug("replaceEmoticonChars returning: " + tempMessage);
        return tempMessage; 
    }

    /**
     replace each occurrence of the given emoticon characters with
      its image tag
    */        
    protected String replaceEmoticonChars( String ascii, String message )
    {
        
        // Replaces every occurrence of one shortcut outside markup with the panel's image tag for
        // it. Text without the shortcut comes back unchanged.
        String tempMessage = message;
        
        int foundIndex = tempMessage.indexOf(ascii);

        while (foundIndex != -1)
        {
            // Occurrences inside a tag or an entity are stepped over by one character and searched
            // again, leaving the markup intact.
            if (insideMarkup(tempMessage, foundIndex))
            {
                foundIndex = tempMessage.indexOf(ascii, foundIndex + 1);
                continue;
            }
            String tmp = null,tmp1 = null;
            log.debug("found key: " + ascii + " message: " + tempMessage);
            StringBuffer results = new StringBuffer();

            tmp = tempMessage.substring(0,foundIndex);
            results.append(tmp);

            String imageTag = emoticonPanel.makeImageTag(ascii);
            results.append(imageTag);

            tmp1 = tempMessage.substring(foundIndex+ascii.length());
            results.append(tmp1);

            tempMessage = results.toString();

            // The search resumes after the inserted tag, so the tag's own characters are never
            // matched.
            foundIndex = tempMessage.indexOf(ascii, foundIndex + imageTag.length());
        }

        
        return tempMessage;   
    }

    /**
     * Whether the position is inside a tag (an image's alt text) or ends an entity such as the
     * "&quot;" of a quote: the HTML writer's markup, not typed text.
     */
    private static boolean insideMarkup(String html, int index)
    {
        // The first test checks whether the nearest '<' before the index comes after the nearest
        // '>'. In "a<b>c", index 2 has '<' at 1 and no '>', so it counts as inside. Index 4 has
        // '<' at 1 and '>' at 3, so it does not. The second test catches a partial entity: in
        // "&quot;)", index 5 has "quot" after the '&', so a shortcut starting with ';' is not
        // matched there.
        int amp = html.lastIndexOf('&', index);
        return html.lastIndexOf('<', index) > html.lastIndexOf('>', index - 1)
            || (amp >= 0 && html.substring(amp + 1, index).matches("#?\\w*"));
    }

    /**
     * Every resource, message and service lookup goes through the UI manager's program, so a panel
     * without a UI manager cannot reach any of them.
     */
    protected AbstractPepperProgram getProgram()
    {
        return uiMgr.getProgram();
    }

    /**
     * Replaces the editor's document with a fresh one from its kit, which drops all content; it
     * serves both to set up and to clear the editor. The document's base is set to the templates
     * jar URL so relative image sources, such as emoticon tags, resolve. Failures are only logged.
     */
    protected void initDocument(JTextPane messageEditor)
    {
        try
        {
            Document doc = messageEditor.getEditorKit().createDefaultDocument();
            messageEditor.setDocument(doc);

            // set the default styles for the document, otherwise it is enormous by default
            setMessageEditorStyles(messageEditor);

            ((HTMLDocument)messageEditor.getDocument()).setBase(getProgram().getTemplatesJarURL());
        } 
        catch (Exception e)
        {
            log.error("Error initting document", e);
        }
        
        log.debug("initial document is: " + messageEditor.getText());
        
    }
 
    /**
    * Inserts the specified html into the document at the caret position
    */        
    public void insertHTML(String name, HTML.Tag tag, String theHtml)
    {
        // Runs the insertion immediately with a synthetic event named after the action, then gives
        // focus back to the editor.
        Action action = new InsertHTMLAction(this, name, tag, theHtml);
        action.actionPerformed(new ActionEvent(this,0,name));
        messageEditor.requestFocus();
    }
    
    /**
     * Handles clicks in the transcript. Links with the "pepper" scheme pass their authority as a
     * request id to the sharing provider's acceptPackage. Any other link opens as a web page in
     * the current program. Hover events are ignored.
     */
    class ChatHyperlinkListener implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                JEditorPane pane = (JEditorPane) e.getSource();
                URL url=e.getURL();
                
                if (url == null)
                {
                    // HyperlinkEvent gives no URL when the href could not be turned into one; only
                    // the description is logged then.
                    log.error("URL was null. Ignoring. (URL:" + e.getDescription() + ")");
                    return; 
                }
                
                if (( url.getProtocol() != null ) && ( url.getProtocol().equals("pepper")))
                {
                    String requestID = url.getAuthority();
                    ClientManager.getInstance().getSharingProvider().acceptPackage( requestID);
                } 
                else
                {
                    AbstractPepperProgram currentProg = ClientManager.getInstance().getCurrentProgram();
                    ClientManager.getInstance().getGuiServicesProvider().showWebPage( currentProg, url.toString(), null);
                }
            }
        }
    }

    /** 
    * Generic editor action.  Allows us to attach common functionality to
    * almost any editor event.
    */        
    static class EditorAction extends AbstractAction
    {
        /**
         * Wraps an editor kit action. It saves the message editor's selection, runs the wrapped
         * action, returns focus to the editor and restores the selection, so repeated toolbar
         * clicks keep acting on the same text.
         */
        private Action editorAction = null;
        private final ChatPanel chatPanel;
        
        public EditorAction(ChatPanel chatPanel, Action editorAction)
        {
            this.chatPanel = chatPanel;
            this.editorAction = editorAction;
            // Takes the wrapped action's name, so the wrapped action must exist in the map it was
            // fetched from.
            this.putValue(NAME, editorAction.getValue(NAME));
        }
        
        public EditorAction(ChatPanel chatPanel, String name, Action editorAction)
        {
            this.chatPanel = chatPanel;
            this.editorAction = editorAction;
            this.putValue(NAME, name);
        }
        
        public void actionPerformed(ActionEvent event)
        {

            // Read before the wrapped action runs, because running it can lose the selection.
            int start = chatPanel.messageEditor.getSelectionStart();
            int end = chatPanel.messageEditor.getSelectionEnd();

            // actionPerformed will make the selection lost
            editorAction.actionPerformed(event);
            
            // place cursor back in main textarea
            chatPanel.messageEditor.requestFocus();
             
            // re-select the original selection
            chatPanel.messageEditor.setSelectionStart(start);
            chatPanel.messageEditor.setSelectionEnd(end);
        }
    }
    
    /**
     * Installed under "insert-break" in the chat editor, so Enter inserts no paragraph break;
     * handleEnterKey decides whether to send.
     */
    static class MyBreakAction extends AbstractAction
    {
        private final ChatPanel chatPanel;
        
        public MyBreakAction(ChatPanel chatPanel)
        {
            this.chatPanel = chatPanel;
        }
        
        public void actionPerformed(ActionEvent event)
        {
            // Logs only; the text is left untouched.
            log.debug("in my insert break action!!!");
        }
    }

    /**
     * Steps the editor's font size through a fixed ladder and applies it with the kit's matching
     * "font-size-N" action.
     */
    static class FontSizeAction extends AbstractAction
    {
        private boolean increment = true;
        private final ChatPanel chatPanel;
        
        public FontSizeAction(ChatPanel chatPanel, String name, boolean increment)
        {
            super(name);
            this.chatPanel = chatPanel;
            this.increment = increment;
        }
        
        public void actionPerformed(ActionEvent event)
        {
           // get current font size
           int fontSize = chatPanel.getCurrentFontSize();

           log.debug("current size="+fontSize);

           // Above 12 the steps are 14, 18, 24 and 36. For example, 14 goes up to 18 and 18 goes
           // down to 14. 36 is the top and does not grow. 48 can only step down to 36.
           switch (fontSize)
           {
               case 14:
                  if (increment){
                      fontSize = 18;
                  } else {
                     fontSize=12;
                  }
                  break;
               case 18:
                  if (increment){
                      fontSize = 24;
                  } else {
                     fontSize=14;
                  }
                  break;
               case 24:
                  if (increment){
                      fontSize = 36;
                  } else {
                     fontSize=18;
                  }
                  break;
               case 36:
                  if (! increment){
                     fontSize=24;
                  }
                  break;
               case 48:
                  if (! increment){
                     fontSize=36;
                  }
                  break;
               // Other sizes move by 2. For example, 10 goes up to 12 and 12 goes down to 10.
               // Decreasing stops at 8, since a size of 8 or less is not reduced.
               default:
               // all other cases, simply increment/decrement by 2
               if (increment){
                   fontSize +=2;
               } else {
                   if (fontSize > 8) fontSize -= 2;
               }
           }
           // Gives a command such as "font-size-14", looked up in the message editor's action map
           // and run through EditorAction so the selection survives.
           String fontCommand = new StringBuffer("font-size-").append(Integer.toString(fontSize)).toString();
           log.debug("newSize="+fontSize);

           EditorAction editorAction = new EditorAction(chatPanel,
               chatPanel.messageEditor.getActionMap().get(fontCommand));  
           editorAction.actionPerformed(event);
           // Stored only after the size has been applied, so the next click steps from the new
           // size.
           chatPanel.setCurrentFontSize(fontSize);
        }
    }
    
    /**
     * Applies the one size fixed at construction; makeEditorToolBar passes 12. currentFontSize is
     * reset to that size as well.
     */
    static class ResetFontSize extends AbstractAction
    {
        private int fontSize;
        private final ChatPanel chatPanel;
        
        public ResetFontSize(ChatPanel chatPanel, String name, int size)
        {
            super(name);
            this.chatPanel = chatPanel;
            this.fontSize = size;
        }
        
        public void actionPerformed(ActionEvent event)
        {
            String fontCommand = new StringBuffer("font-size-").append(Integer.toString(fontSize)).toString();
            EditorAction editorAction = new EditorAction(chatPanel, chatPanel.messageEditor.getActionMap().get(fontCommand));  
            editorAction.actionPerformed(event);
            chatPanel.setCurrentFontSize(fontSize);
        }
    }
    
    /**
     * With no preset color, a chooser opens starting at black, and cancelling it changes nothing.
     * With a preset color, that color is applied directly. Either way the selection is kept
     * through EditorAction.
     */
    static class ForegroundColorAction extends AbstractAction
    {
        Color fgColor = null;
        private final ChatPanel chatPanel;
        
        public ForegroundColorAction(ChatPanel chatPanel, String name)
        {
            super(name);
            this.chatPanel = chatPanel;
            fgColor = null;
        }
        
        public ForegroundColorAction(ChatPanel chatPanel, Color color)
        {
            this.chatPanel = chatPanel;
            fgColor = null;
            fgColor = color;
        }
        
        public void actionPerformed(ActionEvent event)
        {
            // fgColor is null only for instances made with the name constructor, which is how the
            // toolbar creates it.
            if ( fgColor == null )
            {
                Color newColor =
                    JColorChooser.showDialog(chatPanel, chatPanel.catalog.getString(SELECT_TEXT_COLOR_KEY), Color.black );

                if ( newColor != null )
                {
                    // A fresh foreground action is created for each chosen color. Its name comes
                    // from the program's messages.
                    EditorAction ea = new EditorAction(chatPanel, new StyledEditorKit.ForegroundAction(chatPanel.uiMgr.getProgram().getMessage(FG_COLOR_KEY), newColor));
                    ea.actionPerformed(event);
                }
            } else {
                EditorAction ea = new EditorAction(chatPanel, new StyledEditorKit.ForegroundAction(chatPanel.uiMgr.getProgram().getMessage(FG_COLOR_KEY), fgColor));
                
                ea.actionPerformed(event);
            }
        }
    }
    
    /**
     * Turns the selection into a link, or inserts a new link when nothing is selected. Both paths
     * normalize the URL through URLUtils.checkURL before using it.
     */
    static class AddHyperlinkAction extends StyledEditorKit.StyledTextAction
    {
        private final ChatPanel chatPanel;
        
        public AddHyperlinkAction(ChatPanel chatPanel, String name)
        {
            super(name);
            this.chatPanel = chatPanel;
        }
        
        public void actionPerformed(ActionEvent ae)
        {
            // Saved before any dialog takes focus, then restored just below so the link lands on
            // the text that was selected.
            int start = chatPanel.messageEditor.getSelectionStart();
            int end = chatPanel.messageEditor.getSelectionEnd();

            JTextPane textPane = (JTextPane)getEditor(ae);    
            String text = textPane.getSelectedText();
            boolean newText = false;
            String initValue = null;
            String link = null;
            String linkText = null;


            // With no selected text, a dialog asks for both the URL and the link text. With a
            // selection, only the URL is asked for, prefilled from that text.
            if (text == null || text.length() == 0) {
                newText = true;
            } else
            {
                // attempt to make a link-friendly string
                initValue = initLinkString(text.trim());
            }

            // place cursor back in main textarea
            chatPanel.messageEditor.requestFocus();

            // re-select the original selection
            chatPanel.messageEditor.setSelectionStart(start);
            chatPanel.messageEditor.setSelectionEnd(end);

            String msg = chatPanel.catalog.getString(INSERT_HYPERLINK_KEY);

            if ( newText)
            {
                HyperlinkDialog dialog = new HyperlinkDialog(chatPanel.uiMgr.getProgram().getMainFrame(),
                    chatPanel.catalog.getString(INSERT_HYPERLINK_TITLE_KEY), true, chatPanel.catalog);
                dialog.pack();
                dialog.setLocationRelativeTo(chatPanel.uiMgr.getProgram().getMainFrame());
                dialog.show();
                // Cancelling, or leaving the URL blank, ends the action with no change.
                if (dialog.wasCancelled() || dialog.getHyperlinkURL().trim().equals(""))
                {
                    return;
                }

                link = dialog.getHyperlinkURL();
                linkText = dialog.getHyperlinkText();

                // Blank link text falls back to the URL itself.
                if (linkText.trim().equals(""))
                {
                    linkText = link;
                }
            } else
            {
                link = (String)JOptionPane.showInputDialog(
                    chatPanel.uiMgr.getProgram().getMainFrame(),
                    msg, chatPanel.catalog.getString(INSERT_HYPERLINK_TITLE_KEY), JOptionPane.QUESTION_MESSAGE, null, null, initValue);

                // Cancelling the input dialog returns null, and an empty answer also aborts.
                if (link == null || link.equals("")) return;
            }

            // normalize the link
            URL theURL = URLUtils.checkURL(link);
            // From here on the link is the normalized URL's string form, not the raw text that was
            // typed.
            link = theURL.toString();


            if (newText)
            {
                String html = new StringBuffer("<a href=\"").append(link)
                    .append("\">").append(linkText).append("</a>&nbsp;").toString();
                Action action =  new InsertHTMLAction(chatPanel, "InsertLink", HTML.Tag.A, html);
                action.actionPerformed(ae);
                chatPanel.messageEditor.requestFocus();
            } else
            {
                // The selection's current character attributes are copied and an anchor attribute
                // holding the href is added, so existing bold or color settings stay on the linked
                // text.
                SimpleAttributeSet sas =new SimpleAttributeSet(
                    textPane.getCharacterAttributes());
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                attrs.addAttribute("href", link);

                // add href outer link
                sas.addAttribute(HTML.Tag.A, attrs);

                textPane.setCharacterAttributes(sas, false);
                // Round-trips the editor's HTML through getText and setText, which rebuilds the
                // document from its serialized form.
                String currentText = chatPanel.messageEditor.getText();
                chatPanel.messageEditor.setText(currentText);
                chatPanel.messageEditor.requestFocus();

            }
        }

        public String initLinkString(String selectedText)
        {
            StringBuffer results = new StringBuffer();

            String theText = TocUtils.normalize(selectedText);

            boolean hasScheme = theText.startsWith("http://") || theText.startsWith("https://");

            if (! hasScheme)
            {
                results.append("http://");
            }

            if (! theText.startsWith("www.") && ! hasScheme)
            {
                results.append("www.");
            }

            // append the selected text
            results.append(theText);

            // only a bare name is taken for a .com host
            if (theText.indexOf('.') < 0)
            {
                results.append(".com");
            }
            return results.toString();
        }

        /**
         * Walks the document's elements depth first and returns the first one named "body",
         * whatever its case, or null when there is none.
         */
        public Element getBodyElement(HTMLDocument doc)
        {
            ElementIterator iter = new ElementIterator(doc);
            Element elem = null;

            while ( (elem = iter.next()) != null)
            {

                String name = elem.getName();
                log.info("elem name is:" + name);
                if (name.toLowerCase().equals("body") )
                {
                    return elem;
                }
            }
            return null;
        }
    }
    
    /**
     * Inserts a fixed HTML fragment at the message editor's caret, using the stock HTMLEditorKit
     * insertion with the given tag.
     */
    public static class InsertHTMLAction extends HTMLEditorKit.InsertHTMLTextAction
    {
    
        private String theHtml = null;
        private HTML.Tag theTag = null;
        private final ChatPanel chatPanel;
        
        public InsertHTMLAction(ChatPanel chatPanel, String name, HTML.Tag tag, String theHtml)
        {
            // The superclass gets an empty HTML string and no parent tag. The real fragment is
            // supplied in actionPerformed through insertHTML.
            super(name, "", null, tag);
            this.chatPanel = chatPanel;
            this.theTag = tag;
            this.theHtml = theHtml;
        }
        
        public void actionPerformed(ActionEvent ae)
        {
           
            HTMLDocument doc = (HTMLDocument)chatPanel.messageEditor.getDocument();
            String body = null;
            int insertPos = 0;
            

            body = chatPanel.getMessageBody(chatPanel.messageEditor.getText());
            // An editor with an empty body gets a fresh document before inserting, so the fragment
            // goes into a properly initialized document.
            if ( (body == null) || body.length() == 0)
            {
                try
                {
                    chatPanel.initDocument(chatPanel.messageEditor);
                } 
                catch (Exception e)
                {
                    log.error("Error initting document", e);
                }
            } 


            log.debug("inserting html:" + theHtml);           
            // The caret is read after any re-initialization, so it reflects the document actually
            // being inserted into.
            insertPos = chatPanel.messageEditor.getCaretPosition();
            log.debug("insertPos is:" + insertPos);
            doc = (HTMLDocument)chatPanel.messageEditor.getDocument();
            // Pop and push depths of 0 insert the fragment at the caret without closing or opening
            // surrounding elements.
            insertHTML(chatPanel.messageEditor, doc, insertPos, theHtml, 0, 0, theTag);
        }
    }
    
    /**
     * List model holding display-name strings, not BuddyInfo objects. Names are added and removed
     * using the session's service type.
     */
    static class BuddyListModel extends DefaultListModel
    {
        private final ChatPanel chatPanel;
        
        public BuddyListModel(ChatPanel chatPanel)
        {
            this.chatPanel = chatPanel;
        }
        
        public void add(ChatServiceType type, BuddyInfo[] buddyInfo)
        {
            for (int i=0; i<buddyInfo.length; i++)
            {
                addElement(buddyInfo[i].getDisplayname(type));
            }
        }

        public void remove(ChatServiceType type, BuddyInfo[] buddyInfo)
        {
            for (int i=0; i<buddyInfo.length; i++)
            {
                // removeElement removes only the first equal entry. A name added twice needs two
                // removals, and a name not present is ignored.
                removeElement(buddyInfo[i].getDisplayname(type));
            }
        }
    }
    
    /**
     * Opens a private chat with the person selected in the room list, resolved from the display
     * name through the chat service.
     */
    static class IMAction extends AbstractAction
    {
        ChatServiceType type = null;
        
        final ChatPanel chatPanel;
        
        public IMAction(ChatPanel chatPanel, ChatServiceType type)
        {
            super("IM");
            this.chatPanel = chatPanel;
            this.type = type;
        }

        public void actionPerformed(ActionEvent event)
        {
            // Nothing happens when no entry is selected.
            String displayName = (String)chatPanel.chatRoomBuddyList.getSelectedValue();

            if (displayName == null)
            {
                return;
            }

            // Lookup is by display name for this action's service type. A name that resolves to
            // null is ignored in initiateIM.
            BuddyInfo buddy = ClientManager.getInstance().getChatService().getBuddyFromName(type, displayName);
            
            initiateIM(buddy);
        }

        public void initiateIM(final BuddyInfo buddy)
        {
            // Deferred to the event thread. Errors from starting the chat are only logged.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() 
                {
                    if (buddy == null)
                    {
                        return;
                    }

                    try
                    {
                        chatPanel.uiMgr.getProgram().getIMHelper().initiateChat(type, buddy, null);
                    } 
                    catch (Exception e)
                    {
                        log.error("Error initiating chat", e);
                    }
                }
            });
        }
    }
    
    static class BuddyListMouseListener extends MouseAdapter
    {
        private final ChatPanel chatPanel;
        
        BuddyListMouseListener(ChatPanel chatPanel) { this.chatPanel = chatPanel; }
        
        public void mousePressed (MouseEvent e)
        {
            // Only a press whose click count is 2 opens a chat. It passes a null event, which
            // IMAction never reads.
            if (e.getClickCount() == 2)
            {
                IMAction action = new IMAction(chatPanel, ChatServiceType.AOL);
                action.actionPerformed(null);
            }
        }
    }
    
    /**
     * Read-only transcript pane. Only when enabled does it get HTML content, the link listener,
     * the image base and the base style; the display-only panel keeps a plain empty pane.
     */
    private JTextPane makeConversationEditor()
    {
        JTextPane conversation = new JTextPane();
        conversation.setEditable(false);
        
        if (enabled) 
        {
            conversation.addHyperlinkListener(new ChatHyperlinkListener());
            conversation.setContentType(TEXT_HTML);
            // Starts as an empty HTML page. addToConversation later replaces it wholesale with the
            // full transcript.
            conversation.setText(HTML_START + BODY_END_TAG + HTML_END_TAG);

            ((HTMLDocument)conversation.getDocument()).setBase(getProgram().getTemplatesJarURL());
            setConversationStyles(conversation);
        }
        return conversation;
    }
    
    /**
     * Builds the compose pane with IMEditorKit and HTML content. On the pad a
     * TextComponentTransferHandler is installed. In chat mode, Enter is routed to the key listener
     * instead of inserting a break.
     */
    private JTextPane makeMessageEditor()
    {
        
        JTextPane messageEditor = new JTextPane();
        messageEditor.setEditorKit(new IMEditorKit());
        messageEditor.setEditable(enabled);
        
        messageEditor.setContentType(TEXT_HTML);

        if (Env.isPadOS())
        {
            messageEditor.setTransferHandler(new TextComponentTransferHandler());
        }

        // Gives the editor a fresh document whose base resolves emoticon image sources.
        initDocument(messageEditor);

        if (enabled && !messageEditorMode)
        {
            // Added only for an enabled chat panel. Editor-only and display-only panes get no
            // send-on-Enter behavior.
            messageEditor.addKeyListener(this);

            // replace break action so the enter key does not insert a newline
            Object insertBreakMapKey = "insert-break";
            Action myBreakAction = new MyBreakAction(this);
            log.debug("replacing insert-break action key="+insertBreakMapKey);
            // Replacing the action map entry keeps the Enter binding but makes it do nothing.
            messageEditor.getActionMap().put(insertBreakMapKey, myBreakAction);
        }
        return messageEditor;
    }
    
    
    /**
     * The order of the buttons here is their order on the toolbar. This method also creates
     * emoticonPanel, which transcript rendering depends on.
     */
    private JToolBar makeEditorToolBar()
    {
        // Place the toolbar in the panel
        JToolBar toolBar = new JToolBar();
        JButton tbButton = null;
        toolBar.setFloatable(false);
        
        
        AbstractPepperProgram prog = uiMgr.getProgram();
        
        // text color
        addToolBarButton(toolBar, 
            new ForegroundColorAction(this, catalog.getString(TEXT_COLOR_KEY)),
            ICON_TEXT_COLOR, TEXT_COLOR_KEY);

        // decrease font
        currentFontSize = 12;
        // currentFontSize was reset to 12 just before this, so the reset button captures 12 as its
        // target size.
        addToolBarButton(toolBar, 
            new FontSizeAction(this, "- Font", false),
            ICON_FONT_SMALL, DECREASE_FONT_SIZE_KEY);

        // reset font size
        addToolBarButton(toolBar,
            new ResetFontSize(this, "Normal Font", currentFontSize),
            ICON_FONT_NORMAL, NORMAL_FONT_SIZE_KEY);

        // increase font
        addToolBarButton(toolBar, 
            new FontSizeAction(this, "+ Font", true),
            ICON_FONT_BIG, INCREASE_FONT_SIZE_KEY);

        // bold
        addToolBarButton(toolBar,
            new EditorAction(this, messageEditor.getActionMap().get( "font-bold")),
            ICON_STYLE_BOLD, BOLD_KEY);

        // italics
        addToolBarButton(toolBar,
            new EditorAction(this, messageEditor.getActionMap().get( "font-italic")),
            ICON_STYLE_ITALIC, ITALIC_KEY);

        // The bold, italic and underline buttons wrap the kit actions from messageEditor's action
        // map, so messageEditor must already exist when this runs.
        addToolBarButton(toolBar,
            new EditorAction(this, messageEditor.getActionMap().get("font-underline")),
            ICON_STYLE_UNDERLINE,  UNDERLINE_KEY); 
        
        // hyperlinks
        addToolBarButton(toolBar,
            new AddHyperlinkAction(this, "Link"),
            ICON_LINK, CREATE_HYPERLINK_KEY);

      // The panel gets a reference to its popup, presumably so it can close the popup after a
      // choice; it is also the source of the emoticon map and image tags used for the transcript.
      emoticonPanel = new EmoticonPanel(this);
      JPopupMenu popup = new JPopupMenu();
      popup.add(emoticonPanel);

      emoticonPanel.setPopupMenu(popup);
      // The emoticon button opens the popup holding the emoticon panel instead of running an
      // editor action.
      addToolBarButton(toolBar, new PopupMenuAction("Emoticons", popup),
            ICON_EMOTICON, INSERT_SMILEY_KEY);
      return toolBar;
    }
    
    
    /**
     * Builds the east panel for chat rooms: a head-count label, the scrolling list of names, and a
     * button that opens a private chat with the selected person. It sets the fields that
     * updateChatRoomBuddies uses.
     */
    private JPanel makeChatRoomPanel()
    {
        JPanel chatRoomPanel = new JPanel();
        // add the room buddy list
        chatRoomPanel.setLayout(new PartitionLayout(true, "p,r,p", 1));

        userCountLabel = new JLabel(catalog.getString(NO_USERS_KEY), JLabel.CENTER);
        userCountLabel.setBackground(Color.white);

        // The list uses BuddyListModel, which updateChatRoomBuddies casts back to add and remove
        // names.
        chatRoomBuddyList = new JList(new BuddyListModel(this));

        chatRoomBuddyList.setPreferredSize(new Dimension(100,135));
        chatRoomBuddyList.addMouseListener(new BuddyListMouseListener(this));

        JToolBar toolBar = new JToolBar();
        // Double-clicking the list and pressing this button run the same IMAction.
        JButton button = toolBar.add(new IMAction(this, ChatServiceType.AOL));
        loadIcon(button, "design/images/IM-20.png");
        button.setToolTipText(catalog.getString(PRIVATE_IM_KEY));
        toolBar.setFloatable(false);

        chatRoomPanel.add(userCountLabel);
        chatRoomPanel.add(new JScrollPane(chatRoomBuddyList));
        chatRoomPanel.add(toolBar);
        return chatRoomPanel;
    }
    
    /**
     * Icon-only button: the text is cleared, the catalog string becomes the tooltip, and an empty
     * border pads the icon.
     */
    private void addToolBarButton(JToolBar toolbar, Action action, String iconKey,
        String tooltipKey)
    {
        IconButton button = new IconButton(action, loadIconFromResources(iconKey));
        button.setToolTipText(catalog.getString(tooltipKey));
        button.setText("");
        toolbar.add(button);
        button.setBorder(new EmptyBorder(5,10,5,10));
    }
    
    
    /**
     * Stand-alone demo that opens a one-to-one panel with the message "testing" in a 400 by 400
     * frame.
     */
    public static void main(  String[] args )
    {
       ChatPanel panel = new ChatPanel(null, null, "testing",false, false);
       
       JFrame frame = new JFrame("IM Test");

       frame.getContentPane().add(panel);
       
       frame.pack();
       
       frame.setSize( new Dimension(400, 400));
       
       frame.setVisible(true);
    }

}
