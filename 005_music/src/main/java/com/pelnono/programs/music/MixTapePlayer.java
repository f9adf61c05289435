package com.pelnono.programs.music;

import com.pelnono.component.MusicControls;
import com.pelnono.guiutils.CopyPasteUtils;
import com.pelnono.guiutils.MediaListTransferable;
import com.pelnono.guiutils.PepperComponent;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.ResizablePepperPanel;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.ObjectAdder;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.SkinInfo;
import com.pelnono.platform.program.actions.AddMusicFromLibraryAction;
import com.pelnono.platform.program.actions.ChooseColorMenuAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.FileUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This is the player for a mixtape page
 */
public class MixTapePlayer extends MusicLibrary implements ObjectAdder {

    /**
     * Names under which initActions registers the handlers, so callers look the handlers up by
     * these strings.
     */
    public static final String ACTION_ADD_SONGS = "AddSongs";

    public static final String ACTION_CHOOSE_MIXTAPE_STYLE_POPUP = "ChooseMixtapeStylePopup";
    public static final String ACTION_CHOOSE_MIXTAPENOTE_STYLE_POPUP = "ChooseMixtapeNoteStylePopup";
    public static final String ACTION_CHOOSE_COLOR_POPUP = "ChooseColorPopup";

    private static final String LOG_NAME = "com.pelnono.programs.music";
    private static final String PHOTO_ID = "photo";

    /**
     * Per-mixtape song limit. getMaxAllowed subtracts the songs already on a page from it, and the
     * limit dialog shows it.
     */
    private static final int MAX_SONGS = 17;

    private static final String BE_IN_MIXTAPE_KEY = "MessageDialog.BeInMixtape";
    private static final String COULD_NOT_ADD_KEY = "MessageDialog.CouldNotAdd";
    private static final String LIMIT_REACHED_KEY = "MessageDialog.LimitReached";
    private static final String NO_PASTE_TARGETS_KEY = "MessageDialog.NoPasteTargets";
    private static final String ONLY_IN_MIXTAPE_KEY = "MessageDialog.OnlyInMixtape";

    /**
     * Child elements of the page data that hold the chosen styles. Which one is passed in also
     * decides which skin folder is read.
     */
    private static final String MIXTAPE_STYLE_EL = "style";
    private static final String MIXTAPENOTE_STYLE_EL = "notestyle";

    private static final String MIXTAPE_SKINS_FOLDER = "/mixtapeskins/";
    private static final String MIXTAPENOTE_SKINS_FOLDER = "/mixtapenoteskins/";

    private PasteAction pasteAction;

    // Utility instance, initialized to null
    private AudioPlayer audioPlayer = null;

    private Log log = LogFactory.getLog(LOG_NAME);

    public MixTapePlayer(Integer pid) {
        super(pid);
        audioPlayer = AudioPlayer.getInstance();
    }


    /**
     * Initializes the MixTape program
     *
     * @param pepperProgramConfig the configuration data
     *
     * @exception PepperProgramException
     */
    public void init(PepperProgramConfig pepperProgramConfig) throws PepperProgramException {

        super.init(pepperProgramConfig);

        // Mixtapes allow sharing
        setAllowSharing(true);

        initActions();
    }


    /**
     * Initializes actions specific to MixTape
     */
    protected void initActions() {

        super.initActions();

        pasteAction = new PasteAction(this);
        registerAction("paste-from-clipboard", pasteAction);
        registerAction(ACTION_ADD_SONGS, new AddMusicFromLibraryAction(this));
        // Each instance receives the constant itself, which ChooseMixtapeStyleAction compares by
        // reference to pick the skin folder.
        registerAction(ACTION_CHOOSE_MIXTAPE_STYLE_POPUP, new ChooseMixtapeStyleAction(this, MIXTAPE_STYLE_EL));
        registerAction(ACTION_CHOOSE_MIXTAPENOTE_STYLE_POPUP, new ChooseMixtapeStyleAction(this, MIXTAPENOTE_STYLE_EL));
        registerAction(ACTION_CHOOSE_COLOR_POPUP, new ChooseColorMenuAction());

    }

