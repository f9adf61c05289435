/*
 * Builds and runs the photo-browsing screen: a split pane with a source tree on the left (the
 * library node, one node per album, and optionally drives) and, on the right, a card panel that
 * shows either a message label or a grid of thumbnails. Selecting a tree node swaps the toolbar,
 * records the current album (null for the library) and replaces the library's current photo list.
 * The panel then reacts to photo-list, photo-modified and album-list events to refresh the grid
 * and the tree. The grid lays a flat photo list out in rows, keeps selection in each Photo's own
 * selected flag rather than in a Swing selection model, and takes its column count from the pane's
 * width. Call the constructor, then init(), which builds the UI before anything else uses it.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PepperCardPanel;
import com.pelnono.platform.media.sources.ContainerSelectedListener;
import com.pelnono.platform.media.sources.MediaContainer;
import com.pelnono.platform.media.sources.MediaSourcePane;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PhotoBrowserPanel contains a photo table model and some UI elements
 * to let the user browse photos and perform actions on them.
 * 
 */
public class PhotoBrowserPanel extends JPanel implements PhotoListListener,
                                                     PhotoModifiedListener, AlbumListListener  {

    /** For toolbar buttons */
    protected final static Font TOOLBAR_FONT = new Font("SansSerif",
                                                        Font.PLAIN, 11);
    /** For toolbar buttons */
	protected final static Color TOOLBAR_FONT_COLOR = UIManager
			.getColor("ToolBar.foreground");

	/**
	 * Preferred size of each thumbnail cell's renderer; the height also sets ROW_HEIGHT, 110 + 2 =
	 * 112.
	 */
	protected final static int PHOTO_TABLE_CELL_WIDTH = 110;
	protected final static int PHOTO_TABLE_CELL_HEIGHT = 110;
	protected final static int PHOTO_TABLE_CELL_BORDER_WIDTH = 2;
	/**
	 * Width budget per column: calculateNumTableColumns divides the table pane's width by it, so
	 * an 800-pixel pane gives 800 / 114 = 7 columns.
	 */
	protected final static int PHOTO_TABLE_TOTAL_CELL_WIDTH = 114;
	/**
	 * Fallback column counts that setColumnCount uses when the computed count is below 1, for
	 * instance before the pane has been laid out and its width is still 0. The pad value applies
	 * when Env.isPadOS() or Env.isPad3() is true.
	 */
	protected final static int DEFAULT_COLUMN_COUNT_PAD = 7;
	protected final static int DEFAULT_COLUMN_COUNT_DESKTOP = 6;

	/**
	 * File extensions handed to the source pane when it adds removable drives or the root drive.
	 */
	protected final String[] fileTypes = new String[] {".jpg", ".jpeg", ".gif"};
    
    /** The photo library */
    protected PhotoLibrary photoLibrary;
    
	/**
	 * Receives the showPhotoView calls made by showPhoto and ShowPhotoAction.
	 */
	private LibraryPanel libraryPanel;

    /**
     * Stays null until the first populatePhotoBrowser run on the event thread creates it, which is
     * why the public selection and focus methods test getPhotoBrowserTable() before using it.
     */
    protected PhotoBrowserTable photoBrowserTable = null;
    /**
     * Holds the scroll pane around the table; photoListChanged treats null here as meaning the
     * table card has never been built.
     */
    protected JPanel photoBrowserTablePanel;
    protected JPanel selectorPane;
    protected MediaSourcePane mediaSourcePane;
    protected JPanel tablePane;
    protected JLabel photoBrowserMessageLabel;
    /**
     * Switches between the MESSAGE_PANEL label and the TABLE_PANEL grid; the name of the card
     * currently showing decides which branch photoListChanged takes.
     */
    protected PepperCardPanel photoBrowserCardPanel;

    /** The height of each row */
    protected final static int ROW_HEIGHT = PHOTO_TABLE_CELL_HEIGHT+2;
    
    /** The background color of selected cells */
    protected final static Color SELECTION_BACKGROUND_COLOR =
        new Color(199,235,249);
   
    /** The border color of selected cells */
    protected final static Color SELECTION_BORDER_COLOR = 
        new Color(86,139,204);
    
    /** The panel background color */
    protected final static Color BACKGROUND_COLOR = new Color(222,222,222);
    
    /** The border color of unselected cells */
	protected final static Color BORDER_COLOR = Color.WHITE;

    /**
     * Holds at most one toolbar at a time, because each show...ToolBar method removes component 0
     * before adding its own.
     */
    private JPanel toolBarPanel;
    /**
     * Each toolbar is built on first use and then cached, so switching back and forth between
     * containers reuses the same buttons.
     */
    private JToolBar libraryToolBar;
    private JToolBar albumToolBar;
    private JToolBar remoteToolBar;
    private JToolBar fileToolBar;
    
    /**
     * Reassigned every time a toolbar is built. The double-click handler reads this field at click
     * time, while the Enter binding captures whichever instance was current when the table was
     * created.
     */
    Action openPhotoAction;
    private Action showPhotoAction;
    private Action deletePhotosAction;
    
    /**
     * Text shown in the message card when the display list is empty; it is set to the library or
     * album variant as containers are selected.
     */
    private String emptyTableMessage;
    
    /**
     * Null while the library node is selected, and the selected album otherwise; isLibraryShowing
     * and the album actions depend on it.
     */
    private Album currentAlbum;
    /**
     * Root node of the source tree: album nodes are inserted as its children, and albumRemoved
     * scans those children.
     */
    private MediaContainer libraryContainer;
        
    /**
     * Card names registered with photoBrowserCardPanel; addPanel and showPanel must use the same
     * strings.
     */
    protected final static String MESSAGE_PANEL = "messagePanel";
    protected final static String TABLE_PANEL = "tablePanel";
    
    /**
     * In this file it serves only to give the Photo class through getClass(), which is used as the
     * column class and as the key for the thumbnail renderer.
     */
    protected final static Photo PHOTO_INSTANCE_FOR_CLASS = new Photo();

    protected static Log log =
        LogFactory.getLog("com.pelnono.programs.photolibrary");

    /**
     * Creates a new PhotoBrowserPanel.
     */
    public PhotoBrowserPanel (PhotoLibrary photoLibrary, LibraryPanel libraryPanel) {
                        
        // Only stores references and sets the layout and background; no child components exist
        // until init() calls initUI().
        this.photoLibrary = photoLibrary;
		this.libraryPanel = libraryPanel;
        setLayout(new BorderLayout());
        setBackground(BACKGROUND_COLOR);

    }
    
    /**
     * Initializes the panel to begin browsing photos.
     */
    public void init() {
        
        // Registration with the library and the photo editor comes first; the photo-list and album
        // listeners are added later, at the end of initUI.
        this.photoLibrary.setPhotoBrowserPanel(this);
        this.photoLibrary.getPhotoEditor().addPhotoModifiedListener(this);
        this.photoLibrary.getAlbumManager();
        
        // initUI must run before the loader thread below, because that thread writes to
        // photoBrowserMessageLabel and populatePhotoBrowser uses the card panel and table pane
        // that initUI creates.
        initUI();

        // Reads the initial photo list off the calling thread. An empty list leaves the message
        // card up with the empty-table text; otherwise populatePhotoBrowser queues the table build
        // on the event thread, and the focus request is queued behind it.
        Thread t = new Thread() {
            public void run() {
                List thePhotoList = getDisplayPhotoList();
                if (thePhotoList.size() == 0) {
                    photoBrowserMessageLabel.setText(
                        getEmptyTableMessage());
                } else {
                    populatePhotoBrowser(thePhotoList);
                    /* Invoke this later so the populate operation finishes
                     * before the table gets the focus */
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (getPhotoBrowserTable() != null) {
                                getPhotoBrowserTable().requestFocus();
                            }
                        }
                    });                
                }
            }
        };
        t.start();

    }

    /**
     * Returns a List containing the selected photos.
     * 
     * @return List containing the selected photos.
     */
    public List getSelectedPhotos () {
        // Without a table nothing can be selected, so an empty list is returned instead of null;
        // the actions only test size() or iterate.
        if (getPhotoBrowserTable() != null) {
            return getPhotoBrowserTable().getSelectedPhotos();
        } else {
            return new ArrayList();
        }
    }

    /**
     * Selects a single photo in the photo browser.
     * @param photoToSelect The photo to be selected
     */
    public void selectPhoto (Photo photoToSelect) {
        // Before the table exists this call does nothing.
        if (getPhotoBrowserTable() != null) {
            getPhotoBrowserTable().selectOnly(photoToSelect);
        }
    }

    /**
     * Selects the given photos in the photo browser.
     * @param photosToSelect The photos to be selected
     */
    public void selectPhotos (List photosToSelect) {
        if (getPhotoBrowserTable() != null) {
            getPhotoBrowserTable().selectOnly(photosToSelect);
        }
    }

    /**
     * Delegates to the library panel's photo view; a null photo or a missing library panel makes
     * this a no-op.
     */
    void showPhoto(Photo photo) {
        if (libraryPanel != null && photo != null)
            libraryPanel.showPhotoView(photo);
    }

    /**
     * Selects the most recent photo in the current photo list.
     */
    public void selectMostRecentPhoto () {
        // The last element of the display list is treated as the most recent, so with 4 photos
        // index 3 is selected. An empty list returns without touching the table.
        List photoList = getDisplayPhotoList();
        if (photoList.size() == 0) return;
        Photo mostRecentPhoto = (Photo)
            photoList.get(photoList.size()-1);
        selectPhoto(mostRecentPhoto);
    }

    /**
     * Handles changes to the photo list.
     * @param ple
     */
    public void photoListChanged (PhotoListEvent ple) {

        // The list is read once here and reused in both branches; the branch depends on which card
        // is currently visible.
        List thePhotoList = getDisplayPhotoList();        
        // The message card is showing: either nothing has been displayed yet, or the list was
        // empty last time.
        if (photoBrowserCardPanel.getCurrentCardName().equals(MESSAGE_PANEL)) {

            if (thePhotoList.size() == 0) {
                photoBrowserMessageLabel.setText(
                    getEmptyTableMessage());
            } else {
    
                // A null table panel means the grid was never built, so the whole table is
                // created. Otherwise the existing table is revealed and refreshed.
                if (photoBrowserTablePanel == null) {
                    // First batch of photos to display
                    populatePhotoBrowser(thePhotoList);
                } else {
    
                    photoBrowserCardPanel.showPanel(TABLE_PANEL);
                        
                    // fireTableDataChanged makes the table re-read getRowCount and every cell from
                    // the live display list, so the grid follows the new list without a new model.
                    PhotoBrowserTableModel tableModel = (PhotoBrowserTableModel)
                        photoBrowserTable.getModel();
                    tableModel.fireTableDataChanged();
                    
                    // Photos named by the event, such as the one RemoveFromAlbumAction passes,
                    // become the only selection; a null list leaves the existing selected flags as
                    // they are.
                    List photosToSelect = ple.getPhotosToSelect();
                    if (photosToSelect != null) {
                        selectPhotos(photosToSelect);
                    }
                    
                }
    
            }
            
        } else {
        	
			// The table card is showing: an empty list swaps back to the message card, and any
			// other list refreshes the table and applies the event's selection as above.
			if (thePhotoList.size() == 0) {
    			resetPhotoBrowserTable();
			} else {
					PhotoBrowserTableModel tableModel = (PhotoBrowserTableModel) photoBrowserTable.getModel();
					tableModel.fireTableDataChanged();

					List photosToSelect = ple.getPhotosToSelect();
					if (photosToSelect != null) {
						selectPhotos(photosToSelect);
					}
			}
        }   

    }

    /**
     * Handles events where a photo has been updated.
     *
     */
    public void photoModified (PhotoModifiedEvent pme) {
        
        // Clears the photo's cached thumbnail and repaints its cell through the model, then drops
        // the thumbnails held by the managers. The photo list manager's copy is cleared only while
        // an album is showing; the album manager's copy is cleared in every case.
        Photo theModifiedPhoto = pme.getModifiedPhoto();
        PhotoBrowserTableModel tableModel = (PhotoBrowserTableModel)
            photoBrowserTable.getModel();
        tableModel.photoUpdated(theModifiedPhoto);
        if (!isLibraryShowing()) {
            photoLibrary.getPhotoListManager().
                clearThumbnailForPhoto(theModifiedPhoto);
        }
        photoLibrary.getAlbumManager().
            clearThumbnailForPhoto(theModifiedPhoto);
        
    }

    /* (non-Javadoc)
     * @see com.pelnono.programs.photolibrary.AlbumListListener#albumAdded(com.pelnono.programs.photolibrary.AlbumListEvent)
     */
    public void albumAdded(AlbumListEvent ae) {
        
        // New albums go in at index 0 under the library node, so the newest album appears first.
        addAlbumToMediaSourcePane(ae.getAlbum());
        
    }

    /* (non-Javadoc)
     * @see com.pelnono.programs.photolibrary.AlbumListListener#albumRemoved(com.pelnono.programs.photolibrary.AlbumListEvent)
     */
    public void albumRemoved(AlbumListEvent ae) {
        
        Album removedAlbum = ae.getAlbum();
        // Identity comparison: when the album on display is removed, the view is first sent back
        // to the library container.
        if (removedAlbum == getCurrentAlbum()) {
        	switchToLibraryContainer();
        }
        AlbumMediaContainer albumContainerToRemove = null;
        // Scans the library node's children, casting each to AlbumMediaContainer, and breaks at
        // the one whose album is the removed Album object.
        Enumeration albumContainersEnum =
            getLibraryContainer().children();
        while (albumContainersEnum.hasMoreElements()) {
            albumContainerToRemove = (AlbumMediaContainer)
                albumContainersEnum.nextElement();
            if (albumContainerToRemove.getAlbum() == removedAlbum) {
                break;
            }
        }
        // Removal goes through the DefaultTreeModel so the tree gets the node-removed event and
        // repaints.
        if (albumContainerToRemove != null) {
            ((DefaultTreeModel)
                getMediaSourcePane().getTree().getModel()).
                    removeNodeFromParent(albumContainerToRemove);
        }
        
    }
    
    /**
     * Adds an Album to the MediaSourcePane.
     * @param albumToAdd 
     */
    protected void addAlbumToMediaSourcePane (Album albumToAdd) {
        
        // Index 0 puts the album first among the library node's children.
        addAlbumToMediaSourcePane(albumToAdd, 0);
        
    }

    /**
     * Adds an Album to the MediaSourcePane.
     * @param albumToAdd 
     * @param index 
     */
    protected void addAlbumToMediaSourcePane (Album albumToAdd, int index) {
        
        // Wraps the album in a tree node whose selection listener makes it the current container,
        // then inserts that node under the library node at the given index.
        log.debug("Adding album to source pane: " +
                  albumToAdd.getTitle());
        AlbumMediaContainer albumMediaContainer = 
            new AlbumMediaContainer(albumToAdd);
        albumMediaContainer.setContainerSelectedListener(
                new ContainerSelectedListener() {
                    public void containerSelectionStart(
                        MediaContainer container) {
                        
                    }
                        
                    // Runs when the album node is chosen, in this order: album toolbar,
                    // album-specific empty message, current album set, album loaded or verified,
                    // then the album's photo list becomes the library's current list.
                    public void containerSelected(MediaContainer container) {
                        
                        log.debug("Selected album container:  " +
                            ((AlbumMediaContainer) container).getName());
                        showAlbumToolBar();
                        setEmptyTableMessage(
                            photoLibrary.getMessage("PhotoBrowser.EmptyAlbum"));
                        Album selectedAlbum =
                            ((AlbumMediaContainer) container).getAlbum();
                        setCurrentAlbum(selectedAlbum);
                        // A loaded album only has its photos verified; an unloaded one is loaded
                        // first, so getAlbumPhotoList below reads a filled list.
                        if (selectedAlbum.isLoaded()) {
                            selectedAlbum.verifyAlbumPhotos();
                        } else {
                            selectedAlbum.load();
                        }
                        List selectedAlbumPhotoList =
                            selectedAlbum.getAlbumPhotoList();
                        
                        // After this replacement, getDisplayPhotoList, and so the table model,
                        // reads the album's list.
                        PhotoBrowserPanel.this.photoLibrary.
                            replaceCurrentPhotoList (selectedAlbumPhotoList,
                                                     false);
                        
                    }
                }
        );
        // Arguments are the parent, the new child and the position among the parent's children.
        getMediaSourcePane().addNodeToTree(getLibraryContainer(),
            albumMediaContainer, index);
    }

    /* (non-Javadoc)
     * @see java.awt.Component#requestFocus()
     */
    public void requestFocus() {

        // Once the table exists, focus goes to it so the arrow keys and Enter reach its handlers;
        // before that the panel itself takes focus.
        if (getPhotoBrowserTable() != null) {
            getPhotoBrowserTable().requestFocus();
        } else {
            super.requestFocus();
        }

    }
    
    /**
     * The single source for the photos shown: the table model, the selection methods and the
     * actions all read through it, and it returns whatever the library currently reports as its
     * photo list.
     */
    protected List getDisplayPhotoList() {
        return photoLibrary.getCurrentPhotoList();
    }

    protected String getEmptyTableMessage() {
        return emptyTableMessage;
    }

    /**
     * @param s
     */
    protected void setEmptyTableMessage(String s) {
        emptyTableMessage = s;
    }
    
	/**
	 * Shows the empty-table text in the message card; the table and its model stay in place and
	 * are reused when photos return.
	 */
	protected void resetPhotoBrowserTable() {

		photoBrowserMessageLabel.setText(getEmptyTableMessage());
		photoBrowserCardPanel.showPanel(MESSAGE_PANEL);
	}

    protected Album getCurrentAlbum() {
        return currentAlbum;
    }
    
    /**
     * @param album
     */
    protected void setCurrentAlbum(Album album) {
        currentAlbum = album;
    }
    
    protected MediaContainer getLibraryContainer() {
        return libraryContainer;
    }
    
    /**
     * Brings the library node into view through the source pane; it is called when the album on
     * display is removed and after the file-not-found dialog.
     */
    protected void switchToLibraryContainer() {
        
        getMediaSourcePane().makeNodeVisible(getLibraryContainer(), true);
        
    }
    
    protected MediaSourcePane getMediaSourcePane() {
        return mediaSourcePane;
    }

    protected void initUI () {

    	// The toolbar panel spans the top. showLibraryToolBar builds the library toolbar right
    	// away, which also sets openPhotoAction before any table is created.
    	toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new PartitionLayout(true, "p", 0));
        this.add(toolBarPanel, BorderLayout.NORTH);
        
        showLibraryToolBar();
        
        selectorPane = new JPanel(new BorderLayout());
        selectorPane.setBackground(Color.WHITE);
        tablePane = new JPanel(new BorderLayout());
        tablePane.setOpaque(true);
        tablePane.setBackground(BACKGROUND_COLOR);
        // The minimum sizes limit how far the split-pane divider can be dragged in each direction.
        selectorPane.setMinimumSize(new Dimension(147, 147));
        tablePane.setMinimumSize(new Dimension(456, 100));
        final JSplitPane splitPane =
            new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                           selectorPane,
                           tablePane);
        
        // Continuous layout resizes the table pane while the divider moves, which fires the pane's
        // resize listener and recomputes the columns.
        splitPane.setContinuousLayout(true);
        splitPane.setDividerSize(8);
        this.add(splitPane, BorderLayout.CENTER);

        // The library node is the tree root. Its listener clears currentAlbum, restores the
        // library toolbar and empty message, and puts the library photo list back as the current
        // list.
        this.libraryContainer = new MediaContainer(
                photoLibrary.getMessage("PhotoBrowser.LibraryContainerName"));
        this.libraryContainer.setNeedsCancellableThread(false);
        ImageIcon libraryIcon = new ImageIcon(photoLibrary.getDesignResource("design/images/photo_lib.png"));
        this.libraryContainer.setLeafIcon(libraryIcon);
        this.libraryContainer.setOpenIcon(libraryIcon);
        this.libraryContainer.setClosedIcon(libraryIcon);
        this.libraryContainer.setContainerSelectedListener(
                new ContainerSelectedListener() {
                    public void containerSelectionStart(
                        MediaContainer container) {
                        
                    }
                        
                    public void containerSelected(MediaContainer container) {
                        
                        log.debug("Selected the library container");
                        showLibraryToolBar();
                        setEmptyTableMessage(
                            photoLibrary.getMessage("PhotoBrowser.EmptyLibrary"));
                        setCurrentAlbum(null);
                        PhotoBrowserPanel.this.photoLibrary.
                            replaceCurrentPhotoList (PhotoBrowserPanel.this.
                                                        photoLibrary.
                                                        getPhotoListManager().
                                                        getLibraryPhotoList(),
                                                     false);
                        
                    }
                }
        );

        // Albums are added in album-list order with increasing indexes, so the tree keeps that
        // order, unlike albumAdded, which inserts at 0. The list's lock is held while iterating
        // over it.
        this.mediaSourcePane = new MediaSourcePane(this.libraryContainer);
        synchronized (this.photoLibrary.getAlbumManager().getAlbumList()) {
            Iterator albumListIter =
                this.photoLibrary.getAlbumManager().getAlbumList().iterator();
            int addIndex = 0;
            while (albumListIter.hasNext()) {
                addAlbumToMediaSourcePane((Album) albumListIter.next(), addIndex);
                addIndex++;
            }
        }
        // Content chosen inside the source pane, as opposed to containers, is passed to a
        // RemotePhotoManager for this library.
        this.mediaSourcePane.setContentSelectionListener(new RemotePhotoManager(this.photoLibrary));
		// Removable drives are offered only on pad platforms, and the root drive only in debug
		// mode; both are filtered by fileTypes.
		if (Env.isPadOS() || Env.isPad3()) {
			this.mediaSourcePane.addRemovableDrives(this.fileTypes);
		}
        if (PhotoLibrary.isDebugMode()) {
			this.mediaSourcePane.addRootDrive(this.fileTypes);
		}
        selectorPane.add(this.mediaSourcePane);
        
        // Starts with the loading text. init's thread or photoListChanged later replaces it with
        // the empty-table message or switches to the table card.
        photoBrowserMessageLabel = new JLabel(
                photoLibrary.getMessage("PhotoBrowser.Loading"));
        photoBrowserMessageLabel.setHorizontalAlignment(JLabel.CENTER);
        photoBrowserMessageLabel.setVerticalAlignment(JLabel.CENTER);
        photoBrowserMessageLabel.setBackground(BACKGROUND_COLOR);

        photoBrowserCardPanel = new PepperCardPanel();
        photoBrowserCardPanel.setBackground(BACKGROUND_COLOR);
        photoBrowserCardPanel.addPanel(photoBrowserMessageLabel, MESSAGE_PANEL);
        
        // Only the message card exists at this point; populatePhotoBrowser adds the table card.
        photoBrowserCardPanel.showPanel(MESSAGE_PANEL);
        getTablePane().add(photoBrowserCardPanel, BorderLayout.CENTER);

        // The listeners are registered last, after the card panel and label exist, because
        // photoListChanged and albumAdded use them.
        photoLibrary.addPhotoListListener(this);
        photoLibrary.getAlbumManager().addAlbumListListener(this);
        
        // The library is the container selected at start, so its empty-table message is the
        // default.
        setEmptyTableMessage(
                photoLibrary.getMessage("PhotoBrowser.EmptyLibrary"));

    }
    
    protected void showLibraryToolBar() {
        
        // The toolbar is built on the calling thread the first time; only the swap is queued.
        if (libraryToolBar == null) {
            libraryToolBar = makeLibraryToolBar();
        }
        /* Swap the toolbar on the event dispatch thread */
        javax.swing.SwingUtilities.invokeLater(new Runnable () {
            public void run () {
                // Removing the old toolbar first keeps at most one in the panel, and invalidate,
                // validate and repaint make the swap appear at once.
                if (toolBarPanel.getComponentCount() > 0) {
                    toolBarPanel.remove(toolBarPanel.getComponent(0));
                }
                toolBarPanel.add(libraryToolBar);
                toolBarPanel.invalidate();
                toolBarPanel.validate();
                toolBarPanel.repaint();
            }
        });
        
    }
        
    protected JToolBar makeLibraryToolBar () {
        
        // Each button wraps an action and gets the same label font, colour and padding (top 5,
        // left 20, bottom 5, right 15). The ButtonGroup lets at most one of the buttons be
        // selected at a time.
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        ButtonGroup buttonGroup = new ButtonGroup();
        IconButton button;
        
        // Stored in fields so the table's double-click and Enter handlers reach the open action.
        this.openPhotoAction = new OpenPhotoAction(this);
        button = new IconButton(this.openPhotoAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Open"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        this.showPhotoAction = new ShowPhotoAction(this);
        button = new IconButton(this.showPhotoAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Edit"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        // Some actions are looked up from the library by name instead of being built here.
        button = new IconButton(photoLibrary.getAction("AddPhotosPopup"), null);
        button.setText(photoLibrary.getMessage("PageBar.AddPhotos"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new NewAlbumAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.NewAlbum"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
                
        button = new IconButton(new AddToAlbumAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.AddToAlbum"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(photoLibrary.getAction("SharePhotosPopup"), null);
        button.setText(photoLibrary.getMessage("PageBar.Share"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(photoLibrary.getAction("Sync"), null);
        button.setText(photoLibrary.getMessage("PageBar.Sync"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
                
        // The delete action is kept in a field as well.
        this.deletePhotosAction = new DeletePhotosAction(this);
        button = new IconButton(this.deletePhotosAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Delete"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new SlideShowAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.SlideShow"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);

        return toolBar;
        
    }
    
    protected void showAlbumToolBar() {
        
        if (albumToolBar == null) {
            albumToolBar = makeAlbumToolBar();
        }
        /* Swap the toolbar on the event dispatch thread */
        javax.swing.SwingUtilities.invokeLater(new Runnable () {
            public void run () {
                if (toolBarPanel.getComponentCount() > 0) {
                    toolBarPanel.remove(toolBarPanel.getComponent(0));
                }
                toolBarPanel.add(albumToolBar);
                toolBarPanel.invalidate();
                toolBarPanel.validate();
                toolBarPanel.repaint();
            }
        });
        
    }
    
    protected JToolBar makeAlbumToolBar () {
        
        // Album toolbar: the same open and edit buttons plus album-specific remove, rename and
        // delete. Building it also replaces openPhotoAction and showPhotoAction.
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        ButtonGroup buttonGroup = new ButtonGroup();
        IconButton button;
        
        this.openPhotoAction = new OpenPhotoAction(this);
        button = new IconButton(this.openPhotoAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Open"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
           
        this.showPhotoAction = new ShowPhotoAction(this);
        button = new IconButton(this.showPhotoAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Edit"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
                
        button = new IconButton(new RemoveFromAlbumAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.RemoveFromAlbum"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(photoLibrary.getAction("SharePhotosPopup"), null);
        button.setText(photoLibrary.getMessage("PageBar.Share"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new SlideShowAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.SlideShow"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new RenameAlbumAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.RenameAlbum"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);

        button = new IconButton(new DeleteAlbumAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.DeleteAlbum"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);

        return toolBar;
        
    }
    
    protected void showRemoteToolBar() {
        
        if (remoteToolBar == null) {
            remoteToolBar = makeRemoteToolBar();
        }
        /* Swap the toolbar on the event dispatch thread */
        javax.swing.SwingUtilities.invokeLater(new Runnable () {
            public void run () {
                if (toolBarPanel.getComponentCount() > 0) {
                    toolBarPanel.remove(toolBarPanel.getComponent(0));
                }
                toolBarPanel.add(remoteToolBar);
                toolBarPanel.invalidate();
                toolBarPanel.validate();
                toolBarPanel.repaint();
            }
        });
        
    }
    
    protected JToolBar makeRemoteToolBar () {
        
        // Remote toolbar: open and slide show only.
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        ButtonGroup buttonGroup = new ButtonGroup();
        IconButton button;
        
        this.openPhotoAction = new OpenPhotoAction(this);
        button = new IconButton(this.openPhotoAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Open"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new SlideShowAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.SlideShow"));
        button.setFont(TOOLBAR_FONT);
        button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
              
        return toolBar;
        
    }

    protected void showFileToolBar() {

        if (fileToolBar == null) {
        	fileToolBar = makeFileToolBar();
        }
        /* Swap the toolbar on the event dispatch thread */
        javax.swing.SwingUtilities.invokeLater(new Runnable () {
            public void run () {
                if (toolBarPanel.getComponentCount() > 0) {
                    toolBarPanel.remove(toolBarPanel.getComponent(0));
                }
                toolBarPanel.add(fileToolBar);
                toolBarPanel.invalidate();
                toolBarPanel.validate();
                toolBarPanel.repaint();
            }
        });

    }

    protected JToolBar makeFileToolBar () {

    	// File toolbar: open and slide show, plus import of the selected photos or of the whole
    	// current list into the library.
    	JToolBar toolBar = new JToolBar();
    	toolBar.setFloatable(false);
        ButtonGroup buttonGroup = new ButtonGroup();
        IconButton button;
        this.openPhotoAction = new OpenPhotoAction(this);
    	button = new IconButton(this.openPhotoAction, null);
        button.setText(photoLibrary.getMessage("PageBar.Open"));
		button.setFont(TOOLBAR_FONT);
		button.setForeground(TOOLBAR_FONT_COLOR);
    	toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new SlideShowAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.SlideShow"));
        button.setFont(TOOLBAR_FONT);
		button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new ImportToLibraryAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.ImportToLibrary"));
		button.setFont(TOOLBAR_FONT);
		button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
        
        button = new IconButton(new ImportAllToLibraryAction(this), null);
        button.setText(photoLibrary.getMessage("PageBar.ImportAllToLibrary"));
		button.setFont(TOOLBAR_FONT);
		button.setForeground(TOOLBAR_FONT_COLOR);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,20,5,15));
        buttonGroup.add(button);
              
        return toolBar;

    }

    protected JPanel makePhotoBrowserTablePanel (int numColumns) {
        
        // Builds a new model and table with the given column count, stores the table in
        // photoBrowserTable and returns a panel holding it in a scroll pane. It must run on the
        // event thread after openPhotoAction is set.
        JPanel tablePanel = new JPanel(new BorderLayout());
        
        photoBrowserTable =
            new PhotoBrowserTable(this, new PhotoBrowserTableModel(this,
                                                                   numColumns));
        photoBrowserTable.setOpaque(true);
        photoBrowserTable.setBackground(BACKGROUND_COLOR);
        photoBrowserTable.setShowGrid(false);
        // Rows are 112 pixels for the 110-pixel cells, and the header is removed because the
        // columns carry no titles.
        photoBrowserTable.setRowHeight(ROW_HEIGHT);
        photoBrowserTable.setTableHeader(null);
        photoBrowserTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
        // The renderer is registered for the Photo class, matching getColumnClass, so every cell
        // is drawn by PhotoCellRenderer.
        photoBrowserTable.setDefaultRenderer(PHOTO_INSTANCE_FOR_CLASS.getClass(),
                new PhotoCellRenderer(this));

        photoBrowserTable.setIntercellSpacing(new Dimension(4,4));
        
        // Tooltips are turned off for the table by taking it out of the shared ToolTipManager.
        ToolTipManager.sharedInstance().unregisterComponent(photoBrowserTable);

        // The column count is fitted to the width, so only vertical scrolling is allowed.
        JScrollPane photoBrowserScrollPane = new JScrollPane(
            photoBrowserTable,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        tablePanel.add(photoBrowserScrollPane, BorderLayout.CENTER);
       
        /* KeyStroke is to handle the enter key */
            photoBrowserTable.registerKeyboardAction (
                openPhotoAction,
                KeyStroke.getKeyStroke
                ((char)KeyEvent.VK_ENTER, 0, false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        return tablePanel;
        
    }
 
    /**
     * @param photoList
     */
    protected void populatePhotoBrowser(final List photoList) {
        
        /* InvokeLater to do this in the swing thread */
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            // Runs on the event thread. The table pane's current width sets the starting column
            // count; a width of 0 gives 0 columns, which the model replaces with its default.
            public void run() {

                int panelWidth = getTablePane().getWidth();                
                int numColumns = calculateNumTableColumns(panelWidth);
                photoBrowserTablePanel =
                    makePhotoBrowserTablePanel(numColumns);
                // The table card is added to the card panel and shown.
                photoBrowserCardPanel.addPanel(photoBrowserTablePanel, TABLE_PANEL);
                photoBrowserCardPanel.showPanel(TABLE_PANEL);
                
                // Each resize recomputes the columns. For example, growing the pane from 700 to
                // 920 pixels changes 700 / 114 = 6 to 920 / 114 = 8 columns, and
                // updateNumTableColumns fires a structure change so the grid re-flows.
                getTablePane().addComponentListener (
                    new ComponentAdapter() {
                        public void componentResized(ComponentEvent evt) {
                            if (getPhotoBrowserTable() != null) {
                                int panelWidth = getTablePane().getWidth();
                                getPhotoBrowserTable().updateNumTableColumns(
                                    calculateNumTableColumns(panelWidth)
                                );
                                getPhotoBrowserTable().requestFocus();
                            }
                        }
                    }
                );
                
                // A new grid with nothing selected gets its last photo selected, which also
                // scrolls to it and sets the range anchor.
                List selectedPhotos = getSelectedPhotos();
                if (selectedPhotos.size() == 0) {
                    selectMostRecentPhoto();
                }
                
                // Re-lays out the panel and hands focus to the table through the requestFocus
                // override.
                invalidate();
                validate();
                requestFocus();

            }
        });
        
    }

	protected void handlePhotoFileNotFound() {

		// The modal dialog is shown on the event thread and returns once dismissed, and only then
		// is the view sent back to the library.
		final Component mainFrame = photoLibrary.getMainFrame();
		SwingUtilities.invokeLater(new Runnable () {
			public void run () {
				
				JOptionPane.showMessageDialog(mainFrame,
					photoLibrary.getMessage("PhotoBrowser.PhotoFileNotFoundDialogBody"),
					photoLibrary.getMessage("PhotoBrowser.PhotoFileNotFoundDialogTitle"),
					JOptionPane.INFORMATION_MESSAGE);
				switchToLibraryContainer();
			}
		});
		
	}

	/**
	 * @param panelWidth
	 * @return the number of columns that fit in the given width
	 */
	protected int calculateNumTableColumns(int panelWidth) {

		// Integer division drops the remainder: 500 / 114 gives 4 columns with 44 pixels left
		// over, and any width under 114 gives 0.
		int numColumns = panelWidth / PHOTO_TABLE_TOTAL_CELL_WIDTH;
		return numColumns;
	}

	/**
	 * @return Returns the selectorPane.
	 */
	protected JPanel getSelectorPane() {
		return selectorPane;
	}

	/**
	 * @return Returns the tablePane.
	 */
	protected JPanel getTablePane() {
		return tablePane;
	}

	protected boolean isLibraryShowing() {

		// The library counts as showing whenever no album is current.
		return getCurrentAlbum() == null;
	}
	
	protected PhotoBrowserTable getPhotoBrowserTable() {

		return photoBrowserTable;
	}

	/**
     * The PhotoBrowserTable is a table that displays photos instead of
     * strings/numbers.
     */
    static class PhotoBrowserTable extends JTable {
		
		/**
		 * Anchor for shift-click and drag ranges, and the starting point for the arrow keys.
		 * selectRange leaves it unchanged, so repeated drags extend from the same photo.
		 */
		private Photo lastSelectedPhoto;
		final PhotoBrowserPanel photoBrowserPanel;
        
        public PhotoBrowserTable (final PhotoBrowserPanel photoBrowserPanel,
                                  TableModel photoBrowserTableModel) {

            super(photoBrowserTableModel);
            this.photoBrowserPanel = photoBrowserPanel;
            // Swing's own selection is replaced with a model that ignores every change; selection
            // lives in each Photo's selected flag, which isCellSelected reads. The class is
            // static, so the inner model is created through the panel passed in.
            setSelectionModel(this.photoBrowserPanel.new NullSelectionModel());
            
            addMouseListener(new MouseAdapter() {
                
                public void mousePressed(MouseEvent evt) {

                    // A press outside any row gives row -1 and so a negative list index;
                    // getPhotoAt catches the exception and returns null, and nothing changes.
                    // Empty cells after the last photo also give null.
                    int clickedRow = rowAtPoint(evt.getPoint());
                    int clickedColumn = columnAtPoint(evt.getPoint());
                    Photo clickedPhoto =
                        (Photo) getModel().getValueAt(
                                    clickedRow, clickedColumn);
                    if (clickedPhoto != null) {
                        // Ctrl toggles one photo, Shift selects from the anchor to this photo, and
                        // a plain press selects only this photo.
                        if (evt.isControlDown()) {
                            if (clickedPhoto.isSelected()) {
                                removeFromSelected(clickedPhoto);
                            } else {
                                addToSelected(clickedPhoto);
                            }
                        } else if (evt.isShiftDown()) {                            
                            selectRange(clickedPhoto);
                        } else {
                            selectOnly(clickedPhoto);
                        }
                    }
                    // The press is consumed even over an empty cell.
                    evt.consume();
                }
                
                public void mouseClicked(MouseEvent evt) {
                    
                    // A double-click opens the selected photo, except on pad platforms; by then
                    // the presses have made the clicked photo the only selection.
                    if (!Env.isPadOS() && !Env.isPad3() &&
                    	(evt.getClickCount() == 2)) {
                        PhotoBrowserTable.this.photoBrowserPanel.openPhotoAction.actionPerformed(
                            new ActionEvent(evt.getSource(),
                                ActionEvent.ACTION_PERFORMED, ""));
                        evt.consume();
                    }
                    
                }
                
            });
            
            // do drag selects for mouse
            addMouseMotionListener(new MouseMotionAdapter() {
                
                public void mouseDragged(MouseEvent evt) {
                    
                    // Dragging extends a range from the anchor to the photo under the pointer;
                    // dragging over empty space changes nothing.
                    int row = rowAtPoint(evt.getPoint());
                    int column = columnAtPoint(evt.getPoint());
                    Photo draggedPhoto = (Photo) getModel().getValueAt(row, column);
                    if (draggedPhoto != null) {
                        selectRange(draggedPhoto);                        
                    }
                    
                }
                
            });
            
            // key listener for arrow press            
            addKeyListener(new KeyAdapter() {
                
                public void keyPressed(KeyEvent evt) {
                    
                    boolean handledKey = true;
                    int keyCode = evt.getKeyCode();
                    // Moves through the flat list: right and left step by one, down and up by a
                    // whole row. With 6 columns, down from index 8 goes to 14, and right from 5
                    // goes to 6, the first cell of the next row.
                    switch (keyCode) {
                        case KeyEvent.VK_RIGHT:
                            selectRelative(1, evt);
                            break;
                        case KeyEvent.VK_LEFT:
                            selectRelative(-1, evt);
                            break;
                        case KeyEvent.VK_DOWN:
                            selectRelative(getModel().getColumnCount(), evt);
                            break;
                        case KeyEvent.VK_UP:
                            selectRelative(-getModel().getColumnCount(), evt);
                            break;
                        default:
                            handledKey = false;
                    }
                    // Only the arrow keys are consumed, so other keys, Enter among them, can still
                    // reach the table's key bindings.
                    if (handledKey) {
                        evt.consume();
                    }
                    
                }
                
            });
            
        }

        /**
         * Returns the cell at row/col selected (true) or not (false)
         */
        public boolean isCellSelected (int row, int column) {
            
            // JTable calls this for each cell it paints and passes the result to the renderer as
            // isSelected; empty cells are never selected.
            Photo photo = (Photo) getModel().getValueAt(row, column); 
            return (photo != null) ? photo.isSelected() : false;
            
        }
        
        public List getSelectedPhotos() {
            
            // Results come in display-list order, not click order, so callers that take the last
            // element get the selected photo furthest down the grid.
            List selectedPhotos = new ArrayList();
            List displayPhotoList =
            	this.photoBrowserPanel.getDisplayPhotoList();
            // Holds the display list's lock while iterating, as deselectAll and selectAll do.
            synchronized (displayPhotoList) {
                Iterator displayPhotoListIter = displayPhotoList.iterator();
                while (displayPhotoListIter.hasNext()) {
                    Photo photo = (Photo) displayPhotoListIter.next();
                    if (photo.isSelected()) {
                        selectedPhotos.add(photo);
                    }
                }
            }
            
            return selectedPhotos;
        }
        
        protected void selectOnly(Photo photoToSelect) {

            // Clears every flag first, then sets one, scrolls to it and makes it the anchor.
            deselectAll();
            photoToSelect.setSelected(true);
            scrollToPhoto(photoToSelect);
            setLastSelectedPhoto(photoToSelect);
            repaint();
            
        }
        
        protected void selectOnly(List photosToSelect) {

            // The list must not be empty: the anchor becomes its last element, and scrolling goes
            // to its first and then its last photo.
            deselectAll();
            Iterator photosToSelectIter = photosToSelect.iterator();
            while (photosToSelectIter.hasNext()) {
                Photo photo = (Photo) photosToSelectIter.next();
                photo.setSelected(true);
            }
            scrollToPhotos(photosToSelect);
            setLastSelectedPhoto((Photo)
                photosToSelect.get(photosToSelect.size()-1));
            repaint();
            
        }
        
        protected void addToSelected(Photo photoToAdd) {

            // Adds to the selection without clearing others; the added photo becomes the new
            // anchor.
            photoToAdd.setSelected(true);
            scrollToPhoto(photoToAdd);
            setLastSelectedPhoto(photoToAdd);
            repaint();
            
        }
        
        protected void removeFromSelected(Photo photoToRemove) {

            photoToRemove.setSelected(false);
            // With the anchor cleared, the next shift-click or drag acts like a plain selectOnly.
            setLastSelectedPhoto(null);
            repaint();
            
        }

        // use the last selected cache
        protected void selectRange(Photo lastPhotoInRange) {
            
           List displayPhotoList =
        	   this.photoBrowserPanel.getDisplayPhotoList();
           // Example: anchor at index 5, shift-click at index 2, so all flags are cleared, then 5,
           // 4, 3 and 2 are selected. An anchor no longer in the list, e.g. after a list swap,
           // falls back to selecting only the target.
           Photo lastSelectedPhoto = getLastSelectedPhoto();
           
           if (lastSelectedPhoto != null && displayPhotoList.contains(lastSelectedPhoto)) {
               
               int startIndex = displayPhotoList.indexOf(lastSelectedPhoto);
               int endIndex = displayPhotoList.indexOf(lastPhotoInRange);
              
               deselectAll();

               int i = 0;
               // Walks down or up from the anchor, so both ends are included whichever direction
               // the range goes.
               if (startIndex >= endIndex) {
                   for (i=startIndex; i>=endIndex; i--) {
                       ((Photo)displayPhotoList.get(i)).setSelected(true);
                   }
               } else {
                   for (i=startIndex; i<=endIndex; i++) {
                       ((Photo)displayPhotoList.get(i)).setSelected(true);
                   }
               }
               
           } else {
               /* no previous selection range, just select range startin with
                * this one
                */
               selectOnly(lastPhotoInRange);
           }

           repaint();

        }

        protected void deselectAll() {

            // Clears every photo in the display list, not only the visible ones.
            synchronized (this.photoBrowserPanel.getDisplayPhotoList()) {
                Iterator displayPhotosIter =
                    this.photoBrowserPanel.getDisplayPhotoList().iterator(); 
                while (displayPhotosIter.hasNext()) {
                    Photo photo = (Photo) displayPhotosIter.next();
                    photo.setSelected(false);
                }
            }
            repaint();
            
        }

        public void selectAll() {

            // Sets every flag and anchors on the first photo; the list must not be empty because
            // get(0) is read.
            synchronized (this.photoBrowserPanel.getDisplayPhotoList()) {
                Iterator displayPhotosIter =
                    this.photoBrowserPanel.
                        getDisplayPhotoList().iterator(); 
                while (displayPhotosIter.hasNext()) {
                    Photo photo = (Photo) displayPhotosIter.next();
                    photo.setSelected(true);
                }
                setLastSelectedPhoto((Photo) this.photoBrowserPanel.
                        getDisplayPhotoList().get(0));
            }
            repaint();
            
        }
        
        // used for arrow key based cell selection
        public void selectRelative (int offset, KeyEvent keyEvent) {

            List displayPhotoList =
            	this.photoBrowserPanel.getDisplayPhotoList();
            Photo lastSelectedPhoto = getLastSelectedPhoto();
            // With no anchor, movement starts from the first photo, so pressing right selects
            // index 1.
            if (lastSelectedPhoto == null) {
                lastSelectedPhoto = (Photo) displayPhotoList.get(0);
            }
            int lastSelectedIndex =
                displayPhotoList.indexOf(lastSelectedPhoto);
            int newIndex = lastSelectedIndex + offset;
            // Moves past either end are ignored: up from index 3 with 6 columns gives -3, and
            // nothing changes.
            if (newIndex >= 0 &&
                newIndex < displayPhotoList.size()) {
                
                Photo newPhoto = (Photo) displayPhotoList.get(newIndex);
                // Ctrl adds the target to the selection; otherwise it becomes the only selection.
                if (keyEvent.isControlDown()) {
                    addToSelected(newPhoto);
                } else {
                    selectOnly(newPhoto);
                }
            }

        }

        /**
         * @return Returns the lastSelectedPhoto.
         */
        public Photo getLastSelectedPhoto() {
            return lastSelectedPhoto;
        }

        /**
         * @param photo The lastSelectedPhoto to set.
         */
        public void setLastSelectedPhoto(Photo photo) {
            this.lastSelectedPhoto = photo;
        }

        protected void scrollToPhoto (Photo selectedPhoto) {

            // Converts the photo's list index to a cell: index 15 with 6 columns is row 2, column
            // 3.
            int photoIndex =
                this.photoBrowserPanel.getDisplayPhotoList().indexOf(selectedPhoto);
            PhotoBrowserTableModel tableModel =
                (PhotoBrowserTableModel) getModel(); 
            int rowIndex = tableModel.getRowForPhotoListIndex(photoIndex);
            int columnIndex = tableModel.getColumnForPhotoListIndex(photoIndex);
            
            // Scrolls only while autoscrolls is on; scrollRectToVisible passes the request up to
            // the enclosing scroll pane.
            if (getAutoscrolls()) {
                Rectangle cellRect =
                    getCellRect (rowIndex,
                                 columnIndex,
                                 false);
                if (cellRect != null) {
                    scrollRectToVisible(cellRect);
                }
            }
            
        }
        
        protected void scrollToPhotos(List selectedPhotos) {

            // Scrolling to the first photo and then the last leaves the last one in view when the
            // range doesn't fit.
            scrollToPhoto((Photo)selectedPhotos.get(0));
            scrollToPhoto((Photo)selectedPhotos.get(selectedPhotos.size()-1));
            
        }
        
        protected void scrollToSelectedPhotos () {
            
            // Does nothing when no photo is selected.
            List theSelectedPhotos = getSelectedPhotos();
            if (theSelectedPhotos.size() > 0) {
                scrollToPhotos(theSelectedPhotos);
            }
            
        }

        protected void updateNumTableColumns(int newNumColumns) {
            
            PhotoBrowserTableModel tableModel = (PhotoBrowserTableModel)
                getModel();
            // Changes the count and fires a structure change, so the table rebuilds its columns
            // and re-reads its rows.
            tableModel.updateColumnCount(newNumColumns);
            
        }
        
    }

    /**
     * The PhotoCellRenderer renders a cell in the PhotoBrowserTable.
     */
    static class PhotoCellRenderer extends DefaultTableCellRenderer {

        /**
         * Both borders pair a one-pixel line with 2 pixels of padding and differ only in colour,
         * so switching between them doesn't shift the thumbnail.
         */
        private Border unselectedBorder;
        private Border selectedBorder;
        private final PhotoBrowserPanel photoBrowserPanel;
    
        public PhotoCellRenderer (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
            this.unselectedBorder =
                BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(PhotoBrowserPanel.BORDER_COLOR),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)
                );
            this.selectedBorder =
                BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(SELECTION_BORDER_COLOR),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)
                );
            // Opaque so the per-cell background colour is actually painted.
            setOpaque(true);
            setBorder(this.unselectedBorder);
            setPreferredSize(new Dimension(PHOTO_TABLE_CELL_WIDTH,
                                           PHOTO_TABLE_CELL_HEIGHT));
            setHorizontalAlignment(CENTER);
        }
        
        public Component getTableCellRendererComponent
            (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
            // Null values are the empty cells after the last photo: no icon and no border, only
            // the table colours.
            if (value == null) {
                setIcon(null);
                setBorder(null);
                super.setForeground(table.getForeground());
                super.setBackground(table.getBackground());
                return this;
            } else {
    
                // The thumbnail icon comes from the photo, and isSelected reflects the Photo flag
                // through PhotoBrowserTable.isCellSelected.
                ImageIcon photoIcon = ((Photo) value).getThumbnailIcon();
                setIcon(photoIcon);
            
                // Selected cells use the selection border and the table's selection colours; the
                // table's selection background is SELECTION_BACKGROUND_COLOR.
                if (isSelected) {
                    setBorder(selectedBorder);
                    super.setForeground(table.getSelectionForeground());
                    super.setBackground(table.getSelectionBackground());
                } else {
                    setBorder(this.unselectedBorder);
                    super.setForeground(table.getForeground());
                    super.setBackground(table.getBackground());
                }
                
            }

            // The same label instance is returned for every cell, so its icon, border and colours
            // are set on each call.
            setFont(table.getFont());

            return this;
            
        }
        
    }

    /**
     * The PhotoBrowserTableModel is the table model that provides the
     * data that is shown in the PhotoBrowserTable.
     */
    static class PhotoBrowserTableModel extends AbstractTableModel {
        
        /**
         * Number of photos per row. setColumnCount never stores less than 1, which keeps the
         * divisions below from dividing by zero.
         */
        private int columnCount;
		private final PhotoBrowserPanel photoBrowserPanel;
 
        public PhotoBrowserTableModel (PhotoBrowserPanel photoBrowserPanel,
                                       int numColumns) {

			this.photoBrowserPanel = photoBrowserPanel;
        	setColumnCount(numColumns);
            
        }
        
        public void setColumnCount(int count) {

            // A count below 1 becomes the platform default: 7 on pad platforms, 6 otherwise.
            if (count < 1) {
                this.columnCount = (Env.isPadOS() || Env.isPad3()) ?
                		DEFAULT_COLUMN_COUNT_PAD : 
                		DEFAULT_COLUMN_COUNT_DESKTOP;
            } else {
                this.columnCount = count;
            }

        }

        public int getColumnCount() {
            
            return this.columnCount;
            
        }
        
        public int getRowCount() {

            // Rows round up: 13 photos in 6 columns give 13 / 6 = 2 full rows plus one partial
            // row, so 3 rows. An empty list gives 0.
            int photoListSize =
                this.photoBrowserPanel.getDisplayPhotoList().size();
            if (photoListSize == 0) {
                return 0;
            }
            int rows = photoListSize / getColumnCount();
            if (photoListSize % getColumnCount() != 0) {
                rows++;
            }
            return rows;
            
        }
        
        public Object getValueAt (int row, int col) {

        	// Returns a Photo, or null for an empty cell.
        	return getPhotoAt(row, col);
            
        }
        
        public void setValueAt (Object aValue,
                                int rowIndex,
        						int columnIndex) {
            // no editing support
        }
                
        public Class getColumnClass (int c) {
            // Every column reports the Photo class, so the table picks PhotoCellRenderer.
            return PHOTO_INSTANCE_FOR_CLASS.getClass();
        }
        
        protected Photo getPhotoAt(int row, int col) {

        	Photo thePhoto = null;

			// An index out of range, either past the last photo in the final row or negative from
			// row -1, is caught and yields null. With 13 photos and 6 columns, row 2 column 1 is
			// index 13, so the result is null.
			try {
				thePhoto = (Photo) this.photoBrowserPanel.
                    getDisplayPhotoList().get(getIndexIntoPhotoListAt(row, col));
			} catch (IndexOutOfBoundsException oobe) {}
        	
			return thePhoto;
			
		}

		protected int getIndexIntoPhotoListAt(int row, int col) {

			// Row-major mapping: row 2, column 3 with 6 columns is 2 * 6 + 3 = 15.
			return (row * getColumnCount()) + col;
			
		}

		protected int getColumnForPhotoListIndex (int photoListIndex) {

			// Inverse of getIndexIntoPhotoListAt: index 15 with 6 columns gives column 15 % 6 = 3
			// and row 15 / 6 = 2.
			return photoListIndex % getColumnCount();
		}

        protected int getRowForPhotoListIndex (int photoListIndex) {

			return photoListIndex / getColumnCount();
            
        }

        protected void photoUpdated (Photo updatedPhoto) {

            // The photo's cached thumbnail is cleared first, then only the cell at its index is
            // repainted; a photo not in the display list (index -1) fires no event.
            updatedPhoto.clearThumbnailIcon();
            int photoIndex =
                this.photoBrowserPanel.getDisplayPhotoList().indexOf(updatedPhoto);
            if (photoIndex != -1) {
                fireTableCellUpdated(getRowForPhotoListIndex(photoIndex),
                                     getColumnForPhotoListIndex(photoIndex));
            }
            
        }
        
        protected void updateColumnCount(int newColumnCount) {
            
            setColumnCount(newColumnCount);
            this.fireTableStructureChanged();
            
        }

    }
    
    /**
     * Selection model that accepts every call and discards it, so JTable keeps no row or column
     * selection of its own; isSelectedIndex is always false and no listeners are stored.
     */
    class NullSelectionModel implements ListSelectionModel{
        public void setSelectionInterval(int index0, int index1) {}
        public void addSelectionInterval(int index0, int index1) {
        }
        public void removeSelectionInterval(int index0, int index1) {
        }
        public int getMinSelectionIndex() { return 1; }
        public int getMaxSelectionIndex() { return 1; }
        public boolean isSelectedIndex(int index) { return false; }
        public int getAnchorSelectionIndex() { return 1; }
        public void setAnchorSelectionIndex(int index) {}
        public int getLeadSelectionIndex() { return 1; }
        public void setLeadSelectionIndex(int index) {}
        public void clearSelection() {}
        public boolean isSelectionEmpty() { return false; }
        public void insertIndexInterval(int index, int length, boolean before) {}
        public void removeIndexInterval(int index0, int index1) {}
        public void setValueIsAdjusting(boolean valueIsAdjusting) {}
        public boolean getValueIsAdjusting() { return false; }
        public void setSelectionMode(int selectionMode) {}
        public int getSelectionMode() { return MULTIPLE_INTERVAL_SELECTION; }
        public void addListSelectionListener(ListSelectionListener x) {}
        public void removeListSelectionListener(ListSelectionListener x) {}
    }

    /**
     * Opens the selected photo in a SlideShow over the whole current photo list, starting at that
     * photo.
     */
    static class OpenPhotoAction extends AbstractAction
    {
        final PhotoBrowserPanel photoBrowserPanel;
        
        OpenPhotoAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {

            List selectedPhotosList =
            	this.photoBrowserPanel.getSelectedPhotos();
            
            if (selectedPhotosList.size() == 0) { return; }
            
            // The last selected photo in display order is the one opened.
            final Photo selectedPhoto =
                (Photo) selectedPhotosList.get(selectedPhotosList.size()-1);
            if (selectedPhoto == null) { return; }
            
            // A missing file shows the not-found dialog, which then returns to the library,
            // instead of opening.
            if (!selectedPhoto.getPhotoFile().exists()) {
                
                this.photoBrowserPanel.handlePhotoFileNotFound();
                return;
                
            }
            
            // The library's running flag is checked and then set here on the event thread, before
            // the worker thread starts, so a second request is refused while a show is running.
            if (this.photoBrowserPanel.photoLibrary.getSlideShowRunning()) {
            	return;
            }
            this.photoBrowserPanel.photoLibrary.setSlideShowRunning(true);
            this.photoBrowserPanel.photoLibrary.getGSP().animate(true, true);            
            this.photoBrowserPanel.photoLibrary.getGSP().writeStatus(
                this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.Opening"));
            
            // The SlideShow is built off the event thread, with false as its third argument and
            // the selected photo's index in the current list as the start.
            Thread t = new Thread() {
                public void run() {
                    new SlideShow(PhotoBrowserPanel.OpenPhotoAction.this.photoBrowserPanel.photoLibrary,
                                  PhotoBrowserPanel.OpenPhotoAction.this.photoBrowserPanel.photoLibrary.getCurrentPhotoList(),
                                  false,
                                  PhotoBrowserPanel.OpenPhotoAction.this.photoBrowserPanel
                                      .photoLibrary.getCurrentPhotoList().indexOf(selectedPhoto));
                }            
            };
            t.start();
            
        }
        
    }

    /**
     * Shows the last selected photo, in display order, in the library panel's photo view; with no
     * selection it does nothing.
     */
    static class ShowPhotoAction extends AbstractAction
    {
        private final PhotoBrowserPanel photoBrowserPanel;
         
        ShowPhotoAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {

            List selectedPhotosList =
            	this.photoBrowserPanel.getSelectedPhotos();

            if (selectedPhotosList.size() == 0) { return; }
            
            Photo selectedPhoto =
                (Photo) selectedPhotosList.get(selectedPhotosList.size()-1);
            if (selectedPhoto == null) { return; }
            
            this.photoBrowserPanel.libraryPanel.showPhotoView(selectedPhoto);
            
        }
    
    }

    /**
     * Starts a slide show whose photos and starting point depend on how many photos are selected.
     */
    static class SlideShowAction extends AbstractAction
    {
        final PhotoBrowserPanel photoBrowserPanel;
         
        SlideShowAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {
        	
            // Nothing happens while a show is running or when the display list is empty.
            if (PhotoBrowserPanel.SlideShowAction.this.
            		photoBrowserPanel.photoLibrary.getSlideShowRunning() ||
            	(this.photoBrowserPanel.getDisplayPhotoList().size() == 0)) {
            	return;
            }

			List selectedPhotosList =
				this.photoBrowserPanel.getSelectedPhotos();
			int numSelectedPhotos = selectedPhotosList.size();
            Photo firstPhotoToDisplay;
			int indexOfFirstPhotoToDisplay = 0;
			final int startingIndex;

			// None selected: play the whole display list from index 0.
			if (numSelectedPhotos == 0) {
            	firstPhotoToDisplay =
                    (Photo) this.photoBrowserPanel.getDisplayPhotoList().
            			get(indexOfFirstPhotoToDisplay);
                // Only the starting photo's file is checked before the show starts.
                if (!firstPhotoToDisplay.getPhotoFile().exists()) {
                    
                    this.photoBrowserPanel.handlePhotoFileNotFound();
                    
                } else {
                
					this.photoBrowserPanel.photoLibrary.setSlideShowRunning(true);
					this.photoBrowserPanel.photoLibrary.getGSP().animate(true, true);
					this.photoBrowserPanel.photoLibrary.getGSP().writeStatus(
						this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.StartingSlideShow"));

                    // The index is copied into the final startingIndex because the anonymous
                    // thread can capture only final locals, and indexOfFirstPhotoToDisplay is
                    // reassigned.
                    startingIndex = indexOfFirstPhotoToDisplay;
					Thread t = new Thread() {
						public void run() {
							new SlideShow(PhotoBrowserPanel.SlideShowAction.this.
								photoBrowserPanel.photoLibrary,
											  PhotoBrowserPanel.SlideShowAction.this.
								photoBrowserPanel.getDisplayPhotoList(),
											  true,
								startingIndex);
						}
					};
                    t.start();
                         
                }

			} else if (numSelectedPhotos == 1) {

				// One selected: play the whole display list, starting at that photo's index;
				// selecting the fourth photo starts at 3.
				indexOfFirstPhotoToDisplay =
					this.photoBrowserPanel.getDisplayPhotoList().
					indexOf((Photo) selectedPhotosList.get(0));
				
				firstPhotoToDisplay =
					(Photo) this.photoBrowserPanel.getDisplayPhotoList().
						get(indexOfFirstPhotoToDisplay);

				if (!firstPhotoToDisplay.getPhotoFile().exists()) {
                    
					this.photoBrowserPanel.handlePhotoFileNotFound();
                    
				} else {

					this.photoBrowserPanel.photoLibrary.setSlideShowRunning(true);
					this.photoBrowserPanel.photoLibrary.getGSP().animate(true, true);
					this.photoBrowserPanel.photoLibrary.getGSP().writeStatus(
						this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.StartingSlideShow"));
					
                    startingIndex = indexOfFirstPhotoToDisplay;
					Thread t = new Thread () {
						public void run() {
							new SlideShow(PhotoBrowserPanel.SlideShowAction.this.
								photoBrowserPanel.photoLibrary,
											  PhotoBrowserPanel.SlideShowAction.this.
											  photoBrowserPanel.getDisplayPhotoList(),
											  true,
								startingIndex);
						}
					};
					t.start();

				}
                
			} else if (numSelectedPhotos > 1) {
				
				// Several selected: play only the selected photos, in display order, starting with
				// the first of them.
				firstPhotoToDisplay =
					(Photo) selectedPhotosList.get(indexOfFirstPhotoToDisplay);
				if (!firstPhotoToDisplay.getPhotoFile().exists()) {
                    
					this.photoBrowserPanel.handlePhotoFileNotFound();
                    
				} else {

                    this.photoBrowserPanel.photoLibrary.setSlideShowRunning(true);
                    this.photoBrowserPanel.photoLibrary.getGSP().animate(true, true);
                    this.photoBrowserPanel.photoLibrary.getGSP().writeStatus(
                        this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.StartingSlideShow"));
                
                    startingIndex = indexOfFirstPhotoToDisplay;
                    Thread t = new Thread() {
                        public void run() {
                            new SlideShow(PhotoBrowserPanel.SlideShowAction.this.
                                photoBrowserPanel.photoLibrary,
                                selectedPhotosList,
                                true,
                                startingIndex);
                        }
                    };
                    t.start();
                    
				}

			}
        }
    }

    static class DeletePhotosAction extends AbstractAction
    {
        
        private final PhotoBrowserPanel photoBrowserPanel;
         
        DeletePhotosAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        /**
         * Deletion is left to the library; an empty selection does nothing.
         */
        public void actionPerformed(ActionEvent event) {

        	List selectedPhotosList =
                this.photoBrowserPanel.getSelectedPhotos();

            if (selectedPhotosList.size() > 0) {
                this.photoBrowserPanel.photoLibrary.deletePhotos(
                    selectedPhotosList);
            }
            
        }
    
    }
    
    protected static class NewAlbumAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;
        
        protected NewAlbumAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {
            
            // showInputDialog returns null on cancel, and both null and an empty title stop here
            // before anything is created.
            String albumTitle = JOptionPane.showInputDialog(
                this.photoBrowserPanel.photoLibrary.getMainFrame(),
                this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.NewAlbumDialogBody"),
                this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.NewAlbumDialogTitle"),
                JOptionPane.PLAIN_MESSAGE);
            if (albumTitle == null || albumTitle.equals("")) {
                return;
            }
            // The album is created through the album manager, then the status line reports its
            // title.
            this.photoBrowserPanel.photoLibrary.getAlbumManager().createNewAlbum(albumTitle);
            this.photoBrowserPanel.photoLibrary.writeStatus(this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.CreatedAlbumStatus", albumTitle));

        }
        
    }
    
    protected static class AddToAlbumAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;
        
        protected AddToAlbumAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        /**
         * Files the selected photos into an album the user picks from a dialog.
         */
        public void actionPerformed(ActionEvent event) {
            
            List selectedPhotosList = this.photoBrowserPanel.getSelectedPhotos();
            if (selectedPhotosList.size() > 0) {
                
                List albumList = this.photoBrowserPanel.photoLibrary.getAlbumManager().getAlbumList();
                // With no albums, the dialog is skipped entirely.
                if (albumList.size() > 0) {
                    Object albums[] = albumList.toArray();
                    // Passing the album array makes showInputDialog show a choice list with the
                    // first album preselected; it returns null on cancel.
                    Object selectedObject = JOptionPane.showInputDialog(
                        this.photoBrowserPanel.photoLibrary.getMainFrame(),
                        this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.AddToAlbumDialogBody"),
                        this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.AddToAlbumDialogTitle"),
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        albums,
                        albums[0]);
                    Album selectedAlbum = (Album) selectedObject;
                    if (selectedAlbum != null) {
                        selectedAlbum.addPhotos(selectedPhotosList);
                        // One photo gets the singular status text with the album title; more
                        // photos get the plural text with the count, e.g. "3", and the title.
                        if(selectedPhotosList.size() == 1) {
                            this.photoBrowserPanel.photoLibrary.writeStatus(this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.AddedToAlbumStatus.Singular", selectedAlbum.getTitle()));
                        } else {
                            this.photoBrowserPanel.photoLibrary.
                            writeStatus(this.photoBrowserPanel.photoLibrary.
                                    getMessageCatalog().getMessage("PhotoBrowser.AddedToAlbumStatus.Plural", String.valueOf(selectedPhotosList.size()), selectedAlbum.getTitle()));
                        }
                    }
                }
            
            }
            
        }
        
    }
    
    protected static class RemoveFromAlbumAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;

        protected RemoveFromAlbumAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {
            
        	List selectedPhotosList =
				this.photoBrowserPanel.getSelectedPhotos();
            if (selectedPhotosList.size() > 0) {
                
                this.photoBrowserPanel.getCurrentAlbum();
                // removePhotos returns the photo to select afterwards. Firing a PhotoListEvent
                // carrying it makes photoListChanged refresh the grid and select that photo.
                Photo photoToSelect = this.photoBrowserPanel.currentAlbum.removePhotos(selectedPhotosList);
                List photoToSelectList = new ArrayList();
                photoToSelectList.add(photoToSelect);
                this.photoBrowserPanel.photoLibrary.firePhotoListChanged(
                    new PhotoListEvent(this.photoBrowserPanel.photoLibrary, photoToSelectList));
                
            }
            
        }
        
    }
        
    protected static class RenameAlbumAction extends AbstractAction {

        private final PhotoBrowserPanel photoBrowserPanel;

        protected RenameAlbumAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {
            
            // Works on the current album. The dialog body includes the old title, and a cancel or
            // an empty title leaves everything unchanged.
            Album albumToRename = this.photoBrowserPanel.getCurrentAlbum();
            String previousName = albumToRename.getTitle();
            String newAlbumTitle = JOptionPane.showInputDialog(
                this.photoBrowserPanel.photoLibrary.getMainFrame(),
                this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.RenameAlbumDialogBody", previousName),
                this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.RenameAlbumDialogTitle"),
                JOptionPane.PLAIN_MESSAGE);
            if (newAlbumTitle == null || newAlbumTitle.equals("")) {
                return;
            }
            albumToRename.setTitle(newAlbumTitle);
            // The album's node is the selected one; the tree is told so it shows the new title.
            ((DefaultTreeModel) this.photoBrowserPanel.getMediaSourcePane().getTree().getModel()).nodeChanged(
                (MediaContainer) this.photoBrowserPanel.getMediaSourcePane().getTree().getLastSelectedPathComponent());
            // The album is saved, then the album manager, after the tree has been told about the
            // new title.
            albumToRename.save();
            this.photoBrowserPanel.photoLibrary.getAlbumManager().save();
            this.photoBrowserPanel.photoLibrary.writeStatus(this.photoBrowserPanel.photoLibrary.getMessage("PhotoBrowser.RenameAlbumStatus", newAlbumTitle));

        }
        
    }

    protected static class DeleteAlbumAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;
        
        protected DeleteAlbumAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {

        	// Erases the current album through the album manager.
        	Album albumToDelete = this.photoBrowserPanel.getCurrentAlbum();
            this.photoBrowserPanel.photoLibrary.getAlbumManager().eraseAlbum(albumToDelete);
            
        }
        
    }
    
    protected static class ImportToLibraryAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;
        
        protected ImportToLibraryAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {

        	List importPhotosList = this.photoBrowserPanel.getSelectedPhotos();
            
            if (importPhotosList.size() > 0) {
                
                // Only the first selected photo's file is checked; then each selected photo's File
                // is collected and handed to importFilePhotos in one call.
                Photo firstPhoto = (Photo) importPhotosList.get(0);
                if (!firstPhoto.getPhotoFile().exists()) {
                    
                    this.photoBrowserPanel.handlePhotoFileNotFound();
                    
                } else {
                
                    List fileList = new ArrayList();
                    Iterator selectedPhotosIter = importPhotosList.iterator();
                    while (selectedPhotosIter.hasNext()) {
                        Photo photoToImport = (Photo) selectedPhotosIter.next();
                        fileList.add(photoToImport.getPhotoFile());
                    }
                    this.photoBrowserPanel.photoLibrary.importFilePhotos(fileList);
                    
                }
            }
            
        }
        
    }

    protected static class ImportAllToLibraryAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;
        
        protected ImportAllToLibraryAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {

        	// Works like ImportToLibraryAction, but over the library's whole current photo list
        	// instead of the selection.
        	List importPhotosList =
				this.photoBrowserPanel.photoLibrary.getCurrentPhotoList();
            
            if (importPhotosList.size() > 0) {
                
                Photo firstPhoto = (Photo) importPhotosList.get(0);
                if (!firstPhoto.getPhotoFile().exists()) {
                    
                    this.photoBrowserPanel.handlePhotoFileNotFound();
                    
                } else {
                
                    List fileList = new ArrayList();
                    Iterator selectedPhotosIter = importPhotosList.iterator();
                    while (selectedPhotosIter.hasNext()) {
                        Photo photoToImport = (Photo) selectedPhotosIter.next();
                        fileList.add(photoToImport.getPhotoFile());
                    }
                    this.photoBrowserPanel.photoLibrary.importFilePhotos(fileList);
                    
                }
            }
            
        }
        
    }

    protected static class PlaceholderAction extends AbstractAction {
        
        private final PhotoBrowserPanel photoBrowserPanel;
        
        protected PlaceholderAction (PhotoBrowserPanel photoBrowserPanel) {
            this.photoBrowserPanel = photoBrowserPanel;
        }
        
        public void actionPerformed(ActionEvent event) {
            // Logs the call at info level and shows a fixed information dialog over the main
            // frame.
            PhotoBrowserPanel.log.info("Called the PlaceholderAction");
        	JOptionPane.showMessageDialog(this.photoBrowserPanel.photoLibrary.getMainFrame(),
				"This feature is coming soon.",
				"Stay Tuned",
				JOptionPane.INFORMATION_MESSAGE);
            
        }
        
    }
        
}
