package com.pelnono.programs.photolibrary;

import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.util.LightweightEventSupport;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// ----------------------------------------------------------------------------
/**
 * Performs photo editing operations like red eye removal, cropping, etc.
 */
public class PhotoEditor {
    
    /** The photo library that we looking at */
    private PhotoLibrary photoLibrary;

    /** Listeners who want to known if a photo changed */
    private LightweightEventSupport eventSupportPhotoModified;
    
    /** Indicate whether a photo operation is in progress */
    private boolean operationInProgress = false;
    
    /**
     * Shared instance from ImageProcessor.getInstance(). It also owns the progress indicator.
     */
    private ImageProcessor imageProcessor;
    
    /** Logging object */
    protected static Log log 
        = LogFactory.getLog("com.pelnono.programs.photolibrary");
    
    // ------------------------------------------------------------------------
    /**
     * Construct a new <code>PhotoEditor</code> object.
     *
     * @param photoLibrary  The photo library that we will be looking at
     */
    public PhotoEditor(PhotoLibrary photoLibrary) {
        this.photoLibrary = photoLibrary;
        
        this.eventSupportPhotoModified = new LightweightEventSupport();
        
        this.imageProcessor = ImageProcessor.getInstance();
    }

    // ------------------------------------------------------------------------
    /**
     * Perform red-eye correction on a whole image
     */
    public void redEye(Photo thePhoto) {
        // All-zero edges are the signal for "no selection", so the whole photo is processed.
        redEye(thePhoto, 0, 0, 0, 0, 0);
    }