    /**
     * Mixtapes are always in 'normal' playback mode
     */
    public boolean supportsShuffleMode() {
        return false;
    }

    /**
     * Gets a song from the library, presumably for playback.
     *
     * @param currentPage the current page (mixtape).
     * @param currSongID the current song's page ID.
     * @param increment the amount of songs to move through the library.
     *
     * @return Media object that represents the next song.
     */
    protected Media getLibrarySongMedia(Page currentPage, String currSongID, int increment) {

        // The library section is looked up from the first page seen and then reused for later
        // calls.
        if (librarySection == null) {
            librarySection = getSection(currentPage.getId());
        }
        PageList pages = librarySection.getPages();
        // A missing or empty page list means there is nothing to play.
        if (pages == null || pages.size() == 0) {
            return null;
        }

        int targetPageIndex = 1;    // Assume we want the second page
        if (currSongID != null) {   // Move relative to the current song's
                                    // position in the library.

            int currPageIndex = pages.getPageIndex(currSongID);
            // A not-found (negative) or zero index keeps the default of 1. Otherwise the move is
            // relative; for example, current index 3 with increment -1 gives 2.
            if (currPageIndex > 0) {
                targetPageIndex = (currPageIndex + increment);
            }
        }

        // Now get the proper page
        playingPage = (Page)pages.get(targetPageIndex);
        if (playingPage == null) {
            log.fatal("Target page doesn't exist!");
            return null;
        }
        // Load the page if isn't currently loaded
        try {
            // A page that fails to load yields null rather than a song.
            playingPage.load();
        } catch (Exception ee) {
            log.error("Couldn't load song page - " + playingPage.getId(), ee);
            return null;
        }

        // All set - pass along the Media
        Media songMedia = getSong(playingPage, null, increment);
        return songMedia;
    }

    /**
     * Resolves the media's path against the program's base directory.
     *
     * @param media The Media object.
     */
    protected void initAbsolutePath(Media media) {
        // No separator is added. For example, a base "/data/" and a path "m1/a.mp3" give
        // "/data/m1/a.mp3".
        media.setAbsolutePath(getBaseDirPath() + media.getPath());
    }

    /**
     * Deletes a file from the file system
     */
    protected void doRemove(Element songEl) {

        // The stored songURL text is resolved against the base directory, and that file is
        // removed.
        Element songUrlEl = songEl.getChild("songURL");
        if (songUrlEl != null) {

            String path = songUrlEl.getText();
            if (path != null) {
                File localFile = new File(getBaseDirPath(), path);
                try {
                    // Best effort: a false return or an exception is ignored.
                    localFile.delete();
                } catch (Exception ee) {
                }

            }
        }
    }


    /**
     * The class which implements the popup menu for 'paste'
     */
    private static class PasteAction extends AbstractAction {

        private final MixTapePlayer player;

        private PasteAction(MixTapePlayer player) {
            this.player = player;
        }

