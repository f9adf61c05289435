/*
 * Imports MobiPocket book files as library pages and shows them in a reader section. init builds
 * the shared state the rest relies on: a FileSystem rooted at the program's base folder, the
 * settings loaded through it, a font factory, the PepperSecurity and the registered show-book
 * action, so it must run before the other methods. Showing a book stores the page id in
 * currentBookPageID, reloads the open view on a progress-bar task and then switches to the reader
 * section on the Swing thread. getCurrentBook later turns that id into a BookItem by reading the
 * page's bookFile element. destroy closes the view, saves settings and clears staticReader.
 */
package com.pelnono.programs.mobireader;

import com.mobipocket.common.drawing.FontFactory;
import com.mobipocket.common.library.PersistentSettingTool;
import com.mobipocket.common.library.reader.BookItem;
import com.mobipocket.common.library.reader.Security;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.programs.mobireader.drawing.AWTFontFactory;
import com.pelnono.programs.mobireader.filesystem.FileSystem;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Displays MobiPocket books
 *
 */
public class MobiReader extends AbstractPepperProgram {
    static Log log = LogFactory.getLog("com.pelnono.programs.mobireader");

    /**
     * Name under which init registers showBookAction; actionPerformed takes the first event
     * parameter as the page id of the book to show.
     */
    public static final String ACTION_SHOW_BOOK = "ShowBook";

    static final String MOBIPOCKET_BOOK_TYPE = "mobipocketbook";
    /**
     * Library pages are created and looked up in this section; getCurrentBook and createPage both
     * use it.
     */
    static final String LIBRARY_SECTION_ID = "data/section1";
    static final String READER_SECTION_ID = "data/Reader";
    static final String SETTINGS_SECTION_ID = "data/settings";


    /**
     * Rooted at the program's base folder; used both to load the settings file and to open the
     * book in getCurrentBook.
     */
    FileSystem pdbFactory;
    FontFactory fontFactory;
    Security security;
    PersistentSettingTool settings;
    /**
     * Set by init and cleared by destroy, so it refers to the most recently initialized instance
     * until that one is destroyed.
     */
    static MobiReader staticReader;

    BookViewComponent bookView;
    /**
     * Written by showBook and read by getCurrentBook; stays null until a book has been shown.
     */
    String currentBookPageID;

    /**
     * Null until init runs, and while it is null showPageWithArg does nothing.
     */
    ShowBookAction showBookAction = null;


    public MobiReader(Integer id) {
        super(id);
    }


    /**
     * Sets up members, loads settings
     */
    public void init(PepperProgramConfig config) throws PepperProgramException {
        super.init(config);

        setAllowSharing(false);

        File fs = new File(getBaseDir());
        log.info(fs.getAbsolutePath());
        pdbFactory = new FileSystem(fs);

        settings = new PersistentSettingTool();
        // Needs pdbFactory, so the file system must be built before this load.
        settings.load(pdbFactory, getBaseDir() + "/mobipocket.param");

        fontFactory = new AWTFontFactory(true, true);
        // PepperSecurity gets its PID from this program through getReaderPID, which reads the
        // settings page.
        security = new PepperSecurity(this);
        staticReader = this;

        showBookAction = new ShowBookAction(this);
        registerAction(ACTION_SHOW_BOOK, showBookAction);
    }


    public boolean enableTabControls() {
         return false;
    }


    /**
     * Closes book view and saves settings
     */
    public void destroy() throws Exception {
        staticReader = null;
        if (bookView != null) {
            bookView.closeBook();
            bookView = null;
        }

        // A failed save is only logged so that super.destroy still runs.
        try {
            if (settings!=null) {
                settings.save();
            }
        } catch (Exception e){
            MobiReader.log.error(e);
            e.printStackTrace();
        }
        
        super.destroy();

    }


    public Object getProperty(String name) {
        // PID is the only name answered; every other name gives null.
        if (name.equals("PID")) {
            return Security.getChecksumedPID(security.getPID());
        }
        return null;
    }


    /**
     * @return the BookItem for the currently selected book
     * Returns null if no book is selected or an error occurs
     */
    public BookItem getCurrentBook() {
        try {
            if (currentBookPageID == null) {
                log.error("No book selected, currentBookPageID is null");
                return null;
            }
            Page bookPage = getPage(currentBookPageID, LIBRARY_SECTION_ID);
            if (bookPage == null) {
                log.error("Book page not found");
                return null;
            }
            // Pages are loaded lazily, so the data is only valid after load.
            if (!bookPage.isLoaded()) {
                bookPage.load();
            }
            Document newDoc = bookPage.getPageData();
            String bookFileName = null;
            // Takes the same document lock that getReaderPID holds while it may add an element.
            synchronized (newDoc) {
                Element root = newDoc.getRootElement();
                bookFileName = root.getChildText(MobiPageInitializer.BOOK_FILE_EL);
            }
            File bookFile = new File(getBaseDir(), bookFileName);
            BookItem item = new BookItem(bookFile.getAbsolutePath(), pdbFactory);
            return item;
        } catch (Exception e) {
            MobiReader.log.error(e.getMessage(), e);
            return null;
        }
    }


