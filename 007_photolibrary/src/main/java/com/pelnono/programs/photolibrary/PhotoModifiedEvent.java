/*
 * Event object carrying the photo that a PhotoEditor changed, for delivery to
 * PhotoModifiedListener implementations, with the editor as the event source.
 */
package com.pelnono.programs.photolibrary;

import java.util.EventObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhotoModifiedEvent extends EventObject {
    protected Photo modifiedPhoto;
    protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

    public PhotoModifiedEvent(PhotoEditor source, Photo modifiedPhoto) {
        super(source);
        this.modifiedPhoto = modifiedPhoto;
    }

    public Photo getModifiedPhoto() {
        return modifiedPhoto;
    }

}