        public void actionPerformed(ActionEvent ae) {

            // Any exception is only logged; the user sees no dialog.
            try {
                Page currentPage = player.getCurrentPage();

                // If we're at top-level that sucks
                if (currentPage instanceof SectionPage) {
                    JOptionPane.showMessageDialog(player.getMainFrame(),
                                                    player.getMessage(BE_IN_MIXTAPE_KEY),
                                                    "",
                                                    JOptionPane.PLAIN_MESSAGE,
                                                    null);
                    return;
                }
                // If we aren't in a mixtape that sucks too
                else if (!currentPage.getType().equals("mixtape")) {
                    JOptionPane.showMessageDialog(player.getMainFrame(),
                                                    player.getMessage(ONLY_IN_MIXTAPE_KEY),
                                                    "",
                                                    JOptionPane.PLAIN_MESSAGE,
                                                    null);
                    return;
                }




                // There's three possible sources.
                // 1. Components from the scrapbook's paste sources.
                // 2. A media list on the clipboard.
                // 3. A file list on the clipboard.
                List itemsList = null;
                // Filled in step: entry i of originList is the stream origin of file i, or empty.
                List fileList = new ArrayList();
                List originList = new ArrayList();

                // See if there's something waiting on the scrapbook first
                Component browserUI = player.getActiveBrowserContainer()
                                            .getActiveView()
                                            .getUIComponent();

                itemsList = CopyPasteUtils.getPepperComponentPasteSources(browserUI);
                // If the scrapbook has something, that's priority
                if (itemsList != null && itemsList.size() > 0) {

                    player.doPasteFromMusicControls(itemsList, fileList, originList);

                    if (fileList.size() > 0) {
                        // Add the songs in the background with a progress bar
                        SongAdder adder = player.new SongAdder(currentPage,
                                                              fileList,
                                                              originList);

                        // One progress step per file, matching the per-item updates in SongAdder.
                        player.getGSP().setProgressBarMax(fileList.size());
                        player.getGSP().showProgressBar(adder, null, false);
                    }
                    // We processed something - time to leave
                    return;
                }

                // If we didn't get anything then try getting it from the clipboard
                itemsList = MusicControls.getPasteTargets(MediaListTransferable.MEDIA_LIST_FLAVOR, browserUI, true);
                if (itemsList != null && itemsList.size() > 0) {
                    // copySongs is true, so clipboard media are copied into the mixtape folder.
                    player.addMedia(currentPage, itemsList, true);
                    return;
                }

                // Nope? OK, we'll try for files...
                itemsList = MusicControls.getPasteTargets(MediaListTransferable.FILE_LIST_FLAVOR, browserUI, true);
                if (itemsList != null && itemsList.size() > 0) {

                    // For file adds we need to do an empty origins list
                    int listSize = itemsList.size();
                    for (int i = 0; i < listSize; i++) {
                        // Empty origins keep originList as long as itemsList. SongAdder treats
                        // blank origins as none.
                        originList.add("");
                    }

                    // Add the songs in the background with a progress bar
                    SongAdder adder = player.new SongAdder(currentPage,
                                                              itemsList,
                                                              originList);

                    player.getGSP().setProgressBarMax(listSize);
                    player.getGSP().showProgressBar(adder, null, false);
                    return;
                }

            } catch (Exception ee) {
                player.log.error("Exception thrown handling paste action.", ee);
            }
        }
    }

    /**
     * A Runnable that adds Media objects to a Mixtape page, optionally copying
     * their files into the mixtape's folder.
     */
    protected class MediaAdder implements Runnable {

        private List mediaList = null;
        int count = 0;
        private boolean copySongs = false;
        private List couldNotAdd;
        private Page songlistPage;

        // The constructor takes the following:
        // 1) The loaded Mixtape page.
        // 2) A list of Media objects.
        // 3) Whether or not to copy a song.
        public MediaAdder(Page songlistPage, List mediaList, boolean copySongs) {
            this.copySongs = copySongs;
            this.mediaList = mediaList;
            this.count = mediaList.size();
            this.songlistPage = songlistPage;
            this.couldNotAdd = new ArrayList();
        }

