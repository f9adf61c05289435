// Stand-in for the host program: starts one program from its package folder and reads typed
// commands on standard input, which stand in for the page scripts and the host's menus.
//   java com.pelnono.platform.host.PepperHost <packageDir> [baseDir]
package com.pelnono.platform.host;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.pelnono.guiutils.CopyPasteUtils;
import com.pelnono.guiutils.MediaListTransferable;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.DataExporter;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.ProgramChangeEvent;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.actions.UpdatePageAction;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.wifi.WiFiControl;
import com.pelnono.platform.xml.JDOMUtils;

public class PepperHost {
    private static int nextProgramId = 1;
    private static volatile JPopupMenu lastPopup;
    static {
        PopupFactory.setSharedInstance(new PopupFactory() {
            public Popup getPopup(Component owner, Component contents, int x, int y) {
                if (contents instanceof JPopupMenu) lastPopup = (JPopupMenu) contents;
                return super.getPopup(owner, contents, x, y);
            }
        });
    }
    private final PepperShell shell = new PepperShell();
    private final AbstractPepperProgram program;
    private final PrintStream out;

    public PepperHost(File packageDir, File baseDir, PrintStream out) throws Exception {
        this.out = out;
        Element xml = JDOMUtils.parse(new File(packageDir, "program.xml")).getRootElement();
        if (baseDir == null) {
            baseDir = new File(System.getProperty("user.home"), ".pepper/" + xml.getAttributeValue("id"));
        }
        if (!new File(baseDir, "program.xml").exists()) copyTree(packageDir.toPath(), baseDir.toPath());
        PepperProgramConfig config = new PepperProgramConfig(baseDir);
        Integer id = nextProgramId++;
        ClientManager cm = ClientManager.getInstance();
        cm.setGuiServicesProvider(shell);
        cm.setProgramConfig(id, config);
        program = (AbstractPepperProgram) Class.forName(xml.getAttributeValue("class"))
                .getConstructor(Integer.class).newInstance(id);
        program.init(config);
        shell.setVisibleProgram(program);
        program.initComponents();
        shell.attach(program);
        if (shell.getMainFrame() != null) {
            shell.getMainFrame().addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    new Thread(() -> {
                        execute("quit");
                        System.exit(0);
                    }).start();
                }
            });
        }
        if (!program.getSectionMgr().getSectionList().isEmpty()) {
            PepperShell.onEDT(() -> program.showSection(program.getSectionMgr().getSectionList().get(0)));
        }
    }
    public AbstractPepperProgram getProgram() { return program; }
    public PepperShell getShell() { return shell; }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Splits a command line on blanks; "..." quotes a parameter with blanks. */
    static List<String> tokenize(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (w == null) w = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (w != null) words.add(w.toString());
                w = null;
            } else {
                if (w == null) w = new StringBuilder();
                w.append(c);
            }
        }
        if (w != null) words.add(w.toString());
        return words;
    }

    /** Runs one typed command; returns false on quit. Errors are printed in full. */
    public boolean execute(String line) {
        List<String> words = tokenize(line);
        if (words.isEmpty()) return true;
        String cmd = words.get(0);
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        try {
            switch (cmd) {
            case "quit":
                program.programChanged(new ProgramChangeEvent(shell, 2, program));
                program.destroy();
                return false;
            case "show":
                PepperShell.onEDT(() -> {
                    if (args.length > 1) program.showPage(program.getPage(args[1], args[0]));
                    else program.showSection(args[0]);
                });
                break;
            case "edit":
                new UpdatePageAction(program.getCurrentPage()).actionPerformed(new ActionEventWithParams(program, cmd, args));
                break;
            case "rename":
                program.getCurrentPage().setName(args[0]);
                program.getPageMgr().modify(program.getCurrentPage(), false);
                break;
            case "save":
                program.saveData(false);
                break;
            case "page":
                Page p = program.getCurrentPage();
                out.println(p == null ? "(no page)" : new XMLOutputter(Format.getPrettyFormat()).outputString(p.getPageData()));
                break;
            case "dom":
                WebBrowserView v = program.getBrowserContainer().getActiveView();
                out.println(v == null ? "(no view)" : v.serialize());
                break;
            case "select":
                program.getBrowserContainer().getActiveView().getPageScript().setSelection(args);
                break;
            case "property":
                out.println(args[0] + " = " + program.getProperty(args[0]));
                break;
            case "download":
                download(new File(args[0]), args[1]);
                break;
            case "copy":
                List<File> files = new ArrayList<>();
                for (String a : args) files.add(new File(a));
                CopyPasteUtils.getClipboard().setContents(new MediaListTransferable(files, new ArrayList<>()), null);
                break;
            case "wifi":
                WiFiControl.getInstance().fireEvent(args[0]);
                break;
            case "player":
                player(args);
                break;
            case "menu":
                PepperShell.onEDT(() -> menu(args));
                break;
            case "delete":
                delete(args[0]);
                break;
            case "query":
                query(args);
                break;
            default:
                PepperShell.onEDT(() -> program.fireAction(cmd, args));
            }
        } catch (Throwable e) {
            e.printStackTrace(out);
        }
        return true;
    }

    private void download(File file, String origin) throws Exception {
        List<NameValue> metadata = Arrays.asList(new NameValue("referer", null), new NameValue("origin", origin));
        program.createPage(file, metadata, new PageChangeListener() {
            public void pageCreated(PageChangeEvent e) {
                out.println("page created: " + e.getPageId());
                if (e.getPageId() != null) PepperShell.onEDT(() -> program.showPageWithArg(e.getPageId(), e.getSectionId(), e.getPageArg()));
            }
            public void errorOccurred(Exception e) {
                out.println("download failed:");
                e.printStackTrace(out);
            }
        });
    }

    /** The host's player controls; no argument prints the player's state. */
    private void player(String[] args) throws Exception {
        MediaPlayer p = program.getPlayer();
        switch (args.length == 0 ? "" : args[0]) {
        case "next": p.forward(); break;
        case "previous": p.back(); break;
        case "pause": p.pause(); break;
        case "resume": p.resume(); break;
        case "stop": p.stop(); break;
        case "shuffle":
            if (p.supportsShuffleMode()) p.setShuffleMode(args[1].equals("on"));
            else out.println("shuffle is not offered here");
            break;
        case "continuous":
            if (p.supportsContinuousMode()) p.setContinuousMode(args[1].equals("on"));
            else out.println("continuous play is not offered here");
            break;
        default:
            out.println("player state " + p.getState() + ", " + shell.getMediaTime() + "s, shuffle " + p.getShuffleMode()
                    + ", continuous " + p.getContinuousMode());
        }
    }
    /** Clicks an item of the popup menu shown last; no argument lists its items. */
    private void menu(String[] args) {
        for (Component c : lastPopup == null ? new Component[0] : lastPopup.getComponents()) {
            if (!(c instanceof JMenuItem)) continue;
            JMenuItem item = (JMenuItem) c;
            if (args.length == 0) out.println("[menu] " + item.getText());
            else if (item.getText().equals(args[0])) {
                lastPopup.setVisible(false);
                item.doClick(0);
                return;
            }
        }
        if (args.length > 0) throw new IllegalArgumentException("No menu item " + args[0]);
    }
    /** The host's Delete: a page goes to the Deleted section where there is one, else it is removed. */
    private void delete(String pageId) throws Exception {
        Page p = program.getPage(pageId);
        Section deleted = program.getSection("data/Deleted");
        if (deleted != null && p.getSection() != deleted) program.getPageMgr().move(p, deleted, false);
        else program.getPageMgr().remove(p, false);
    }
    /** Another program's queries: types, find <type> [expression], read <genericPath>. */
    private void query(String[] args) throws Exception {
        DataExporter d = (DataExporter) program;
        if (args[0].equals("types")) out.println(d.getTypes());
        if (args[0].equals("find")) {
            for (Object o : d.findPages(args[1], args.length > 2 ? args[2] : null)) {
                out.println(o instanceof Element ? new XMLOutputter().outputString((Element) o) : o);
            }
        }
        if (args[0].equals("read")) {
            InputStream in = d.getInputStream(args[1]);
            out.println(in == null ? "(no file)" : in.readAllBytes().length + " bytes");
            if (in != null) in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PepperHost <packageDir> [baseDir]");
            System.exit(2);
        }
        PepperHost host = new PepperHost(new File(args[0]), args.length > 1 ? new File(args[1]) : null, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println(host.program.getPackageTitle() + " started; base dir " + host.program.getBaseDirPath());
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.execute(line)) break;
            System.out.println("ok");
        }
        if (line == null) host.execute("quit");
        System.exit(0);
    }
}
