package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.PersistentSettingTool;
import com.mobipocket.common.library.reader.BookItem;
import com.mobipocket.common.library.reader.BookViewManager;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.JavaSectionComponent;
import com.pelnono.programs.mobireader.drawing.AWTGraphics;
import com.pelnono.programs.mobireader.drawing.AWTImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The reader section: a tool bar of reading actions over the current page of the open book, drawn
 * by the e-book engine. The host creates it for the data/Reader section; it finds its program
 * through MobiReader.staticReader and registers itself as the program's book view, so that
 * ShowBook reloads it.
 */
public class BookViewComponent extends JPanel implements JavaSectionComponent {
    MobiReader reader;
    PersistentSettingTool settings;
    volatile BookViewManager viewManager;
    /**
     * Shown instead of a page when no book is open, e.g. why the last book couldn't be opened.
     */
    volatile String message = "No book open";

    final JToolBar toolBar = new JToolBar();
    final PageView pageView = new PageView();


    public void initComponent(AbstractPepperProgram program, Properties props) {
        reader = MobiReader.staticReader;
        settings = reader.settings;
        if (settings.getDefaultFontName() == null) {
            settings.setDefaultFontName(reader.fontFactory.getDefaultFamilyName());
        }
        setLayout(new BorderLayout());
        toolBar.setFloatable(false);
        addAction(new BookViewComponent$1(this, "Back"), "BACK_SPACE");
        addAction(new BookViewComponent$6(this, "First"), "HOME");
        addAction(new BookViewComponent$2(this, "Previous"), "LEFT");
        addAction(new BookViewComponent$3(this, "Next"), "RIGHT");
        addAction(new BookViewComponent$7(this, "Contents"), null);
        addAction(new BookViewComponent$8(this, "Bookmark"), null);
        addAction(new BookViewComponent$9(this, "Note"), null);
        addAction(new FontPopupAction(this, "Font"), null);
        add(toolBar, BorderLayout.NORTH);
        add(pageView, BorderLayout.CENTER);
        reader.bookView = this;
    }


    /**
     * Puts an action on the tool bar and its key, if any, and registers it with the program under
     * its name.
     */
    private void addAction(Action action, String key) {
        toolBar.add(action);
        if (key != null) {
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), action);
            getActionMap().put(action, action);
        }
        reader.registerAction((String) action.getValue(Action.NAME), action);
    }


    /**
     * Opens the program's current book in place of the open one. Runs off the event thread.
     */
    void reloadBook() throws Exception {
        closeBook();
        try {
            BookItem book = reader.getCurrentBook();
            if (book == null) {
                throw new Exception("The book can't be opened");
            }
            viewManager = new BookViewManager(book, reader.pdbFactory, reader.security, reader.fontFactory,
                    new AWTImageFactory(this), settings.getDefaultFontName());
            message = null;
        } catch (Exception e) {
            message = e.getMessage();
            throw e;
        } finally {
            pageView.repaint();
        }
    }


    /**
     * Closes the open book, saving its position, bookmarks and notes.
     */
    void closeBook() {
        BookViewManager manager = viewManager;
        viewManager = null;
        message = "No book open";
        if (manager != null) {
            try {
                manager.close();
            } catch (Exception e) {
                MobiReader.log.error("Couldn't save the book's state", e);
            }
        }
        pageView.repaint();
    }


    /**
     * Makes the family the reader's font and lays the open book out again with it.
     */
    void setFontFamily(String family) {
        settings.setDefaultFontName(family);
        BookViewManager manager = viewManager;
        if (manager != null) {
            manager.setFontFamily(family);
        }
        pageView.repaint();
    }


    /**
     * The page area: the engine draws the current page through AWTGraphics.
     */
    class PageView extends JComponent {
        protected void paintComponent(Graphics g) {
            BookViewManager manager = viewManager;
            if (manager == null) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.BLACK);
                g.drawString(String.valueOf(message), 12, 24);
                return;
            }
            AWTGraphics graphics = new AWTGraphics();
            graphics.setGraphics((Graphics2D) g);
            graphics.setAntialias();
            // Words are measured with fractional metrics (MobiReader's font factory): drawn with them.
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            manager.paint(graphics, getWidth(), getHeight());
            graphics.restoreAntiAlias();
        }
    }


    /**
     * A reading action: changes the view of the open book and redraws it when it changed.
     */
    abstract class ViewAction extends AbstractAction {
        ViewAction(String name) {
            super(name);
        }

        public abstract boolean changeView(BookViewManager viewManager);

        public void actionPerformed(ActionEvent e) {
            BookViewManager manager = viewManager;
            if (manager != null && changeView(manager)) {
                pageView.repaint();
            }
        }
    }


    /**
     * Pops up the installed font families; the chosen one becomes the reader's font.
     */
    static class FontPopupAction extends PopupMenuAction {
        final BookViewComponent bookView;
        final JPopupMenu popup;

        FontPopupAction(BookViewComponent bookView, String name) {
            super(name, new JPopupMenu());
            this.bookView = bookView;
            popup = getPopupMenu();
            Action choose = new BookViewComponent$4(this);
            String[] families = bookView.reader.fontFactory.getAvailableFamilyNames();
            for (int i = 0; i < families.length; i++) {
                popup.add(families[i]).addActionListener(choose);
            }
            popup.addPopupMenuListener(new BookViewComponent$5(this));
        }
    }
}
