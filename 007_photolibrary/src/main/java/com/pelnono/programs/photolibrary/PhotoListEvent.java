/*
 * Carries a photo-list change from a PhotoLibrary source; the list itself is not stored but read
 * back from the library, while photosToSelect is kept as passed.
 */
package com.pelnono.programs.photolibrary;

import java.util.EventObject;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// ----------------------------------------------------------------------------
/**
 * Event fired when the photo list of the photo library changes.
 */
public class PhotoListEvent extends EventObject {
    
    protected List      photosToSelect;

    /** Logging object */
    protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
    
    // -------------------------------------------------------------------------
    public PhotoListEvent(PhotoLibrary photoLibrary, List photosToSelect) {
        super(photoLibrary);
        
        this.photosToSelect = photosToSelect;
    }

    public List getPhotoList() {
        // Reads the library's list when called, not when the event was built, so a listener sees
        // its state at that moment.
        return ((PhotoLibrary) getSource()).getCurrentPhotoList();
    }
    
    public List getPhotosToSelect() {
        return photosToSelect;
    }
}
