package com.pelnono.programs.music;

import com.pelnono.guiutils.AudioMessages;
import com.pelnono.platform.audio.AudioException;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaException;
import com.pelnono.platform.page.Page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 *  Controls music playback.
 *
 */
public class MusicPlayer extends AbstractMediaPlayer {
    /**
     * Plays songs picked by the library program and tracks state as 0 = playing, 1 = paused, 2 =
     * stopped; the library decides which song comes next.
     */
    private MusicLibrary theLibrary = null;
    private AudioPlayer audioPlayer = null;

    private static final String LOG_NAME = "com.pelnono.programs.music";
    private Log log = LogFactory.getLog(LOG_NAME);

    
    /** Constructor.
     * 
     * @param libraryProg the program managing the
     * media library/playlist.
     *
     */
    public MusicPlayer(MusicLibrary libraryProg) {

        theLibrary = libraryProg;

        audioPlayer = AudioPlayer.getInstance();

    }

    /** Returns the current/selected song.
     *
     * @return the current song.
     */
    public Media getCurrentSong() {

        log.trace("called.");

        // DIRECTION_CURRENT asks the library for the current song without moving; forward uses
        // DIRECTION_NEXT and back DIRECTION_PREV.
        Media song = theLibrary.getSong(MusicLibrary.DIRECTION_CURRENT, false);

        return song;

    }

    /** Sets the media player to indicate it's state
     * to the parent music library.
     * 
     * @param state the state of the media player
     * (0 = playing, 1 = paused, 2 = stopped).
     * @see AbstractMediaPlayer.setState()
     */
    public void setState(int state) {

        // Entering stopped calls powerSleepOff(false). Only a move from stopped straight to
        // playing calls it with true; pause and resume never touch it.
        if (state == 2) {
            theLibrary.getGSP().powerSleepOff(false);
        }

        // going from stopped to playing
        if ((this.state == 2) &&
            (state == 0)) {
            theLibrary.getGSP().powerSleepOff(true);
        }


        // Must stay last: the check above reads this.state as the previous state, and this call
        // overwrites it.
        super.setState(state);
    }

    /** Pauses the currently selected song.
     * @see com.pelnono.platform.media.MediaPlayer.pause
     * @see com.pelnono.platform.media.MediaException
     */
    public void pause() throws MediaException{

        // A stream cannot be paused, so pausing one stops it instead and fires "playbackStopped",
        // not "playbackPaused".
        if (getMedia().isStream()) {
            stop();
            return;
        }

        log.trace("called.");

        setState(1);

        audioPlayer.pause();

        fireMediaEvent("playbackPaused");
    }

    /** Plays the currently selected song.
     * @see com.pelnono.platform.media.MediaPlayer.play
     * @see com.pelnono.platform.media.MediaException
     */
    public void play() throws MediaException {
        play(getCurrentSong());
    }

    /** Plays the specified song.
     * @see Media
     * @see com.pelnono.platform.media.MediaException
     */
    public void play(Media media) throws MediaException {

        log.trace("called.");
        
        setMedia(media);

        theLibrary.setPlaying(media);
        
        if (media.isStream()) {
            fireMediaEvent("streamConnecting");
        }

        try {

            // The state is set to playing before the audio call. If it is still 0 when a stream
            // fails, the failure is taken as happening during playback and the next stream is
            // tried.
            setState(0);

            audioPlayer.play(this, media);

            fireMediaEvent("playbackStarted");


        } catch (AudioException ae) {

            String msg = 
                AudioMessages.getMessage(theLibrary, ae, media, "play");

            theLibrary.writeStatus(msg);


            if (media.isStream()) {

                fireMediaEvent("streamFailed");

                if (state == 0) {
                    // Each failing stream recurses through getNextStream into play again. The
                    // chain ends when a stream starts or the library has no further stream.
                    getNextStream();
                    return;
                }
            }

            // Non-stream failures, and stream failures after the state has left 0, end in the
            // stopped state.
            setState(2);

        }
    }

