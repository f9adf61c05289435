// Stand-in for the host platform's media event: the player, its media and the elapsed seconds.
package com.pelnono.platform.media;

import java.util.EventObject;

public class MediaEvent extends EventObject {
    private final Media media;
    private final int elapsedTime;

    public MediaEvent(Object player, Media media) { this(player, media, 0); }
    public MediaEvent(Object player, Media media, int elapsedTime) {
        super(player);
        this.media = media;
        this.elapsedTime = elapsedTime;
    }
    public Media getMedia() { return media; }
    public int getElapsedTime() { return elapsedTime; }
}