    /**
    * Processes the data specified as a new book and adds it to the library
    * @param data this program expects this to be a java.io.File object referring to a MobiPocket book file
    *
    */
   public void createPage(Object data, List params, PageChangeListener listener) {
       if (data == null) throw new IllegalArgumentException("data must not be null");
       if (data instanceof File) {
           File file = (File)data;
           // Id comes from the clock, so a time of 1700000000000 gives "data/1700000000000".
           String newPageId = "data/" + System.currentTimeMillis();
           try {
               createNewPage(LIBRARY_SECTION_ID, newPageId, null, MOBIPOCKET_BOOK_TYPE, data, false);
           } catch (Exception e) {
               log.error("Couldn't create new page for " + file, e);
               // With a listener the error is reported and no pageCreated event follows; without
               // one the failure is only logged.
               if (listener != null) {
                   listener.errorOccurred(e);
                   return;
               }
           }

           if (listener != null) {
               PageChangeEvent event = new PageChangeEvent(this, newPageId, LIBRARY_SECTION_ID);
               // The page argument is the new page id, the form showPageWithArg expects.
               event.setPageArg(newPageId);
               listener.pageCreated(event);
           }

       } else {
           throw new IllegalArgumentException("data must be a java.io.File");
       }

   }


    /**
     * Displays a book.  The pageArg must be the id of a page in the library that represents a MobiPocket book.
     * Uses the show book action to display the book.
     */
    public void showPageWithArg(final String pageId, final String sectionId, final Object pageArg) {
        if (showBookAction != null) {
            // Runs later on the Swing event thread; pageArg is cast to String there, so any other
            // type throws ClassCastException at that point.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showBookAction.showBook((String) pageArg);
                }
            });
        }
    }


    /**
     * Loads this program's settings page and returns
     * @return the settings page or null if there was an error loading it
     */
    public Page getSettingsPage () {
        try {
            Page settings = loadPage(SETTINGS_SECTION_ID);
            if (settings != null) {
                if (!settings.isLoaded()) settings.load();
            }
            return settings;
        } catch (Exception e) {
            log.error("Error loading settings page", e);
            return null;
        }
    }


    /**
     * @return the pid associated with this program
     */
    public String getReaderPID() {
        String pid = "";
        Page settings = getSettingsPage();
        if (settings == null) {
            log.error("No settings page");
            // An empty string is returned when the settings page can't be loaded.
            return pid;
        }
        Document theDoc = settings.getPageData();
        synchronized (theDoc) {
            Element root = theDoc.getRootElement();
            pid = root.getChildText("PID");
            // When no PID is stored, one is made from the clock modulo 100000000, so 1700000123456
            // gives "123456", and it is saved so later calls return the same value.
            if (pid == null) {
                pid = String.valueOf(System.currentTimeMillis() % 100000000L);
                Element pidEl = new Element("PID");
                pidEl.setText(pid);
                root.addContent(pidEl);
                try {
                    settings.save();
                } catch (Exception e) {
                    // If the save fails, the PID is still returned for this call but isn't stored
                    // for later ones.
                    log.error(e);
                }
            }
        }
        return pid;
    }


    public static class ShowBookAction extends ProgramAbstractAction {
        final MobiReader reader;

        public ShowBookAction(MobiReader reader) {
            this.reader = reader;
        }

        public void actionPerformed(ActionEvent e) {
            if (!(e instanceof ActionEventWithParams)) {
                log.error("ActionEvent wasn't an ActionEventWithParams");
                return;
            }
            ActionEventWithParams aep = (ActionEventWithParams)e;
            String[] params = aep.getParamArray();
            // A non-empty parameter list is required because params[0] is the page id.
            if (params.length == 0) {
                log.error("Event must include id of book to show");
                return ;
            }
            showBook(params[0]);
        }


        /**
         * Opens the book file represented by the pageId of the book that exists in the library
         * @param pageId
         */
        public void showBook(final String pageId) {
            // Set before loading starts so getCurrentBook, used while the view reloads, resolves
            // the new book.
            reader.currentBookPageID = pageId;
            getGSP().animate(true, true);
            getGSP().showProgressBar(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                        // Only an existing view is reloaded; when there is none, just the section
                        // switch below happens.
                        if (reader.bookView != null) {
                            reader.bookView.reloadBook();
                        }
                    } catch (Exception e) {
                        log.error("problem loading book", e);
                    }

                    // Switching section, clearing the status and stopping the animation go back to
                    // the Swing thread and run even when the reload threw.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            reader.showSection(READER_SECTION_ID);
                            reader.writeStatus("");
                            
                            getGSP().animate(false, false);
                        }
                    });

                }
            }, reader.getMessage("MobiPocket.Loading"), true);
        }
    }

}