        public void run() {

            // The labels that we'll reuse
            String pageID = null;
            Media media = null;
            File file = null;
            URL songURL = null;
            String songPath = null;


            // Computed once before the loop. A page holding 15 songs allows 2, and with 17 already
            // there it is 0, so the first item stops the loop.
            int maxAllowed = getMaxAllowed(songlistPage);
            int addedCount = 0;

            for(int i=0; i < count ; i++) {
                writeStatus(getMessageCatalog().getMessage("Status.AddSong", i + 1, count), true);
                getGSP().setProgressBarValue(i + 1);

                // Checked before each item, and only successful adds count. With 2 allowed, the
                // third successful candidate triggers the notice.
                if (addedCount == maxAllowed) {
                    notifyLimitReached();
                    break;
                }


                try {

                    // In a Mixtape we use the Page ID generated for the song
                    // page as the ID for the element in the document
                    media = (Media)mediaList.get(i);

                    // We need to get a local reference
                    file = new File(media.getAbsolutePath());

                    pageID = conjurePageID("mixtape");

                    // If we were instructed to copy the song, do it
                    if (copySongs) {

                        // The folder is named after the page ID, matching the songPath prefix
                        // built below.
                        File destDir = new File(getBaseDir() + "/" + songlistPage.getId());

                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }

                        // Now make sure the file name is unique
                        File destFile = FileUtils.generateUniqueFile(new File(destDir, file.getName()));

                        try {
                            FileUtils.copyFile(file, destFile, 65536);
                            // From here file names the uniquified copy, so songPath uses that
                            // name.
                            file = destFile;
                        } catch (Exception ee) {
                            // Can't do it
                            log.error("Couldn't copy file to - " + destFile, ee);
                            // A failed copy is logged and listed in the could-not-add dialog.
                            couldNotAdd.add(file.getName());
                            continue;
                        }
                    }

                    // We need a relative path that can be turned into a URL to a local file.
                    songPath = songlistPage.getId() + "/" + file.getName();
                    // getResource returns null when songPath isn't found, and getPath below then
                    // throws into the outer catch.
                    songURL = MixTapePlayer.this.getClass().getClassLoader().getResource(songPath);

                    // Build the song element from the media's content
                    Element songEl = new Element("song");
                    Vector songElements = new Vector();

                    songElements.addAll(media.toContentList());
                    songEl.setContent(songElements);
                    // Drop the old URL; the song now refers to the local path
                    songEl.removeChild("songURL");

                    // The new Media points at the local path. populate fills the rest from the
                    // song element, which no longer carries songURL.
                    media = new Media(songURL.getPath(), songPath);
                    media.populate(songEl);

                    // Skip media that fails the site check
                    if (!Media.validSite(media)) {
                        // A rejected copy is deleted so no stray file stays in the mixtape folder.
                        couldNotAdd.add(file.getName());
                        if (copySongs) {
                            try {
                                file.delete();
                            } catch (Exception ee) { }
                        }
                        continue;
                    }

                    // Finally add the song
                    boolean added = addMediaToSonglistPage(media, songlistPage, pageID, true);
                    if (!added) {
                        couldNotAdd.add(file.getName());
                        // should we be throwing a message in here?
                        // Prompting over a bunch of files is just going
                        // to annoy the user.

                        if (copySongs) {
                            try {
                                file.delete();
                            } catch (Exception ee) {}
                        }
                    }
                    else {
                        addedCount++;
                    }

                } catch (Exception ee) {
                    // An exception skips only this item; the loop goes on.
                    log.error("Couldn't add song to mixtape - " + media.toURL(), ee);
                }
            }

            // All failures are reported together in one dialog after the loop.
            handleCouldNotAdd(couldNotAdd);

            // Refresh the current page
            refreshCurrentPage();

