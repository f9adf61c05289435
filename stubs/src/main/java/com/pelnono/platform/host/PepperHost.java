// Stand-in for the host program: starts one program from its package folder and reads typed
// commands on standard input, which stand in for the page scripts and the host's menus.
//   java com.pelnono.platform.host.PepperHost <packageDir> [baseDir]
package com.pelnono.platform.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.actions.UpdatePageAction;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.xml.JDOMUtils;

public class PepperHost {
    private static int nextProgramId = 1;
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
        PepperProgramConfig config = new PepperProgramConfig(packageDir, baseDir);
        Integer id = nextProgramId++;
        ClientManager cm = ClientManager.getInstance();
        cm.setGuiServicesProvider(shell);
        cm.setProgramConfig(id, config);
        program = (AbstractPepperProgram) Class.forName(xml.getAttributeValue("class"))
                .getConstructor(Integer.class).newInstance(id);
        program.init(config);
        program.initComponents();
        shell.attach(program);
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
            }
            public void errorOccurred(Exception e) {
                out.println("download failed:");
                e.printStackTrace(out);
            }
        });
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
        System.exit(0);
    }
}
