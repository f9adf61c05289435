package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for the display of a single photo (full size).
 */
public class PhotoViewPanel extends JPanel implements PhotoListListener, PhotoModifiedListener {

  // currently displayed photo
  protected Photo thePhoto;

  private static final String FILTER_DESC_KEY = "Text.Filter";

  private static final String ROTATE_PHOTO_KEY = "Status.RotateProgress";
  private static final String FLIP_PHOTO_KEY = "Status.FlipProgress";
  private static final String REDEYE_PHOTO_KEY = "Status.RedEyeProgress";
  private static final String AUTOFIX_PHOTO_KEY = "Status.AutofixProgress";
  private static final String CROP_PHOTO_KEY = "Status.CropProgress";
  private static final String RESTORE_PHOTO_KEY = "Status.RestoreProgress";

  private static final String MENU_ROTATE_RIGHT_KEY = "Menu.RotateRight";
  private static final String MENU_ROTATE_LEFT_KEY = "Menu.RotateLeft";
  private static final String MENU_FLIP_HORIZONTAL_KEY = "Menu.FlipHorizontal";
  private static final String MENU_FLIP_VERTICAL_KEY = "Menu.FlipVertical";


  // Crop dialog keys
  private static final String DIALOG_NO_SELECTION_TITLE_KEY = "Dialog.Title.NoSelectionForCrop";
  private static final String DIALOG_NO_SELECTION_BODY_KEY = "Dialog.Body.NoSelectionForCrop";
  private static final String DIALOG_SELECTION_AREA_TOO_SMALL_TITLE_KEY = "Dialog.Title.SelectionAreaTooSmallForCrop";
  private static final String DIALOG_SELECTION_AREA_TOO_SMALL_BODY_KEY = "Dialog.Body.SelectionAreaTooSmallForCrop";
           
  // the photoLibrary application instance
  private PhotoLibrary photoLibrary;

  // the enclosing panel
  private LibraryPanel libraryPanel;

  // photo display
  PhotoDisplayLabel photoDisplayLabel;

  //photo editor
  PhotoEditor photoEditor;

  // toolbar panel
  private JPanel toolBarPanel;

  // two possible toolbars
  private JToolBar libraryToolBar;
  private JToolBar albumToolBar;

  // toolbar actions
  private Action fullScreenAction;
  private Action deletePhotoAction;
  private Action rotatePopupAction;
  private Action redEyeAction;
  private Action cropAction;
  private Action autofixAction;
  private Action restoreOriginalAction;
  
  // prev-next actions
  private Action showPrevPhotoAction;
  private Action showNextPhotoAction;
  
  /**
   * This is only logged. The user sees no message when an edit is skipped.
   */
  private static final String NO_IMAGE_PROC_LIB = "Tried but could not execute photo editing function because the image processing library is not loaded";

  /**
   * Static so the nested action classes can log without a panel reference.
   */
  protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

  /**
   * Public constructor
   *
   * @param photoLibrary The photo library application
   * @param libraryPanel container for this object
   */

  public PhotoViewPanel(PhotoLibrary photoLibrary,
                        LibraryPanel libraryPanel) {

    this.photoLibrary = photoLibrary;
    // This panel is registered with the library before initUI runs, so the library can reach it
    // while it is still being built.
    this.photoLibrary.setPhotoViewPanel(this);
    this.libraryPanel = libraryPanel;
    
    // initialize the user interface
    initUI();
    
    // add myself as a listener for changes to the photo list
    photoLibrary.addPhotoListListener(this);
    
    // add myself as a listener for changes to the photo file
    photoEditor = photoLibrary.getPhotoEditor();
    // Edits report back through photoModified, which reloads the displayed image.
    photoEditor.addPhotoModifiedListener(this);
    
  }

