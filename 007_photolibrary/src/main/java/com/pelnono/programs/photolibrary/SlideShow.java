package com.pelnono.programs.photolibrary;

import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.ImageUtils;
import com.pelnono.platform.util.PepperTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Full-screen window owned by the main frame that shows photoList one photo at a time, centered
 * and scaled down to fit the screen. The arrow keys step through the photos and Down pauses or
 * resumes; any other key, or any mouse press, ends the show.
 */
public class SlideShow extends Window {

      // The image we're currently slideing
   private Image slideImage = null;

      // Our maximum window size
   private int maxHeight = 0;
   private int maxWidth = 0;

      // The offset used to center the image in the window
   private int xOffset = 0;
   private int yOffset = 0;

      // The current image width and height
   private int imageWidth = 0;
   private int imageHeight = 0;

      // Used for loading image
   private Toolkit tk;
   private MediaTracker mt;

      // List of photos we're in the process of sliding
   PhotoLibrary photoLibrary;
   private List photoList;

      // The currently slideing photo (index within photoList)
   private int slideIndex;

      // Used for automatically advancing to the next image.
   private transient PepperTimer timer = null;

      // True if the slide show was paused
   private boolean isPaused = false;

      // True once the show's window has been closed
   private boolean isEnded = false;

      // Controls whether the slide show automatically advances
   private boolean autoAdvance = false;

      // Logger for PhotoLibrary
   static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

   public SlideShow(PhotoLibrary photoLibrary, List photoList) {
      this(photoLibrary, photoList, true, 0);
   }

