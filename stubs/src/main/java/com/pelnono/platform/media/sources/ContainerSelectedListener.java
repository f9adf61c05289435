// Stand-in for the host platform's listener told when a media source node is selected: first the
// start (on the event thread), then the selection itself (on a cancellable worker thread when the
// container needs one).
package com.pelnono.platform.media.sources;

public interface ContainerSelectedListener {
    void containerSelectionStart(MediaContainer container);
    void containerSelected(MediaContainer container);
}