  /**
   * Load the specified photo into the display.
   */
  public void loadPhoto(Photo photoToView) {
    // A normal load can reuse a cached image. Only photoModified asks for a reload.
    loadPhoto(photoToView, false);
  }
  /**
   * thePhoto changes at once, before the full image loads, so getDisplayedPhoto and the edit
   * actions already target this photo while its thumbnail is showing. This uses photoDisplayLabel
   * and restoreOriginalAction, so it must not run before initUI.
   */
  public void loadPhoto(final Photo photoToView, final boolean reload) {
    
    // save a reference to this photo
    thePhoto = photoToView;

    // clear the image and show loading message
    photoDisplayLabel.setIcon(photoToView.getThumbnailIcon());   // thumbnail
    photoDisplayLabel.setText(photoLibrary.getMessage("PhotoView.Loading"));
    
    // assume there is no original file to restore
    restoreOriginalAction.setEnabled(false);
    
    // create a thread to load the photo
    Thread t = new Thread() {
      public void run() {
        
        // get the dimensions of the label area
        int displayHeight = photoDisplayLabel.getHeight();
        int displayWidth = photoDisplayLabel.getWidth();
        
        // give a little padding
        int maxHeight = displayHeight - 10;
        // 10 pixels are taken off each dimension. For example, an 800x600 label allows at most
        // 790x590. The label size is read when this thread runs, not when loadPhoto was called.
        int maxWidth = displayWidth - 10;
        
        // make a file object for the photo
        File photoFileToView;
        // Pad platforms show the slide file rather than the full-size photo file.
        if (Env.isPadOS() || Env.isPad3()) {
          photoFileToView = photoToView.getSlideFile();
        }
        else {
          // use the full size
          photoFileToView = photoToView.getPhotoFile();
        }
        // make an icon from the photo file
        ImageIcon photoIcon = new ImageIcon(photoFileToView.getAbsolutePath());
        // get a reference to the image
        Image photoImage = photoIcon.getImage();
        // flush the photo image if necessary
        if (reload) {
          // ImageIcon built from a file name loads through the AWT toolkit, which can hand back a
          // cached image for the same path. Flushing drops the decoded pixels so an edited file is
          // read again. setImage then waits for the reload, so the sizes read below are current.
          photoImage.flush();
          photoIcon.setImage(photoImage);
        }
        
        int photoImageHeight = photoIcon.getIconHeight();
        int photoImageWidth = photoIcon.getIconWidth();
        
        // This only shrinks. A photo that already fits within both limits is shown at its own
        // size. Scaling uses SCALE_FAST, trading quality for speed.
        if (photoImageHeight > maxHeight || photoImageWidth > maxWidth) {
          // compute the aspect ratio
          Dimension resizedDim = ImageUtils.computeAspectRatio(new Dimension(maxWidth, maxHeight),
                                                               new Dimension(photoImageWidth, photoImageHeight));

          // return a scaled instance
          Image scaledImage = photoImage.getScaledInstance(resizedDim.width, resizedDim.height, java.awt.Image.SCALE_FAST);
          
          // new icon
          photoIcon.setImage(scaledImage);
        }
        
        // a newer load has replaced this photo, so leave the display and its actions to it
        if (thePhoto != photoToView) {
          return;
        }
        // if an original file exists for this photo, enable the restore original action
        if (photoToView.getOriginalFile().exists()) {
          // Restore stays disabled from loadPhoto until this check. Both branches post the change
          // to the event thread.
          enableRestoreOriginalAction();
        }
        else {
          disableRestoreOriginalAction();
        }

        // create and execute the Swing runnable to set the photo icon on the label
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // a newer load has replaced this photo, so leave the display to it
            if (thePhoto != photoToView) {
              return;
            }
            // set the icon for the photo display label
            photoDisplayLabel.setText(null);
            // Swing components are only touched on the event thread. The loading text is cleared
            // so only the photo shows.
            photoDisplayLabel.setPhotoIcon(photoIcon);
          }
        });
      }
    };
    
    t.start(); 
  }
  
  /**
   * Clear the image and show loading message
   */
  public void clearPhoto() {
    
    // clear the image and show loading message
    photoDisplayLabel.setIcon(null);
    // thePhoto is left unchanged, so getDisplayedPhoto still returns the last loaded photo.
    photoDisplayLabel.setText(photoLibrary.getMessage("PhotoView.Loading"));
    
  }
  
  /**
   * Get the photo currently displayed (for edit dialog)
   *
   * @return The photo being displayed.
   */
  public Photo getDisplayedPhoto() {
    // Null until the first loadPhoto call.
    return thePhoto;
  }

  /**
   * This method is called when the photo list changes.
   */
  public void photoListChanged(PhotoListEvent ple) {
    
    // if the photo view is showing, we have to switch to another photo
    if (photoLibrary.isPhotoViewShowing()) {
      
      // Events are ignored unless the photo view is showing.
      log.debug("Processing a photoListChanged event");
      
      // get the photo to select from the event
      List photosToSelect = ple.getPhotosToSelect();
      // When the event names photos, the last one in its list is shown.
      if (photosToSelect != null) {
        loadPhoto((Photo)photosToSelect.get(photosToSelect.size()-1));
      }
      else {
        
        // no photos were specified, so check the current photo list
        // and take the last photo, or go back to the photo browser
        
        List theCurrentPhotoList = photoLibrary.getCurrentPhotoList();
        // With no photos named, the last photo of the current list is shown. An empty list returns
        // to the browser instead.
        if (theCurrentPhotoList.size() != 0) {
          loadPhoto((Photo)theCurrentPhotoList.get(theCurrentPhotoList.size()-1));
        }
        else {
          libraryPanel.showPhotoBrowser();
        }
      }
    }
  }
  
  /**
   * This is invoked when the photo file is modified.
   */
  public void photoModified(PhotoModifiedEvent pme) {
    // reload=true flushes the cached image so the changed file on disk is decoded again.
    loadPhoto(pme.getModifiedPhoto(), true);
  }
  
  /**
   * Start a full-screen (slideshow) playback of the current photo list starting
   * with the current photo.
   */
  public void showFullScreen() {
    
    // if the slide show is running, just return
    if (photoLibrary.getSlideShowRunning()) {
      // Only one slide show runs at a time, so a second request is ignored. Otherwise the flag is
      // set first and the slide show starts at the displayed photo's index in the current list.
      return;
    }
    
    // set that we are running a slide show
    photoLibrary.setSlideShowRunning(true);
    
    // start the slide show
    SlideShow slideShow = new SlideShow(photoLibrary, photoLibrary.getCurrentPhotoList(),
                                        false, photoLibrary.getCurrentPhotoList().indexOf(getDisplayedPhoto()));
  }
  
  /**
   * Load the previous photo in the current list relative to the displayed photo.
   * Do nothing if there is just one photo in the list.
   * Wrap from the first element back to the end.
   */
  public void showPrevPhoto() {
    
    // get the current photo list
    List theCurrentPhotoList = photoLibrary.getCurrentPhotoList();
    
    // is there more than one item in the list?
    if (theCurrentPhotoList.size() == 1) {
      // cannot select a previous photo
      return;
    }
    
    // get the current item index
    int prevPhotoIndex = theCurrentPhotoList.indexOf(getDisplayedPhoto()) - 1;
    
    // wrap from the beginning to the end
    if (prevPhotoIndex < 0) {
      // For example, with 5 photos and the first displayed, 0 - 1 = -1 wraps to 4. The browser
      // selection is then moved to match.
      prevPhotoIndex = theCurrentPhotoList.size() - 1;
    }
    
    // get the photo at that index
    Photo prevPhoto = (Photo)theCurrentPhotoList.get(prevPhotoIndex);
    
    // show that photo
    loadPhoto(prevPhoto);
    
    // select that photo in the browser
    photoLibrary.getPhotoBrowserPanel().selectPhoto(prevPhoto);
  }
  
  /**
   * Load the next photo in the current list relative to the displayed photo.
   * Do nothing if there is just one photo in the list.
   * Wrap from the last element back to the beginning.
   */
  public void showNextPhoto() {
    
    // get the current photo list
    List theCurrentPhotoList = photoLibrary.getCurrentPhotoList();
    
    // is there more than one item in the list?
    if (theCurrentPhotoList.size() == 1) {
      // cannot select a next photo
      return;
    }
    
    // get the current item index
    int nextPhotoIndex = theCurrentPhotoList.indexOf(getDisplayedPhoto()) + 1;
    
    // wrap from the end to the beginning
    if (nextPhotoIndex >= theCurrentPhotoList.size()) {
      // For example, with 5 photos and the last displayed, 4 + 1 = 5 wraps to 0. The browser
      // selection is then moved to match.
      nextPhotoIndex = 0;
    }
    
    // get the photo at that index
    Photo nextPhoto = (Photo)theCurrentPhotoList.get(nextPhotoIndex);
    
    // show that photo
    loadPhoto(nextPhoto);
    
    // select the next photo in the browser
    photoLibrary.getPhotoBrowserPanel().selectPhoto(nextPhoto);
  }
  
  /**
   * Delete the photo currently being displayed
   */
  public void deletePhoto() {
    
    // create a list with a single photo
    List deleteList = new ArrayList();
    // The library deletes by list, so the single displayed photo is wrapped in one.
    deleteList.add(getDisplayedPhoto());
    
    // pass to the library delete method
    photoLibrary.deletePhotos(deleteList);
  }

  public boolean isSelectionActive() {
    // When true, red-eye works only on the selection, and crop can proceed.
    return photoDisplayLabel.isSelectionActive();
  }

  /**
   * Initialize the swing user interface
   */
  protected void initUI() {
    
    setLayout(new BorderLayout());
    setBackground(PhotoBrowserPanel.BACKGROUND_COLOR);
    
    // library tool bar
    libraryToolBar = makeLibraryToolBar();
    
    // make the previous next toolBar
    JToolBar prevNextToolBar = makePrevNextToolBar();

    // toolbar panel
    toolBarPanel = new JPanel();
    toolBarPanel.setLayout(new PartitionLayout(true, "p", 0));
    // The toolbar panel holds one toolbar at a time. showLibraryToolBar and showAlbumToolBar swap
    // it as component 0.
    toolBarPanel.add(libraryToolBar);
    
    // panel to add the toolbar and previous next tool bar
    JPanel northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());
    northPanel.add(toolBarPanel, BorderLayout.CENTER);
    northPanel.add(prevNextToolBar, BorderLayout.EAST);
    
    // add the tool bar
    add(northPanel, BorderLayout.NORTH);
    
    // photo display label
    photoDisplayLabel = new PhotoDisplayLabel();
    photoDisplayLabel.setText(photoLibrary.getMessage("PhotoView.Loading"));
    add(photoDisplayLabel, BorderLayout.CENTER);
    
    // set accelerators for the keyboard
    registerKeyboardAction(showPrevPhotoAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false),
                           JComponent.WHEN_IN_FOCUSED_WINDOW);
    // The actions bound here are created by makeLibraryToolBar and makePrevNextToolBar above, so
    // those calls must come first. The arrow keys fire whenever the window has focus.
    registerKeyboardAction(showNextPhotoAction, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false),
                           JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Enter fires only when focus is inside this panel, so other parts of the window do not start
    // a slide show.
    registerKeyboardAction(fullScreenAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                           JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }
  
  /**
   * Make the library toolbar
   */
  protected JToolBar makeLibraryToolBar() {
    
    //tool bar
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setBackground((Color)UIManager.get("MenuBar.background"));
    
    ButtonGroup buttonGroup = new ButtonGroup();
    
    // show photo browser action
    IconButton button = new IconButton(new ShowPhotoBrowserAction(this), null);
    button.setText(photoLibrary.getMessage("PageBar.Done"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    // The first button gets a wider left inset than the rest, 30 against 20.
    button.setBorder(new EmptyBorder(5, 30, 5, 15));
    buttonGroup.add(button);
    
    // The Full Screen action
    fullScreenAction = new FullScreenAction(this);
    // fullScreenAction is kept in a field because initUI binds Enter to it.
    button = new IconButton(fullScreenAction, null);
    button.setText(photoLibrary.getMessage("PageBar.FullScreen"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // Share action
    button = new IconButton(photoLibrary.getAction("SharePhotosPopup"), null);
    button.setText(photoLibrary.getMessage("PageBar.Share"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // Delete Photo action
    deletePhotoAction = new DeletePhotoAction(this);
    // The edit-related actions are kept in fields so disablePhotoEditingActions and
    // enablePhotoEditingActions can toggle them.
    button = new IconButton(deletePhotoAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Delete"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // The Red-Eye action
    redEyeAction = new RedEyeAction(this);
    button = new IconButton(redEyeAction, null);
    button.setText(photoLibrary.getMessage("PageBar.RedEye"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);

    // The Rotate menu action
    rotatePopupAction = new RotatePopupAction(this);
    button = new IconButton(rotatePopupAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Rotate"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);

    // The Crop action
    cropAction = new CropAction(this);
    button = new IconButton(cropAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Crop"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // The Autofix action
    autofixAction = new AutofixAction(this);
    button = new IconButton(autofixAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Autofix"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // The Restore Original action
    restoreOriginalAction = new RestoreOriginalAction(this);
    // loadPhoto disables this action until it finds the photo's original file.
    button = new IconButton(restoreOriginalAction, null);
    button.setText(photoLibrary.getMessage("PageBar.RestoreOriginal"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    return toolBar;
  }

  /**
   * Make the album toolbar
   */
  protected JToolBar makeAlbumToolBar() {
    
    //tool bar
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setBackground((Color)UIManager.get("MenuBar.background"));
    
    ButtonGroup buttonGroup = new ButtonGroup();
    
    // show photo browser action
    IconButton button = new IconButton(new ShowPhotoBrowserAction(this), null);
    button.setText(photoLibrary.getMessage("PageBar.Done"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 30, 5, 15));
    buttonGroup.add(button);
    
    // The Full Screen action. This toolbar's buttons share the library toolbar's actions, so
    // enable and disable calls reach both toolbars.
    button = new IconButton(fullScreenAction, null);
    button.setText(photoLibrary.getMessage("PageBar.FullScreen"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // Share action
    button = new IconButton(photoLibrary.getAction("SharePhotosPopup"), null);
    button.setText(photoLibrary.getMessage("PageBar.Share"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // The Red-Eye action
    button = new IconButton(redEyeAction, null);
    button.setText(photoLibrary.getMessage("PageBar.RedEye"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);

    // The Rotate menu action
    button = new IconButton(rotatePopupAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Rotate"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
   
    // The Crop action
    button = new IconButton(cropAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Crop"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // The Autofix action
    button = new IconButton(autofixAction, null);
    button.setText(photoLibrary.getMessage("PageBar.Autofix"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    // The Restore Original action
    button = new IconButton(restoreOriginalAction, null);
    button.setText(photoLibrary.getMessage("PageBar.RestoreOriginal"));
    button.setFont(PhotoBrowserPanel.TOOLBAR_FONT);
    button.setForeground(PhotoBrowserPanel.TOOLBAR_FONT_COLOR);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(5, 20, 5, 15));
    buttonGroup.add(button);
    
    return toolBar;
  }
  
  /**
   * Make the PrevNext toolbar
   */
  protected JToolBar makePrevNextToolBar() {
    
    // tool bar
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setBackground((Color)UIManager.get("MenuBar.background"));
    
    ButtonGroup buttonGroup = new ButtonGroup();
    
    // show the previous photo
    showPrevPhotoAction = new ShowPrevPhotoAction(this);
    
    // The icons are looked up as classpath resources through the GUI services provider's class, so
    // the images must be reachable from its class loader.
    Icon prevIcon = new ImageIcon(ClientManager.getInstance().getGuiServicesProvider().getClass().getResource("/resources/buttons/prev.png"));
    IconButton button = new IconButton(showPrevPhotoAction, prevIcon);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(0, 5, 0, 15));
    buttonGroup.add(button);
    
    // show the next photo
    showNextPhotoAction = new ShowNextPhotoAction(this);
    
    Icon nextIcon = new ImageIcon(ClientManager.getInstance().getGuiServicesProvider().getClass().getResource("/resources/buttons/next.png"));
    button = new IconButton(showNextPhotoAction, nextIcon);
    toolBar.add(button);
    button.setBorder(new EmptyBorder(0, 5, 0, 20));
    buttonGroup.add(button);
    
    return toolBar;
  }

  /**
   * Show the library toolbar
   */
  protected void showLibraryToolBar() {

    // Built on first use, and later calls reuse the same toolbar.
    if (libraryToolBar == null) {
      libraryToolBar = makeLibraryToolBar();
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        
        // remove the current toolbar
        if (toolBarPanel.getComponentCount() > 0) {
          // Removing component 0 removes the current toolbar, because the panel holds only one. An
          // empty panel is left as is.
          toolBarPanel.remove(toolBarPanel.getComponent(0));
        }
        
        // add the library toolbar
        toolBarPanel.add(libraryToolBar);
        
        // The panel is already on screen, so the layout is redone and repainted after the swap.
        toolBarPanel.invalidate();
        toolBarPanel.validate();
        toolBarPanel.repaint();
      }
    });
  }

  /**
   * Show the album toolbar
   */
  protected void showAlbumToolBar() {

    // Built on first use.
    if (albumToolBar == null) {
      albumToolBar = makeAlbumToolBar();
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        
        // remove the current toolbar
        if (toolBarPanel.getComponentCount() > 0) {
          toolBarPanel.remove(toolBarPanel.getComponent(0));
        }
        
        // add the album toolbar
        toolBarPanel.add(albumToolBar);
        
        toolBarPanel.invalidate();
        toolBarPanel.validate();
        toolBarPanel.repaint();
      }
    });
  }

  /**
   * Disable the photo editing actions
   */
  private void disablePhotoEditingActions() {

    // Disable and enable both post to the event thread, because enablePhotoEditingActions is
    // called from the worker threads.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Restore is included, so every edit button stays off while an edit runs.
        deletePhotoAction.setEnabled(false);
        rotatePopupAction.setEnabled(false);
        redEyeAction.setEnabled(false);
        cropAction.setEnabled(false);
        autofixAction.setEnabled(false);
        restoreOriginalAction.setEnabled(false);
      }
    });
  }

  /**
   * Enable the photo editing actions
   */
  final void enablePhotoEditingActions() {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        deletePhotoAction.setEnabled(true);
        rotatePopupAction.setEnabled(true);
        redEyeAction.setEnabled(true);
        cropAction.setEnabled(true);
        autofixAction.setEnabled(true);
        
        // disable the restore original action if there is no original file
        if (getDisplayedPhoto().getOriginalFile().exists()) {
          restoreOriginalAction.setEnabled(true);
        }
        else {
          restoreOriginalAction.setEnabled(false);
        }
      }
    });
  }
  
  /**
   * Disable the RestoreOriginal action
   */
  final void disableRestoreOriginalAction() {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        
        restoreOriginalAction.setEnabled(false);
      }
    });
  }
  
  /**
   * Enable the RestoreOriginal action
   */
  final void enableRestoreOriginalAction() {

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        
        restoreOriginalAction.setEnabled(true);
      }
    });
  }
  
  //
  // U S E R   A C T I O N S
  //

  /**
   * Show the photo browser
   */
  static class ShowPhotoBrowserAction extends AbstractAction {
    private final PhotoViewPanel panel;
    ShowPhotoBrowserAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {
      panel.libraryPanel.showPhotoBrowser();
    }
  }

  /**
   * Show photo in full-screen
   */
  static class FullScreenAction extends AbstractAction {
    private final PhotoViewPanel panel;
    FullScreenAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {
      panel.showFullScreen();
    }
  }

  /**
   * Delete the current photo
   */
  static class DeletePhotoAction extends AbstractAction {
    private final PhotoViewPanel panel;
    DeletePhotoAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {
      panel.deletePhoto();
    }
  }
  
  /**
   * Show the prev photo
   */
  static class ShowPrevPhotoAction extends AbstractAction {
    private final PhotoViewPanel panel;
    ShowPrevPhotoAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {
      panel.showPrevPhoto();
    }
  }
  
  /**
   * Show the next photo
   */
  static class ShowNextPhotoAction extends AbstractAction {
    private final PhotoViewPanel panel;
    ShowNextPhotoAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {
      panel.showNextPhoto();
    }
  }

  /**
   * Perform red-eye on the current photo
   */
  static class RedEyeAction extends AbstractAction {
    final PhotoViewPanel panel;

    private RedEyeAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {

      // Without the image processing library, the edit is skipped with only a log entry, and the
      // actions stay enabled.
      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }

      // The actions are disabled before the worker starts, so the toolbar cannot launch a second
      // edit while this one runs.
      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        // The photo is captured before the thread starts, so the edit applies to the photo shown
        // at click time even if the view moves on. The selection bounds are read only when this
        // thread runs.
        public void run() {
          // use the selected region of the image, or the whole photo if no selection
          if (panel.isSelectionActive()) {
            // fix red-eye in the selection and regenerate icons
            panel.photoEditor.redEye(displayedPhoto,
                    panel.photoDisplayLabel.getSelectedLeft(),
                    panel.photoDisplayLabel.getSelectedTop(),
                    panel.photoDisplayLabel.getSelectedRight(),
                    panel.photoDisplayLabel.getSelectedBottom(),
                    panel.photoDisplayLabel.getDisplayedWidth());
          } else {
            // fix red-eye in the whole photo and regenerate icons
            panel.photoEditor.redEye(displayedPhoto);
          }
          // Re-enabled only after redEye returns. This includes the Restore Original check against
          // the original file.
          panel.enablePhotoEditingActions();
        }
      });

      // The worker is started before the progress indicator, so the edit may already be under way
      // when the indicator appears.
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(REDEYE_PHOTO_KEY));
    }
  }

  /**
   * Crop the current photo to the selection
   */
  static class CropAction extends AbstractAction {
    final PhotoViewPanel panel;

    private CropAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {

      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }

      // Crop requires a selection. Without one, a dialog is shown and no action is disabled.
      if (panel.isSelectionActive()) {

        panel.disablePhotoEditingActions();

        // get a reference to the photo
        final Photo displayedPhoto = panel.getDisplayedPhoto();

        // launch the photo editing thread
        Thread t = new Thread(new Runnable() {

          public void run() {

            // crop the photo to the selected region and regenerate icons
            panel.photoEditor.crop(displayedPhoto,
                    panel.photoDisplayLabel.getSelectedLeft(),
                    panel.photoDisplayLabel.getSelectedTop(),
                    panel.photoDisplayLabel.getSelectedRight(),
                    panel.photoDisplayLabel.getSelectedBottom(),
                    panel.photoDisplayLabel.getDisplayedWidth());

            panel.enablePhotoEditingActions();
          }
        });

        t.start();
        
        // start the progress indicator
        panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(CROP_PHOTO_KEY));
      }
      else {
        // let the user know that there is no selection
        JOptionPane.showMessageDialog(panel.photoLibrary.getMainFrame(),
                panel.photoLibrary.getMessageCatalog().getString(DIALOG_NO_SELECTION_BODY_KEY),
                panel.photoLibrary.getMessageCatalog().getString(DIALOG_NO_SELECTION_TITLE_KEY),
                JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * Perform autofix on the current photo
   */
  static class AutofixAction extends AbstractAction {
    final PhotoViewPanel panel;

    private AutofixAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {

      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }
      
      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        public void run() {
          // autofix the photo and regenerate icons
          panel.photoEditor.autofix(displayedPhoto);
          panel.enablePhotoEditingActions();
        }
      });
      
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(AUTOFIX_PHOTO_KEY));
    }
  }

  /**
   * Show the rotate and flip popup menu
   */
  private static class RotatePopupAction extends AbstractAction {

    PopupMenuAction popupMenuAction;

    private final PhotoViewPanel panel;

    public RotatePopupAction(final PhotoViewPanel panel) {

      this.panel = panel;

      popupMenuAction = null;  

      // action for popup menu
      JPopupMenu popup = new JPopupMenu();

      // The popup and its items are built once, here. The rotate and flip actions serve only as
      // item listeners, so their own name and enabled state are not shown on the menu items.
      JMenuItem rotateRightItem = new JMenuItem(panel.photoLibrary.getMessage(MENU_ROTATE_RIGHT_KEY));
      rotateRightItem.addActionListener(new RotateRightAction(panel));
      popup.add(rotateRightItem);

      JMenuItem rotateLeftItem = new JMenuItem(panel.photoLibrary.getMessage(MENU_ROTATE_LEFT_KEY));
      rotateLeftItem.addActionListener(new RotateLeftAction(panel));
      popup.add(rotateLeftItem);

      JMenuItem flipHorizontalItem = new JMenuItem(panel.photoLibrary.getMessage(MENU_FLIP_HORIZONTAL_KEY));
      flipHorizontalItem.addActionListener(new FlipHorizontalAction(panel));
      popup.add(flipHorizontalItem);

      JMenuItem flipVerticalItem = new JMenuItem(panel.photoLibrary.getMessage(MENU_FLIP_VERTICAL_KEY));
      flipVerticalItem.addActionListener(new FlipVerticalAction(panel));
      popup.add(flipVerticalItem);

      // action for popup menu itself
      popupMenuAction = new PopupMenuAction(null, popup);
    }

    public void actionPerformed(ActionEvent ae) {

      // PopupMenuAction owns the popup opened from the toolbar button.
      popupMenuAction.actionPerformed(ae);
    }
  }

  /**
   * Rotate the current photo
   */
  static class RotateRightAction extends AbstractAction {
    final PhotoViewPanel panel;
    private RotateRightAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {

      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }

      // Same sequence as red-eye: disable, capture the photo, edit on a worker thread, then
      // re-enable.
      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        public void run() {
          // rotate the photo and regenerate icons
          panel.photoEditor.rotatePhoto(displayedPhoto, 1);
          panel.enablePhotoEditingActions();
        }
      });
      
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(ROTATE_PHOTO_KEY));
    }
  }

  /**
   * Rotate the current photo
   */
  static class RotateLeftAction extends AbstractAction {
    final PhotoViewPanel panel;
    private RotateLeftAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {

      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }

      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        public void run() {
          // rotate the photo and regenerate icons
          panel.photoEditor.rotatePhoto(displayedPhoto, 3);
          panel.enablePhotoEditingActions();
        }
      });
      
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(ROTATE_PHOTO_KEY));
    }
  }

  /**
   * Flip the current photo
   */
  static class FlipHorizontalAction extends AbstractAction {
    final PhotoViewPanel panel;
    private FlipHorizontalAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {

      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }

      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        public void run() {
          // flip the photo and regenerate icons
          panel.photoEditor.rotatePhoto(displayedPhoto, 4);
          panel.enablePhotoEditingActions();
        }
      });
      
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(FLIP_PHOTO_KEY));
    }
  }

  /**
   * Flip the current photo
   */
  static class FlipVerticalAction extends AbstractAction {
    final PhotoViewPanel panel;
    private FlipVerticalAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {

      if (!ImageProcessor.getInstance().isImageLibAvailable()) {
        log.error(NO_IMAGE_PROC_LIB);
        return;
      }

      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        public void run() {
          // flip the photo and regenerate icons
          panel.photoEditor.rotatePhoto(displayedPhoto, 5);
          panel.enablePhotoEditingActions();
        }
      });
      
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(FLIP_PHOTO_KEY));
    }
  }

  /**
   * Restore the current photo to its original version
   */
  static class RestoreOriginalAction extends AbstractAction {
    final PhotoViewPanel panel;
    private RestoreOriginalAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {
      
      // Unlike the other edits, restore does not check whether the image processing library is
      // available.
      panel.disablePhotoEditingActions();
      
      // get a reference to the photo
      final Photo displayedPhoto = panel.getDisplayedPhoto();
      
      // launch the photo editing thread
      Thread t = new Thread(new Runnable() {
        public void run() {
          // restore the original photo and regenerate icons
          panel.photoEditor.restoreOriginalPhoto(displayedPhoto);
          panel.enablePhotoEditingActions();
        }
      });
      
      t.start();
      
      // start the progress indicator
      panel.photoEditor.startProgressIndicator(panel.photoLibrary.getMessage(RESTORE_PHOTO_KEY));
    }
  }

  /**
   * Placeholder for a feature that is not yet available
   */
  static class PlaceholderAction extends AbstractAction {
    private final PhotoViewPanel panel;
    PlaceholderAction(final PhotoViewPanel panel) {
      this.panel = panel;
    }
    public void actionPerformed(ActionEvent event) {

      log.info("Called the PlaceholderAction");

      // The title and text are fixed English strings, not taken from the message catalog.
      JOptionPane.showMessageDialog(this.panel.photoLibrary.getMainFrame(),
          "This feature is coming soon.",
          "Stay Tuned",
          JOptionPane.INFORMATION_MESSAGE);

    }
  }
  
}