    /** Stops the currently selected song.
     * @see com.pelnono.platform.media.MediaPlayer.stop
     * @see com.pelnono.platform.media.MediaException
     */
    public void stop() throws MediaException{

        log.trace("called.");

        theLibrary.stopPlaying();

        setState(2);

        audioPlayer.stop();

        fireMediaEvent("playbackStopped");
    }

    /** Selects the next song in the playlist and plays it.
     * @see com.pelnono.platform.media.MediaPlayer.forward
     * @see com.pelnono.platform.media.MediaException
     */
    public void forward() throws MediaException{

        log.trace("called.");

        Media media = theLibrary.getSong(MusicLibrary.DIRECTION_NEXT, false);

        if (media == null) {

            // note: this assumes that we're already at the EOL,
            // but there may be at least one more
            // playlist item we can try.

            if (!getContinuousMode()) {
                fireMediaEvent("playlistEnd");
                stop();
                return;
            }
            
            media = theLibrary.getSong(MusicLibrary.DIRECTION_NEXT, false);           

        }

        play(media);

    }

    /** Selects the previous song in the playlist and plays it.
     * @see com.pelnono.platform.media.MediaPlayer.back
     * @see com.pelnono.platform.media.MediaException
     */
    public void back() throws MediaException{

        log.trace("called.");

        // Unlike forward, there is no continuous-mode retry; stepping back past the first song
        // stops playback.
        Media media = theLibrary.getSong(MusicLibrary.DIRECTION_PREV, false);

        if (media == null) {
            fireMediaEvent("playlistEnd");
            stop();
        } else {
            play(media);
        }

    }

    /** Resumes an already commenced song that has been paused.
     * @see com.pelnono.platform.media.MediaPlayer.resume
     * @see com.pelnono.platform.media.MediaException
     */
    public void resume() throws MediaException{

        log.trace("called.");

        // No stream or current-state check is made here; resume is passed straight to the audio
        // player.
        setState(0);

        audioPlayer.resume();

        fireMediaEvent("playbackResumed");
    }

    /** Returns true if is in shuffle mode. */
    public boolean getShuffleMode() {
        return theLibrary.getShuffleMode();
    }

    /** Sets shuffle mode on/off.
     * @param shuffleOn true if turning shuffle on, false if turning it off.
     */
    public void setShuffleMode(boolean shuffleOn) {
        theLibrary.initShuffle(shuffleOn);
    }

    public boolean supportsShuffleMode() {
        return theLibrary.supportsShuffleMode();
    }

    public boolean supportsContinuousMode() {
        return theLibrary.supportsContinuousMode();
    }

    public boolean getContinuousMode() {
        return continuous;
    }

    public void setContinuousMode(boolean enableCont) {
        continuous = enableCont;
    }

    /**
     * Provides an Iterator over the play list media.
     *
     * @return an Iterator over media elements within the play list.
     * @see Iterator
     */
    public Iterator getPlaylistIterator() {

        // Returns null rather than an empty iterator when nothing is playing, so callers must
        // check for null.
        Page thePage =  theLibrary.getPlayingPage();
        
        if (thePage == null) {
            return null;
        }
    
        // can only iterator over a pre-defined playlist
        // (not top-level artist, etc.)

        String type = thePage.getType();

        // These page types hold their songs directly, so the page's own elements are iterated.
        if (type != null && 
            (type.equals("album") || type.equals("artist") 
             || type.equals("playlist") || type.equals("station") 
             || type.equals("mixtape"))) {
            return new PlaylistIterator(thePage);
        }
            
        // if this is a song, just return current song

        if (type != null && type.equals("song")) {
            // A single-song page yields a one-element iterator, or an empty one if there is no
            // current song.
            ArrayList list = new ArrayList();
            Media song = getCurrentSong();
            if (song != null) {
                list.add(song);
            }
            return list.iterator();
        }

        // Note: If this is the top-level artist/album, etc., page,
        // return an empty iterator. (Otherwise, this would be a
        // list of pages instead of song.)

        if (thePage.getId().equals("data/package")) {
            // The top-level package page lists pages, not songs, so it yields nothing.
            return new ArrayList().iterator();
        }
        
        // Any other page type is also read as a song list.
        return new PlaylistIterator(thePage);
    }

