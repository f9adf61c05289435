/*
 * Collects the checked pages in the active browser view and copies their songs to the clipboard.
 * Each page is looked up by its ID and section ID and loaded if needed. Its song path becomes a
 * File, and its XML root becomes a Media, kept in two lists in the same order. Both lists go to
 * the copy action in one call. Any exception ends the whole task, which logs it and writes the
 * Status.PasteError message.
 */
package com.pelnono.programs.music;

import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.page.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

/**
 * Copies the songs of the checked pages to the clipboard.
 */

class CheckedPagesCopyTask implements Runnable {

    private final MusicLibrary.CopyAction copyAction;

    /**
     * Creates the task for the given copy action.
     */
    CheckedPagesCopyTask(MusicLibrary.CopyAction copyAction) {
        this.copyAction = copyAction;
    }

    public void run() {

        try {

            // The checked list is read from the active view's DOM when the task runs, not when it
            // is created.
            List pageList = Checked.getCheckedPages(copyAction.library.getBrowserContainer().getActiveView().getDOM());

            List fileList = new ArrayList();
            List mediaList = new ArrayList();

            String songPath = null;
            int size = pageList.size();
            File file = null;
            Media media = null;

            for (int i=0; i < size; i++) {

                // Grab the ID and the section ID
                String pageId = ((Checked.Info)pageList.get(i)).getId();
                String sectionId = ((Checked.Info)pageList.get(i)).getSectionId();

                // Now get the proper page
                Page page = copyAction.library.getPage(pageId, sectionId);

                // A page that cannot be found is skipped, and the loop goes on with the next
                // checked entry.
                if ((page != null)) {
                    // Load the page if isn't currently loaded
                    if (!page.isLoaded()) {
                        page.load();
                    }

                    songPath = copyAction.getSongPath(page.getPageData());
                    // A page with no song path adds nothing to either list, so fileList and
                    // mediaList keep the same length and index i in one matches index i in the
                    // other.
                    if (songPath != null) {

                        file = new File(songPath);
                        fileList.add(file);

                        Document theDoc = page.getPageData();
                        // The page document is locked while the Media reads its root, so it is
                        // built from a tree that is not changing.
                        synchronized(theDoc) {
                            media = new Media(theDoc.getRootElement());
                        }
                        mediaList.add(media);
                    }
                }
            }

            // This is still called when nothing was collected, and then both lists are empty.
            copyAction.copyToClipboard(fileList, mediaList);

        } catch (Exception ee) {
            copyAction.library.log.error("An error occurred during a paste.", ee);
            copyAction.library.writeStatus(copyAction.library.getMessage("Status.PasteError"));
        }
    }
}
