/*
 * Callback interface that receives a PhotoModifiedEvent for a changed photo.
 */
package com.pelnono.programs.photolibrary;

import java.util.EventListener;

public interface PhotoModifiedListener extends EventListener {

    public void photoModified(PhotoModifiedEvent e);

}
