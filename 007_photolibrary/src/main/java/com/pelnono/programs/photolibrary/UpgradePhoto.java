package com.pelnono.programs.photolibrary;

import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.util.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Photo object used only during upgrades from existing keeper package
 * to Photo Library package with new photo folder structure.
 *
 */
public class UpgradePhoto extends Photo {


      /**
       * The file name prefix used to indicate a photo is
       * an original copy of the photo.
       */
   public static final String ARCHIVED_ORIGINAL_PREFIX = "original-";


      /**
       * Logger
       */
   protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");


   /**
    * Creates new instance of Photo based on element in the package.xml being upgraded.
    */
   public UpgradePhoto(Element photoElt, String pageCreationDate, PhotoLibrary photoLibrary) {

      // Any copy or resample failure sets this flag. The source files are then left in place and
      // the photo is marked invalid instead of being imported.
      boolean upgradeError = false; // tracks status of upgrade.


      // Ensure error checking passed in package.xml
      if (pageCreationDate == null || photoElt.getChildText("path") == null || photoElt.getChildText("thumbnail") == null) {
         log.error("Missing page creation date, photo path or thumbnail element " +
                   "detected in the package.xml being upgraded.  " +
                   "Photo will not be imported to new Photo Library.");
         setValid(false);
         return;
      }


      // Obtain the page creation date of the photo.
      try {
         if (pageCreationDate != null) {
            dateCreated = dateFormat.parse(pageCreationDate);
         }
      }
      catch(ParseException pe) {
         log.error("ParseException encountered when loading pageCreationDate from package.xml: "
                   + pageCreationDate + ", " + pe.getMessage());
         // An unparseable creation date falls back to the current time, and the upgrade continues.
         dateCreated = new Date(System.currentTimeMillis());
      }


         // Set up to import date.
      dateImported = new Date(System.currentTimeMillis());
 

         // Generate original photo source file path
      File upgradePhotoFile = new File(photoLibrary.getBaseDirPath(), photoElt.getChildText("path"));
      // save original filename for generating thumbnail/slide image file names
      String upgradePhotoFileName = upgradePhotoFile.getName();

      // Copy cropped/rotated copy of original photo to
      // keeper directory.
      photoFile = new File(PhotoLibrary.getPhotosDir(), upgradePhotoFile.getName());
      // A name already taken in the photos directory is replaced by a unique one, so earlier
      // imports are not overwritten. The thumbnail, slide and original files follow the same rule.
      if (photoFile.exists()) {
         photoFile = FileUtils.generateUniqueFile(photoFile);
         log.debug("Photo file name matches photo previously imported, generating new name: " + photoFile.getName());
      }
      photoFileName = photoFile.getName();

      try {
         FileUtils.copyFile(upgradePhotoFile, photoFile, 65536);
      }
      catch(Exception ex) {
         log.error("Could not copy photo file to new location: " + upgradePhotoFile.getAbsolutePath());
         upgradeError = true;
      }

   

         // Set title based on actual file name.
      title = photoFile.getName();



      // Generate thumbnail source file path
      File upgradeThumbnailFile = new File(photoLibrary.getBaseDirPath(), photoElt.getChildText("thumbnail"));


      // Resample thumbnail to THUMBNAIL_SIZE.
      thumbnailFile = generateThumbnailFile(upgradePhotoFileName);
      if (thumbnailFile.exists()) {
         thumbnailFile = FileUtils.generateUniqueFile(thumbnailFile);
         log.debug("Thumbnail file name matches photo previously imported, generating new name: " + thumbnailFile.getName());
      }
      thumbnailFileName = thumbnailFile.getName();
      // A return code of 0 means success; any other value counts as an upgrade error.
      int rc = ImageProcessor.getInstance().downsample(upgradeThumbnailFile.getAbsolutePath(), thumbnailFile.getAbsolutePath(), THUMBNAIL_SIZE);
      if (rc != 0) {
         log.warn("Error while resizing thumbnail during upgrade: " + ImageProcessor.getInstance().rcToString(rc));
         upgradeError = true;      
      }




      // Determine slide image source file path.
      String upgradeSlideFileName;
      // Only the final extension is split off, e.g. "beach.jpg" becomes "beach-SLIDE.jpg", and
      // "beach" with no dot becomes "beach-SLIDE".
      int extIndex = upgradePhotoFileName.lastIndexOf(".");
      if (extIndex != -1) {
         String fileExt = upgradePhotoFileName.substring(extIndex);
         String filePrefix = upgradePhotoFileName.substring(0, extIndex);
         upgradeSlideFileName = filePrefix + "-SLIDE" + fileExt;
      } else {
         upgradeSlideFileName = upgradePhotoFileName + "-SLIDE";
      }
      File upgradeSlideFile = new File(upgradePhotoFile.getParentFile(), upgradeSlideFileName);

      slideFile = generateSlideFile(upgradePhotoFileName);
      if (slideFile.exists()) {
         slideFile = FileUtils.generateUniqueFile(slideFile);
         log.debug("Slide file name matches photo previously imported, generating new name: " + slideFile.getName());
      }
      slideFileName = slideFile.getName();

      try {
         FileUtils.copyFile(upgradeSlideFile, slideFile, 65536);
      }
      catch(Exception ex) {
         log.error("Could not copy slide file to new location: " + upgradeSlideFile.getAbsolutePath());
         upgradeError = true;
      }



      // Copy archived original copy of photo file, if any, to original path.
      String upgradeOriginalFileName = ARCHIVED_ORIGINAL_PREFIX + upgradePhotoFileName;
      File upgradeOriginalFile = new File(upgradePhotoFile.getParentFile(), upgradeOriginalFileName);


      originalFile = generateOriginalFile(upgradePhotoFileName);
      if (originalFile.exists()) {
         originalFile = FileUtils.generateUniqueFile(originalFile);
         log.debug("Original file name matches photo previously imported, generating new name: " + originalFile.getName());
      }
      originalFileName = originalFile.getName();

      // The archived original is optional; its absence is not an error.
      if (upgradeOriginalFile.exists()) {
         try {
            FileUtils.copyFile(upgradeOriginalFile, originalFile, 65536);
         }
         catch(Exception ex) {
            log.error("Could not copy archived original file to new location: " + upgradeOriginalFile.getAbsolutePath());
            upgradeError = true;
         }
      }



      // Delete originals by wiping the photo directory, recursively
      // if the plain wipe fails.
      if (!upgradeError) {
         // The whole source directory is wiped only after every copy and the resample have
         // succeeded.
         if (!FileUtils.wipedir(upgradePhotoFile.getParentFile())) {
            FileUtils.wipedir(upgradePhotoFile.getParentFile(), true);  // Recurse
         }
      }
      else {
         log.error("Error encountered while upgrading photo.  " + 
                   "Leaving original files on disk and not importing to new Photo Library: " + upgradePhotoFileName);
         setValid(false);
      }




         
   }
}
