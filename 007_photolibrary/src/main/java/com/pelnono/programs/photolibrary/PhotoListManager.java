/*
 * Keeps the photo library's in-memory photo lists and moves them to and from the photolist.xml
 * file. Four lists are held: active library photos, photos marked deleted, erased-photo records,
 * and a current list that the UI displays, which starts as the library list and is reset to it
 * after each load. load rebuilds the first three lists from photolist.xml.
 * loadFromPageFrameworkBasedPhotoLibrary converts an older package.xml layout into the same lists,
 * saves them and reports progress to a dialog on the Swing event thread. toElement builds the XML
 * tree that save and toString write out, in the order library, deleted, erased.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class PhotoListManager {
	
	/**
	 * Only package.xml sections whose type attribute equals this value are converted during an
	 * upgrade; the id constant below picks out which of them holds deleted photos.
	 */
	private static final String DEFAULT_TYPE = "default";
	private static final String DELETED_SECTION_ID = "data/Deleted";
	/**
	 * Child element names read from each page element of package.xml: the photo itself and the
	 * page's creation date text.
	 */
	private static final String PAGE_PHOTO_ELT = "photo";
	private static final String CREATION_DATE_EL = "creationDate";
	
	// Store list of photos in the lib
	private List theLibraryPhotoList = Collections.synchronizedList(new ArrayList());
	// Store list of deleted photos in the lib
	private List theDeletedPhotoList = Collections.synchronizedList(new ArrayList());
	// Store list of erased photos
	private List theErasedPhotoList = Collections.synchronizedList(new ArrayList());
    // Store list of photos currently displayed on screen
	private List theCurrentPhotoList = Collections.synchronizedList(new ArrayList());
    
    /**
     * Owning library, used for the main frame that hosts error dialogs and for localized progress
     * messages.
     */
    private PhotoLibrary photoLibrary = null;

    protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
    

    public PhotoListManager(PhotoLibrary photoLibrary) {
        this.photoLibrary = photoLibrary;
        // The current list starts as the very same object as the library list, so until it is
        // replaced, changes made through either reference are seen by both.
        setCurrentPhotoList(theLibraryPhotoList);
    }

    protected List getLibraryPhotoList() { return theLibraryPhotoList; }
    protected List getCurrentPhotoList() { return theCurrentPhotoList; }
    protected List getDeletedPhotoList() { return theDeletedPhotoList; }
    protected List getErasedPhotoList() { return theErasedPhotoList; }
    
    /** 
     * Clear the thumbnail (icon) of a given photo from cache memory.  A new
     * icon is then regenerated from disk when it is viewed next. 
     */
    protected void clearThumbnailForPhoto(Photo photo) {
    		// indexOf relies on Photo.equals, so the instance held in the list is the one cleared,
    		// which may be a different object from the argument.
    		int photoIndex = theLibraryPhotoList.indexOf(photo);
    		if (photoIndex != -1) {
    			Photo photoToClear = (Photo)theLibraryPhotoList.get(photoIndex);
    			if (photoToClear != null)
    				photoToClear.clearThumbnailIcon();
    		}
    }

    /**
     * Replaces the library, deleted and erased lists with the contents of photoListFile and makes
     * the library list current. A missing file returns at once and leaves every list as it was; a
     * parse failure returns after the lists were cleared, so they end up empty while the current
     * list keeps its old reference.
     */
    public void load(File photoListFile) {
    		log.debug("Loading photolist.xml file: " + photoListFile.getAbsolutePath());
    		
    		if (!photoListFile.exists()) {
    			log.info("No photolist.xml file found, this is a new Photo Library");
    			return;
    		}
    		
    	  	// Remove any existing photos in the list
    		theLibraryPhotoList.clear();
    		theDeletedPhotoList.clear();
    		theErasedPhotoList.clear();
    		
    		Document photolistDoc = null;
    		try {
    			photolistDoc = JDOMUtils.parse(photoListFile);
    		} catch (IOException ioe) {
    			log.error("IOException while loading photolist.xml file: " 
    					+ photoListFile.getAbsolutePath() + ", " + ioe.getMessage());
    			return;
    		} catch (JDOMException jde) {
    			log.error("JDOMException while loading photolist.xml file: " 
    					+ photoListFile.getAbsolutePath() + ", " + jde.getMessage());
    			return;
    		}
    		
    		// Each direct child of the root is one entry: elements named erasedPhoto become
    		// ErasedPhoto records, and every other element is read as a Photo.
    		Element photolistElt = photolistDoc.getRootElement(); 
    		List photoElts = photolistElt.getChildren();
    		Iterator photoEltsIter = photoElts.iterator();
    		while (photoEltsIter.hasNext()) {
    			Element elt = (Element)photoEltsIter.next();
    			
    			// determine if it is a photo element or an erased photo element
    			if(elt.getName().equals("erasedPhoto")){
    				ErasedPhoto  erased = new ErasedPhoto(elt);
    				theErasedPhotoList.add(erased);
    				continue;
    			}
    			// This constructor will find the photo's attributes in the given 
    			// Element (photo elt) such as file name(s), thumbnail, title, etc.
    			Photo thePhoto = new Photo(elt);
    			// Invalid photos are logged and dropped; valid ones are routed by their own
    			// deleted flag, which is how the deleted list survives a save and reload.
    			if (thePhoto.isValid()) {
                    if (thePhoto.isDeleted()) theDeletedPhotoList.add(thePhoto);
                    else theLibraryPhotoList.add(thePhoto);
                } else {
    				log.error("Could not load photo element: " + thePhoto.toString());
                }
    		}
    		
    		log.debug("photolist.xml file loaded");
      	  // The current list is pointed back at the library list, dropping any list that was set
      	  // before.
      	  setCurrentPhotoList(theLibraryPhotoList);
    }
    
    /**
     * Upgrades an older package.xml library: each photo page becomes an UpgradePhoto added to the
     * library or deleted list, the result is written to photoListFile, and the library list
     * becomes current. If package.xml is missing or fails to parse, it falls back to
     * load(photoListFile) and returns without saving. The lists are not cleared first, so
     * converted photos are appended to whatever they already hold.
     */
    public void loadFromPageFrameworkBasedPhotoLibrary(PhotoLibrary photoLibrary, 
    												   								 File packageXMLFile, 
    												   								 File photoListFile,
    												   								 ProgressDialog progressDialog) {    		
    		log.debug("Loading package.xml file: " + packageXMLFile.getAbsolutePath());
    		
    		// Steps 1 to 5 mark setup, the per-photo loop then reports 5 to 95, and 100 is sent
    		// only when an error dialog is about to appear.
    		writeProgress(progressDialog, 1);

    		int invalidPhotoCount = 0;
    		try {
	    		if (!packageXMLFile.exists()) {
	    			log.info("No package.xml file found for upgrade, assume this is a new Photo Library");
	    			load(photoListFile);
	    			return;
	    		}
	    		writeProgress(progressDialog, 2);
    		
	    		Document packageXMLDoc = null;
	    		try {
	    			packageXMLDoc = JDOMUtils.parse(packageXMLFile);
	    			writeProgress(progressDialog, 3);
	    		} catch (IOException ioe) {
	    			log.error("IOException while loading package.xml file: " 
	    					+ packageXMLFile.getAbsolutePath() + ", " + ioe.getMessage());
	    			load(photoListFile);
	    			return;
	    		} catch (JDOMException jde) {
	    			log.error("JDOMException while loading package.xml file: " 
	    					+ packageXMLFile.getAbsolutePath() + ", " + jde.getMessage());
	    			load(photoListFile);
	    			return;
	    		}
	    		
	    		// Get a list of sections (a package can contain multiple sections)
	    		Element rootElt = packageXMLDoc.getRootElement();
	    		// getChild returns null when an element is absent, so a package.xml without body
	    		// or packageList throws here. The outer catch handles that case, shows the error
	    		// dialog and still saves the lists.
	    		Element bodyElt = rootElt.getChild("body");
	    		Element packageListElt = bodyElt.getChild("packageList");
	    		List sectionList = packageListElt.getChildren("section");
	    		
	    		// The first pass only counts pages in every section, whatever its type, to size
	    		// the progress range. The second pass converts pages of default-type sections
	    		// only, so progress can stop short of 95 when other sections exist.
	    		int totalPhotos = 0;
	    		Iterator sectionIter = sectionList.iterator();
	    		writeProgress(progressDialog, 3);
	    		while (sectionIter.hasNext()) {
	    			Element section = (Element)sectionIter.next();
	    			List pages = section.getChildren("page");
	    			totalPhotos += pages.size();
	    		}
	    		log.debug("Found total photos in library to be upgraded: " + totalPhotos);
	    		writeProgress(progressDialog, 4);
	    		    		
	    		// Get a list of page elements, one page element resides within a section element
	    		sectionIter = sectionList.iterator();
	    		writeProgress(progressDialog, 5);
	    		int photoIndex = 0;
	    		while (sectionIter.hasNext()) {
	    			Element sectionElt = (Element)sectionIter.next();
	    			// getAttributeValue returns null for a missing attribute, so a section without
	    			// a type or id also ends in the outer catch.
	    			if (sectionElt.getAttributeValue("type").equals(DEFAULT_TYPE)) {
	    				// determine if this is the "deleted" section
	    				boolean inDeletedSection = false;
	    				if (sectionElt.getAttributeValue("id").equals(DELETED_SECTION_ID)) {
	    					inDeletedSection = true;
	    				}
	    		    		
	    				// Get a list of page elements, one page element = one photo element
	    				List pageEltList = sectionElt.getChildren("page");
	    				Iterator pageEltIter = pageEltList.iterator();
	    				while (pageEltIter.hasNext()) {
	    					Element pageElt = (Element)pageEltIter.next();
	    		
	    					// Get creation date for this page
	    					String creationDate = pageElt.getChildText(CREATION_DATE_EL);
	    		    		
	    					// Get photo element within this page element
	    					Element photoElt = pageElt.getChild(PAGE_PHOTO_ELT);
	    			
	    					// This constructor will find the photo's attributes in the given 
	    					// Element (photo elt) such as file name(s), thumbnail, title, etc.
	    					// Note that we use a new UpgradePhoto class to generate the new artifacts.
	    					Photo thePhoto = new UpgradePhoto(photoElt, creationDate, photoLibrary);
	    					// Photos from the deleted section get their flag set here, so save
	    					// writes them as deleted and a later load puts them back in the
	    					// deleted list; invalid photos are only counted, for the dialog below.
	    					if (thePhoto.isValid()) {
	    						if (inDeletedSection) {
	    							thePhoto.setDeleted(true);
	    							theDeletedPhotoList.add(thePhoto);
	    						} else
	    							theLibraryPhotoList.add(thePhoto);
	    					} else {
	    						invalidPhotoCount++;
	    					}
	    					
	    					photoIndex++;
	    					// photoIndex counts every page handled, valid or not, so the bar still
	    					// advances past skipped photos.
	    					writeProgress(progressDialog, calculateProgress(photoIndex, totalPhotos));
	    				}
	    			}
	    		}
	    		
	    		// The dialog is queued on the event thread; the count is copied into a final local
	    		// because the anonymous Runnable can only capture final variables.
	    		if (invalidPhotoCount > 0) {
	    			writeProgress(progressDialog, 100);
	    			final int numBadPhotos = invalidPhotoCount;
	    			final Component mainFrame = photoLibrary.getMainFrame();
	    			SwingUtilities.invokeLater(new Runnable() {
	    				public void run() {
	    					JOptionPane.showMessageDialog(mainFrame, numBadPhotos + " photos could not be imported from your old Photo Library."
	    							+ "\nPlease contact Acme Support for more information.", "Upgrade Error", JOptionPane.ERROR_MESSAGE);
	    				}
	    			});
	    		}
    		} catch (Exception e) {
    			// Any exception not handled above is logged and reported in a dialog, and
    			// execution continues to the save below with whatever the lists hold at that
    			// point.
    			log.error("Exception encountered during upgrade process: " + e.getMessage());
    			e.printStackTrace();
    			writeProgress(progressDialog, 100);
    			final Component mainFrame = photoLibrary.getMainFrame();
    			SwingUtilities.invokeLater(new Runnable() {
    				public void run() {
    					JOptionPane.showMessageDialog(mainFrame, "An error was encountered while upgrading your Photo Library."
    							+ "\nYou may need to sync with your Desktop, or re-import your photos."
    							+ "\nPlease contact Acme Support for more information.", "Upgrade Error", JOptionPane.ERROR_MESSAGE);    					
    				}
    			});
    		}

    		// Saving runs after both the normal and the failed-upgrade paths, so photolist.xml is
    		// written even when some photos were not imported; the early fallbacks to load return
    		// before reaching it.
    		save(photoListFile);
    		setCurrentPhotoList(theLibraryPhotoList);
    }
 	    
    /**
     * Stores the given reference without copying or wrapping it, so the caller's list object
     * itself becomes the displayed list.
     */
    public void setCurrentPhotoList(List newPhotoList) {
    		log.debug("Replacing current photolist with new list of size: " +  newPhotoList.size());
        theCurrentPhotoList = newPhotoList;
    }
    
    /**
     * Overwrites photoListFile with the pretty-printed result of toElement. An IOException is
     * logged and not rethrown, and the writer is closed in finally even if output fails.
     */
    public synchronized void save(File photoListFile) {
    		try {
    	    Document filelistDoc = new Document(toElement());
    	        
    	    BufferedWriter photolistWriter = new BufferedWriter(new FileWriter(photoListFile));
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        try {
          outputter.output(filelistDoc, photolistWriter);
        } finally {
          photolistWriter.close();
        }
    		} catch (IOException ioe) {
    			log.error("IOException encountered while writing out photolist.xml: " + ioe.getMessage());
    		}
    }
    
    public String toString() {
        return JDOMUtils.getOutputter(false).outputString(toElement());
    }
    
    /**
     * Creates a JDOM Element from a PhotoListManager object.
     */
    public Element toElement() {
    		// Each list is iterated inside a block synchronized on that list, as a
    		// synchronizedList wrapper requires for iteration. Elements come out in library,
    		// deleted, erased order, and load tells them apart by element name and deleted flag.
    		Element photolistElt = new Element("photolist");
    	    
    	    synchronized(theLibraryPhotoList) {
        		Iterator photolistIter = theLibraryPhotoList.iterator();
        		while(photolistIter.hasNext()) {
        			Photo thePhoto = (Photo)photolistIter.next();
                    Element photoElt = thePhoto.toElement();
                    photolistElt.addContent(photoElt);
        		}
    	    }
	    
	    synchronized(theDeletedPhotoList) {
        		Iterator deletedIter = theDeletedPhotoList.iterator();
        		while(deletedIter.hasNext()) {
        			Photo thePhoto = (Photo)deletedIter.next();
                    Element photoElt = thePhoto.toElement();
                    photolistElt.addContent(photoElt);
        		}
	    }
    
	    // Move erased photos at the end of the file. 
	    synchronized(theErasedPhotoList) {
	        Iterator erasedIter = theErasedPhotoList.iterator();
    		while(erasedIter.hasNext()) {
    			ErasedPhoto thePhoto = (ErasedPhoto)erasedIter.next();
                Element photoElt = thePhoto.toElement();
                photolistElt.addContent(photoElt);
    		}
	    }
        return photolistElt;
    }
    
    /**
     * Posts the update to the Swing event thread, so it can be called from a worker thread. A null
     * dialog is allowed and is checked inside the posted task; the status text is the number
     * followed by the localized text for UPDATE_COMPLETE_KEY.
     */
    private void writeProgress(final ProgressDialog progressDialog, final int percent) {
    	SwingUtilities.invokeLater(new Runnable() { 
    		public void run() { 
    			if (progressDialog != null) {
    				progressDialog.getProgressBar().setValue(percent);
    				progressDialog.setStatusMessage(percent + photoLibrary.getMessage(UPDATE_COMPLETE_KEY));
    			}
    		}
    	});    	    	
    }
    
    /**
     * Span of the bar given to per-photo progress, between the 5 reached after setup and 95.
     */
    private static final float FLOAT_90 = Float.parseFloat("90.0");
    static final String UPDATE_COMPLETE_KEY = "UpdateDialog.PercentComplete";
    
   /**
    * Maps a photo count into the range 5 to 95: with 3 of 12 photos done, 90 × (3/12) = 22.5,
    * truncated to 22, plus 5 gives 27, and the last photo gives 90 + 5 = 95. It is only reached
    * from inside the page loop, where totalPhotos is at least 1.
    */
   private int calculateProgress(int photoIndex, int totalPhotos) {
    	float indexF = new Integer(photoIndex).floatValue();
    	float totalF = new Integer(totalPhotos).floatValue();
    	float progressF = FLOAT_90 * (indexF / totalF);
    	return new Float(progressF).intValue() + 5;  
    }
}
