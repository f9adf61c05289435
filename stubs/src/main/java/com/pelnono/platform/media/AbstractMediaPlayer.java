// Stand-in for the host platform's base of media players: state, current media, listeners and
// the defaults of the optional modes.
package com.pelnono.platform.media;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractMediaPlayer implements MediaPlayer {
    protected int state = 2;
    protected boolean continuous;
    private Media media;
    private final List<MediaListener> listeners = new CopyOnWriteArrayList<>();

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public Media getMedia() { return media; }
    public void setMedia(Media media) { this.media = media; }

    public void addMediaListener(MediaListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }
    public void fireMediaEvent(String type) { fireMediaEvent(new MediaEvent(this, media), type); }
    public void fireMediaEvent(MediaEvent event, String type) {
        for (MediaListener l : listeners) l.mediaEvent(type, event);
    }
    public void fireTimeUpdate(MediaEvent event) {
        for (MediaListener l : listeners) l.timeUpdate(event);
    }

    public boolean getShuffleMode() { return false; }
    public void setShuffleMode(boolean on) { }
    public boolean supportsShuffleMode() { return false; }
    public boolean getContinuousMode() { return continuous; }
    public void setContinuousMode(boolean on) { continuous = on; }
    public boolean supportsContinuousMode() { return false; }
    public Iterator getPlaylistIterator() { return null; }
    public boolean getMetadata(Media media) { return false; }
}
