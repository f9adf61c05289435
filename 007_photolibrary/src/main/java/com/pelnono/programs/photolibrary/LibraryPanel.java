/*
 * Hosts a photo browser and a single-photo view as two cards in one card panel, and switches
 * between them while sending focus to whichever card is showing. The constructor only sets the
 * layout. initComponent creates the cards, registers the panel with the PhotoLibrary and shows the
 * browser. Until initComponent runs, cardPanel and both card panels are null, and the show and
 * focus methods would throw NullPointerException.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.PepperCardPanel;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.JavaSectionComponent;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LibraryPanel extends JPanel implements JavaSectionComponent{
	 
	/**
	 * These card names are used both when adding the cards and when selecting or testing the
	 * current one.
	 */
	private static final String PHOTO_BROWSER = "photoBrowser";
	private static final String PHOTO_VIEW = "photoView";
	
    private PhotoLibrary photoLibrary;
	private PepperCardPanel cardPanel = null;
	private PhotoBrowserPanel photoBrowserPanel;
	private PhotoViewPanel photoViewPanel;
	
	protected static Log log =
		LogFactory.getLog("com.pelnono.programs.photolibrary");	

	/**
	 *
	 * Creates a new LibraryPanel
	 *
	 */
	public LibraryPanel() {	
	
        setLayout(new BorderLayout());
	}
    
    public void initComponent(AbstractPepperProgram theProg, Properties params) {
        
        this.photoLibrary = (PhotoLibrary)theProg;
        photoLibrary.setLibraryPanel(this);
		cardPanel = new PepperCardPanel();
		this.add(cardPanel, BorderLayout.CENTER);
        photoBrowserPanel = new PhotoBrowserPanel(photoLibrary, this);
        cardPanel.addPanel(photoBrowserPanel, PHOTO_BROWSER);
        // Only the browser gets an init call here. The view panel is loaded later through
        // showPhotoView(Photo).
        photoBrowserPanel.init();
        
        photoViewPanel = new PhotoViewPanel(photoLibrary, this);
        cardPanel.addPanel(photoViewPanel, PHOTO_VIEW);
                
		showPhotoBrowser();
    }
	
	/**
	 * Focus goes to the card that is showing. It falls back to this panel only if neither known
	 * card name is current.
	 */
	public void requestFocus() {
		
		if(isPhotoBrowserSelected()) {
			photoBrowserPanel.requestFocus();
		}
		else if(isPhotoViewSelected()) {
			photoViewPanel.requestFocus();
		}
		else {
			super.requestFocus();
		}
	}
	
	/**
	 * The old photo is cleared before the card switch, so the previous image is not shown while
	 * the new one loads. The toolbar depends on whether the library's browser is in library mode
	 * or album mode.
	 */
	public void showPhotoView(Photo photoToView) {
		
		photoViewPanel.clearPhoto();
		
		cardPanel.showPanel(PHOTO_VIEW);
		if(photoLibrary.getPhotoBrowserPanel().isLibraryShowing()) {
			photoViewPanel.showLibraryToolBar();
		}
		else {
			photoViewPanel.showAlbumToolBar();
		}
		
		photoViewPanel.loadPhoto(photoToView);
		photoViewPanel.requestFocus();
	}

	/**
	 * Switches back to the view card without reloading, so it shows whatever photo was last
	 * loaded.
	 */
	public void showPhotoView() {
		
		cardPanel.showPanel(PHOTO_VIEW);
		photoViewPanel.requestFocus();
	}
	
	public void showPhotoBrowser() {
		
		cardPanel.showPanel(PHOTO_BROWSER);		
		photoBrowserPanel.requestFocus();
	}
	
	protected boolean isPhotoBrowserSelected() {
            
		return cardPanel.getCurrentCardName().equals(PHOTO_BROWSER);
	}
		
	protected boolean isPhotoViewSelected() {
		return cardPanel.getCurrentCardName().equals(PHOTO_VIEW);
	}

}