            // Clear out the progress shite
            writeStatus("", true);
        }
    }

    private void handleCouldNotAdd(List couldNotAdd) {
        // Do we have something that couldn't be added?
        int couldNotSize = couldNotAdd.size();
        if (couldNotSize > 0) {
            // The names become an HTML list passed as argument {0}. For example, two failures give
            // <ul><li>a.mp3</li><li>b.mp3</li></ul>.
            StringBuffer buf = new StringBuffer("<ul>");
            for (int i = 0; i < couldNotSize; i++) {
                buf.append("<li>" + (String)couldNotAdd.get(i) + "</li>");
            }
            buf.append("</ul>");

            // Now do it...
            String message = getMessage(COULD_NOT_ADD_KEY);
            message = MessageFormat.format(message, new String[] { buf.toString()});
            JOptionPane.showMessageDialog(getMainFrame(), message, "", JOptionPane.PLAIN_MESSAGE, null);
        }
    }

    /**
     * Runs MediaAdder under the progress bar, one step per media item.
     */
    protected void addMedia(Page currentPage, List mediaList, boolean copySongs) {

        MediaAdder adder = new MediaAdder(currentPage,
                                                    mediaList,
                                                    copySongs);


        getGSP().setProgressBarMax(mediaList.size());
        getGSP().showProgressBar(adder, null, false);

    }



    /**
     * Adds a media object to the current Mixtape
     */
    public void addToCurrentPage(Object obj, List mediaList) {

        // A single Media is added without copying its file.
        if (obj instanceof Media) {
            List itemsList = new ArrayList();
            itemsList.add(obj);
            Page currentPage = getCurrentPage();
            addMedia(currentPage, itemsList, false);
        }
        // If we pass in the URL of an image, update the paper with the image
        else if (obj instanceof String) {
            // A String is taken as an image location for the photo panel. Nothing happens if the
            // panel is absent.
            ResizablePepperPanel photoPanel = (ResizablePepperPanel)getComponent(PHOTO_ID);
            if (photoPanel != null) {
                photoPanel.setComponentValue((String)obj);
            }
        }
        // Otherwise take us at our word that we're passing in an image file
        else if (obj instanceof File) {
            File file = (File)obj;
            String type = FileUtils.getFileType(file);

            // File types accepted for the photo
            List filterList = new ArrayList();

            // Do we support this file type?
            if (filterList.contains(type)) {
                ResizablePepperPanel photoPanel = (ResizablePepperPanel)getComponent(PHOTO_ID);
                if (photoPanel != null) {
                    photoPanel.setComponentValue(file.getPath());
                }
            }
            else {
                log.error("File type " + type + " not supported by scrapbook");
            }
        }
        else {
            log.warn("Mixtape package doesn't support objects of type " + obj.getClass());
        }
    }

    /**
     * Returns the number of songs that can still be added to the
     * page.
     */
    private static int getMaxAllowed(Page page) {

        // For example, a page with 12 songs leaves 5.
        List songs = null;
        int songsCount = 0;

        // Count the songs already on the page
        Document theDoc = page.getPageData();
        // Locks the page document, as every page-data read and write in these files does.
        synchronized(theDoc) {
            Element rootEl = theDoc.getRootElement();
            songs = rootEl.getChildren("song");
            if (songs != null) {
                songsCount = songs.size();
            }
        }

        return (MAX_SONGS - songsCount);
    }

    private void notifyLimitReached() {
        String message = getMessage(LIMIT_REACHED_KEY);
        // The limit is passed as argument {0} of the catalog message.
        message = MessageFormat.format(message, new String[] {Integer.toString(MAX_SONGS) });
        JOptionPane.showMessageDialog(getMainFrame(),
                                        message,
                                        "",
                                        JOptionPane.PLAIN_MESSAGE,
                                        null);
    }

    /**
     * A Runnable that adds song files to the current Mixtape. It copies the
     * files into the mixtape's folder.
     */
    protected class SongAdder implements Runnable {

        private File[] filesArray;
        private Page songlistPage;
        private List fileList = null;
        private List originList = null;
        int count = 0;
        /**
         * Never changed, so this adder always copies files into the mixtape folder.
         */
        private boolean copySongs = true;
        private List couldNotAdd;

        // The constructor takes the following:
        // 1) The loaded Mixtape page.
        // 2) A zero based array of files containing valid audio file types.
        public SongAdder(Page songlistPage, File[] files) {
            // This form has no origin list, so no stream path is ever set.
            this.filesArray = files;
            this.count = files.length;
            this.songlistPage = songlistPage;
            this.couldNotAdd = new ArrayList();
        }

        public SongAdder(Page songlistPage, List fileList, List originList) {
            this.filesArray = null;
            this.fileList = fileList;
            this.originList = originList;
            this.count = fileList.size();
            this.songlistPage = songlistPage;
            this.couldNotAdd = new ArrayList();
        }


        public void run() {

            // The labels that we'll reuse
            String pageID = null;
            Media media = null;
            File file = null;
            String songPath = null;
            URL songURL = null;
            String origin = null;

            int maxAllowed = getMaxAllowed(songlistPage);
            int addedCount = 0;

            for(int i=0; i < count ; i++) {


                // Reset on each pass so an origin from an earlier item never carries over.
                origin = null;

                // First make sure we're still within our limit
                if (addedCount == maxAllowed) {
                    notifyLimitReached();
                    break;
                }

                writeStatus(getMessageCatalog().getMessage("Status.AddSong", i + 1, count), true);
                getGSP().setProgressBarValue(i + 1);

                try {
                    // In a Mixtape we use the Page ID generated for the song
                    // page as the ID for the element in the document
                    if (filesArray != null) {
                        file = filesArray[i];
                    }
                    else {
                        file = (File)fileList.get(i);
                    }

                    if (originList != null) {
                        origin = (String)originList.get(i);
                    }

                    pageID = conjurePageID("mixtape");

                    // If we were instructed to copy the song, do it
                    if (copySongs) {

                        // Same destination and naming rules as in MediaAdder.
                        File destDir = new File(getBaseDir() + "/" + songlistPage.getId());

                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }

                        // Now make sure the file name is unique
                        File destFile = FileUtils.generateUniqueFile(new File(destDir, file.getName()));

                        try {
                            FileUtils.copyFile(file, destFile, 65536);
                            file = destFile;
                        } catch (Exception ee) {
                            // Can't do it
                            log.error("Couldn't copy file - " + destFile, ee);
                            couldNotAdd.add(file.getName());
                            continue;
                        }
                    }

                    // We need a relative path that can be turned into a URL to a local file.
                    songPath = songlistPage.getId() + "/" + file.getName();
                    // A null resource makes the next line throw, and the outer catch skips the
                    // item.
                    songURL = MixTapePlayer.this.getClass().getClassLoader().getResource(songPath);

                    // If the first metadata read fails, generic file metadata is applied and the
                    // read retried. The retry's result is ignored.
                    media = new Media(songURL.getPath(), songPath);
                    // gather metadata
                    if (!audioPlayer.getMetadata(media)) {
                        // Couldn't read the metadata - fall back to the
                        // generic file metadata
                        getGenericFileMetadata(media);
                        // Then try again
                        audioPlayer.getMetadata(media);
                    }

                    // A blank or whitespace-only origin is ignored; otherwise the song keeps its
                    // stream source.
                    if (origin != null && origin.trim().length() > 0) {
                        media.setStreamPath(origin);
                    }

                    // Skip media that fails the site check
                    if (!Media.validSite(media)) {
                        couldNotAdd.add(file.getName());
                        if (copySongs) {
                            try {
                                file.delete();
                            } catch (Exception ee) { }
                        }
                        continue;
                    }

                    // Finally add the song
                    boolean added = addMediaToSonglistPage(media, songlistPage, pageID, true);
                    if (!added) {

                        couldNotAdd.add(file.getName());

                        if (copySongs) {
                            try {
                                file.delete();
                            } catch (Exception ee) {}
                        }
                    }
                    else {
                        addedCount++;
                    }
                } catch (Exception ee) {
                    log.error("Couldn't add song to mixtape - " + (media != null ? String.valueOf(media.toURL()) : String.valueOf(file)), ee);
                }
            }

            handleCouldNotAdd(couldNotAdd);


            // Refresh the current page
            refreshCurrentPage();

            // Clear out the progress shite
            writeStatus("", true);
        }
    }

    /**
     * Collects each MusicControls' file and origin into the two lists, which the caller hands to
     * SongAdder.
     */
    protected void doPasteFromMusicControls(List itemsList, List fileList, List originList) {

        MusicControls musicControls = null;

        File songFile = null;

        // Get the song file path and add it to the list
        for (int i = 0; i < itemsList.size(); i++) {
            PepperComponent comp = (PepperComponent)itemsList.get(i);

            // Other components are skipped, so the two lists stay the same length.
            if (comp instanceof MusicControls) {
                musicControls = (MusicControls)comp;
                songFile = musicControls.getSongFile();
                fileList.add(songFile);

                String origin = musicControls.getStreamURL();
                // A null stream URL becomes empty, keeping originList aligned with fileList.
                if (origin == null) {
                    originList.add("");
                }
                else {
                    originList.add(origin);
                }
            }
        }
    }





    /**
     * Shows a popup menu of the available mixtape or note styles.
     */
    private static class ChooseMixtapeStyleAction extends ProgramAbstractAction {

        String pageID;
        PopupMenuAction popupMenuAction;
        ProgramAbstractAction choiceAction;
        String styleElement;

        private final MixTapePlayer player;

        public ChooseMixtapeStyleAction(MixTapePlayer player, String styleElement) {
            this.player = player;
            this.pageID = null;
            this.popupMenuAction = null;
            this.choiceAction = null;
            this.styleElement = null;
            this.styleElement = styleElement;
        }


        public void actionPerformed(ActionEvent ae) {

            // The skins are read and the popup built on first use only. Later calls reuse it, so
            // skin folder changes aren't picked up.
            if (popupMenuAction == null) {

                choiceAction = new MixtapeStyleChoiceAction(this);

                // == compares references, so the mixtape folder is chosen only when the
                // constructor got MIXTAPE_STYLE_EL itself, as initActions passes. Any other value
                // selects the note skins.
                Vector skinInfo = SkinInfo.readSkinInfo(getProgram(), (styleElement == MIXTAPE_STYLE_EL ? MIXTAPE_SKINS_FOLDER : MIXTAPENOTE_SKINS_FOLDER));
                JPopupMenu popup = new JPopupMenu();

                int infoSize = skinInfo.size();
                for (int i=0; i < infoSize; i++) {

                    SkinInfo info = (SkinInfo)skinInfo.get(i);
                    JMenuItem menuItem = new JMenuItem(info.getName());

                    // One shared listener serves every item and reads the text of the clicked one.
                    menuItem.addActionListener(choiceAction);
                    popup.add(menuItem);
                }

                popupMenuAction = new PopupMenuAction(null,popup);
            }

            popupMenuAction.actionPerformed(ae);

        }

        private static class MixtapeStyleChoiceAction extends ProgramAbstractAction {

            private final ChooseMixtapeStyleAction styleAction;

            private MixtapeStyleChoiceAction(ChooseMixtapeStyleAction styleAction) {
                this.styleAction = styleAction;
            }

            public void actionPerformed(ActionEvent ae) {

                // Write the contents of the page to prevent our destroying the file
                if (!getProgram().saveDataHandleErrors()) {
                    log.error("Couldn't save current mixtape page.");
                }

                // A failed save above is only logged; the style is still changed.
                Page page = styleAction.player.getCurrentPage();
                Document theDoc = page.getPageData();

                synchronized(theDoc) {
                    Element styleEl = theDoc.getRootElement().getChild(styleAction.styleElement);
                    // The style element is created on the first choice and reused afterwards.
                    if (styleEl == null) {
                        styleEl = new Element(styleAction.styleElement);
                        page.getPageData().getRootElement().addContent(styleEl);
                    }
                    JMenuItem menuItem = (JMenuItem)ae.getSource();
                    // Stores the menu label, which is the skin name read from SkinInfo.
                    styleEl.setText(menuItem.getText());
                }
                try {
                    // Save the chosen style
                    getProgram().saveData();
                } catch (Exception ee) {
                    log.error("Couldn't save modified mixtape page.", ee);
                    // The page is refreshed only when the save succeeds.
                    return;
                }
                styleAction.player.refreshCurrentPage();
            }
        }
    }
}