   /**
    * photoList must not be empty. Only a startIndex at or past the end of the list is reset to 0,
    * so startIndex must not be negative.
    */
   public SlideShow(PhotoLibrary photoLibrary, List photoList, boolean autoAdvance, int startIndex) {
      super(ClientManager.getInstance().getGuiServicesProvider().getMainFrame());

      // Fall back to the first photo if the start index is out of range.
      if(startIndex >= photoList.size()) {
         startIndex = 0;
      }

      this.photoLibrary = photoLibrary;
      this.photoList = photoList;
      this.autoAdvance = autoAdvance;
      isPaused = false;
      slideIndex = startIndex;
      tk = Toolkit.getDefaultToolkit();
      // The tracker lets showPhoto block until each image is fully loaded, so its width and height
      // are known before the centering offsets are computed.
      mt = new MediaTracker(this);

      Dimension screenSize = tk.getScreenSize();

      setSize(screenSize);

      maxWidth = screenSize.width;
      maxHeight = screenSize.height;

      setBackground(Color.black);
      setLocation(0,0);
      // The first photo is loaded before the window is shown, so the first paint already has an
      // image and offsets.
      showPhoto((Photo)photoList.get(slideIndex));

      setFocusable(true);     // For key listener to work
      addKeyListener(new SlideShowKeyListener(this));
      addMouseListener(new SlideShowMouseListener(this));



     /* Animate, clear status and call show() inside invokeLater() so the
      * window comes up on top of the main application's GUI.
      */
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if (isEnded) {
               return;
            }
            photoLibrary.getGSP().animate(false, false);
            photoLibrary.getGSP().writeStatus("");  // Clear out status
            show();
            toFront();
            startTimer();
            // Turn off power saving while an auto-advancing show is displayed.
            if(autoAdvance) {
                setPadPowerSaving(false);
            }
         }
      });

      // On PadOS/Pad3 the slide file for the next photo is rendered ahead, so the first forward
      // step doesn't have to wait for it.
      if (Env.isPadOS() || Env.isPad3()) {
         createNextSlide();
      }
   }


   /**
    * Restarts the 5-second countdown from now. The arrow keys call this before stepping, so a
    * manual step gets a full interval before the next automatic one. Does nothing when the show
    * doesn't auto-advance.
    */
   private synchronized void startTimer() {
      if ( autoAdvance ) {
         if (timer != null) {
            timer.stop();
            timer = null;
         }
         long rate = 5000L;  // 5 seconds
         timer = new PepperTimer(rate, new PhotoChanger(), true);
         timer.start();
         isPaused = false;        
      }
   }


   /**
    * Wraps from the last photo to the first. While an auto-advancing show is paused, timer ticks
    * are ignored; an arrow key resumes it first through startTimer. A show that doesn't
    * auto-advance ignores the paused flag.
    */
   private synchronized void showNextPhoto() {

      // If paused, dont continue  Or If there is only 1 photo, do nothing
      if ( (isPaused && autoAdvance) || (photoList.size() == 1) ) {
         return;
      }

      // Discard the current image
      mt.removeImage(slideImage);

      // Show the next slide
      ++slideIndex;
      if (slideIndex >= photoList.size()) {
         slideIndex = 0;
      }
      showPhoto((Photo)photoList.get(slideIndex));
      repaint();

      if (Env.isPadOS() || Env.isPad3()) {
         createNextSlide();
      }


      // Put this window in front of any others
      toFront();
   }


   /**
    * Mirror of showNextPhoto; wraps from the first photo to the last, e.g. index 0 of 5 photos
    * goes to 4.
    */
   private synchronized void showPrevPhoto() {

      // If paused, dont continue  Or If there is only 1 photo, do nothing
      if ( (isPaused && autoAdvance) || (photoList.size() == 1) ) {
         return;
      }

      // Discard the current image
      mt.removeImage(slideImage);

      // Show the previous slide
      --slideIndex;
      if (slideIndex < 0) {
         slideIndex = photoList.size() - 1;
      }
      showPhoto((Photo)photoList.get(slideIndex));
      repaint();

      if (Env.isPadOS() || Env.isPad3()) {
         createPrevSlide();
      }

      toFront();
   }

  /**
   * Loads the photo into slideImage and sets its drawn size and centering offsets. On PadOS/Pad3
   * the rendered slide file is used and created on demand; elsewhere the full photo file is used.
   * If the file still doesn't exist, the show is ended and slideImage keeps its previous value.
   */
  private void showPhoto(Photo thePhoto) {

      File thePhotoFile;

      // Use the slide image for PadOS/Pad3
      if (Env.isPadOS() || Env.isPad3()) {
         thePhotoFile = thePhoto.getSlideFile();
         if (!thePhotoFile.exists()) {
            thePhoto.createSlideFile();
         }
      }
      else {
         thePhotoFile = thePhoto.getPhotoFile();
      }


      // The photo file may not exist; end the show in that case.
      if (!thePhotoFile.exists()) {
         abortSlideShow();
         return;
      }

      try {
         slideImage = tk.createImage(thePhotoFile.getAbsolutePath());
         mt.addImage(slideImage, 0);
         // Blocks the calling thread until loading finishes; from the timer or the keys, this is
         // the event thread.
         mt.waitForAll();
      } catch (java.lang.InterruptedException e) {
         log.warn("InterruptedException during slide show " + e.getMessage(), e);
      }

      imageWidth = slideImage.getWidth(this);
      imageHeight = slideImage.getHeight(this);

      // Only images larger than the screen are scaled; smaller ones keep their own size and are
      // centered. Example: 1000x600 on a 1280x800 screen is drawn at (140, 100).
      if ( imageWidth > maxWidth || imageHeight > maxHeight ) {
         // Use aspect ratio scaling
         Dimension resizedDim = ImageUtils.computeAspectRatio(new Dimension(maxWidth, maxHeight) , slideImage);
         imageWidth = resizedDim.width;
         imageHeight = resizedDim.height;
      }

      xOffset = (maxWidth-imageWidth)/2;
      yOffset = (maxHeight-imageHeight)/2;
   }

   public void paint (Graphics g) {
      g.drawImage(slideImage, xOffset,yOffset,imageWidth,imageHeight, this);
   }


      /**
       * This method is called in the case that the a photo file was not found.
       * We end the show and display a dialog once the abort has been queued.
       */
      private void abortSlideShow() {
         endShow();
         final Component mainFrame = photoLibrary.getMainFrame();
         // Queued after endShow's queued close, so the dialog appears once the slide show window
         // is gone.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               JOptionPane.showMessageDialog(
                     mainFrame,
                     photoLibrary.getMessage("SlideShow.PhotoFileNotFoundDialogBody"),
                     photoLibrary.getMessage("SlideShow.PhotoFileNotFoundDialogTitle"),
                     JOptionPane.INFORMATION_MESSAGE
               );
            }
         });
      }

      /**
       * This method ends this slide show.  If the slide
       * show does not auto-advance, the current photo is
       * selected in the viewer and browser; otherwise the
       * timer is stopped.
       */
      private void endShow() {

         // Teardown is queued on the event thread. When the constructor aborts, it runs before the
         // constructor's queued show(), which then finds isEnded set and does nothing.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {

               // Update the selected item if the state of the
               // selected photo in the browser window.
               if (!autoAdvance) {
                  // When the show doesn't auto-advance, the photo the user stopped on is selected
                  // in the browser. If the photo view is showing a different photo, the view loads
                  // this one too.
                  Photo currentPhoto = (Photo)photoList.get(slideIndex);
                  if (photoLibrary.isPhotoViewShowing()) {
                     PhotoViewPanel photoViewPanel = photoLibrary.getPhotoViewPanel();
                     if (currentPhoto != photoViewPanel.getDisplayedPhoto()) {
                        photoViewPanel.clearPhoto();
                        photoViewPanel.loadPhoto(currentPhoto);
                        photoLibrary.getPhotoBrowserPanel().selectPhoto(currentPhoto);
                     }
                  } else {
                     photoLibrary.getPhotoBrowserPanel().selectPhoto(currentPhoto);
                  }
               }
               else if (timer != null) {
                  timer.stop();
               }

               // Refresh the main frame and close this window.
               JFrame keeperFrame = photoLibrary.getGSP().getMainFrame();
               keeperFrame.invalidate();
               keeperFrame.validate();
               keeperFrame.repaint();
               photoLibrary.getGSP().animate(false, false);
               photoLibrary.getGSP().writeStatus("");
               hide();
               // Clearing the running flag lets the library start another show.
               photoLibrary.setSlideShowRunning(false);
               isEnded = true;
               dispose();
            }
         });


         // Turn power saving back on when an auto-advancing show ends.
         if (autoAdvance) {
            // This runs right away on the calling thread, without waiting for the queued close. It
            // undoes the power-saving change made when the show was shown.
            setPadPowerSaving(true);
         }


      }



   /**
    * pre-create rendered slide images to speed up slide show experience.  This method is used for forward transitions, createPrevSlide is used for reverse transitions.
    */
   private void createNextSlide() {

      // Wraps to 0, so from the last photo the first is pre-rendered, e.g. index 4 of 5 gives 0.
      int nextSlideIndex = slideIndex+1;
      if (nextSlideIndex >= photoList.size()) {
         nextSlideIndex = 0;
      }

      Photo nextSlide = (Photo)photoList.get(nextSlideIndex);
      nextSlide.createSlideFile();

   }

   /**
    * pre-create the rendered slide image of the previous photo for reverse transitions.
    */
   private void createPrevSlide() {

      int prevSlideIndex = slideIndex-1;
      if (prevSlideIndex < 0) {
         prevSlideIndex = photoList.size() - 1;
      }

      Photo prevSlide = (Photo)photoList.get(prevSlideIndex);
      prevSlide.createSlideFile();

   }


   /**
    * true turns power saving and sleep back on, and false turns both off. The calls run on their
    * own thread so the event thread isn't held while they run.
    */
   private void setPadPowerSaving(final boolean on) {
       Thread t = new Thread() {
           public void run(){
               photoLibrary.getGSP().powerSaveOff(!on);
               photoLibrary.getGSP().powerSleepOff(!on);
           }
       };
       t.start();

   }

   private class PhotoChanger implements Runnable {
      public void run() {
         // Timer ticks hand the step to the event thread, so showNextPhoto and painting always
         // happen there.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               showNextPhoto();
            }
         });
      }
   }

   private static class SlideShowKeyListener extends KeyAdapter {
      private final SlideShow slideShow;
  
      private SlideShowKeyListener(SlideShow slideShow) {
         this.slideShow = slideShow;
      }
  
      public void keyPressed(KeyEvent event) {
  
         // Consumed so the key isn't passed on to other listeners.
         event.consume();
  
         switch (event.getKeyCode()) {
         case KeyEvent.VK_LEFT:
            slideShow.startTimer();
            slideShow.showPrevPhoto();
            break;
         case KeyEvent.VK_RIGHT:
            slideShow.startTimer();
            slideShow.showNextPhoto();
            break;
         case KeyEvent.VK_DOWN:
            // Resuming advances at once and restarts the countdown. Pausing leaves the timer
            // running; its ticks are ignored while paused.
            if (slideShow.isPaused) {
               slideShow.isPaused = false;
               slideShow.startTimer();
               slideShow.showNextPhoto();
            } else {
               slideShow.isPaused = true;
            }
            break;
         default:
            slideShow.endShow();
            break;
         }
      }
   }

   private static class SlideShowMouseListener extends MouseAdapter {
      private final SlideShow slideShow;
  
      private SlideShowMouseListener(SlideShow slideShow) {
         this.slideShow = slideShow;
      }
  
      public void mousePressed(MouseEvent event) {
         event.consume();
         slideShow.endShow();
      }
   }
}
