/*
 * Copies the current page's song to the clipboard, loading the page first if it is not loaded. It
 * passes a one-element file list and a one-element Media list to the copy action. If there is no
 * current page or no song path, nothing is copied. Errors are logged with the song path reached so
 * far and shown as the Status.PasteError message.
 */
package com.pelnono.programs.music;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.page.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

/**
 * Copies the song of the current page to the clipboard.
 */
class CurrentPageCopyTask implements Runnable {

    private final MusicLibrary.CopyAction copyAction;

    /**
     * Creates the task for the given copy action.
     */
    CurrentPageCopyTask(MusicLibrary.CopyAction copyAction) {
        this.copyAction = copyAction;
    }

    public void run() {

        // Declared outside the try so the error log can include it; it is still null if the
        // failure came before the path was resolved.
        String songPath = null;

        try {

            Page page = copyAction.library.getCurrentPage();

            if ((page != null)) {
                // Load the page if isn't currently loaded
                if (!page.isLoaded()) {
                    page.load();
                }

                songPath = copyAction.getSongPath(page.getPageData());
                if (songPath != null) {

                    File file = new File(songPath);
                    ArrayList fileList = new ArrayList();
                    fileList.add(file);

                    Media media = null;

                    List mediaList = new ArrayList();
                    Document theDoc = page.getPageData();
                    // The page document is locked while its root is read into the Media.
                    synchronized(theDoc) {
                        media = new Media(theDoc.getRootElement());
                    }
                    mediaList.add(media);

                    // This is only reached once a song path exists, so this task never passes
                    // empty lists.
                    copyAction.copyToClipboard(fileList, mediaList);
                }

            }

        } catch (Exception ee) {

            copyAction.library.log.error("Error copying song to clipboard - " + songPath, ee);
            copyAction.library.writeStatus(copyAction.library.getMessage("Status.PasteError"));
        }
    }
}
