/*
 * Manages a video library on top of the music library. The constructor swaps in a VideoPlayer, and
 * initActions registers that player's play, event and full-screen actions beside the import and
 * export actions. When the program or section changes, the player is stopped and cleaned up.
 * Imported or downloaded files become video pages through the VideoAdder runnable, which runs on
 * the platform's progress-bar thread. VideoAdder copies files that map to an "EXTERNAL" generic
 * path into "Videos/", creates a page for each file, and either pushes each new page into the
 * visible page script or refreshes the page once at the end.
 */
package com.pelnono.programs.music;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.ProgramChangeEvent;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.SectionEvent;
import com.pelnono.platform.program.WebSection;
import com.pelnono.platform.program.actions.ExportAction;
import com.pelnono.platform.program.actions.FileImporter;
import com.pelnono.platform.program.actions.ImportFilesAction;

import java.io.File;
import java.security.AccessController;
import java.util.Arrays;
import java.util.List;

import modelobjects.framework.threads.CancellableThread;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoLibrary extends MusicLibrary {
  public static final String ACTION_ADD_VIDEO = "AddVideo"; // importFiles
  public static final String ACTION_PLAY_VIDEO = "PlayVideo";
  static final String ACTION_VIDEO_EVENT = "VideoEvent";
  static final String ACTION_FULL_SCREEN_WAIT = "FullScreenWaitAction";

  private static final String ADD_VIDEO_KEY = "Status.AddVideo";
  private static final String NO_ADD_TO_VIDEO_KEY = "MessageDialog.NoAddToVideoPage";
  private static final String FILTER_DESC_KEY = "AddVideo.Filter.Desc";

  private static final String LOG_NAME =
      "com.pelnono.programs.music";
  private static final String VIDEO_TYPE = "video";
  /**
   * New pages land here whenever the current section can't take them: downloads, web sections and
   * the deleted section.
   */
  private static final String DEFAULT_SECTION_ID = "data/section1"; // holds new videos
  private static final String DELETED_SECTION_ID = "data/Deleted";
  
  private static Log log = LogFactory.getLog(LOG_NAME);
  
  
  /**
   * initActions casts thePlayer to VideoPlayer to get its actions, so the player set here must
   * stay a VideoPlayer.
   */
  public VideoLibrary(Integer pid) {
    super(pid);
    thePlayer = new VideoPlayer(this);
  }

  public boolean enableTabControls() {
    return true;
  }

  public void init(PepperProgramConfig config) throws PepperProgramException {
    super.init(config);
  }

  /**
   * Runs only when the player state is 0, the value VideoPlayer sets on a start event or resume.
   * It turns power saving back off with false and fires "playlistEnd", as the player's own end
   * event does.
   */
  void cleanup() {
    if (thePlayer.getState() == 0) {
      getGSP().powerSaveOff(false);
      thePlayer.fireMediaEvent("playlistEnd");
    }
  }
  /**
   * Reacts only to events of type 2 that name this program, and stops playback unless the state is
   * 2, the value VideoPlayer's end handler sets. Failures are logged, not rethrown, so the program
   * change still goes ahead.
   */
  public void programChanged(ProgramChangeEvent event) {
    if (event.getType() == 2 && event.getProgram() == this) {
        try {
          if (thePlayer.getState() == 2) {
            log.debug("player already stopped");
          } else {
            log.debug("stopping the player");
            thePlayer.stop();
            cleanup();
          }
        }
        catch (Exception e) {
          log.error(e);
        }
    }
  }

  /**
   * Stops any playback that isn't in state 2 before the section switches. The null check is there
   * because thePlayer might not be set yet.
   */
  public void sectionChanging(SectionEvent event)  {
    if (thePlayer != null && thePlayer.getState() != 2) {
      try {
        log.debug("sectionChange: stopping the player on section=" + event.getPreviousSection().getId());
        thePlayer.stop();
        cleanup();
      }
      catch (Exception e) {
        log.error(e);
      }
    }
  }

  public MediaPlayer getPlayer() {
    return thePlayer;
  }

  public boolean supportsShuffleMode() {
    return false;
  }
  /**
   * Both shuffle and continuous modes are off for videos, so playback never moves on to another
   * item by itself.
   */
  boolean supportsContinuousMode() {
    return false;
  }
  
  /**
   * The import and export actions accept only Media.videoExts. New files reach pages through a
   * fresh VideoAdder with no files; count stays 0 until setFileArray or setFileList is called on
   * it.
   */
  protected void initActions() {
    registerAction(ACTION_ADD_VIDEO, new ImportFilesAction(this,
                    Arrays.asList(Media.videoExts), getMessage(FILTER_DESC_KEY),
                    new VideoAdder(), null, 3));
    registerAction("Export", new ExportAction(this,
                    Arrays.asList(Media.videoExts), 3));
    registerAction(ACTION_PLAY_VIDEO, ((VideoPlayer)thePlayer).getPlayAction());
    registerAction(ACTION_VIDEO_EVENT, ((VideoPlayer)thePlayer).getEventAction());
    registerAction(ACTION_FULL_SCREEN_WAIT, ((VideoPlayer)thePlayer).getFullScreenWaitAction());
  }
  
  /**
   * Accepts only a single File, which is imported exactly like an imported file but flagged as a
   * download. Any other type, or null, throws IllegalArgumentException before any work starts.
   */
  public void createPage(Object data, List metadata, final PageChangeListener pageListener) {
    if (data == null) {
      throw new IllegalArgumentException("data must not be null");
    }
    if (data instanceof File) {
      File file = (File) data;
      File[] files = new File[]{file};
      // Spawn thread to create page using importFiles logic.
      VideoAdder adder = new VideoAdder(files);
      adder.setFromDownload(true);
      adder.setPageListener(pageListener);
      // The progress maximum is set before the thread starts. For one file, run switches the bar
      // to indeterminate.
      getGSP().setProgressBarMax(files.length);
      CancellableThread thread = getGSP().showProgressBar(adder, null, false);
      thread.setThreadCompletedText(getMessage("Download.status.complete", getPackageTitle()));  
    } else {
      throw new IllegalArgumentException("data must be a java.io.File");
    }
  }

  /**
   * Logic (algorithm) for selecting the ID of a video to play.
   */
  String getSelectedId(Page page, String id, int direction) {
    String returnVal = null;
    if (id == null && direction == DIRECTION_CURRENT) {
      String[] selSongs = getSelectedSongs();
      if (selSongs.length > 0) {
        // There are selected songs...
        // Play the first one.
        returnVal = selSongs[0];
      }
    }
    return returnVal;
  }
 
  /**
   * Holds either a File array or a List of files, never both. Each setter clears the other source,
   * and run reads filesArray whenever it is non-null.
   */
  protected class VideoAdder implements FileImporter {
    private String pageType = VIDEO_TYPE;
    private File[] filesArray = null;
    private List filesList = null;
    /**
     * Number of files to process, taken from whichever source was set last. It stays 0 after the
     * no-argument constructor, so run then creates no pages.
     */
    int count = 0;
    private boolean fromDownload = false;
    private PageChangeListener pageListener = null;

    public VideoAdder() {
      filesArray = null;
      filesList = null;
    }

    public VideoAdder(File[] files) {
      filesArray = files;
      filesList = null;
      count = files.length;
    }

    public VideoAdder(List files) {
      filesArray = null;
      filesList = files;
      count = files.size();
    }
    
    public void setFileArray(File[] files) {
      filesArray = files;
      filesList = null;
      count = files.length;
    }
    public void setFileList(List files) {
      filesList = files;
      filesArray = null;
      count = files.size();
    }
    public void setFromDownload(boolean state) {
      fromDownload = state;
    }
    public void setPageListener(PageChangeListener listener) {
      pageListener = listener;
    }

    /**
     * Checks for cancellation before each costly step, so a cancel stops the loop between files or
     * in the middle of one. The PageChangeEvent kept in pce belongs to the last page created. It
     * is cleared when a later file fails and a listener is present, so pageCreated fires only if
     * the last attempted file succeeded.
     */
    public void run() {
      PageChangeEvent pce = null;
      
      // Quit now if the thread has been cancelled.
      if (CancellableThread.isThreadCancelled()) {
        return;
      }
      
      String pageID = null;
      String absolutePath;
      String genericPath;
      File file;
      Media media = null;
      String destSectionID;
      Section destSection = getCurrentSection();
      // A current section inside the library that is not a web section and not the deleted section
      // keeps the new pages. Otherwise they go to DEFAULT_SECTION_ID.
      if (fromDownload || ((destSection instanceof WebSection)) || destSection.getId().equals(DELETED_SECTION_ID)) {
        destSectionID = DEFAULT_SECTION_ID;
      } else {
        destSectionID = destSection.getId();
      }
      JSObject jsObj = null;

      // The page script is updated directly only when this program is on screen and already shows
      // the destination section. A null jsObj falls back to a refresh after the loop.
      boolean progVisible = getGSP().getVisibleProgram().getPackageId().equals(getPackageId());
      if (progVisible && getCurrentSection().getId().equals(destSectionID)) {
        WebBrowserView webView =
            getBrowserContainer().getView(getCurrentSection().getViewId());
        if (webView != null) {
          jsObj = webView.getJSObject();
        }
      }
      // Progress example: with 3 files, the second pass sets the bar to 2 of 3 and passes (2, 3)
      // to the status message.
      for (int i = 0; i < count && !CancellableThread.isThreadCancelled(); i++) {
        if (count == 1) {
          getGSP().setProgressBarIndeterminate(true);
        } else {
          getGSP().setProgressBarMax(count);
          getGSP().setProgressBarValue(i + 1);
        }
        writeStatus(getMessageCatalog().getMessage(ADD_VIDEO_KEY, (i + 1), count), true);

        file = null;
        if (filesArray != null) {
          file = filesArray[i];
        } else {
          file = (File) filesList.get(i);
        }
        absolutePath = file.getPath();
        genericPath = fileMapper.platformToGeneric(absolutePath);
        // Files outside the mapped locations are copied to "Videos/<name>" first, and the page
        // then points at the copy.
        if (genericPath.startsWith("EXTERNAL")) {
          // Copy this file into the standard location.
          if (CancellableThread.isThreadCancelled()) {
            break;
          }
          genericPath = "Videos/" + file.getName();
          absolutePath = fileMapper.genericToPlatformForWrite(genericPath);

          File destFile = new File(absolutePath);
          if (destFile.exists()) {
            // Already exists in standard location; it gets overwritten.
            writeStatus(getMessage("ImportFiles.Overwrite", absolutePath));
          }

          if (CancellableThread.isThreadCancelled()) {
            break;
          }
          // The copy runs in a privileged block and returns its error, or null. On error the
          // listener is told, and the file is skipped without a page.
          Object copyError = AccessController.doPrivileged(new SecureCopy(file, destFile));
          if (copyError != null) {
            if (pageListener != null) {
              pageListener.errorOccurred((Exception) copyError);
              pce = null;
            }
            continue;
          }
        }

        try {
          // A page ID is reserved before the media metadata is read. A cancel between the two
          // leaves the ID unused.
          pageID = conjurePageID(pageType);
          if (CancellableThread.isThreadCancelled()) {
            break;
          }
          media = new Media(absolutePath, genericPath);
          getGenericFileMetadata(media);
          if (CancellableThread.isThreadCancelled()) {
            break;
          }
          // Prepare for later event.
          pce = new PageChangeEvent(this, pageID, destSectionID);
          // Create the page for this file.
          createNewPage(destSectionID, pageID, "", pageType, media, false);
          // The new page is added live through the page script's addVideo function with its ID,
          // songURL and title. Script errors are only logged, because the page already exists.
          if (jsObj != null) {
            try {
              Object[] args = new Object[]{new String[]{pageID, media.getAttribute("songURL"),
                                                                  media.getTitle()}};
              jsObj.call("addVideo", args);
            }
            catch (Exception e) {
              log.error(e);
            }
          }
        } catch (Exception e) {
          log.error("Couldn't create page for video - " + absolutePath, e);
          if (pageListener != null) {
            pageListener.errorOccurred(e);
            pce = null;
          }
        }
      }
      // A refresh is skipped when jsObj got the pages live. For a download while this program is
      // visible, it refreshes only if the destination section is current; in every other case it
      // refreshes.
      boolean needsRefresh = true;
      if (jsObj != null) {
        needsRefresh = false;
      } else if (fromDownload && getGSP().getVisibleProgram().getPackageId().equals(getPackageId())) {
        needsRefresh = getCurrentSection().getId().equals(destSectionID);
      }

      writeStatus("", true);
      if (needsRefresh) {
        refreshCurrentPage();
      }
      // Only one pageCreated event is sent per run, for the last file, however many files were
      // added.
      if (pageListener != null && pce != null) {
        pageListener.pageCreated(pce);
      }
    }
  }
}
