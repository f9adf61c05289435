package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.ImagePreview;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.actions.ExportAction;
import com.pelnono.platform.program.actions.FileImporter;
import com.pelnono.platform.program.actions.ImportFilesAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.programs.photolibrary.flickr.FlickrService;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import modelobjects.framework.threads.CancellableThread;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The top-level PhotoLibrary program class. This class adds data and methods
 * for viewing, adding, deleting, emailing, sharing and slideshow presentation
 * of photos.
 */
public class PhotoLibrary extends AbstractPepperProgram {

    /**
     * Sent as the referrer whenever showFlickrSection loads a page.
     */
    public static final String FLICKR_REFERER_URL = 
        "http://www.flickr.com/r/pepperpad";
    
    /**
     * The directory that holds the program's data.
     */
    protected static final String DATA_DIR_NAME = "data";
    
    /**
     * All photos are stored in this directory. 
     */
    protected static final String PHOTOS_DIR_NAME = DATA_DIR_NAME + 
        '/' + "photos";
    
    /**
     * All the thumbnails are stored in this directory.
     */
    protected static final String THUMBNAILS_DIR_NAME = DATA_DIR_NAME + 
        '/' + "thumbnails";
    
    /**
     * All the slides are stored in this directory.
     */
    protected static final String SLIDES_DIR_NAME = DATA_DIR_NAME + 
        '/' + "slides";
    
    /**
     * All the originals are stored in this directory.
     */
    protected static final String ORIGINALS_DIR_NAME = DATA_DIR_NAME + 
        '/' + "originals";
    
    /**
     * Album data is stored in this directory.
     */
    protected static final String ALBUMS_DIR_NAME = DATA_DIR_NAME + 
        '/' + "albums";
    
    /**
     * This directory is used for temporary files.
     */
    protected static final String TEMP_DIR_NAME = DATA_DIR_NAME + 
        '/' + "temp";
    
    /**
     * Temporary thumbnails are stored in this directory.
     */
    protected static final String TEMP_THUMBNAILS_DIR_NAME = TEMP_DIR_NAME + 
        '/' + "thumbnails";
    
    /**
     * Temporary slides are stored in this directory.
     */
    protected static final String TEMP_SLIDES_DIR_NAME = TEMP_DIR_NAME + 
        '/' + "slides";

    /**
     * The name of the file that stores the list of the program's photos.
     */
    private static final String PHOTOLIST_FILE_NAME = "photolist.xml";
    
    /**
     * The name of the file that store the list of the program's albums.
     */
    private static final String ALBUMLIST_FILE_NAME = "albumlist.xml";

    private static final String DIALOG_TITLE_TOO_MANY_FILES_KEY =
        "MessageDialog.Title.TooManyFiles";
    
    protected static final String DIALOG_BODY_MUST_BE_ON_PHOTO_PAGE_INSERT_KEY =
        "MessageDialog.Body.MustBeOnPhotoPageInsert";
    private static final String DIALOG_BODY_MUST_BE_ON_PHOTO_PAGE_PASTE_KEY =
        "MessageDialog.Body.MustBeOnPhotoPagePaste";
    private static final String DIALOG_BODY_MUST_BE_ON_PHOTO_PAGE_CLEAR_KEY =
        "MessageDialog.Body.MustBeOnPhotoPageClear";
    private static final String DIALOG_BODY_MUST_SELECT_PAGES_TO_COPY_KEY =
        "MessageDialog.Body.MustSelectPagesToCopy";
    private static final String DIALOG_BODY_MUST_SELECT_PAGES_TO_CLEAR_KEY =
        "MessageDialog.Body.MustSelectPagesToClear";
    private static final String DIALOG_BODY_SELECT_FEWER_KEY =
        "MessageDialog.Body.SelectFewer";

    protected static final String STATUS_ADDING_PHOTO_KEY =
        "Status.AddingPhoto";
    private static final String STATUS_COPYING_IMAGE_OF_KEY =
        "Status.CopyingImageOf";
    private static final String STATUS_CANNOT_PASTE_NO_PAGES_LEFT_KEY =
        "Status.CannotPasteNoPagesLeft";
    private static final String STATUS_COULD_NOT_PASTE_PHOTO_FROM_LIBRARY =
        "Status.CouldNotPastePhotoFromLibrary";
    private static final String STATUS_ERROR_DURING_PASTE_KEY =
        "Status.ErrorDuringPaste";
    private static final String STATUS_PASTING_IMAGE_KEY =
        "Status.PastingImage";
    private static final String STATUS_COPYING_IMAGE_KEY =
        "Status.CopyingImage";
    private static final String STATUS_NO_PICTURES_TO_SHOW_KEY =
        "Status.NoPicturesToShow";
    
    protected static final String DIALOG_FILTER_KEY =
        "OpenDialog.Filter";
    
    protected static final String MENU_ADD_PHOTOS_FROM_LIBRARY_KEY = 
        "Menu.AddPhotosFromLibrary";
    protected static final String MENU_ADD_PHOTOS_FROM_DISK_KEY = 
        "Menu.AddPhotosFromDisk";
    protected static final String MENU_ADD_PHOTOS_FROM_FOLDER_KEY = 
        "Menu.AddPhotosFromFolder";
    protected static final String MENU_ADD_PHOTOS_FROM_MEM_CARD_KEY = 
       "Menu.AddPhotosFromMemCard";
    protected static final String MENU_ADD_PHOTOS_FROM_USB_MEM_DEVICE_KEY =
       "Menu.AddPhotosFromUSBMemDevice";

    private static final String STATUS_COULD_NOT_IMPORT_PHOTO = "Status.CouldNotImportPhoto";
    
    private static final String MENU_SHARE_PHOTOS_VIA_EMAIL = "Menu.SharePhotosViaEmail";
    private static final String MENU_SHARE_PHOTOS_VIA_FLICKR = "Menu.SharePhotosViaFlickr";
    private static final String MENU_SHARE_PHOTOS_VIA_EXPORT = "Menu.SharePhotosViaExport";
    
    protected static final String PAD_MEMORY_CARD_KEY =
       "Util.Pad.MemoryCard";
    protected static final String PAD_USB_MEMORY_DEVICE_KEY =
       "Util.Pad.USBMemoryDevice";
    protected static final String DIALOG_NO_MEMORY_CARD_FOUND_KEY =
       "MessageDialog.Body.NoMemoryCardFound";
    protected static final String DIALOG_NO_USB_MEMORY_DEVICE_FOUND_KEY =
       "MessageDialog.Body.NoUSBMemoryDeviceFound";

    public static final String ACTION_ADD_PHOTOS = "AddPhotosPopup";
    public static final String ACTION_EMAIL_PHOTO = "EmailPhoto";
    public static final String ACTION_UPLOAD_PHOTOS = "UploadPhotos";
    protected static final String SHARE_PHOTOS_POPUP_ACTION = "SharePhotosPopup";
    public static final String ACTION_TOGGLE_CAPTION = "ToggleCaption";
    protected static final String ACTION_CLEAR = "Clear";
    protected static final String ACTION_STARTSTOP_SHOW = "StartStopShow";

    
    /**
     * The name of the panel for looking at and selecting photos.
     */
    public static final String IMAGE_PANEL_ID = "photo";
    
    public static final String CAPTION_ID = "caption";
        
    private static final String DOT = ".";
    private static final String XML_FILE_SUFFIX = DOT + "xml";
    
