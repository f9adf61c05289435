/*
 * A Swing panel that lists the library's deleted photos, with a toolbar to restore the selected
 * ones or erase them all. The platform calls initComponent with the running program. That method
 * stores it as the PhotoLibrary, registers this panel with it and calls init. init builds the
 * toolbar and a card panel that shows a loading message, then fetches the deleted list on a new
 * thread. That thread either shows the empty message or fills the browser and moves focus to its
 * table.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PepperCardPanel;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.JavaSectionComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	GUI panel for showing deleted photos. Most of the behavior is
 *	inherited from PhotoBrowserPanel.
 */
public class DeletedPanel extends PhotoBrowserPanel implements JavaSectionComponent{
	
    /**
     * The message card shows the loading text until the background fetch finishes, and the empty
     * text if the fetched list has no photos.
     */
    protected static final String NO_DELETED_PHOTOS_MESSAGE = "No deleted photos.";
    protected static final String LOADING_DELETED_PHOTOS_MESSAGE = "Loading deleted photos...";
	
	protected static Log log =
		LogFactory.getLog("com.pelnono.programs.photolibrary");
    
    /**
     * Both superclass arguments are null because the library is not known yet. initComponent must
     * set photoLibrary before init runs, since makeToolBar calls photoLibrary.getMessage and would
     * throw NullPointerException on null.
     */
    public DeletedPanel() {
        
        super(null, null);
    }
    
    /**
     * The order matters: photoLibrary is assigned first because initUI and makeToolBar read it
     * during init.
     */
    public void initComponent(AbstractPepperProgram theProg, Properties params) {
        
        this.photoLibrary = (PhotoLibrary)theProg;
        this.photoLibrary.setDeletedPanel(this);
        this.init();
    }
    
    /**
     * The UI is built on the calling thread, but the list is fetched on a new thread, so init
     * returns while the loading message is still showing.
     */
    public void init() {
        
        initUI();
        
        Thread t = new Thread() {
            public void run() {
                List thePhotoList = getDisplayPhotoList();
                // With no deleted photos, only the label text changes, and the card panel stays on
                // the message card.
                if(thePhotoList.size() == 0) {
                	photoBrowserMessageLabel.setText(getEmptyTableMessage());
                }
                else {
                    populatePhotoBrowser(thePhotoList);
                    // The focus request is queued on the event dispatch thread after
                    // populatePhotoBrowser. It is guarded because getPhotoBrowserTable may still
                    // return null.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            if( getPhotoBrowserTable() != null) {
                                getPhotoBrowserTable().requestFocus();
                            }
                        }
                    });
                }
            }
        };
        t.start();
    }
    
    protected String getEmptyTableMessage() {
    	return NO_DELETED_PHOTOS_MESSAGE;
    }
        
     /**
      * Takes the rows from the library's deleted list instead of its main photo list.
      */
     protected List getDisplayPhotoList() {
		return this.photoLibrary.getDeletedPhotoList();
    }
	
	protected void initUI() {
		this.setLayout(new BorderLayout());
		this.setBackground(BACKGROUND_COLOR);
		JToolBar toolBar = makeToolBar();
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new PartitionLayout(true, "p", 0));
		northPanel.add(toolBar);
		this.add(northPanel, java.awt.BorderLayout.NORTH);
		photoBrowserMessageLabel = new JLabel(LOADING_DELETED_PHOTOS_MESSAGE);
		photoBrowserMessageLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		photoBrowserMessageLabel.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
		photoBrowserMessageLabel.setBackground(BACKGROUND_COLOR);
		this.photoBrowserCardPanel = new PepperCardPanel();
		this.photoBrowserCardPanel.setBackground(BACKGROUND_COLOR);
		// The message card is the only card added here, and it is shown first.
		this.photoBrowserCardPanel.addPanel(photoBrowserMessageLabel, "messagePanel");
		this.photoBrowserCardPanel.showPanel("messagePanel");
		this.add(photoBrowserCardPanel, BorderLayout.CENTER);
        // The panel registers as a deleted-list listener only after every component it updates
        // exists.
        this.photoLibrary.addDeletedPhotoListListener(this);
	}
	
	protected JToolBar makeToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		ButtonGroup buttonGroup = new ButtonGroup();
		
		IconButton button = new IconButton(new RestorePhotosAction(this), null);
		button.setText(photoLibrary.getMessage("PageBar.RestoreDeleted"));
		button.setFont(TOOLBAR_FONT);
		button.setForeground(TOOLBAR_FONT_COLOR);
		toolBar.add(button);
		// Only this first button has a 30-pixel left inset, which indents it from the toolbar
		// edge. Later buttons use 20.
		button.setBorder(new EmptyBorder(5, 30, 5, 20));
		buttonGroup.add(button);
		
		button = new IconButton(new EraseAllAction(this), null);
		button.setText(photoLibrary.getMessage("PageBar.EraseAll"));
		button.setFont(TOOLBAR_FONT);
		button.setForeground(TOOLBAR_FONT_COLOR);
		toolBar.add(button);
		button.setBorder(new EmptyBorder(5, 20, 5, 20));
		buttonGroup.add(button);
		
		return toolBar;
	}


	/**
	 * Passes the current selection to PhotoLibrary.restorePhotos. When nothing is selected, the
	 * click does nothing.
	 */
	static class RestorePhotosAction extends AbstractAction {
	
		private final DeletedPanel deletedPanel;
	
		RestorePhotosAction(DeletedPanel deletedPanel) {
			this.deletedPanel = deletedPanel;
		}
	
		public void actionPerformed(ActionEvent evt) {
			List selectedPhotosList = deletedPanel.getSelectedPhotos();
			if (selectedPhotosList.size() > 0) {
				deletedPanel.photoLibrary.restorePhotos(selectedPhotosList);
			}
		}
	
	}
	
	/**
	 * Erases every deleted photo through the library, whatever is selected, with no confirmation
	 * step in this class.
	 */
	static class EraseAllAction extends AbstractAction {
	
		private final DeletedPanel deletedPanel;
	
		EraseAllAction(DeletedPanel deletedPanel) {
			this.deletedPanel = deletedPanel;
		}
	
		public void actionPerformed(ActionEvent evt) {
			deletedPanel.photoLibrary.eraseAllDeletedPhotos();
		}
	
	}

	/**
	 * The panel itself is returned as the table pane.
	 */
	protected JPanel getTablePane() {
		return this;
	}
}
