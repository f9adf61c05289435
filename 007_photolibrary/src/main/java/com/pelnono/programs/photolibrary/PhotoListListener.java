package com.pelnono.programs.photolibrary;

import java.util.EventListener;

// ----------------------------------------------------------------------------
/**
 * Listener notified when the photo list changes.
 */
public interface PhotoListListener extends EventListener {
    /**
     * The event's source is the PhotoLibrary whose list changed.
     */
    void photoListChanged(PhotoListEvent ple);
}
