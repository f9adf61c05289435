/*
 * Runs the Phone program in a PepperHost for each test, on a fresh temporary data folder. One
 * ChatRelay serves the whole class, and its port reaches the program through a system property. A
 * second ChatService and VoipProvider in the same JVM play the other party: a dynamic proxy
 * records each chat callback into bobEvents, and call events collect in bobCalls. Tests drive
 * Swing only through onEDT, later and click. Actions that open a modal dialog are posted with
 * later and then found with dialog(). Every wait goes through await, which polls a condition on
 * the EDT.
 */
package com.pelnono.programs.phone;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.platform.chat.BuddyEvent;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.BuddyListener;
import com.pelnono.platform.chat.ChatEvent;
import com.pelnono.platform.chat.ChatListener;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatRelay;
import com.pelnono.platform.chat.ChatRoomListener;
import com.pelnono.platform.chat.ChatRoomSession;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.ChatSession;
import com.pelnono.platform.host.PepperHost;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.voip.CallEvent;
import com.pelnono.platform.voip.CallLogInfo;
import com.pelnono.platform.voip.VoipProvider;

/**
 * The jobs of the Phone program in the host stand-in, with the chat relay started here.
 * The other party is a second chat service of this JVM ("Bob"), whose events are recorded.
 */
public class PhoneTest {
    private static final ChatServiceType AOL = ChatServiceType.AOL;
    private static final ChatServiceType LOCAL = ChatServiceType.LOCAL;
    private static ChatRelay relay;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PepperHost host;
    private Phone phone;
    private final ChatService bob = new ChatService();
    /**
     * Events are appended by whichever thread the service delivers on, while the test and the EDT
     * iterate over the list, so a copy-on-write list is used.
     */
    private final List<Object[]> bobEvents = new CopyOnWriteArrayList<>();
    private final VoipProvider bobPhone = new VoipProvider();
    private final List<CallEvent> bobCalls = new CopyOnWriteArrayList<>();

    @BeforeClass public static void startRelay() throws Exception {
        // The relay is built with 0 and then asked for its port, which is handed to the program
        // through pepper.relay.port.
        relay = new ChatRelay(0);
        relay.start();
        System.setProperty("pepper.relay.port", Integer.toString(relay.getPort()));
    }
    @AfterClass public static void stopRelay() throws Exception {
        relay.close();
    }