    /** Retrieves additional contextual metadata for the specified song
     *  and assigns it to the song's metadata map.
     * @param media the song to get metadata on.
     *
     * @return true if additional metadata was retrieved and added to the 
     * song's metadata property, false if no additional metadata was added.
     */
    public boolean getMetadata(Media media) {
    
        return audioPlayer.getMetadata(media);
    }

    /** Implements iterator for retrieving all songs in a playlist page.
     */
    private class PlaylistIterator implements Iterator {

        /**
         * Built lazily on the first hasNext or next call and capped at 100 entries. Until then,
         * iterator walks XML elements; afterwards it walks the Media list.
         */
        private ArrayList mediaList;
        private Iterator iterator;
        private boolean skipOne = false;
        private Page playingPage;

        PlaylistIterator(Page thePage) {
            playingPage = thePage;
        }
        
        public boolean hasNext() {
            if (iterator == null) {
                initIterator();
            }
            // Stays false when the page has no data, no root, or a root name other than
            // "packageList" or "page".
            return (iterator == null ? false : iterator.hasNext());
        }
       
        private void initIterator() {


            if (playingPage == null ||
                (playingPage.getPageData() == null)) {
                return;
            }

            Document theDoc = playingPage.getPageData();
                
            // Locks the page document while reading its children, as RadioPlayer does when it
            // edits page documents.
            synchronized (theDoc) {

                Element root = theDoc.getRootElement();

                if (root == null) {
                    return;
                }

                String rStr = root.getName().trim();

                List children = null;

                // A "packageList" root lists page elements, and the first of them is skipped. A
                // "page" root lists song elements.
                if (rStr.equals("packageList")) {
                    children = root.getChildren("page");
                    skipOne = true;
                } else if (rStr.equals("page")) {
                    children = root.getChildren("song");                
                }

                if (children != null) {

                    mediaList = new ArrayList();

                    iterator = children.iterator();

                    Media media = null;
            
                    int count = 0;

                    // At most 100 entries are converted, however long the page is.
                    while (iterator.hasNext() && count < 100) {

                        Element song = (Element)iterator.next();

                        if (skipOne) {
                            skipOne = false;
                            continue;
                        }

                        try {                    
                            media = new Media(song);
                        } catch(Exception e) {
                            log.warn("Could not convert playlist song element.", e);
                            continue;
                        }

                        mediaList.add(media);

                        count ++;                

                    }
                    
                    // set the iterator to the list of media
                    iterator = mediaList.iterator();
                }

            }

            
        }

        public Object next() {
            if (iterator == null) {
                initIterator();
            }
            return iterator.next();
        }

        public Object nextOrig() {

            Media media = null;

            if (iterator == null) {
                initIterator();
            }

            if (iterator != null) {

                Element song = (Element)iterator.next();

                if (skipOne) {
                    song = (Element)iterator.next();
                    skipOne = false;
                }

                try {                    
                    media = new Media(song);
                } catch(Exception e) {

                }

                return media;
            }

            return null;
        }

        public void remove() {

        }
    }

    /** Selects the next song in an up-coming stream list and plays it.
     * @see com.pelnono.platform.media.MediaPlayer.forward
     * @see com.pelnono.platform.media.MediaException
     */
    private void getNextStream() throws MediaException {
        
        log.trace("called.");

        // Unlike forward, the second argument is true here.
        Media media = theLibrary.getSong(MusicLibrary.DIRECTION_NEXT, true);

        if (media == null) {
            fireMediaEvent("playlistEnd");
            // Only the state is set to stopped. Unlike stop(), the library and the audio player
            // are not told to stop.
            setState(2);
        } else {
            play(media);
        }

    }

}