    // ------------------------------------------------------------------------
    /**
     * Perform red-eye correction on a portion of the image
     */
    public void redEye(Photo thePhoto,
                       int left, int top, int right, int bottom,
                       int displayWidth) {
        // The original is archived before any change so restoreOriginalPhoto can bring it back.
        try {
            // Backup the original photo
            thePhoto.archiveOriginal();
            
            File photoFile = thePhoto.getPhotoFile();

            int rc;
            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                // No selection area on the photo; process the whole photo
                rc = imageProcessor.redEyeReduction(photoFile.getAbsolutePath());

            } else {
                // Selection made by user; we need to figure out the mapping
                // of the displayed image size to the original size
                rc = 0;
                
                // On -1 the method returns after archiving but without processing. The finally
                // block still stops the progress indicator.
                float scaleFactor = calculateScaleFactor(thePhoto, displayWidth);
                if (scaleFactor == -1) {
                    return;
                }

                // Translate the selection area from the displayed image
                // size back to the original photo size
                float l = new Integer(left).floatValue();
                float t = new Integer(top).floatValue();
                float r = new Integer(right).floatValue();
                float b = new Integer(bottom).floatValue();
                
                // intValue truncates toward zero. With a 3200-pixel photo shown at 800, the factor
                // is 4.0 and left 50 maps to 200. With a factor of 2.5, left 33 gives 82.5, which
                // becomes 82.
                int scaledLeft = new Float(l * scaleFactor).intValue();
                int scaledTop = new Float(t * scaleFactor).intValue();
                int scaledRight = new Float(r * scaleFactor).intValue();
                int scaledBottom = new Float(b * scaleFactor).intValue();
                
                rc = imageProcessor.redEyeReduction(
                    photoFile.getAbsolutePath(),
                    scaledLeft, scaledTop, scaledRight, scaledBottom);
            }
            
            // Zero is success. Any other code is only logged via rcToString, and listeners are not
            // notified.
            if (rc == 0) {
                log.debug("Redeye correction successful");

                // Down sample the photo to create a new slide and thumbnail
                updateSlideAndThumbnail(thePhoto);
                
                // Fired after the slide and thumbnail are rewritten, so listeners see the
                // regenerated files.
                firePhotoModified(new PhotoModifiedEvent(this, thePhoto));

            } else {
                log.error("Redeye correction failed: "
                          + ImageProcessor.rcToString(rc));
            }

        } catch (Exception e) {
            // Exceptions are logged and swallowed. The caller gets no indication of failure.
            log.error("Error during redeye correction: ", e);
            return;

        } finally {
            // Runs on every exit path, including the early returns.
            stopProgressIndicator();
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Perform photo autofix
     */
    public void autofix(Photo thePhoto) {
        try {
            // Backup the original photo
            thePhoto.archiveOriginal();
            
            File photoFile = thePhoto.getPhotoFile();

            int rc = imageProcessor.autofix(photoFile.getAbsolutePath());
            
            if (rc == 0) {
                log.debug("Photo autofix successful");

                // Down sample the photo to create a new slide and thumbnail
                updateSlideAndThumbnail(thePhoto);
                
                firePhotoModified(new PhotoModifiedEvent(this, thePhoto));

            } else {
                log.error("Photo autofix failed: "
                          + ImageProcessor.rcToString(rc));
            }

        } catch (Exception e) {
            log.error("Error during photo autofix: ", e);
            return;

        } finally {
            stopProgressIndicator();
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Crop the photo with the given selection area
     */
    public void crop(Photo thePhoto, int left, int top, int right, int bottom,
                     int displayWidth) {
        try {
            File photoFile = thePhoto.getPhotoFile();

            if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                // Cropping entails having a selection area on the photo
                stopProgressIndicator();

                // Returns before archiveOriginal, so no backup is made when there is nothing to
                // crop. The indicator is stopped before the modal dialog. The finally block calls
                // stop a second time.
                JOptionPane.showMessageDialog(
                    photoLibrary.getMainFrame(),
                    photoLibrary.getMessageCatalog().getString(
                        "Dialog.Body.NoSelectionForCrop"),
                    photoLibrary.getMessageCatalog().getString(
                        "Dialog.Title.NoSelectionForCrop"),
                    JOptionPane.INFORMATION_MESSAGE);
                
                return;
            }
    
            // Backup the original photo
            thePhoto.archiveOriginal();
            
            // Selection area made by user; we need to figure out the mapping
            // of the displayed image size to the original size
            float scaleFactor = calculateScaleFactor(thePhoto, displayWidth);
            if (scaleFactor == -1) {
                return;
            }

            // Translate the selection area from the displayed image
            // size back to the original photo size
            float l = new Integer(left).floatValue();
            float t = new Integer(top).floatValue();
            float r = new Integer(right).floatValue();
            float b = new Integer(bottom).floatValue();
            
            int scaledLeft = new Float(l * scaleFactor).intValue();
            int scaledTop = new Float(t * scaleFactor).intValue();
            int scaledRight = new Float(r * scaleFactor).intValue();
            int scaledBottom = new Float(b * scaleFactor).intValue();
            
            // The 20-pixel minimum applies in original photo pixels, after scaling. The original
            // has already been archived when this rejection happens.
            if (scaledRight - scaledLeft < 20
                || scaledBottom - scaledTop < 20) {
                // The selection area is too small to crop to
                stopProgressIndicator();

                JOptionPane.showMessageDialog(
                    photoLibrary.getMainFrame(),
                    photoLibrary.getMessageCatalog().getString(
                        "Dialog.Body.SelectionAreaTooSmallForCrop"),
                    photoLibrary.getMessageCatalog().getString(
                        "Dialog.Title.SelectionAreaTooSmallForCrop"),
                    JOptionPane.INFORMATION_MESSAGE);
                
                return;
            }
                
            int rc = imageProcessor.crop(photoFile.getAbsolutePath(),
                scaledLeft, scaledTop, scaledRight, scaledBottom);
            
            if (rc == 0) {
                log.debug("Photo cropping successful");

                // Down sample the photo to create a new slide and thumbnail
                updateSlideAndThumbnail(thePhoto);
                
                firePhotoModified(new PhotoModifiedEvent(this, thePhoto));

            } else {
                log.error("Photo cropping failed: "
                          + ImageProcessor.rcToString(rc));
            }

        } catch (Exception e) {
            log.error("Error during photo cropping: ", e);
            return;

        } finally {
            stopProgressIndicator();
        }
    }

    // ------------------------------------------------------------------------
    /**
     * Rotate the photo left or right
     */
    public void rotatePhoto(Photo thePhoto, int rotateCode) {

        try {
            // Backup the original photo
            thePhoto.archiveOriginal();
            
            File photoFile = thePhoto.getPhotoFile();

            // rotateCode is passed through unchanged to the image processor.
            int rc = imageProcessor.rotate(photoFile.getAbsolutePath(),
                rotateCode);

            if (rc == 0) {
                log.debug("Rotate successful");
                
                // Down sample the photo to create a new slide and thumbnail
                updateSlideAndThumbnail(thePhoto);
                
                firePhotoModified(new PhotoModifiedEvent(this, thePhoto));

            } else {
                log.error("Rotate failed: "
                          + ImageProcessor.rcToString(rc));
            }

        } catch (Exception e) {
            log.error("Error during photo rotate: ", e);
            return;

        } finally {
            stopProgressIndicator();
        }
    }
    
    // ------------------------------------------------------------------------
    /**
     * Restore the original photo file to the photo
     */
    public void restoreOriginalPhoto(Photo thePhoto) {
        try {
            File originalFile = thePhoto.getOriginalFile();
            // Without an archived original nothing is restored, and no event is fired.
            if (originalFile.exists()) {
                thePhoto.restoreOriginal();

                updateSlideAndThumbnail(thePhoto);
                
                firePhotoModified(new PhotoModifiedEvent(this, thePhoto));
            }
        } catch (Exception e) {
            log.error("Error restoring photo", e);
            return;

        } finally {
            stopProgressIndicator();
        }
    }
    
    // ------------------------------------------------------------------------
    /**
     * Calculate the ratio of the original photo width to the displayed width
     *
     * @return  The scale factor or -1 if the photo width is unknown
     */
    private float calculateScaleFactor(Photo thePhoto, int displayWidth)
            throws Exception {
        
        float scaleFactor = -1;
        
        int photoWidth = getPhotoWidthFromMetadata(thePhoto);
        if (photoWidth == -1) {
            // Something wrong with photo metadata; go directly to the
            // photo file and get the image width
            log.debug("Getting photo width directly from the photo file");

            // Fallback that decodes the file itself. The toolkit caches the image by path and the
            // edits rewrite the file in place, so it is flushed and loaded again (as PhotoViewPanel
            // does). ImageIcon reports a width of -1 when loading fails, which keeps the -1 result.
            ImageIcon photoIcon = new ImageIcon(
                thePhoto.getPhotoFile().getAbsolutePath());
            Image photoImage = photoIcon.getImage();
            if (photoImage != null) {
                photoImage.flush();
                photoIcon.setImage(photoImage);
                photoWidth = photoIcon.getIconWidth();
            }
        }

        if (photoWidth != -1) {
            float dw = new Integer(displayWidth).floatValue();
            float iw = new Integer(photoWidth).floatValue();
            // Photo width over displayed width. For example, 3200 / 800 = 4.0. With a displayWidth
            // of 0, float division gives Infinity rather than throwing.
            scaleFactor = iw / dw;
        
        } else {
            log.error(
                "Could not determine original photo width when calculating scale factor");
            return -1;
        }
        
        return scaleFactor;
    }
    
    // ------------------------------------------------------------------------
    /**
     * Get the original photo width from the image metadata
     *
     * @param thePhoto  Photo to use for extracting the metadata; must not be null 
     *
     * @return  The photo width (in pixels) or -1 for any error
     */
    private int getPhotoWidthFromMetadata(Photo thePhoto) {
        int photoWidth = -1;
        
        Metadata metadata = thePhoto.extractPhotoMetadata();
        
        // Without an EXIF directory this returns -1. If the directory exists but lacks the width
        // tag, photoWidth also stays -1.
        if (metadata != null
            && metadata.containsDirectory(ExifDirectory.class)) {
            
            log.debug("EXIF metadata directory found in image metadata");
            ExifDirectory exifDirectory
                = (ExifDirectory) metadata.getDirectory(ExifDirectory.class);
    
            if (exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_WIDTH)) {
                try {
                    photoWidth = exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_WIDTH);
                    log.debug("TAG_EXIF_IMAGE_WIDTH tag found in EXIF metadata, width: "
                        + photoWidth);
    
                } catch (MetadataException mde) {
                    log.debug(
                        "MetadataException while accessing ExifDirectory.TAG_EXIF_IMAGE_WIDTH metadata");
                    return -1;
                }
            }
    
        } else {
            log.error(
                "Could not get EXIF metadata from photo file: "
                + thePhoto.getTitle());
            return -1;
        }
        
        return photoWidth;
    }

