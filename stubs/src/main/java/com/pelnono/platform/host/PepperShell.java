// Stand-in for the host program's shell: the main window (sections on the left, the section's
// Java component or the page view in the middle, status line and progress bar at the bottom)
// and the GUI services every program reaches through getGSP().
package com.pelnono.platform.host;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.InputMapUIResource;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.PepperSystemTray;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.Section;

import modelobjects.framework.threads.CancellableThread;

public class PepperShell extends AbstractPepperProgram implements GuiServicesProvider {
    private AbstractPepperProgram program;
    private JFrame frame;
    private JList<Section> sectionList;
    private JPanel center;
    private JToolBar tabs;
    private JLabel status;
    private JProgressBar progress;
    private volatile String lastStatus = "";
    private volatile int mediaTime;
    private final MediaListener mediaListener = new MediaListener() {
        public void mediaEvent(String type, MediaEvent e) {
            if (type.equals("playbackStarted") || type.equals("playbackStopped")) mediaTime = 0;
            System.out.println("[media] " + type + " " + e.getMedia());
        }
        public void timeUpdate(MediaEvent e) { mediaTime = e.getElapsedTime(); }
    };
    private final PepperSystemTray systemTray = new PepperSystemTray();

    static {
        // Tool bars take no arrow keys: they reach the key bindings of the program's shown component.
        UIManager.put("ToolBar.ancestorInputMap", new InputMapUIResource());
    }

    public PepperShell() {
        super(0);
    }

    /** Shows the window of a program (none when headless). */
    public void attach(AbstractPepperProgram p) {
        program = p;
        ClientManager.getInstance().setCurrentProgram(p);
        ClientManager.getInstance().setDisplayListener(changed -> refresh());
        if (GraphicsEnvironment.isHeadless()) return;
        onEDT(() -> {
            frame = new JFrame(p.getPackageTitle());
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // the host ends the program
            DefaultListModel<Section> model = new DefaultListModel<>();
            for (Section s : p.getSectionMgr().getSectionList()) model.addElement(s);
            sectionList = new JList<>(model);
            sectionList.setFocusable(false); // the keys go to the program's shown component
            sectionList.addListSelectionListener(e -> {
                Section s = sectionList.getSelectedValue();
                if (!e.getValueIsAdjusting() && s != null && s != p.getCurrentSection()) p.showSection(s);
            });
            center = new JPanel(new BorderLayout());
            status = new JLabel(" ");
            progress = new JProgressBar();
            progress.setVisible(false);
            JPanel south = new JPanel(new BorderLayout());
            south.add(status, BorderLayout.CENTER);
            south.add(progress, BorderLayout.EAST);
            south.add(systemTray.getComponent(), BorderLayout.WEST);
            tabs = new JToolBar();
            tabs.setFloatable(false);
            frame.getContentPane().add(new JScrollPane(sectionList), BorderLayout.WEST);
            frame.getContentPane().add(center, BorderLayout.CENTER);
            frame.getContentPane().add(south, BorderLayout.SOUTH);
            if (p.enableTabControls()) frame.getContentPane().add(tabs, BorderLayout.NORTH);
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
    }
    public AbstractPepperProgram getProgram() { return program; }
    public String getLastStatus() { return lastStatus; }

    private void refresh() {
        if (frame == null) return;
        onEDT(() -> {
            Section s = program.getCurrentSection();
            sectionList.setSelectedValue(s, true);
            center.removeAll();
            Object c = s == null ? null : program.getComponent(s.getId());
            if (c instanceof Component) {
                center.add((Component) c, BorderLayout.CENTER);
            } else {
                JTextArea text = new JTextArea(describePage());
                text.setEditable(false);
                center.add(new JScrollPane(text), BorderLayout.CENTER);
            }
            tabs.removeAll();
            if (s != null) {
                for (Page pg : s.getPages()) {
                    JButton b = new JButton(pg.getName());
                    b.setFocusable(false);
                    b.addActionListener(e -> program.showPage(pg));
                    tabs.add(b);
                }
            }
            frame.validate();
            frame.repaint();
        });
    }
    /** The text the page area shows: the view's DOM, else the page's XML. */
    public String describePage() {
        try {
            WebBrowserView v = program.getBrowserContainer().getActiveView();
            if (v != null) return v.serialize();
            Page p = program.getCurrentPage();
            return p == null ? "" : new XMLOutputter(Format.getPrettyFormat()).outputString(p.getPageData());
        } catch (Exception e) {
            return e.toString();
        }
    }

    static void onEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- GuiServicesProvider -----------------------------------------------------------

    public void writeStatus(String msg) { writeStatus(msg, false, false); }
    public void writeStatus(String msg, boolean error) { writeStatus(msg, error, false); }
    public void writeStatus(String msg, boolean error, boolean beep) {
        lastStatus = msg;
        System.out.println("[status] " + msg);
        if (beep && frame != null) Toolkit.getDefaultToolkit().beep();
        if (status != null) SwingUtilities.invokeLater(() -> status.setText(msg));
    }
    public void animate(boolean on, boolean statusToo) { }
    public CancellableThread showProgressBar(Runnable task, String title, boolean cancellable) {
        CancellableThread t = new CancellableThread(() -> {
            setProgressVisible(true);
            try {
                task.run();
            } finally {
                setProgressVisible(false);
                String done = ((CancellableThread) Thread.currentThread()).getThreadCompletedText();
                if (done != null) writeStatus(done);
            }
        });
        if (title != null) writeStatus(title);
        t.start();
        return t;
    }
    public CancellableThread showProgressBar(Runnable task, String title, boolean cancellable, boolean modal) {
        return showProgressBar(task, title, cancellable);
    }
    private void setProgressVisible(boolean on) {
        if (progress != null) SwingUtilities.invokeLater(() -> progress.setVisible(on));
    }
    public void setProgressBarIndeterminate(boolean on) {
        if (progress != null) SwingUtilities.invokeLater(() -> progress.setIndeterminate(on));
    }
    public void setProgressBarValue(int value) {
        if (progress != null) SwingUtilities.invokeLater(() -> progress.setValue(value));
    }
    public void setProgressBarMax(int max) {
        if (progress != null) SwingUtilities.invokeLater(() -> progress.setMaximum(max));
    }
    public JFrame getMainFrame() { return frame; }
    public AbstractPepperProgram getVisibleProgram() { return program; }
    /** Records the program on display; the host does so before it builds the program's components. */
    void setVisibleProgram(AbstractPepperProgram p) { program = p; }
    public void hideProgressBar(boolean done) { setProgressVisible(false); }
    public MediaListener getMediaListener() { return mediaListener; }
    /** Seconds played of the current media, as the last time update told. */
    public int getMediaTime() { return mediaTime; }
    public void powerSleepOff(boolean off) { System.out.println("[power] sleep off " + off); }
    public void powerSaveOff(boolean off) { System.out.println("[power] save off " + off); }
    public PepperSystemTray getSystemTray() { return systemTray; }
    /** Sounds are not played here; their names are printed. */
    public void playSound(String name) { System.out.println("[sound] " + name); }
    /** This host shows one program, always in front: there is no other to flag. */
    public void blinkFlag(String packageId) { }
    public void blinkFrame(ImageIcon icon) {
        if (frame != null && icon != null) onEDT(() -> frame.setIconImage(icon.getImage()));
    }
    /** The web browser is not rebuilt; the page asked for is printed. */
    public void showWebPage(AbstractPepperProgram p, String url, String target) { System.out.println("[web] " + url); }
}
