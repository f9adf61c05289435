/*
 * Plays videos by calling JavaScript functions in the library's active browser view, or on Windows
 * by handing the file to an external application. The state field holds 0 while playing, 1 when
 * paused and 2 after the page reports the end of a video. VideoEventAction receives start, end and
 * fullscreen events from the page, updates state, power settings and media events, and starts
 * ElapsedTimeHelper. ElapsedTimeHelper polls the page's getUpdate every 900 ms and fires time
 * updates. PlayVideoAction maps a generic path to a platform file and plays it, and
 * FullScreenWaitAction defers the full-screen call until state is 2.
 */
package com.pelnono.programs.music;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaException;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileOpener;

import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoPlayer extends AbstractMediaPlayer {
  private VideoLibrary theLibrary = null;
  private static final String LOG_NAME = "com.pelnono.programs.music";
 
  private static final String SCRIPT = "/opt/mplayer/play.sh";

  private static final String OPENING_VIDEO_PLAYER_KEY = "Status.OpeningVideoPlayer";
  private static final String OS_NO_VIDEOS_KEY = "Status.OSNoVideos";
  

  /*
   * Event types
   */
  static final String EVENT_START = "start";
  static final String EVENT_END = "end";
  static final String EVENT_FULL_SCREEN = "fullscreen";

  Log log = LogFactory.getLog(LOG_NAME);

  /**
   * This is a reference to a thread which will fire timeUpdate
   * MediaEvents for the duration of the video while it is playing
   */
  private ElapsedTimeHelper timer = null;
  /**
   * Used by PlayVideoAction to turn the generic path from the page into a platform path.
   */
  private FileMapper fileMapper = null;


  public VideoPlayer(VideoLibrary theLibrary) {
    this.theLibrary = theLibrary;
    fileMapper = FileMapper.getInstance();
  }

  FullScreenWaitAction getFullScreenWaitAction() {
    return new FullScreenWaitAction(this);
  }
  PlayVideoAction getPlayAction() {
    return new PlayVideoAction(this);
  }

  VideoEventAction getEventAction() {
    return new VideoEventAction(this);
  }

  /**
   * The state is set before the page call, and the same playPauseVideo function toggles in both
   * directions, so pause and resume rely on the page's current play state matching.
   */
  public void pause() throws MediaException {
    log.trace("called.");
    state = 1;
    jscall("playPauseVideo");
    fireMediaEvent("playbackPaused");
  }
  /**
   * Plays the library's current song, as chosen with DIRECTION_CURRENT.
   */
  public void play() throws MediaException {
    Media current = theLibrary.getSong(MusicLibrary.DIRECTION_CURRENT, false);
    play(current);
  }
  /**
   * On Windows, the media's absolute path goes to the external application; the page isn't
   * involved and no start event will set the state.
   */
  public void play(Media media) throws MediaException {
    log.trace("called.");
    setMedia(media);
    if (!Env.isWindows()) {
      jscall("playVideo");
    } else {
      playVideoWithExternalApp(getMedia().getAbsolutePath());
    }
  }
  /**
   * When already stopped, it only ends the polling thread. Otherwise it asks the page to stop,
   * except on Windows, and leaves state unchanged; only the end event handler sets it to 2.
   */
  public void stop() throws MediaException {
    log.debug("called.");
    if (state == 2) {
      log.debug("Already stopped, no action");
      if (timer != null) {
        timer.finish();
        timer = null;
      }
    } else {
      if (!Env.isWindows())
        jscall("stopVideo");
    }
  }
  public void forward() throws MediaException {
    log.trace("called.");
    jscall("forwardVideo");
  }
  public void back() throws MediaException {
    log.trace("called.");
    jscall("reverseVideo");
  }
  /**
   * Mirrors pause: state 0, then playPauseVideo, then "playbackResumed".
   */
  public void resume() throws MediaException {
    log.trace("called.");
    state = 0;
    jscall("playPauseVideo");
    fireMediaEvent("playbackResumed");
  }
  /**
   * Calls the named function, with no arguments, on the active view's JSObject each time.
   */
  final void jscall(String function) {
    // JavaScript calls into the browser are skipped on Windows
    if (!Env.isWindows()) {
      JSObject js = theLibrary.getBrowserContainer().getActiveView().getJSObject();
      js.call(function, null);
    }
  }
  /**
   * gives focus back to the browser, via the Swing event loop
   */
  final void requestFocusBrowser() {
    // The focus call is queued on the Swing event thread. Any failure, including a view that isn't
    // a MozillaBrowserView, is logged there.
    final WebBrowserView view = theLibrary.getBrowserContainer().getActiveView();
    if (view != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            log.debug("calling requestfocus on browser");
                        ((MozillaBrowserView) view).getCanvas().SetFocusedWindow();
                     }
                     catch (Exception e) {
                         log.error(e);
                     }
                 }
             });
         }
     }
  /**
   * @see requestFocusBrowser
   * @param delay time to wait before acquiring focus
   */
  private void requestFocusBrowser(final long delay) {
    // Waits on a new thread so the caller never blocks. An interrupted sleep is logged, and focus
    // is still requested.
    Thread t = new Thread() {
      public void run() {
        try {
          sleep(delay);
        }
        catch (Exception e) {
          log.error(e);
        }
        requestFocusBrowser();
      }
    };
    t.start();
  }

  /**
   * FileOpener's status is checked only for OPEN_FAILED, which replaces the "opening" status with
   * the no-videos message.
   */
  void playVideoWithExternalApp(String pathName) {
    theLibrary.writeStatus(theLibrary.getMessage(OPENING_VIDEO_PLAYER_KEY) + pathName);
    int status = FileOpener.open(pathName);
    if (status == FileOpener.OPEN_FAILED) {
      theLibrary.writeStatus(theLibrary.getMessage(OS_NO_VIDEOS_KEY));
    }
  }

  /**
   * This thread is running whenever a video is playing
   * it is just to fire timeUpdate events
   */
  static class ElapsedTimeHelper extends Thread {
    private final VideoPlayer player;

    boolean done;
    WebBrowserView browserView;
    
    public ElapsedTimeHelper(VideoPlayer player, WebBrowserView view) {
      this.player = player;
      done = false;
      browserView = view;
    }
    /**
     * Polls only while the state is 0 and the library is the visible program, and otherwise just
     * sleeps. The loop ends on finish, an interrupt, or media becoming null. It returns at once,
     * without setting done, when the view, its JSObject or the getUpdate result is null.
     */
    public void run() {
      do {
        if (player.getState() == 0
            && (player.theLibrary == player.theLibrary.getGSP().getVisibleProgram())) {
          if (browserView == null) {
            player.log.error("browser view is null and shouldn't be, quitting timer");
            done = true;
            return;
          }
          JSObject js = browserView.getJSObject();
          if (js == null) {
            player.log.error("JSObject is null and shouldn't be, quitting timer");
            done = true;
            return;
          }
          JSObject results = (JSObject) js.call("getUpdate", null);
          if (results == null) {
            return;
          }
          // The result text is split on commas: the first token is elapsed seconds and the second
          // is total seconds, both truncated. For example, "12.7,95.2" gives elapsed 12 and total
          // 95, and any further tokens are ignored.
          String list = results.toString();
          StringTokenizer st = new StringTokenizer(list, ",");
          int count = 0;
          String theString = null;
          int elapsedTime = 0;
          int totalTime = 0;
          while (st.hasMoreTokens()) {
            theString = st.nextToken();
            if (count == 0) {
              elapsedTime = new Float(theString).intValue();
            } else if (count == 1) {
              totalTime = new Float(theString).intValue();
            }
            count++;
          }
          Media current = player.getMedia();
          if (current != null) {
            current.setPlayingTime(totalTime);
            MediaEvent tu = new MediaEvent(player, current, elapsedTime);
            player.fireTimeUpdate(tu);
          } else {
            done = true;
          }
        }
        try {
          Thread.sleep(900);
        }
        catch (InterruptedException ie) {
          done = true;
        }
      } while (!done);
    }
    public void finish() {
      done = true;
    }
  }

  /**
   * Handles the start, end and fullscreen video events.
   */
  static class VideoEventAction extends ProgramAbstractAction {
    private final VideoPlayer player;

    VideoEventAction(VideoPlayer player) {
      this.player = player;
    }
    /**
     * params[0] names the event. A start event also reads params[1] as the video ID and params[2]
     * as the duration.
     */
    public void actionPerformed(ActionEvent ae){
      if (ae instanceof ActionEventWithParams) {
        String[] params = ((ActionEventWithParams)ae).getParamArray();
        log.debug("Event received");

        // validate we have params
        if (params == null || params.length == 0) {
          log.error("no params");
          return;
        }

        String event = params[0];
        if (event.equals(VideoPlayer.EVENT_START)) {
          String id = params[1];
          String duration = params[2];
          log.debug("Start event, Playing time is: " + duration);
          // Power save and sleep are set to true only when playback begins from state 2, not when
          // a new start arrives during playback.
          if (player.state == 2) {
            player.theLibrary.getGSP().powerSaveOff(true);
            player.theLibrary.getGSP().powerSleepOff(true);
          }
          Media theVideo = player.getMedia();
          // When the page starts a video other than the current media, the media is looked up by
          // its ID and the platform's media listener is added before it is set.
          if (theVideo == null || !id.equals(theVideo.getID())) {
            log.debug("making a media");
            theVideo = player.theLibrary.getSongToPlay(id, MusicLibrary.DIRECTION_CURRENT);
            player.addMediaListener(getGSP().getMediaListener());
            player.setMedia(theVideo);
          }
          player.state = 0;
          int iDuration = new Float(duration).intValue();
          log.debug("Video is: " + theVideo.getAbsolutePath());
          theVideo.setPlayingTime(iDuration);

          MediaEvent me = new MediaEvent(player, theVideo);
          log.debug("firing playback started event playingTime=" + iDuration);
          player.fireMediaEvent(me, "playbackStarted");
          // Any earlier poller is told to finish before a new one starts, so only one of them
          // keeps firing time updates.
          if (player.timer != null) {
            player.timer.finish();
          }
          // kick off the thread to poll elapsed times
          player.timer =
              new ElapsedTimeHelper(player, player.theLibrary.getBrowserContainer().getActiveView());
          player.timer.start();
          player.requestFocusBrowser(1000);
        } else if (event.equals(VideoPlayer.EVENT_END)) {
          log.debug("End event processed");
          player.theLibrary.stopPlaying();
          player.theLibrary.getGSP().powerSaveOff(false);
          player.theLibrary.getGSP().powerSleepOff(false);
          player.state = 2;
          player.setMedia(null);
          if (player.timer != null) {
            player.timer.finish();
          }
          player.fireMediaEvent("playlistEnd");
          player.requestFocusBrowser(1000);
        } else if (event.equals(VideoPlayer.EVENT_FULL_SCREEN)) {
          player.requestFocusBrowser(1000);
        }
      }
    }
  }

  /**
   * Waits for the player to stop before going to full screen
   */
  static class FullScreenWaitAction extends ProgramAbstractAction {
    final VideoPlayer player;

    FullScreenWaitAction(VideoPlayer player) {
      this.player = player;
    }
    /**
     * Checks the state every 750 ms on a new thread and calls the page's fullScreen once state is
     * 2. It keeps waiting as long as the state differs from 2, and it gives up on an interrupted
     * sleep.
     */
    public void actionPerformed(ActionEvent event) {
      Thread t = new Thread() {
        public void run() {
          while (true) {
            if (player.getState() == 2) {
              player.jscall("fullScreen");
              return;
            }
            try {
              VideoPlayer.FullScreenWaitAction.log.info("sleeping waiting for player to stop..");
              sleep(750);
            }
            catch (Exception e) {
              VideoPlayer.FullScreenWaitAction.log.error(e);
              return;
            }
          }
        }
      };
      t.start();
    }
  }
  static class PlayVideoAction extends ProgramAbstractAction {
    private final VideoPlayer player;

    PlayVideoAction(VideoPlayer player) {
      this.player = player;
    }
    /**
     * Plays the video whose generic file path is given as the single parameter.
     */
    public void actionPerformed(ActionEvent ae) {
      // The single parameter is a generic path, mapped to a platform path for the Media. A
      // MediaException from play is only logged.
      if (ae instanceof ActionEventWithParams) {
        ActionEventWithParams aep = (ActionEventWithParams) ae;
        String param = aep.getParam();
        Media theVideo = new Media(player.fileMapper.genericToPlatform(param), param);
        try {
          player.play(theVideo);
        }
        catch (MediaException me) {
          log.error("Play failed");
        }
      }
    }
  }
}