    // ------------------------------------------------------------------------
    /**
     * Update the slide associated with this photo
     */
    private void updateSlide(Photo photoToUpdate) {
        // Down sample the photo to create a new slide
        imageProcessor.downsample(
            photoToUpdate.getPhotoFile().getAbsolutePath(),
            photoToUpdate.getSlideFile().getAbsolutePath(), Photo.SLIDE_SIZE);
    }
    
    /**
     * The slide must be written first, because the thumbnail is downsampled from the new slide,
     * not from the photo.
     */
    private void updateSlideAndThumbnail(Photo photoToUpdate) {
        // Down sample the photo to create a new slide
        imageProcessor.downsample(
            photoToUpdate.getPhotoFile().getAbsolutePath(),
            photoToUpdate.getSlideFile().getAbsolutePath(), Photo.SLIDE_SIZE);
    
        // Down sample the slide to create a new thumbnail
        imageProcessor.downsample(
            photoToUpdate.getSlideFile().getAbsolutePath(),
            photoToUpdate.getThumbnailFile().getAbsolutePath(), Photo.THUMBNAIL_SIZE);
    }
    
    // ------------------------------------------------------------------------
    public void startProgressIndicator(String msg) {
        imageProcessor.startProgressIndicator(msg);
    }
    
    public void stopProgressIndicator() {
        imageProcessor.stopProgressIndicator();
    }
    
    // ------------------------------------------------------------------------
    /**
     * Add a listener who is notified of when a photo changes
     *
     * @param listener  The listener to add; must not be null
     */
    public void addPhotoModifiedListener(PhotoModifiedListener listener) {
        eventSupportPhotoModified.addEventListener(listener);
    }
    
    // ------------------------------------------------------------------------
    /**
     * Remove a listener who is notified of when a photo changes
     *
     * @param listener  The listener to be removed; must not be null
     */
    public void removePhotoModifiedListener(PhotoModifiedListener listener) {
        eventSupportPhotoModified.removeEventListener(listener);
    }
    
    // ------------------------------------------------------------------------
    /**
     * Fire a <code>PhotoModifiedEvent</code> to all the listeners
     *
     * @param pme  The <code>PhotoModifiedEvent</code> to be fired; must not be null
     */
    protected void firePhotoModified(PhotoModifiedEvent pme) {
        eventSupportPhotoModified.fireEvent(PhotoModifiedListener.class,
            "photoModified", pme);
    }

}
