// Stand-in for the host platform's listener of a media player (the host's player controls).
package com.pelnono.platform.media;

public interface MediaListener {
    /** type: streamConnecting, playbackStarted, playbackPaused, playbackStopped, playlistEnd, ... */
    void mediaEvent(String type, MediaEvent event);
    void timeUpdate(MediaEvent event);
}