    /**
     * Page type reported by getTypes().
     */
    public static final String PHOTOS_TYPE = "photos";
    
    /**
     * Page type reported by getTypes().
     */
    public static final String SECTIONS_TYPE = "sections";
    
    /**
     * Deprecated.  
     * Artifact of the package and pages framework.  The page and package
     * framework is no longer used by the PhotoLibrary.
     */
    public static final String PACKAGE_TYPE = "package";
    
    private static final String DEFAULT_TYPE = "default";
    
    /**
     * Deprecated.  
     * Artifact of the package and pages framework.  The page and package
     * framework is no longer used by the PhotoLibrary.
     */
    private static final String SECTION_TYPE = "section";
    
    /**
     * The id of the section that contains the library of photos.
     */
    protected static final String LIBRARY_SECTION_ID = DATA_DIR_NAME + '/' + "Library";
    
    /**
     * The id of the section where the Flickr page is viewed.
     */
    public static final String FLICKR_SECTION_ID = DATA_DIR_NAME + '/' + "Flickr";
    
    /**
     * The id of the section where the deleted photos are viewed.
     */
    public static final String DELETED_SECTION_ID = DATA_DIR_NAME + '/' + "Deleted";
    
    /**
     * The JPEG and GIF file types supported by the PhotoLibrary Program.
     */
    protected static final String[] FILTER_TYPES = {"jpg", "jpeg", "gif"};
    
    private List supportedImageFileTypes;
    
    private boolean slideShowRunning = false;
    
    protected ImageProcessor imageProcessor = ImageProcessor.getInstance();

    /**
     * The Strings that represent the seasons are parsed, then compared.
     */
    private SeasonStringComparator seasonStringComparator;

    private static File photosDir;
    private static File thumbnailsDir;
    private static File slidesDir;
    private static File originalsDir;
    private static File albumsDir;
    private static File tempDir;
    private static File tempThumbnailsDir;
    private static File tempSlidesDir;
    
    File photoListFile;
    private File albumListFile;

    PhotoListManager photoListManager = null;
    private AlbumManager albumManager = null;

    private PhotoEditor photoEditor = null;
    
    private LibraryPanel libraryPanel;
    private PhotoBrowserPanel photoBrowserPanel;
    private PhotoViewPanel photoViewPanel;
    private DeletedPanel deletedPanel;
    
    /**
     * Do not allow anyone besides the FlickService to directly 
     * access the Flickr Service API.  Interaction with the Flickr
     * service API should be done by calling the  upload, login,
     * etc.. methods on the FlickService.
     */
    private FlickrService flickrService;
    
    private LightweightEventSupport eventSupportPhotoList;
    private LightweightEventSupport eventSupportDeletedPhotoList;
    
    static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
    
    /**
     * Used for updating percent complete messages in modal update dialog.
     */
    final String completeString = getMessage("UpdateDialog.PercentComplete");
    
    public PhotoLibrary(Integer programId) {
        super(programId);
        
        // Copied into a mutable list owned by this instance. getSupportedImageFileTypes hands out
        // this list itself, not a copy.
        supportedImageFileTypes = new ArrayList();
        for(int i = 0; i < FILTER_TYPES.length; i++) {
            supportedImageFileTypes.add(FILTER_TYPES[i]);
        }
        
        eventSupportPhotoList = new LightweightEventSupport();
        eventSupportDeletedPhotoList = new LightweightEventSupport();
        
        seasonStringComparator = new SeasonStringComparator();
        
        photoEditor = new PhotoEditor(this);
    }
    
    public void init(PepperProgramConfig config) throws PepperProgramException {
            
        // detect if we're running on a pad, if so, use the default user directory
        if (Env.isPadOS() || Env.isPad3()) {
            // On the pad, photos live in the default user directory, while thumbnails, slides and
            // the other folders stay under the program's base directory. These directory fields
            // are static and shared by every PhotoLibrary instance, so the last init wins.
            photosDir = new File(Env.getDefaultUserDirectory(1));
        } else { // otherwise, assume we're running on the desktop
            photosDir = new File(getBaseDirPath(), PHOTOS_DIR_NAME);
        }
        
        if (!photosDir.exists()) {
            photosDir.mkdirs();
        }
        
        thumbnailsDir = new File(getBaseDirPath(), THUMBNAILS_DIR_NAME);
        if (!thumbnailsDir.exists()) {
            thumbnailsDir.mkdirs();
        }
        
        slidesDir = new File(getBaseDirPath(), SLIDES_DIR_NAME);
        if (!slidesDir.exists()) {
            slidesDir.mkdirs();
        }
        
        originalsDir = new File(getBaseDirPath(), ORIGINALS_DIR_NAME);
        if (!originalsDir.exists()) {
            originalsDir.mkdirs();
        }
        
        albumsDir = new File(getBaseDirPath(), ALBUMS_DIR_NAME);
        if (!albumsDir.exists()) {
            albumsDir.mkdirs();
        }
        
        tempDir = new File(getBaseDirPath(), TEMP_DIR_NAME);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        
        tempThumbnailsDir = new File(getBaseDirPath(), TEMP_THUMBNAILS_DIR_NAME);
        if (!tempThumbnailsDir.exists()) {
            tempThumbnailsDir.mkdirs();
        }
        
        tempSlidesDir = new File(getBaseDirPath(), TEMP_SLIDES_DIR_NAME);
        if (!tempSlidesDir.exists()) {
            tempSlidesDir.mkdirs();
        }
        
        // The mkdirs calls above already create the data folder as a parent, so this normally
        // finds it present.
        File dataDir = new File(getBaseDirPath(), DATA_DIR_NAME);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        
        // photoListFile must be set before the upgrade check and before anything calls
        // getPhotoListManager, which loads from it lazily.
        photoListFile = new File(dataDir, PHOTOLIST_FILE_NAME);
        checkForPhotoLibraryUpgrade(dataDir, photoListFile);
        
        albumListFile = new File(dataDir, ALBUMLIST_FILE_NAME);
        
        super.init(config);
        
        initActions();
        
        setAllowSharing(false);
        
        flickrService = new FlickrService(this);
    }
    