    @Before public void startPhone() throws Exception {
        // Each test gets a new host on the program's package folder and an empty data folder, so
        // pages saved by one test never reach the next. restart reuses the same folder.
        host = new PepperHost(new File("src/main/package/phone"), tmp.newFolder("phone"), System.out);
        phone = (Phone) host.getProgram();
        // One proxy implements all three listener interfaces and stores every callback as its
        // method name and argument array. bobEvent can then find the last event of a name.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ChatListener.class, ChatRoomListener.class, BuddyListener.class },
                (proxy, method, args) -> bobEvents.add(new Object[] { method.getName(), args }));
        bob.addChatListener((ChatListener) recorder);
        bob.addChatRoomListener((ChatRoomListener) recorder);
        bob.addBuddyListener((BuddyListener) recorder);
    }
    @After public void quit() {
        // The program, the other party's chat services and its phone are all shut down after each
        // test.
        host.execute("quit");
        bob.shutdown(ChatServiceType.ALL_SERVICES);
        bobPhone.shutdown();
    }

    /** Without a screen name the warning and the settings page; sign on and off, AIM and Local. */
    @Test public void signsOnAndOffBothServices() throws Exception {
        // Without a screen name, SignOnAOL shows a modal warning, which would not return until
        // closed. It is therefore posted with later, and dialog() picks the warning up.
        later("SignOnAOL");
        JDialog warning = dialog();
        assertEquals(phone.getMessage("IM.Message.AOLNotConfigured"), message(warning));
        click(warning, "OK");
        await(() -> "data/Settings/IM".equals(phone.getCurrentPage().getId()));

        // The other party signs on to the Local service first. Tree entries read as group
        // (shown/members)[names], so Local (1/1)[bob] means one member, shown.
        bob.init(new ChatServiceType[] { LOCAL }, new String[] { "bob" }, new String[] { "bob" }, new String[] { "default" });
        signOn("Alice", "alice");
        assertEquals("AIM: Alice", host.getShell().getSystemTray().getToolTipText("AIM"));
        await(() -> tree().contains("Local (1/1)[bob]"));
        await(() -> bobEvent("addBuddy") != null);
        // The addBuddy event on the other side carries the phone user's Local name, which shows
        // the sign-on reached it.
        assertEquals("alice", ((BuddyEvent) bobEvent("addBuddy")).getBuddy().getUsername(LOCAL));

        host.execute("SignOffLocal");
        await(() -> bobEvent("removeBuddy") != null);
        host.execute("SignOffAOL");
        await(() -> !ChatManager.getService().isRunning(AOL));
        await(() -> "Signed off AIM".equals(host.getShell().getLastStatus()));
        // After SignOffAOL, its action is disabled again, as it is in Phone.init before any
        // sign-on.
        assertFalse(phone.getAction("SignOffAOL").isEnabled());
    }

    /** An AIM buddy added with the dialog shows in its group, counted once across a sign-off and
     *  sign-on, goes offline, is deleted; a SIP buddy is kept. */
    @Test public void addsAndDeletesBuddies() throws Exception {
        signOnBob("Bob");
        signOn("Alice", "alice");
        BuddyListPanel panel = phone.getChatUIMgr().getBuddyListPanel();
        // Add buddy opens a modal dialog, so the click goes through later.
        later(() -> click(panel.getToolBar(), "Add buddy"));
        JDialog add = dialog();
        // The second combo box takes the group. fields skips combo editors, so index 0 is the
        // screen-name field.
        onEDT(() -> {
            components(add, JComboBox.class).get(1).setSelectedItem("Friends");
            return fields(add).get(0);
        }).setText("Bob");
        click(add, "OK");
        await(() -> tree().contains("Friends (1/1)[Bob]"));
        host.execute("SignOffAOL");
        // After sign-off the buddy moves to the Offline group.
        await(() -> tree().contains("Offline (1/1)[Bob]"));
        host.execute("SignOnAOL");
        // Signed on again, the buddy is back under Friends and Offline is empty, which shows it is
        // not counted twice.
        await(() -> tree().contains("Friends (1/1)[Bob] Offline[]"));

        bob.shutdown(new ChatServiceType[] { AOL });
        await(() -> tree().contains("Offline (1/1)[Bob]"));
        onEDT(() -> {
            // The Offline group is the root's last child; selecting its first child picks the
            // buddy for Delete buddy.
            DefaultMutableTreeNode offline = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) panel.getTree().getModel().getRoot()).getLastChild();
            panel.getTree().setSelectionPath(new TreePath(((DefaultMutableTreeNode) offline.getFirstChild()).getPath()));
            return null;
        });
        click(panel.getToolBar(), "Delete buddy");
        await(() -> !tree().contains("Bob"));

        later(() -> click(panel.getToolBar(), "Add buddy"));
        JDialog sip = dialog();
        onEDT(() -> {
            // Index 1 of the first combo box makes this a SIP buddy, with a second field for the
            // SIP URL.
            components(sip, JComboBox.class).get(0).setSelectedIndex(1);
            fields(sip).get(0).setText("Carol");
            fields(sip).get(1).setText("sip:carol@example.org");
            return null;
        });
        click(sip, "OK");
        await(() -> tree().contains("Phone (1/1)[Carol]"));
        // The added SIP buddy is written to data/buddies with its display name.
        assertEquals("Carol", phone.loadPage("data/buddies").getPageData().getRootElement().getChild("buddy").getChildText("displayName"));

        // A contact page holding a SIP buddy adds it when saved and removes it when deleted.
        Page contact = phone.createNewPage("data/Chat", "data/dave", "Dave", "default", null, false);
        // A contact page marked type SIP, with a SIP URL id, adds a buddy through
        // Phone.pageModified when modified, and removes it through pageRemoved.
        contact.getPageData().getRootElement().setAttribute("type", "SIP").setAttribute("id", "sip:dave@example.org")
                .addContent(new Element("displayName").setText("Dave"));
        phone.getPageMgr().modify(contact, false);
        await(() -> tree().contains("Offline (1/1)[Dave]"));
        phone.getPageMgr().remove(contact);
        await(() -> !tree().contains("Dave"));
    }

    /** Closing the add-buddy dialog from its title bar adds no buddy. */
    @Test public void closingTheAddBuddyDialogAddsNoBuddy() throws Exception {
        later(() -> click(phone.getChatUIMgr().getBuddyListPanel().getToolBar(), "Add buddy"));
        JDialog sip = dialog();
        onEDT(() -> {
            components(sip, JComboBox.class).get(0).setSelectedIndex(1);
            fields(sip).get(0).setText("Carol");
            fields(sip).get(1).setText("sip:carol@example.org");
            // The WINDOW_CLOSING event is dispatched on the EDT, as a title-bar close would be.
            sip.dispatchEvent(new WindowEvent(sip, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        await(() -> !sip.isShowing());
        // An empty EDT round trip lets any work queued by the close finish before the buddy page
        // is read.
        onEDT(() -> null);
        assertNull(phone.loadPage("data/buddies").getPageData().getRootElement().getChild("buddy"));
    }

    /** Messages both ways; emoticons become images and back, links open in the browser; every paragraph is sent. */
    @Test public void exchangesMessagesWithEmoticonsAndLinks() throws Exception {
        signOnBob("Bob");
        signOn("Alice", "alice");
        // Opening a session with a first message starts the conversation from the other side. The
        // smiley shortcut in it must show as an emoticon image.
        bob.getSession(AOL, bob.getBuddyFromName(AOL, "Alice"), "hi :-) <a href=\"http://example.org/\">site</a>", false);
        ChatPanel chat = await(() -> chatPanel());
        await(() -> conversation(chat).contains("emoticons/smiling.gif"));

        PrintStream out = System.out;
        // In this host, opening a link prints a [web] line to System.out. The output is captured
        // while the link is activated and always restored in finally.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            JTextPane pane = conversationPane(chat);
            onEDT(() -> {
                pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL("http://example.org/")));
                return null;
            });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[web] http://example.org/"));

        onEDT(() -> {
            // makeImageTag builds the same image tag the emoticon panel inserts. Sending it checks
            // that the image goes back to its shortcut text.
            chat.getMessageEditor().setText("<html><body><p>hello " + new EmoticonPanel(chat).makeImageTag(";-)") + "</p></body></html>");
            return null;
        });
        click(chat, "Send");
        await(() -> bobEvent("inMessage") != null);
        assertEquals("hello ;-)", ((ChatEvent) bobEvent("inMessage")).getMessage());
        await(() -> conversation(chat).contains("emoticons/winking.gif"));

        // The recorder is cleared so that the next inMessage found belongs to the two-paragraph
        // message.
        bobEvents.clear();
        onEDT(() -> {
            chat.getMessageEditor().setText("<html><body><p>first line</p><p>second line</p></body></html>");
            return null;
        });
        click(chat, "Send");
        await(() -> bobEvent("inMessage") != null);
        String sent = ((ChatEvent) bobEvent("inMessage")).getMessage();
        assertTrue("every paragraph is sent: " + sent, sent.contains("first line") && sent.contains("second line"));
    }

    /** A chat room with an invite; the people list and messages both ways. */
    @Test public void holdsAChatRoom() throws Exception {
        signOnBob("Bob");
        signOn("Alice", "alice");
        BuddyInfo bobInfo = ChatManager.getService().getBuddyFromName(AOL, "Bob");
        // initiateChat opens an invite dialog, so it runs through later, and the dialog's Send is
        // clicked.
        later(() -> BuddyListPanel.ChatAction.initiateChat(phone, AOL, new BuddyInfo[] { bobInfo }, "Lounge"));
        click(dialog(), "Send");
        await(() -> bobEvent("roomInvite") != null);
        // The first argument of the roomInvite event is the room session, which the other party
        // accepts.
        ChatRoomSession room = (ChatRoomSession) bobEvent("roomInvite");
        room.acceptInvite();
        ChatPanel chat = await(() -> chatPanel());
        await(() -> text(chat, JLabel.class).contains("2 people in the room"));

        room.sendMessage("hello room", false);
        await(() -> conversation(chat).contains("hello room"));
        onEDT(() -> {
            chat.getMessageEditor().setText("<html><body><p>hi Bob</p></body></html>");
            return null;
        });
        click(chat, "Send");
        await(() -> bobEventArgs("roomInMessage") != null);
        // Index 2 of the roomInMessage arguments holds the message text.
        assertEquals("hi Bob", bobEventArgs("roomInMessage")[2]);
    }

    /** A new away message, set it (buddies see away, messages get the auto-reply), clear it. */
    @Test public void setsAwayAndAutoReplies() throws Exception {
        signOnBob("Bob");
        signOn("Alice", "alice");
        BuddyInfo alice = bob.getBuddyFromName(AOL, "Alice");
        // The phone user is added to a group on the other side, so that side receives the
        // unAvailable and available events.
        alice.setGroup(AOL, "Friends");
        bob.addBuddy(alice);
        JMenu awayMenu = awayMenu();
        // The first item of the away menu opens the editor for a new away message.
        later(() -> awayMenu.getItem(0).doClick());
        JDialog edit = dialog();
        onEDT(() -> {
            fields(edit).get(0).setText("Lunch");
            components(edit, JTextPane.class).get(0).setText("Out to lunch");
            return null;
        });
        click(edit, "Save");

        // The menu is fetched again because saving rebuilds it with the new Lunch entry.
        JMenu rebuilt = awayMenu();
        onEDT(() -> {
            for (Component c : rebuilt.getMenuComponents()) {
                if (c instanceof AbstractButton && "Lunch".equals(((AbstractButton) c).getText())) ((AbstractButton) c).doClick();
            }
            return null;
        });
        await(() -> bobEvent("unAvailable") != null);
        bob.getSession(AOL, alice, "are you there?", false);
        await(() -> bobEvent("inMessage") != null);
        ChatEvent reply = (ChatEvent) bobEvent("inMessage");
        // A message sent while away gets an auto-reply holding the away text, and the phone's chat
        // window marks it.
        assertTrue(reply.getAutoReply());
        assertTrue(reply.getMessage().contains("Out to lunch"));
        await(() -> conversation(chatPanel()).contains("[Auto-Reply]"));

        host.execute("ClearAwayAOL");
        await(() -> bobEvent("available") != null);
        // Clearing away sends available to buddies and leaves no away message stored.
        assertNull(ChatManager.getService().getAway(AOL));
    }

    /** IM support needs AIM; signed on, it opens a chat with "Pepper Support". */
    @Test public void opensTheSupportChat() throws Exception {
        // Without an AIM sign-on, ImSupport shows a modal message, so it is posted with later.
        later("ImSupport");
        JDialog notSignedOn = dialog();
        assertEquals(phone.getMessage("IM.Message.SupportNotSignedIn"), message(notSignedOn));
        click(notSignedOn, "OK");

        signOnBob("Pepper Support");
        signOn("Alice", "alice");
        host.execute("ImSupport");
        await(() -> "Pepper Support".equals(phone.getChatUIMgr().getCurrentChatBuddy()));
        assertNotNull(phone.getChatUIMgr().findSession(ChatSession.makeKey("Pepper Support", AOL)));
    }

    /** Buddies go to their AIM group, else their SIP group, sorted; the buddy page holds SIP buddies only. */
    @Test public void groupsBuddies() throws Exception {
        // bob has both an AIM and a SIP group but lands only under Friends. The buddy without a
        // group is left out, and Friends is sorted, so Al comes before bob.
        BuddyInfo bob = buddy(AOL, "bob", "Friends");
        bob.setGroup(ChatServiceType.SIP, "Phone");
        BuddyInfo al = buddy(AOL, "Al", "Friends");
        BuddyInfo carol = buddy(ChatServiceType.SIP, "sip:carol@example.org", "Phone");
        HashMap groups = BuddyMgr.getGroups(new BuddyInfo[] { bob, carol, buddy(AOL, "nobody", null), al });
        assertEquals(2, groups.size());
        assertEquals(Arrays.asList(al, bob), groups.get("Friends"));
        assertEquals(Arrays.asList(carol), groups.get("Phone"));

        // Of the two entries added to the page, only the SIP one becomes a BuddyInfo. With no
        // display name, it takes its id as the name and Phone as its group.
        Element root = phone.loadPage("data/buddies").getPageData().getRootElement();
        root.addContent(new Element("buddy").setAttribute("type", "SIP").setAttribute("id", "5551212"));
        root.addContent(new Element("buddy").setAttribute("type", "AOL").setAttribute("id", "bob"));
        BuddyInfo[] fromPage = BuddyMgr.makeBuddyInfoArray(phone.loadPage("data/buddies"), phone);
        assertEquals(1, fromPage.length);
        assertEquals("5551212", fromPage[0].getDisplayname(ChatServiceType.SIP));
        assertEquals("Phone", fromPage[0].getGroup(ChatServiceType.SIP));
    }

    /** Shortcuts become images, longest first and never inside markup; images go back to their text. */
    @Test public void turnsEmoticonsIntoImagesAndBack() throws Exception {
        ChatPanel panel = onEDT(() -> new ChatPanel(phone.getChatUIMgr(), true));
        // Only the leading four characters O:-) become an image. The expected output appends
        // text.substring(4) unchanged, so the ')' after the entities and the text inside the tags
        // stay as they are. The reverse call must restore the input exactly.
        String text = "O:-) &quot;hi&quot;) caf&#233;) <b>:o</b>";
        String html = panel.replaceEmoticonChars(text);
        assertEquals(new EmoticonPanel(panel).makeImageTag("O:-)") + text.substring(4), html);
        assertEquals(text, panel.replaceEmoticonImages(html));
    }

    /** A selected word is guessed as a .com site; a URL or a host name stays as it is. */
    @Test public void guessesLinks() throws Exception {
        // The action needs a ChatPanel, which is built on the EDT.
        ChatPanel.AddHyperlinkAction link = new ChatPanel.AddHyperlinkAction(onEDT(() -> new ChatPanel(phone.getChatUIMgr(), true)), "Link");
        assertEquals("http://www.pepper.com", link.initLinkString("Pepper"));
        assertEquals("http://www.foo.com", link.initLinkString("http://www.foo.com"));
        assertEquals("http://www.example.org", link.initLinkString("example.org"));
    }

    /** A call by name, keypad digits heard at the other end, hang up; an incoming call given up
     *  by the caller while it rings, then one answered and hung up by the caller. */
    @Test public void placesAndTakesCalls() throws Exception {
        // registerAs restarts the phone with SIP name alice. makeSIPURL adds the phone's SIP
        // domain, which the expected URLs show as pepper.local.
        registerAs("alice");
        ChatUIMgr mgr = phone.getChatUIMgr();
        onEDT(() -> {
            mgr.updatePhoneNumber("bob");
            // The typed name bob has no '@', so the call goes to bob on the phone's own domain.
            mgr.getCallAction().actionPerformed(null);
            return null;
        });
        // bobCall waits for the first ALERTING event at the other side, whose call id is then
        // answered.
        bobPhone.answerCall(bobCall(CallEvent.ALERTING, 1).getCallId());
        await(() -> phone.getConnected() && mgr.getHangUpAction().isEnabled());
        // On the other side, the caller info of the connect event is the phone's own SIP URL.
        assertEquals("sip:alice@pepper.local", bobCall(CallEvent.CONNECTED, 1).getCallerInfo());
        // Pressing 5 on the keypad of the dial pop-up reaches the other side as an AUDIO event
        // whose caller info is the digit.
        onEDT(() -> {
            ((ChatUIMgr.KeypadPanel) mgr.dialPopupMenu.getComponent(0)).fiveButton.doClick();
            return null;
        });
        assertEquals("5", bobCall(CallEvent.AUDIO, 1).getCallerInfo());
        onEDT(() -> {
            mgr.getHangUpAction().actionPerformed(null);
            return null;
        });
        bobCall(CallEvent.DISCONNECTED, 1);
        await(() -> !phone.getConnected());

        // The first incoming call is given up while its dialog shows, and the dialog must close by
        // itself.
        int givenUp = bobPhone.placeCall("sip:alice@pepper.local", false);
        JDialog incoming = dialog();
        assertEquals("Incoming call from bob", message(incoming));
        bobPhone.shutdownCall(givenUp);
        await(() -> !incoming.isShowing());
        bobPhone.placeCall("sip:alice@pepper.local", false);
        click(dialog(), "Answer");
        // The answered call is the second CONNECTED event on the other side, and that side hangs
        // it up. The phone must then be idle, with Call enabled and Hang up disabled.
        bobPhone.shutdownCall(bobCall(CallEvent.CONNECTED, 2).getCallId());
        await(() -> !phone.getConnected() && mgr.getCallAction().isEnabled() && !mgr.getHangUpAction().isEnabled());
    }

    /** The finished calls listed newest first, the filters, redial, save contact, delete; after a
     *  restart the saved contact is known. */
    @Test public void keepsTheCallLog() throws Exception {
        registerAs("alice");
        // One dialed call rejected at the other end and one incoming call ignored give the two
        // logged rows. logCall inserts each new call at index 0, so row 0 is the newest.
        phone.placeCall("bob", false);
        bobPhone.shutdownCall(bobCall(CallEvent.ALERTING, 1).getCallId());
        bobPhone.placeCall("sip:alice@pepper.local", false);
        click(dialog(), "Ignore");
        CallLogPanel log = (CallLogPanel) phone.getComponent("data/CallLog");
        await(() -> log.tableModel.getRowCount() == 2);
        assertEquals(2, ((CallLogInfo) log.tableModel.getRowModel(0)).getStatus());
        click(log, "Missed");
        await(() -> log.tableModel.getRowCount() == 1);
        click(log, "Dialed");
        // With the Dialed filter, one row remains, and its type is checked.
        await(() -> log.tableModel.getRowCount() == 1 && ((CallLogInfo) log.tableModel.getRowModel(0)).getType() == 0);
        click(log, "All");
        await(() -> log.tableModel.getRowCount() == 2);

        onEDT(() -> {
            log.theTable.setRowSelectionInterval(0, 0);
            return null;
        });
        // Call redials the selected row. Once the other side ends that call, it becomes a third
        // row.
        click(log, "Call");
        bobPhone.shutdownCall(bobCall(CallEvent.ALERTING, 2).getCallId());
        await(() -> log.tableModel.getRowCount() == 3);

        later(() -> click(log, "Save contact"));
        // Save contact asks for confirmation; OK writes the callee's SIP URL to data/buddies.
        click(dialog(), "OK");
        await(() -> phone.loadPage("data/buddies").getPageData().getRootElement().getChild("buddy") != null);
        assertEquals("sip:bob@pepper.local", phone.loadPage("data/buddies").getPageData().getRootElement().getChild("buddy").getAttributeValue("id"));

        onEDT(() -> {
            // Rows 0 and 1 are deleted from both the table and the call-log page, leaving one call
            // element.
            log.theTable.setRowSelectionInterval(0, 1);
            return null;
        });
        click(log, "Delete");
        await(() -> log.tableModel.getRowCount() == 1);
        await(() -> phone.getCallLogPage().getPageData().getRootElement().getChildren("call").size() == 1);

        // as in a new process, the host's chat service knows no SIP buddy until the phone starts
        BuddyInfo saved = ChatManager.getInstance().getBuddy(BuddyInfo.makeBuddyId(ChatServiceType.SIP, "sip:bob@pepper.local"));
        // The chat service outlives the phone inside this JVM, so the saved buddy is removed by
        // hand. After the restart, only addSavedSIPBuddies reading data/buddies can make it known
        // again, and Save contact then reports it exists.
        ChatManager.getService().removeBuddy(new ChatServiceType[] { ChatServiceType.SIP }, saved);
        restart("alice");
        CallLogPanel restarted = (CallLogPanel) phone.getComponent("data/CallLog");
        await(() -> restarted.tableModel.getRowCount() == 1);
        onEDT(() -> {
            restarted.theTable.setRowSelectionInterval(0, 0);
            return null;
        });
        later(() -> click(restarted, "Save contact"));
        await(() -> "Contact for 'bob' already exists".equals(host.getShell().getLastStatus()));
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Gives the phone a SIP name on its settings page and starts it again; Bob's phone registers too. */
    private void registerAs(String sipName) throws Exception {
        host.execute("show data/Settings data/Settings/IM");
        // The SIP name is written to the settings page, which initVoiceSettings reads on the next
        // start.
        host.execute("edit user/sipName=" + sipName);
        host.execute("save");
        restart(sipName);
        // Bob's call listener is added after the restart, so the first event waited for is Bob's
        // own registration.
        bobPhone.addCallListener(bobCalls::add);
        bobPhone.register("sip:bob@pepper.local");
        bobCall(CallEvent.REGISTRATION_SUCCESS, 1);
    }
    /** Quits the phone and starts it again on its base dir, until it has registered. */
    private void restart(String sipName) throws Exception {
        host.execute("quit");
        // The same data folder as startPhone is used, so the saved settings, buddies and call log
        // survive.
        host = new PepperHost(new File("src/main/package/phone"), new File(tmp.getRoot(), "phone"), System.out);
        phone = (Phone) host.getProgram();
        // The ready status names the registered SIP URL, which shows the restarted phone has
        // registered.
        await(() -> host.getShell().getLastStatus().equals("Phone ready: sip:" + sipName + "@pepper.local"));
    }
    /** Waits for the n-th call event of that type at Bob's phone. */
    private CallEvent bobCall(int type, int n) throws Exception {
        return await(() -> {
            // Matching events are counted in arrival order. For n = 2 the result is null until two
            // events of that type have arrived, and then it is the second one.
            List<CallEvent> found = new ArrayList<>();
            for (CallEvent e : bobCalls) {
                if (e.getMajorType() == type) found.add(e);
            }
            return found.size() < n ? null : found.get(n - 1);
        });
    }

    private static BuddyInfo buddy(ChatServiceType type, String name, String group) {
        BuddyInfo b = new BuddyInfo();
        b.setUsername(type, name);
        b.setGroup(type, group);
        return b;
    }
    private void signOn(String aimName, String localName) throws Exception {
        host.execute("show data/Settings data/Settings/IM");
        host.execute("edit \"user/aolName=" + aimName + "\" user/aolPassword=secret user/userName=" + localName);
        host.execute("SignOnAOL");
        host.execute("SignOnLocal");
        await(() -> phone.getAction("SignOffAOL").isEnabled() && phone.getAction("SignOffLocal").isEnabled());
    }
    private void signOnBob(String name) throws Exception {
        // The other party signs on to AIM only, with the given screen name.
        bob.init(new ChatServiceType[] { AOL }, new String[] { name }, new String[] { "pw" }, new String[] { "" });
    }

    /** The first argument of Bob's last event of that name, or null. */
    private Object bobEvent(String name) {
        Object[] args = bobEventArgs(name);
        return args == null ? null : args[0];
    }
    private Object[] bobEventArgs(String name) {
        // Every recorded event is scanned and the last match kept, so an older event of the same
        // name is hidden by a newer one. Clear bobEvents to wait for a fresh one.
        Object[] last = null;
        for (Object[] e : bobEvents) {
            if (e[0].equals(name)) last = (Object[]) e[1];
        }
        return last;
    }

    private void later(String command) {
        // The command runs on the EDT without waiting, for commands that open a modal dialog.
        SwingUtilities.invokeLater(() -> host.execute(command));
    }
    private static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }
    private static <T> T onEDT(Callable<T> c) throws Exception {
        // On the EDT the callable runs directly, since invokeAndWait cannot be called from that
        // thread. Otherwise the call waits, and the callable's exception is rethrown on the
        // calling thread.
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }
    /** Waits until the condition gives a value other than null or false, and returns it. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // There are 100 tries, 100 ms apart, so about ten seconds pass before the timeout. Each
        // check runs on the EDT, where Swing state is read.
        for (int i = 0; i < 100; i++) {
            T value = onEDT(condition);
            // Boolean false counts as not yet, so a condition may return either a boolean or the
            // object waited for.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
    private static JDialog dialog() throws Exception {
        return await(() -> {
            // The first showing JDialog is returned, whatever it is, so these tests keep at most
            // one dialog open at a time.
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
            }
            return null;
        });
    }
    private static String message(JDialog d) throws Exception {
        // The dialog's text is the message of its first JOptionPane, cast to String.
        return onEDT(() -> (String) components(d, JOptionPane.class).get(0).getMessage());
    }
    private static void click(Container c, String text) {
        try {
            onEDT(() -> {
                for (AbstractButton b : components(c, AbstractButton.class)) {
                    // A button matches by its text or by its tooltip. doClick(0) presses it
                    // without the default pause.
                    if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
                        b.doClick(0);
                        return null;
                    }
                }
                // AssertionError is not an Exception. Off the EDT it leaves invokeAndWait as an
                // InvocationTargetException, which the catch below wraps again.
                throw new AssertionError("no button " + text);
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
    private static <T> List<T> components(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // The search is depth-first, so a container comes before the components inside it.
            if (child instanceof Container) found.addAll(components((Container) child, type));
        }
        return found;
    }
    /** The visible text fields of a dialog that are not a combo box's editor. */
    private static List<JTextField> fields(Container c) {
        List<JTextField> found = new ArrayList<>();
        for (JTextField f : components(c, JTextField.class)) {
            // Combo box editors are JTextFields inside the combo, so they are skipped to keep the
            // field indexes fixed.
            if (f.isVisible() && !(f.getParent() instanceof JComboBox)) found.add(f);
        }
        return found;
    }
    private static String text(Container c, Class<? extends Component> type) {
        StringBuilder b = new StringBuilder();
        for (Component t : components(c, type)) b.append(t instanceof JLabel ? ((JLabel) t).getText() : ((JTextComponent) t).getText());
        return b.toString();
    }

    /** The chat panel on show, once it holds a session. */
    private ChatPanel chatPanel() {
        List<ChatPanel> panels = components(phone.getChatUIMgr(), ChatPanel.class);
        // The result is null until the first ChatPanel holds a session, so await keeps polling.
        return panels.isEmpty() || panels.get(0).getSession() == null ? null : panels.get(0);
    }
    private static JTextPane conversationPane(ChatPanel chat) {
        for (JTextPane p : components(chat, JTextPane.class)) {
            // The conversation is the pane that cannot be edited; the message editor can be.
            if (!p.isEditable()) return p;
        }
        return null;
    }
    private static String conversation(ChatPanel chat) {
        return chat == null ? "" : conversationPane(chat).getText();
    }
    private JMenu awayMenu() throws Exception {
        BuddyListPanel panel = phone.getChatUIMgr().getBuddyListPanel();
        onEDT(() -> {
            // The away menu is built by the tray menu action, which is fired with a tray object
            // named AIM. The first JMenu in the result is then taken.
            panel.getAimMenuAction().actionPerformed(new ActionEvent(new SystemTrayObject("AIM", null, null), 0, "AIM"));
            return null;
        });
        return onEDT(() -> components(panel.getAimMenu(), JMenu.class).get(0));
    }
    /** The buddy tree as "Group (shown/members)[buddy, ...]" entries. */
    private String tree() {
        StringBuilder b = new StringBuilder();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) phone.getChatUIMgr().getBuddyListPanel().getTree().getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode group = (DefaultMutableTreeNode) root.getChildAt(i);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < group.getChildCount(); j++) names.add(group.getChildAt(j).toString());
            // Names print without a space after each comma. A group node showing Friends (1/1)
            // with one child named Bob gives "Friends (1/1)[Bob] ".
            b.append(group).append(names.toString().replace(", ", ",")).append(' ');
        }
        return b.toString();
    }
}
