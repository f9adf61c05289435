/*
 * Uploads the photos currently selected in the library. The action stops when nothing is selected,
 * or when the Flickr service is neither logged in nor able to log in. Otherwise it builds an
 * upload dialog for those photos and shows it later on the event thread.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.programs.photolibrary.flickr.FlickrService;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadPhotosAction extends ProgramAbstractAction {


      // Logger for PhotoLibrary
   static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");


   public UploadPhotosAction(String packageId) {
      super(packageId);
   }


   public void actionPerformed(ActionEvent event) {

      final PhotoLibrary photoLibrary = (PhotoLibrary)getProgram();
      List photosToUpload = photoLibrary.getSelectedPhotos();
      if (photosToUpload.size() < 1) {
         return;
      }

      // Ensure we're logged in before continuing
      FlickrService flickrService = photoLibrary.getFlickrService();
      // Because of short-circuit evaluation, login() runs only when no session exists yet, and a
      // failed login ends the action silently.
      if (!flickrService.isLoggedIn() && !flickrService.login()) {
         return;
      }

      // Display upload dialog
      final UploadPhotosDialog uploadPhotosDialog = new UploadPhotosDialog(getGSP().getMainFrame(), photoLibrary, photosToUpload);
      // The dialog is built now but made visible in a queued event-thread task.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            uploadPhotosDialog.setVisible(true);
         }
      });   

   }

}