    /**
     * This program used to be a page framework - based PUI program.
     * The new version of this program does not use the page framework.
     * If a user had the old PhotoLibrary, then all page information should
     * be moved to a photolist.xml file.
     *  
     * @param dataDir the program's data directory
     * @param photoListFile the photolist.xml file to create
     */
    public void checkForPhotoLibraryUpgrade(final File dataDir, final File photoListFile) {
        // Conversion runs only when photolist.xml is absent and a package.xml from the page-based
        // format exists. A library that already has photolist.xml is never touched.
        if (!photoListFile.exists()) { 
            final File packageXMLFile = new File(dataDir, "package.xml");
            if(packageXMLFile.exists()) {
                log.info("Upgrading a page-based Photo library to the new format");
                
                // The conversion runs on its own thread while this method waits in join() below.
                // This means init does not continue until the photo list has been written and the
                // old files are cleaned up. All dialog changes are posted to the event thread.
                Thread updateThread = new Thread() {
                    public void run() {
                        // This cancel action does nothing and is disabled straight away, so the
                        // dialog offers no way to stop the conversion.
                        javax.swing.AbstractAction cancelAction = new javax.swing.AbstractAction(getMessage("UpdateDialog.Cancel")){
                            public void actionPerformed(ActionEvent e) {}
                        };
                        
                        cancelAction.setEnabled(false);
                        
                        final ProgressDialog progressDialog = new ProgressDialog(getGSP().getMainFrame(), getMessage("UpdateDialog.Title"), true, getMessageCatalog(), cancelAction, null, true);
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                progressDialog.setInfoMessage(getMessage("UpdateDialog.Updating"));
                                progressDialog.getProgressBar().setIndeterminate(false);
                                progressDialog.getProgressBar().setStringPainted(true);
                                progressDialog.getProgressBar().setValue(0);
                                progressDialog.setStatusMessage("");
                                progressDialog.pack();
                                progressDialog.setLocationRelativeTo(getGSP().getMainFrame());
                                progressDialog.show();
                            }
                        });
                        
                        // Assigning the manager here means getPhotoListManager later returns this
                        // already-loaded instance instead of loading photoListFile again.
                        photoListManager = new PhotoListManager(PhotoLibrary.this);
                        photoListManager.loadFromPageFrameworkBasedPhotoLibrary(PhotoLibrary.this, packageXMLFile, photoListFile, progressDialog);
                        
                        // The last steps, 96 to 100, cover the archiving and deletion work after
                        // the conversion call.
                        writeProgress(progressDialog, 96);
                        //archive the old package.xml file so this method doesn't get triggered the next time the program starts up.
                        File archivedPackageXMLFile = new File(dataDir, "package.xml.old");
                        // Renaming package.xml is what keeps this conversion from running again on
                        // the next start.
                        packageXMLFile.renameTo(archivedPackageXMLFile);
                        
                        writeProgress(progressDialog, 97);
                        //archive the old Deleted.xml file
                        File deletedXMLFile = new File(dataDir, "Deleted.xml");
                        if(deletedXMLFile.exists()) {
                            File archivedDeletedXMLFile = new File(dataDir, "Deleted.xml.old");
                            deletedXMLFile.renameTo(archivedDeletedXMLFile);
                        }
                        
                        //archive the old package.bak file
                        File packageBakFile = new File(dataDir, "package.bak");
                        if(packageBakFile.exists()) {
                            File archivedPackageBakFile = new File(dataDir, "package.bak.old");
                            packageBakFile.renameTo(archivedPackageBakFile);                    }
                        
                        final String SECTION_PREFIX = "Section_";
                        // Accepts .xml files that start with "Section_" or whose base name parses
                        // as a long, for example "Section_2.xml" and "1123456789.xml".
                        // "photolist.xml" and "albumlist.xml" are rejected because their base
                        // names are not numbers, which keeps the file just written from being
                        // deleted.
                        final FileFilter photoLibraryXMLFileFilter = new FileFilter() {
                            public boolean accept(File theFile) {
                                String theFileName = theFile.getName();
                                
                                //only add filenames ending with .xml
                                if(theFileName.endsWith(".xml")) {
                                    //this is a section
                                    if(theFileName.startsWith(SECTION_PREFIX))
                                        return true;
                                    //this might be a sub-album
                                    else {
                                        // For "123.xml" the prefix is "123". For a file named just
                                        // ".xml" the prefix is empty, so Long.valueOf throws and
                                        // the file is rejected.
                                        int extIndex = theFileName.lastIndexOf(XML_FILE_SUFFIX);
                                        String filePrefix = theFileName.substring(0,extIndex);
                                        try {
                                            Long.valueOf(filePrefix);
                                            return true;
                                        }
                                        catch(NumberFormatException nfe) {
                                            return false;
                                        }
                                    }
                                }
                                else
                                    return false;
                            }
                        };
                        
                        //delete the old section and sub-album XML files
                        File[] filesToDelete = dataDir.listFiles(photoLibraryXMLFileFilter);
                        
                        writeProgress(progressDialog, 98);
                        
                        for(int i=0; i<filesToDelete.length; i++) {
                            log.info("Deleting old Photo Library file: "+filesToDelete[i].getName());
                            // A file that cannot be deleted now is scheduled for deletion when the
                            // JVM exits.
                            if (!filesToDelete[i].delete()) {
                                filesToDelete[i].deleteOnExit();
                            }
                        }
                        
                        writeProgress(progressDialog, 100);
                        
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run(){
                                progressDialog.setVisible(false);
                                progressDialog.dispose();
                            }
                        });
                    }
                };
                
                updateThread.start();
                try {
                    // Blocks the caller until the whole upgrade, including cleanup, has finished.
                    updateThread.join();
                }
                catch(Exception e) {
                    log.error("Error during uploader thread thread", e);
                }
            }
            else {
                log.info("No photolist.xml file found, this is a fresh Photo Library install");
            }
        }
    }
    
    /**
     * write the progress - the update is run on the Swing thread
     * @param progressDialog the dialog to update, may be null
     * @param percent the percent complete
     */
    final void writeProgress(final ProgressDialog progressDialog, final int percent){
        // The null check runs on the event thread, so a null dialog is accepted. For 97 the status
        // reads 97 followed by the catalog's percent-complete text.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(progressDialog != null) {
                    progressDialog.getProgressBar().setValue(percent);
                    progressDialog.setStatusMessage(percent+completeString);
                }
            }
        });
    }
    
    /**
     * Registers the actions used by this program's popup menus
     */
    protected void initActions() {
        
        registerAction(ACTION_ADD_PHOTOS, 
            new ImportFilesAction(
                this,
                getSupportedImageFileTypes(),
                getMessage(DIALOG_FILTER_KEY),
                new LibraryPhotoInserter(),
                new ImagePreview(),
                1));
        
        registerAction(SHARE_PHOTOS_POPUP_ACTION, new SharePhotosPopupAction(this));
        
        /*
         * Share Photo Actions
         */
        registerAction(ACTION_EMAIL_PHOTO, new MailPhotosAction(getPackageId()));
        registerAction(ACTION_UPLOAD_PHOTOS, new UploadPhotosAction(getPackageId()));
      
        
        /*
         * Slide Show Actions
         */
        registerAction(ACTION_TOGGLE_CAPTION);
        registerAction(ACTION_STARTSTOP_SHOW);
        
        //Register photo-browser versions of the select-all and unselect actions.
        registerAction("select-all", new SelectAllAction(this));
        registerAction("unselect", new DeselectAllAction(this));
    }
    
    /**
     * Shows the library section and, when arg is a Photo,
     * displays that photo in the photo browser panel.
     */
    public void showPageWithArg(String pageId,String sectionId,final Object arg)
    {
        // pageId and sectionId are not used; the library section is always shown.
        showSection(LIBRARY_SECTION_ID);
        // The photo is shown later on the event thread. A null or non-Photo arg, or a missing
        // browser panel, leaves only the section change.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                if (arg != null && arg instanceof Photo)
                {
                    PhotoBrowserPanel browserPanel = getPhotoBrowserPanel();
                    if (browserPanel != null)
                        browserPanel.showPhoto((Photo)arg);
                }
            }
        });
    }
    
    public List getSupportedImageFileTypes() {
        return supportedImageFileTypes;
    }
    
    public FlickrService getFlickrService() {
        return flickrService;
    }
    
    public void setSlideShowRunning(boolean slideShowRunning) {
        this.slideShowRunning = slideShowRunning;
    }
    
    public boolean getSlideShowRunning() {
        return slideShowRunning;
    }
    
    public boolean enableTabControls() {
        return false;
    }
    
    protected List getCurrentPhotoList() {
        return getPhotoListManager().getCurrentPhotoList();
    }
    
    protected List getDeletedPhotoList() {
        return getPhotoListManager().getDeletedPhotoList();
    }
    
    protected List getErasedPhotoList() {
        return getPhotoListManager().getErasedPhotoList();
    }
    
    /**
     * Moves the given photos from the library to the deleted photo list.
     * 
     * @param photosToDelete the photos to delete
     */
    protected void deletePhotos(List photosToDelete) {
        //If there are no photos to delete, no-op
        if(photosToDelete.size() == 0)
            return;
        
        List theLibraryPhotoList = getPhotoListManager().getLibraryPhotoList(); 
        List theDeletedPhotoList = getDeletedPhotoList();
        
        // Sorts the caller's list in place. After this, the last element is the newest photo being
        // deleted.
        Collections.sort(photosToDelete, Photo.getDateCreatedComparator());
        //Get the most recently created Photo
        final Photo mostRecentToDelete = (Photo) photosToDelete.get(photosToDelete.size()-1);
        // The follow-up selection is worked out before anything is removed, while the index still
        // matches the library list. The library list is kept sorted by creation date, so the photo
        // just after the newest deleted one is newer than all of them and is not itself being
        // deleted.
        final int mostRecentToDeleteIndex = theLibraryPhotoList.indexOf(mostRecentToDelete);
        //find the index of the photo to select after the deletion (if any)
        Photo photoToSelect = null;
        if(mostRecentToDeleteIndex != theLibraryPhotoList.size()-1) {
            photoToSelect = (Photo)theLibraryPhotoList.get(theLibraryPhotoList.indexOf(mostRecentToDelete)+1);
        }
        
        //Remove the photos to be deleted from the library
        //Add the photos to be deleted to the deleted photo list
        Photo photo;
        for(Iterator photosToDeleteIter = photosToDelete.iterator(); photosToDeleteIter.hasNext();) {
            photo = (Photo)photosToDeleteIter.next();
            photo.setDeleted(true);
            theLibraryPhotoList.remove(photo);
            theDeletedPhotoList.add(photo);
        }
        
        // Deleted photos are appended, so the deleted list is resorted to keep the same
        // creation-date order as the library.
        Collections.sort(theDeletedPhotoList, Photo.getDateCreatedComparator());
        
        List photoToSelectList = new ArrayList();
        // When the newest library photo was deleted, there is no photo after it, so the new last
        // photo is chosen. If the library is now empty, there is no selection.
        if(photoToSelect == null && theLibraryPhotoList.size() != 0) {
            photoToSelect = (Photo)theLibraryPhotoList.get(theLibraryPhotoList.size()-1);
        }
        photoToSelectList.add(photoToSelect);
        firePhotoListChanged(new PhotoListEvent(this, photoToSelect == null ? null : photoToSelectList));
        // Library listeners get the photo to select, while deleted-list listeners get the photos
        // just deleted.
        fireDeletedPhotoListChanged(new PhotoListEvent(this, photosToDelete));
        
        savePhotoListFile();
    }
    

    /**
     * Moves the given photos from the deleted photo list back to the library.
     * 
     * @param photosToRestore the photos to restore
     */
    protected void restorePhotos(List photosToRestore) {
        //If there are no photos to restore, no-op
        if(photosToRestore.size() == 0)
            return;
                
        List theLibraryPhotoList = getPhotoListManager().getLibraryPhotoList();
        List theDeletedPhotoList = getDeletedPhotoList();
        
        // Sorts the caller's list in place. The newest restored photo is the one used to find the
        // next deleted-list selection.
        Collections.sort(photosToRestore, Photo.getDateCreatedComparator());
        //Get the most recently created Photo
        final Photo photoToSelect = (Photo) photosToRestore.get(photosToRestore.size()-1);
        // Computed before removal, as in deletePhotos, so the index refers to the deleted list as
        // it was. The next entry is newer than every restored photo and stays in the deleted list.
        final int mostRecentToRestoreIndex = theDeletedPhotoList.indexOf(photoToSelect);
        //find the index of the deleted photo to select after the restore (if any)
        Photo deletedPhotoToSelect = null;
        if(mostRecentToRestoreIndex != theDeletedPhotoList.size()-1) {
            deletedPhotoToSelect = (Photo)theDeletedPhotoList.get(theDeletedPhotoList.indexOf(photoToSelect)+1);
        }
        
        //Remove from deleted photo list
        //add to library photo list
        //set deleted property to false
        Photo photo;
        for(Iterator photosToRestoreIter = photosToRestore.iterator(); photosToRestoreIter.hasNext();) {
            photo = (Photo) photosToRestoreIter.next();
            photo.setDeleted(false);
            theDeletedPhotoList.remove(photo);
            theLibraryPhotoList.add(photo);
        }
        
        // Restored photos were appended, so the library is resorted into creation-date order.
        // deletePhotos and the "last photo is newest" selections rely on that order.
        Collections.sort(theLibraryPhotoList, Photo.getDateCreatedComparator());
        
        //use the restored photos in the firePhotoListChanged call
        //fire the deleted photo command
        firePhotoListChanged(new PhotoListEvent(this, photosToRestore));
        
        List deletedPhotoToSelectList = new ArrayList();
        // If the newest deleted photo was restored, the new last deleted photo is selected
        // instead. If the deleted list is empty, the selection holds a single null.
        if(deletedPhotoToSelect == null && theDeletedPhotoList.size() != 0) {
            deletedPhotoToSelect = (Photo) theDeletedPhotoList.get(theDeletedPhotoList.size()-1);
        }
        deletedPhotoToSelectList.add(deletedPhotoToSelect);
        fireDeletedPhotoListChanged(new PhotoListEvent(this, deletedPhotoToSelectList));
        savePhotoListFile();
    }
    
    protected void eraseAllDeletedPhotos() {
        Photo photo;
        List theDeletedPhotoList = getDeletedPhotoList();
        List theErasedPhotoList = getErasedPhotoList();
        
        // Nothing to erase, so no event fires and the file is not rewritten.
        if(theDeletedPhotoList.size() == 0) {
            return;
        }
        
        // Holds the list's lock while walking it, so code that locks on the same list cannot
        // change it mid-loop. Each photo's files are deleted from disk before it is recorded as
        // erased. The list is cleared once, after the loop, and listeners get a null selection
        // since nothing is left to select.
        synchronized(theDeletedPhotoList) {
            for(Iterator photosToEraseIter = theDeletedPhotoList.iterator(); photosToEraseIter.hasNext(); ) {
                photo = (Photo)photosToEraseIter.next();
                //Delete the photo's files from disk
                photo.deleteAllFiles();
                //Add the photo to the erased photo list
                ErasedPhoto erased = new ErasedPhoto(photo);
                theErasedPhotoList.add(erased);
            }
        }
        
        //Clear the deleted photolist.
        theDeletedPhotoList.clear();
        //fire the deleted photo command
        fireDeletedPhotoListChanged(new PhotoListEvent(this, null));
        
        savePhotoListFile();
    }
    
    /**
     * Returns before the file is written. Each call starts its own thread, so saves from calls
     * made close together run with no ordering between them.
     */
    protected void savePhotoListFile() {
        // The photo list is saved on its own thread.
    	Thread t = new Thread() {
    		public void run() {
        		getPhotoListManager().save(photoListFile);
    		}
    	};
    	t.start();
    }
    
    public static File getPhotosDir() {
        return photosDir;
    }
    
    public static File getThumbnailsDir() {
        return thumbnailsDir;
    }
    
    public static File getSlidesDir() {
        return slidesDir;
    }
    
    public static File getOriginalsDir() {
        return originalsDir;
    }
    
    public static File getAlbumsDir() {
        return albumsDir;
    }
    
    public static File getTempDir() {
        return tempDir;
    }
    
    public static File getTempThumbnailsDir() {
        return tempThumbnailsDir;
    }
    
    public static File getTempSlidesDir() {
        return tempSlidesDir;
    }
    
    public void addPhotoListListener(PhotoListListener listener) {
        eventSupportPhotoList.addEventListener(listener);
    }
    
    public void addDeletedPhotoListListener(PhotoListListener listener) {
        eventSupportDeletedPhotoList.addEventListener(listener);
    }
    
    public void removePhotoListListener(PhotoListListener listener) {
        eventSupportPhotoList.removeEventListener(listener);
    }
    
    public void removeDeletedPhotoListListener(PhotoListListener listener) {
        eventSupportDeletedPhotoList.removeEventListener(listener);
    }
    
    public List getSelectedPhotos() {
       List selectedPhotos;
       if(getLibraryPanel().isPhotoBrowserSelected()) 
           selectedPhotos = getPhotoBrowserPanel().getSelectedPhotos();
       else { //get the one and only photo selected
           // In photo view mode the list always has exactly one element, which is whatever
           // getDisplayedPhoto returns, including null.
           selectedPhotos = new ArrayList();
           selectedPhotos.add(getPhotoViewPanel().getDisplayedPhoto());
       }
       
       return selectedPhotos;
    }
    
    /**
     * @return true if the PhotoBrowser is showing
     *          false otherwise.
     */
    public boolean isPhotoBrowserShowing() {
        // False whenever another section, such as Deleted or Flickr, is current, whatever the
        // library panel's state.
        return (getCurrentSectionId().equals(LIBRARY_SECTION_ID)&&getLibraryPanel().isPhotoBrowserSelected());
    }
    
    /**
     * @return true if the PhotoViewer is showing
     *          false otherwise.
     */
    public boolean isPhotoViewShowing() {
        return (getCurrentSectionId().equals(LIBRARY_SECTION_ID)&&getLibraryPanel().isPhotoViewSelected());
    }
    
    /**
     * Reloads the albums and photo lists and refreshes the views.
     */
    public void reinitData() {
        // All reloading and tree changes run on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                /*Things to reload:
                 * --albums - need to be removed from the tree
                 * --photo list - 
                 * --deleted photo list
                 * --clear the current selection
                 * --clear the current view
                 */
                getAlbumManager().load();
                getPhotoListManager().load(photoListFile);
                
                //change to the Library Container
                getPhotoBrowserPanel().switchToLibraryContainer();
                
                
                //Update the album tree
                
                //Remove all of the old album nodes
                List containersToRemove = new ArrayList();
                AlbumMediaContainer albumContainerToRemove = null;
                
                // Children are collected first and removed afterwards, because removing nodes
                // while enumerating the parent's children would disturb the enumeration. Every
                // child is cast to AlbumMediaContainer, so the library container must hold only
                // album nodes.
                Enumeration albumContainersEnum = getPhotoBrowserPanel().getLibraryContainer().children();
                while(albumContainersEnum.hasMoreElements()) {
                    albumContainerToRemove = (AlbumMediaContainer)albumContainersEnum.nextElement();
                    containersToRemove.add(albumContainerToRemove);
                }
                
                DefaultTreeModel sourcePaneModel = (DefaultTreeModel)getPhotoBrowserPanel().getMediaSourcePane().getTree().getModel();
                
                for(Iterator containersToRemoveIter = containersToRemove.iterator(); containersToRemoveIter.hasNext();) {
                    sourcePaneModel.removeNodeFromParent((AlbumMediaContainer)containersToRemoveIter.next());
                }
                //Add the new albums to the MediaSourcePane
                synchronized(getAlbumManager().getAlbumList()) {
                    // Inserting at 0, 1, 2 and so on keeps the tree in the same order as the album
                    // list.
                    int addIndex = 0;
                    for(Iterator albumListIter = getAlbumManager().getAlbumList().iterator(); albumListIter.hasNext(); addIndex++) {
                        getPhotoBrowserPanel().addAlbumToMediaSourcePane((Album)albumListIter.next(), addIndex);
                    }
                }
                
                
                //Update the photo list
                //Fire a PhotoListEvent to make sure any photos buffered will get cleared out.
                    
                /*
                 * Select the most recently imported photo.  But don't select anything
                 * if the library doesn't have any photos.
                 */
                List selectList = null;
                // The library list is sorted by creation date, so its last photo is the most
                // recent. An empty library gives a null selection.
                List theLibraryPhotoList = getPhotoListManager().getLibraryPhotoList();
                if(theLibraryPhotoList.size() > 0) { 
                    selectList = new ArrayList();
                    Photo lastPhotoInList = (Photo)theLibraryPhotoList.get(theLibraryPhotoList.size() - 1);
                    selectList.add(lastPhotoInList);
                }
                
                firePhotoListChanged(new PhotoListEvent(PhotoLibrary.this, selectList));
                
                /*
                 * Now do the same for the deleted items
                 */
                List selectDeletedList = null;
                List deletedPhotoList = getDeletedPhotoList();
                if (deletedPhotoList.size() > 0) {
                    selectDeletedList = new ArrayList();
                    Photo lastDeletedPhotoInList = (Photo)deletedPhotoList.get(deletedPhotoList.size() - 1);
                    selectDeletedList.add(lastDeletedPhotoInList);
                }
                
                fireDeletedPhotoListChanged(new PhotoListEvent(PhotoLibrary.this, selectDeletedList));
            }
        });
    }
    
    public void showFlickrSection(String urlToShow){
        try{
            Section section = getSection(FLICKR_SECTION_ID);
            String viewId = section.getViewId();
            WebBrowserView browserView = null;
            // A section that already has a view reuses it and is brought forward. Otherwise a new
            // view is created for it. Any exception is printed and not rethrown.
            if(viewId != null) {
                browserView = getBrowserContainer().getView(viewId);
                showSection(section);
            }
            else
                browserView = getBrowserContainer().createView(section);
            browserView.loadURI(urlToShow, 0, FLICKR_REFERER_URL, null, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void destroy() throws Exception {
        
        //wipe the contents of the temp directory on exit
        if (getTempDir().exists()) {
            FileUtils.wipedir(getTempDir());
        }
        
        super.destroy();
    }
    
    /**
     * For lazy instantiation purposes only.
     * 
     * @return PhotoListManager responsible for loading and saving the photolist.xml file.
     */
    protected synchronized PhotoListManager getPhotoListManager() {
        // Requires init to have run first, since the lazy load reads photoListFile.
        if(photoListManager == null) {
            photoListManager = new PhotoListManager(this);
            photoListManager.load(photoListFile);
        }
        
        return photoListManager;
    }
    
    /**
     * For lazy instantiation purposes only.
     * 
     * @return AlbumManager responsible for loading and saving the albumlist.xml file.
     */
    protected AlbumManager getAlbumManager() {
        if(albumManager == null) {
            albumManager = new AlbumManager(this, albumListFile);
        }
        
        return albumManager;
    }
    
    /**
     * @return PhotoEditor that contains all of the PhotoLibrary's photo-editing functionality.
     */
    protected PhotoEditor getPhotoEditor() {
        return photoEditor;
    }
    
    /**
     * Lets interested parties know that we are populating the
     * photoList with a new list of photos. We populate the list in
     * order so that when we are loading large files
     * (directories), the user starts seeing something immediately
     * (usually the first element added to the collection). We fire
     * an event for each photo added because the list is thread-safe
     * (and thus the changes are visible to all threads).
     *
     * @param newPhotoList a List of Photo files to place into the 
     * viewer
     * @param progressiveLoad true if call to replaceCurrentPhotoList 
     * should progressively populate the list.
     */
    protected void replaceCurrentPhotoList(final List newPhotoList, boolean progressiveLoad) {
        log.debug("Called replaceCurrentPhotoList() with list of size(): " + newPhotoList.size()); 
        if(progressiveLoad) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    //First, we clear the list out by setting it as an empty list (instead of just clearing it)
                    if(newPhotoList.size() == 0) {
                        getPhotoListManager().setCurrentPhotoList(newPhotoList);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                firePhotoListChanged(new PhotoListEvent(PhotoLibrary.this, null));
                            }
                        });
                    }
                    else {
                        // A fresh synchronized list is installed first and filled one photo at a
                        // time from this worker thread, so views can read it while it grows. One
                        // event is queued per photo, and every event selects the first photo. For
                        // example, 200 photos queue 200 events.
                        List progressiveLoadList = Collections.synchronizedList(new ArrayList());
                        getPhotoListManager().setCurrentPhotoList(progressiveLoadList);
                        final List selectList = new ArrayList();
                        selectList.add((Photo)newPhotoList.get(0));
                        for(Iterator newPhotoListIter = newPhotoList.iterator(); newPhotoListIter.hasNext();) {
                            Photo photo = (Photo) newPhotoListIter.next();
                            progressiveLoadList.add(photo);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    firePhotoListChanged(new PhotoListEvent(PhotoLibrary.this, selectList));
                                }
                            });
                        }
                    }
                }
            });
            
            t.start();
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getPhotoListManager().setCurrentPhotoList(newPhotoList);
                    List selectList = null;
                    List theCurrentPhotoList = getCurrentPhotoList();   
                    
                    // This is a reference comparison. Only when the library list object itself is
                    // current does it fire with no selection and scroll the table to the photos
                    // already selected. Any other list selects its last photo.
                    if(theCurrentPhotoList != getPhotoListManager().getLibraryPhotoList()) {
                        if(theCurrentPhotoList.size() > 0) { 
                            selectList = new ArrayList();
                            Photo lastPhotoInList = (Photo)theCurrentPhotoList.get(theCurrentPhotoList.size() - 1);
                            selectList.add(lastPhotoInList);
                        }
                        firePhotoListChanged(new PhotoListEvent(PhotoLibrary.this, selectList));
                    }
                    else {
                        firePhotoListChanged(new PhotoListEvent(PhotoLibrary.this, null));
                        if(getPhotoListManager().getLibraryPhotoList().size() > 0) {
                            if(getPhotoBrowserPanel().getPhotoBrowserTable() != null)
                                getPhotoBrowserPanel().getPhotoBrowserTable().scrollToSelectedPhotos();
                        }
                    }
                }
            });
        }
    }
    
    protected void firePhotoListChanged(PhotoListEvent ple) {
        eventSupportPhotoList.fireEvent(PhotoListListener.class, "photoListChanged", ple);
    }
    
    protected void fireDeletedPhotoListChanged(PhotoListEvent ple) {
        eventSupportDeletedPhotoList.fireEvent(PhotoListListener.class, "photoListChanged", ple);
    }
    
    
    /**
     * sets the photo browser panel.
     */
    protected void setPhotoBrowserPanel(PhotoBrowserPanel photoBrowserPanel) {
        this.photoBrowserPanel = photoBrowserPanel;
    }
    
    /**
     * @return PhotoBrowserPanel
     */
    protected PhotoBrowserPanel getPhotoBrowserPanel() {
        return photoBrowserPanel;
    }
    
    /**
     * sets the photo view panel.
     */
    protected void setPhotoViewPanel(PhotoViewPanel photoViewPanel) {
        this.photoViewPanel = photoViewPanel;
    }
    
    /**
     * @return PhotoViewPanel
     */
    protected PhotoViewPanel getPhotoViewPanel() {
        return photoViewPanel;
    }
    
    
    /**
     * Sets the LibraryPanel.  Note: LibraryPanel contains
     * both the Photo Browser and the Photo View 
     */
    protected void setLibraryPanel(LibraryPanel libraryPanel) {
        this.libraryPanel = libraryPanel;
    }

    /**
     * @return the LibraryPanel (contains both the PhotoBrowserPanel and the PhotoViewPanel).
     */
    protected LibraryPanel getLibraryPanel() {
        return libraryPanel;
    }
    
    /**
     * sets the Deleted Photos Browser panel.
     */
    protected void setDeletedPanel(DeletedPanel deletedPanel) {
        this.deletedPanel = deletedPanel;
    }
    
    /**
     * @return DeletedPanel
     */
    protected DeletedPanel getDeletedPanel() {
        return deletedPanel;
    }
    
    /**
     * Inserts the chosen photos into the photo list
     */
    protected void importFilePhotos(final List photoFileList) {  
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getPhotoBrowserPanel().switchToLibraryContainer();
                getGSP().showProgressBar(new PhotoImport(new LibraryPhotoInserter(photoFileList, true)), getMessage("ImportFiles.ProgressTitle"), true, true);   
            }
        });
    }

    public class PhotoImport implements Runnable {
        
        private FileImporter importer;
        
        public PhotoImport(FileImporter importer) {
            this.importer = importer;
        }
        
        public void run() {
            //First, zero out the existing progress bar
            getGSP().setProgressBarIndeterminate(false);
            getGSP().setProgressBarValue(0);
            importer.run();
        }
    }

    /*
     * return the first selected index reported by the active browser view
     */
    private int getFirstSelectedIndex() {
        JSObject js = getActiveBrowserContainer().getActiveView().getJSObject();
        
        JSObject selectedIndex;
        
        // The script's result is read through toString. Anything other than an integer string
        // throws NumberFormatException.
        selectedIndex = (JSObject)js.call("getFirstSelectedIndex", null);
        return Integer.parseInt(selectedIndex.toString());
    }

    /**
     * Adds image files to the library list, then sorts, notifies listeners and saves. When files
     * come from the setters, the other source is cleared; in run the array wins over the list.
     */
    private class LibraryPhotoInserter implements FileImporter {

        private File[] filesArray;
        private List filesList;
        private boolean copyFiles;
        private int fileCount;
        private boolean fromDownload = false;
        private PageChangeListener pageListener = null;

        /**
         * Leaves fileCount at 0, so run adds nothing until setFileArray or setFileList supplies
         * files.
         */
        public LibraryPhotoInserter() {
            copyFiles = true;
            filesArray = null;
            filesList = null;
        }
        
        public LibraryPhotoInserter(File[] files, boolean copyFiles) {
            filesArray = files;
            filesList = null;
            this.copyFiles = copyFiles;
            fileCount = files.length;
        }
        
        public LibraryPhotoInserter(List files, boolean copyFiles) {
            filesArray = null;
            filesList = files;
            this.copyFiles = copyFiles;
            fileCount = files.size();
        }
        
        public void setFromDownload(boolean state){
            fromDownload = state;
        }
        
        public void setPageListener(PageChangeListener listener) {
            pageListener = listener;
        }
        
        public void setFileArray(File[] files) {
            filesArray = files;
            filesList = null;
            fileCount = files.length;
        }
        
        public void setFileList(List files) {
            filesList = files;
            filesArray = null;
            fileCount = files.size();
        }
        
        public void run() {
            final List photosAdded = new ArrayList();
            final List theLibraryPhotoList = getPhotoListManager().getLibraryPhotoList();
            boolean errorOccurred = false;
            
            try {
                File theFile = null;
                Photo thePhoto = null;
                for(int i = 0; i < fileCount && !CancellableThread.isThreadCancelled(); i++ ) {
                    //If fileCount == 1, then the user has decided to import a single Photo from the Photo Browser
                    //From this a spinning progress bar is how the user waits while loading
                    //If fileCount > 1, then the user has decided to import multiple files at once
                    //From this a "ProgressBar" is how the user waits while loading
                    if(fileCount == 1) {
                        getGSP().setProgressBarIndeterminate(true);
                    }
                    else {
                        getGSP().setProgressBarMax(fileCount);
                        getGSP().setProgressBarValue(i+1);
                    }
                    
                    getGSP().writeStatus(getMessageCatalog().getMessage(STATUS_ADDING_PHOTO_KEY, i+1, fileCount), true, false);
                    
                    theFile=null;
                    if(filesArray!=null)
                        theFile = filesArray[i];
                    else
                        theFile = (File) filesList.get(i);
                    
                    // Cancellation is checked again after the status write, so a cancel during
                    // that step stops before the photo is built.
                    if(CancellableThread.isThreadCancelled() == false) {
                        thePhoto = new Photo(theFile);
                        if (thePhoto.isValid()) {
                            theLibraryPhotoList.add(thePhoto);
                            photosAdded.add(thePhoto);
                        } else {
                            String msg = "Could not import photo: "+thePhoto.getPhotoFile().getName();
                            log.error(msg);
                            if (pageListener != null) {
                                errorOccurred = true;
                                pageListener.errorOccurred(new Exception(msg));
                            }
                        }
                    }
                    else {
                        //don't add the photo to the list if the thread has been cancelled
                        break;
                    }
                }
                
                // Also runs after a cancel, so photos added before the cancel are still sorted,
                // announced and saved.
                Collections.sort(theLibraryPhotoList, Photo.getDateCreatedComparator());
                
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(photosAdded.size() == 1)
                            writeStatus(getMessage("PhotoBrowser.ImportedToLibraryStatus.Singular"));
                        else
                            writeStatus(getMessage("PhotoBrowser.ImportedToLibraryStatus.Plural", String.valueOf(photosAdded.size())));
                        
                        firePhotoListChanged(new PhotoListEvent(PhotoLibrary.this, photosAdded.isEmpty() ? null : photosAdded));                            
                    }
                });
                
                writeStatus("", true);
                
                savePhotoListFile();

                // thePhoto is the last Photo built. With a listener set, any invalid photo sets
                // errorOccurred, so pageCreated only fires when every processed file was valid. If
                // the cancel came before the first file, the argument is null.
                if (pageListener != null && !errorOccurred) {
                    PageChangeEvent pce = new PageChangeEvent(this, LIBRARY_SECTION_ID, LIBRARY_SECTION_ID);
                    pce.setPageArg(thePhoto);
                    pageListener.pageCreated(pce);
                }
            } catch (Exception e) {
                // Exceptions from the loop or from starting the save are logged and passed to the
                // listener, not rethrown.
                log.error("Exception while inserting photos: " + e.getMessage(), e);
                if (pageListener != null) {
                    pageListener.errorOccurred(e);
                }
            }
        }

    }

    /**
     * Opens a stream on the file at filespec, relative to the
     * program's base directory.
     *
     * @param filespec the path of the file relative to the base directory
     * @return an InputStream on the file, or null on error
     */
    public InputStream getInputStream(String filespec) {
        InputStream ret = null;
        if (log.isDebugEnabled()) {
            log.debug("filespec: " + filespec);
        }
        try {
            // The path is relative to getBaseDir(). Returns null instead of throwing when the file
            // cannot be opened, and the caller must close the stream.
            ret = new FileInputStream(new File(getBaseDir(), filespec));
        } catch (IOException e) {
            log.error("Couldn't create FileInputStream for path " + filespec, e);
        }
        return ret;
    }

    public void createPage(Object data, List metadata, PageChangeListener pageListener) {
        // Data is a downloaded java.io.File.
        if (data == null) {
            log.error("data is null");
            throw new IllegalArgumentException("data must not be null");
        }
        // Only a java.io.File is accepted, and null or any other type throws
        // IllegalArgumentException. metadata is not used. The file goes through the same inserter
        // as other imports, with a one-step progress bar.
        if (data instanceof File) {
            File file = (File) data;
            File [] files = new File [] { file};
            LibraryPhotoInserter inserter = new LibraryPhotoInserter(files, true);
            inserter.setFromDownload(true);
            inserter.setPageListener(pageListener);
            getGSP().setProgressBarMax(files.length);
            CancellableThread thread = getGSP().showProgressBar(inserter, null, false);
            thread.setThreadCompletedText(getMessage("Download.status.complete", getPackageTitle()));
        } else {
            log.error("data must be a java.io.File");
            throw new IllegalArgumentException("data must be a java.io.File");
        }
    }

    public List getTypes() {
        // Builds a new list on each call, so callers may change it freely.
        ArrayList ret = new ArrayList();
        ret.add(PHOTOS_TYPE);
        ret.add(SECTIONS_TYPE);
        return ret;
    }

    public List findPages(String type, String expression) {
        // Always returns null, so callers must handle a null result.
        log.error("findPages() not implemented!  The Photo Library does not use the page framework.");
        return null;
    }
    
  //<inner-classes>    
    /**
     * The AbstractAction class for exporting the selected photos.
     */
    static class PhotoExportAction extends AbstractAction {
        /**
         * The export action that exports the selected photo files.
         */
        ExportAction exportAction;
        private final PhotoLibrary photoLibrary;
        
        public PhotoExportAction(PhotoLibrary photoLibrary) {
            this.photoLibrary = photoLibrary;
            exportAction = null;
            exportAction = new ExportAction(photoLibrary, photoLibrary.getSupportedImageFileTypes(), 1);
        }
        
        public void actionPerformed(ActionEvent e) {
            List photos = photoLibrary.getSelectedPhotos();
            List files = new ArrayList();
            
            // A null or empty selection is only logged, and nothing is exported.
            if ((photos != null) && (photos.size() > 0)) {
                int size = photos.size();
                File file = null;
                for (int i = 0; i < size; i++) {
                    file = ((Photo) photos.get(i)).getPhotoFile();
                    files.add(file);
                }
                // set photos to be exported
                exportAction.doExport(files);
            } else {
                log.info("no files selected");
            }
        }
    }
    
    /**
     * Compares season strings ("season year") by year, then by season.
     */
    private class SeasonStringComparator implements Comparator {
        
        private static final int WINTER = 0;
        private static final int SPRING = 1;
        private static final int SUMMER = 2;
        private static final int FALL = 3;
        private static final int NOT_A_SEASON = 4;
        
        private static final String WINTER_KEY = "Text.Winter";
        private static final String SPRING_KEY = "Text.Spring";
        private static final String SUMMER_KEY = "Text.Summer";
        private static final String FALL_KEY = "Text.Fall";
        
        /**
         * Each argument must be "season year", where the season is one whitespace-free token from
         * the message catalog and the year parses as an int. Fewer than two tokens throws
         * NoSuchElementException, and a bad year throws NumberFormatException. If either season
         * name is not in the current catalog, the two strings compare as equal. Example: winter
         * 2006 sorts after fall 2005 by year, and within one year winter (0) sorts before spring,
         * summer and fall (3).
         */
        public int compare(Object seasonString1, Object seasonString2) {
            // Splits on whitespace, so a season name containing a space would push part of the
            // name into the year token.
            StringTokenizer st1 = new StringTokenizer((String)seasonString1);
            
            String s1 = st1.nextToken();
            String y1 = st1.nextToken();
            
            int season1 = seasonToInt(s1);
            if(season1 == NOT_A_SEASON)
                return 0;
            int year1 = Integer.parseInt(y1);
            
            StringTokenizer st2 = new StringTokenizer((String)seasonString2);
            
            String s2 = st2.nextToken();
            String y2 = st2.nextToken();
            
            int season2 = seasonToInt(s2);
            if(season2 == NOT_A_SEASON)
                return 0;
            int year2 = Integer.parseInt(y2);
            
            //If the first year is greater than the second year then the first season should come after the second
            if(year1 > year2)
                return 1;
            //If the first year is less than the second year then the first season should come before the second
            else if(year1 < year2)
                return -1;
            //If the years match, compare the seasons
            else {
                //greater first number means first season needs to come after
                if(season1 > season2)
                    return 1;
                else if(season1 < season2)
                    return -1;
                //if the seasons match, return a zero comparison.
                else
                    return 0;
            }
        }
        
        public String generateSeasonString(Date date) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(java.util.Calendar.YEAR);
            int month = cal.get(java.util.Calendar.MONTH);
            
            // Every month from 0 to 11 is matched below, so this value is only kept if the
            // calendar reports a month outside those cases.
            String seasonName = getMessageCatalog().getString(FALL_KEY);
            
            switch(month) {
                // There is no break after DECEMBER on purpose. It bumps the year and then falls
                // through to the winter case. For example, 15 Dec 2005 and 10 Feb 2006 both give
                // the winter name followed by 2006, so one winter is never split across two years.
                case java.util.Calendar.DECEMBER:
                    year++; //December belongs to the next year's winter
                case java.util.Calendar.JANUARY:
                case java.util.Calendar.FEBRUARY:
                    seasonName = getMessageCatalog().getString(WINTER_KEY);
                    break;
                case java.util.Calendar.MARCH:
                case java.util.Calendar.APRIL:
                case java.util.Calendar.MAY:
                    seasonName = getMessageCatalog().getString(SPRING_KEY);
                    break;
                case java.util.Calendar.JUNE:
                case java.util.Calendar.JULY:
                case java.util.Calendar.AUGUST:
                    seasonName = getMessageCatalog().getString(SUMMER_KEY);
                    break;
                case java.util.Calendar.SEPTEMBER:
                case java.util.Calendar.OCTOBER:
                case java.util.Calendar.NOVEMBER:
                    seasonName = getMessageCatalog().getString(FALL_KEY);
                    break;
            }
            
            return seasonName + " " + year;
        }
        
        /**
         * Matches against the strings in the current message catalog, so a season string built
         * under a different catalog maps to NOT_A_SEASON. The values 0 to 3 are the order compare
         * sorts seasons in.
         */
        private int seasonToInt(String season) {
            if(season.equals(getMessageCatalog().getString(WINTER_KEY)))
                return WINTER;
            else if(season.equals(getMessageCatalog().getString(SPRING_KEY)))
                return SPRING;
            else if(season.equals(getMessageCatalog().getString(SUMMER_KEY)))
                return SUMMER;
            else if(season.equals(getMessageCatalog().getString(FALL_KEY)))
                return FALL;
            else {
                log.error("Could not find season string \""+season+"\" in the message catalog");
                return NOT_A_SEASON;
            }
        }
    }
    
    /*
     * This class unselects all items in the browser table.
     */
    static class DeselectAllAction extends AbstractAction {
        private final PhotoLibrary photoLibrary;
        
        DeselectAllAction(PhotoLibrary photoLibrary) {
            this.photoLibrary = photoLibrary;
        }
        
        public void actionPerformed(ActionEvent e) {
            //only do this if we're in the Photo Browser
            if(photoLibrary.getLibraryPanel().isPhotoBrowserSelected()) {
                photoLibrary.getPhotoBrowserPanel().getPhotoBrowserTable().deselectAll();
            }
        }
    }
    
    static class SelectAllAction extends AbstractAction {
        private final PhotoLibrary photoLibrary;
        
        SelectAllAction(PhotoLibrary photoLibrary) {
            this.photoLibrary = photoLibrary;
        }
        
        public void actionPerformed(ActionEvent e) {
            //only do this we're in the Photo Browser
            if(photoLibrary.getLibraryPanel().isPhotoBrowserSelected()) {
                photoLibrary.getPhotoBrowserPanel().getPhotoBrowserTable().selectAll();
            }
        }
    }
    
    private static class SharePhotosPopupAction extends javax.swing.AbstractAction {
        
        PopupMenuAction popupMenuAction;
        private final PhotoLibrary photoLibrary;
        
        public SharePhotosPopupAction(PhotoLibrary photoLibrary) {
            this.photoLibrary = photoLibrary;
            popupMenuAction = null;
            // Menu labels are read from the catalog once, here. Each item gets its own action
            // instances, separate from those registered in initActions.
            JPopupMenu popup = new JPopupMenu();
            JMenuItem sharePhotosViaEmailItem = new JMenuItem(photoLibrary.getMessage(MENU_SHARE_PHOTOS_VIA_EMAIL));
            sharePhotosViaEmailItem.addActionListener(new MailPhotosAction(photoLibrary.getPackageId()));
            popup.add(sharePhotosViaEmailItem);
            
            JMenuItem sharePhotosViaFlickrItem = new JMenuItem(photoLibrary.getMessage(MENU_SHARE_PHOTOS_VIA_FLICKR));
            sharePhotosViaFlickrItem.addActionListener(new UploadPhotosAction(photoLibrary.getPackageId()));
            popup.add(sharePhotosViaFlickrItem);
            
            JMenuItem exportItem = new JMenuItem(photoLibrary.getMessage(MENU_SHARE_PHOTOS_VIA_EXPORT));
            exportItem.addActionListener(new PhotoExportAction(photoLibrary));
            popup.add(exportItem);
            
            popupMenuAction = new PopupMenuAction(SHARE_PHOTOS_POPUP_ACTION, popup);
        }
        
        /**
         * Shows the share photos popup menu.
         */
        public void actionPerformed(java.awt.event.ActionEvent ae) {
            popupMenuAction.actionPerformed(ae);
        }
    }
}
