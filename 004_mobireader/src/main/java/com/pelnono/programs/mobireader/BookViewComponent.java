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
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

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
        addAction(new BackAction(this, "Back"), "BACK_SPACE");
        addAction(new FirstAction(this, "First"), "HOME");
        addAction(new PreviousAction(this, "Previous"), "LEFT");
        addAction(new NextAction(this, "Next"), "RIGHT");
        addAction(new ContentsAction(this, "Contents"), null);
        addAction(new BookmarkAction(this, "Bookmark"), null);
        addAction(new NoteAction(this, "Note"), null);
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
            Action choose = new ChooseFontAction(this);
            String[] families = bookView.reader.fontFactory.getAvailableFamilyNames();
            for (int i = 0; i < families.length; i++) {
                popup.add(families[i]).addActionListener(choose);
            }
            popup.addPopupMenuListener(new FontPopupListener(this));
        }
    }


    static class BackAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        BackAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * Steps back in navigation history; returns false and does nothing when there is no earlier
         * position.
         */
        public boolean changeView(BookViewManager viewManager) {
            if (viewManager.navigator.isBackPossible()) {
                viewManager.navigator.back();
                return true;
            }
            return false;
        }
    }


    static class FirstAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        FirstAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * Jumps to the first page and always returns true, whatever the current position.
         */
        public boolean changeView(BookViewManager viewManager) {
            viewManager.navigator.firstPage();
            return true;
        }
    }


    static class PreviousAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        PreviousAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * Moves one page back and always returns true, whether or not an earlier page exists.
         */
        public boolean changeView(BookViewManager viewManager) {
            viewManager.navigator.previousPage();
            return true;
        }
    }


    static class NextAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        NextAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * Moves one page forward and always returns true, even on the last page.
         */
        public boolean changeView(BookViewManager viewManager) {
            viewManager.navigator.nextPage();
            return true;
        }
    }


    static class ContentsAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        ContentsAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * Opens the table of contents and always returns true.
         */
        public boolean changeView(BookViewManager viewManager) {
            viewManager.navigator.gotoTOC();
            return true;
        }
    }


    static class BookmarkAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        BookmarkAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * Adds a bookmark at the current position and always returns true.
         */
        public boolean changeView(BookViewManager viewManager) {
            viewManager.annotations.addBookmark();
            return true;
        }
    }


    static class NoteAction extends BookViewComponent.ViewAction {
        private final BookViewComponent bookView;


        NoteAction(BookViewComponent bookView, String name) {
            bookView.super(name);
            this.bookView = bookView;

        }


        /**
         * showInputDialog returns null on cancel, so false means no note was added. An empty entry is
         * still saved as a note.
         */
        public boolean changeView(BookViewManager viewManager) {
            String note = JOptionPane.showInputDialog(bookView, "Enter a note", "Mobipocket Reader", JOptionPane.INFORMATION_MESSAGE);
            if (note != null) {
                viewManager.annotations.addNote(note);
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Font menu action: the selected item's action command is used as the font family name.
     */
    static class ChooseFontAction extends AbstractAction {
        private final BookViewComponent.FontPopupAction fontPopupAction;


        ChooseFontAction(BookViewComponent.FontPopupAction fontPopupAction) {
            this.fontPopupAction = fontPopupAction;
        }


        public void actionPerformed(ActionEvent ae) {
            fontPopupAction.bookView.setFontFamily(ae.getActionCommand());
        }
    }


    /**
     * Before the font popup shows, this disables the item for the current default font so it can't be
     * picked again.
     */
    static class FontPopupListener implements PopupMenuListener {
        private final BookViewComponent.FontPopupAction fontPopupAction;


        FontPopupListener(BookViewComponent.FontPopupAction fontPopupAction) {
            this.fontPopupAction = fontPopupAction;
        }


        public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
            String currentName = fontPopupAction.bookView.settings.getDefaultFontName();
            Component[] items = fontPopupAction.popup.getComponents();
            for (int i = 0; i < items.length; i++) {
                // Only menu items are checked; separators and other components are skipped.
                if (items[i] instanceof JMenuItem) {
                    JMenuItem item = (JMenuItem) items[i];
                    item.setEnabled(!item.getActionCommand().equals(currentName));
                }
            }
        }


        public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
        }


        public void popupMenuCanceled(PopupMenuEvent evt) {
        }
    }
}
