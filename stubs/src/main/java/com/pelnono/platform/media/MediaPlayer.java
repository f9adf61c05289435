// Stand-in for the host platform's media player: what a program's player offers the host's
// player controls. State: 0 playing, 1 paused, 2 stopped.
package com.pelnono.platform.media;

import java.util.Iterator;

public interface MediaPlayer {
    int getState();
    void addMediaListener(MediaListener listener);
    void fireMediaEvent(String type);
    void play() throws MediaException;
    void play(Media media) throws MediaException;
    void pause() throws MediaException;
    void resume() throws MediaException;
    void stop() throws MediaException;
    void forward() throws MediaException;
    void back() throws MediaException;
    boolean getShuffleMode();
    void setShuffleMode(boolean on);
    boolean supportsShuffleMode();
    boolean getContinuousMode();
    void setContinuousMode(boolean on);
    boolean supportsContinuousMode();
    Iterator getPlaylistIterator();
    boolean getMetadata(Media media);
}
