package com.pelnono.programs.photolibrary;

import com.pelnono.platform.util.GUIDGenerator;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A photo album. The actual photos in an album are not
 * loaded from its album file until they are first needed.
 */
public class Album {
  public static final String ALBUM_ELT = "album";
  public static final String ALBUM_ID_ATTR = "albumId";
  public static final String DATE_CREATED_ATTR = "dateCreated";
  public static final String TITLE_ELT = "title";
  public static final String DESCRIPTION_ELT = "description";
  public static final String ALBUM_PHOTOS_ELT = "albumPhotos";
  public static final String TITLE_ATTR = "title";
  
  private String albumId;
  private Date dateCreated;
  private String title = "";
  private String description = "";
  /**
   * Synchronized so toElement() and verifyAlbumPhotos() can lock it while iterating. It is filled
   * lazily by load(), so read it through getAlbumPhotoList() unless the album is already loaded.
   */
  private List albumPhotoList = Collections.synchronizedList(new ArrayList());
  private File albumFile;
  /**
   * Photos found in this list are left out on load and removed on verify. Matching uses
   * Photo.equals.
   */
  private List theDeletedPhotoList;
  
  /**
   * False until the album file has been read. Getters that need file data call load() while it is
   * false.
   */
  private boolean loaded = false;
  
  /** Numbers each save so that writer threads write one at a time and never an older snapshot. */
  private final Object saveLock = new Object();
  private final Object writeLock = new Object();
  private long saveCount = 0;
  private long writtenCount = 0;
  
  protected static final String ALBUM_FILE_PREFIX = "album-";
  private static final String XML_FILE_SUFFIX = ".xml";
  
  protected static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
  protected static SimpleDateFormat dateFormat = 
    new SimpleDateFormat(DATE_FORMAT_STRING);
  
  /**
   * Orders albums by title, case-sensitively. Albums with equal ids compare as 0 first; otherwise
   * both titles must be non-null or compareTo throws.
   */
  protected static final Comparator albumTitleComparator = new Comparator() {
    public int compare(Object album1, Object album2) {
      if (album1.equals(album2))
        return 0;
      String title1 = ((Album)album1).getTitle();
      String title2 = ((Album)album2).getTitle();
      return title1.compareTo(title2);  
    }
  };

  static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
  
  /**
   * Used when creating a brand new album.
   * @param theDeletedPhotoList the list of deleted photos
   * @param title the title of the new album.
   */
  public Album(List theDeletedPhotoList, String title) {
    this.theDeletedPhotoList = theDeletedPhotoList;
    this.title = title;
    albumId = GUIDGenerator.generateGUID();
    dateCreated = new Date(System.currentTimeMillis());
    albumFile = 
      new File(PhotoLibrary.getAlbumsDir(), generateAlbumFileName(albumId));
    // An existing file for this id is not overwritten. The album then stays unloaded, so the first
    // getter reads that file instead.
    if (albumFile.exists()) {
      log.error("Album file already exists for new album.");
      return;
    }
    save();
    log.debug("Created new album: "+toString());
    setLoaded(true);
  }

  /**
   * Used when loading albums from the albumlist.xml file.
   * @param theDeletedPhotoList the list of erased photos
   * @param albumListAlbumElt the album element from the 
   * albumList file
   */
  public Album(List theDeletedPhotoList, Element albumListAlbumElt) {
    this.theDeletedPhotoList = theDeletedPhotoList;
    this.albumId = albumListAlbumElt.getAttributeValue(ALBUM_ID_ATTR);
    // Only the id and title come from the album list, and loaded stays false. Description, date
    // and photos are read from the album file on first use, and load() then replaces this title
    // with the one in the file.
    this.title = albumListAlbumElt.getAttributeValue(TITLE_ATTR);
    albumFile = getAlbumFile();
    log.debug("Created album from the album element of the "+
      "album list file: "+title);
    setLoaded(false);
  }
  
  /**
   * Adds photos to this album.  
   * @param photosToAdd a List of photos to add to this album.
   */
  public void addPhotos(List photosToAdd) {
    log.debug("Adding "+photosToAdd.size()+" photos to album: "+getTitle());
    // Load first so the duplicate check also sees the photos stored in the file.
    if (!isLoaded())
      load();
    Iterator photosToAddIter = photosToAdd.iterator();
    while(photosToAddIter.hasNext()) {
      Photo photoToAdd = (Photo)photosToAddIter.next();
      //if the photo is already in the list, the indexOf returns a number != -1
      if (getAlbumPhotoList().indexOf(photoToAdd) == -1)
        getAlbumPhotoList().add(photoToAdd);
    }
    // Every change is persisted at once; save() writes on a background thread.
    save();
  }
  
  /**
   * Removes photos from this album.
   * @param photosToRemove the List of photos to remove 
   * from the current album.
   * @return the photo that should be the selection after
   * the photos are removed.
   */
  public Photo removePhotos(List photosToRemove) {
    log.debug("Removing "+photosToRemove.size()+" photos from album: "+
      getTitle());
    // photosToRemove must be non-empty, and its last entry decides the new selection. Given A B C
    // D, removing B C selects D, removing C D selects B, and removing all four selects nothing.
    Photo lastToDelete = 
      (Photo)photosToRemove.get(photosToRemove.size()-1);
    int lastToDeleteIndex = getAlbumPhotoList().indexOf(lastToDelete);
    Photo photoToSelect = null;
    // If it is not the last photo
    if (lastToDeleteIndex != getAlbumPhotoList().size()-1)
      // Select next photo after last to delete of the photos to delete.
      photoToSelect = 
        (Photo)getAlbumPhotoList().get(
          getAlbumPhotoList().indexOf(lastToDelete)+1);
    Iterator photosToRemoveIter = photosToRemove.iterator();
    while (photosToRemoveIter.hasNext()) {
      Photo photoToRemove = (Photo)photosToRemoveIter.next();
      // Photos that are not in this album are ignored.
      int index = getAlbumPhotoList().indexOf(photoToRemove);
      if (index != -1)
        getAlbumPhotoList().remove(index);
    }
    // When the removed run ended at the list's end, the new last photo is selected. The result is
    // null when the album is now empty.
    if (photoToSelect == null && 
      getAlbumPhotoList().size() != 0)
      // Select last photo.     
      photoToSelect = 
        (Photo)getAlbumPhotoList().get(getAlbumPhotoList().size()-1);
    save();
    return photoToSelect;
  }
  
  protected void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }
  
  protected boolean isLoaded() {
    return loaded;
  }
  
  public String getAlbumId() {
    return albumId;
  }
  
  public Date getDateCreated() {
    if (!isLoaded())
      load();
    return dateCreated;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public String getDescription() {
    if (!isLoaded())
      load();
    return description;
  }
  
  protected List getAlbumPhotoList() {
    if (!isLoaded())
      load();
    return albumPhotoList;
  }
  
  /**
   * Built from the id on first use, in the albums directory.
   */
  protected File getAlbumFile() {
    if (albumFile == null)
      albumFile = 
        new File(PhotoLibrary.getAlbumsDir(), generateAlbumFileName(albumId));
    return albumFile;
  }
  
  /**
   * For albumId abc this gives album-abc.xml.
   */
  protected static String generateAlbumFileName(String albumId) {
    return ALBUM_FILE_PREFIX + albumId + XML_FILE_SUFFIX;
  }
  
  /**
   * Reads the album file and replaces id, date, title, description and photos. A missing or
   * unreadable file leaves the album empty but marked loaded, so later changes are kept.
   */
  public void load() {
    if (dateCreated == null)
      dateCreated = new Date(System.currentTimeMillis());
    // Cleared first so repeated loads never duplicate photos. A missing or unreadable file leaves
    // the list empty.
    albumPhotoList.clear();
    File albumFile = getAlbumFile();
    Document albumDoc = null;
    log.debug("Loading album file: "+albumFile.getAbsolutePath());
    if (!albumFile.exists()) {
      log.error("The album file was not found: "+
        albumFile.getAbsolutePath());
      setLoaded(true);
      return;
    }
    try {
      albumDoc = JDOMUtils.parse(albumFile);
    } catch (IOException ioe) {
      log.error("IOException while loading album file: "+
        albumFile.getAbsolutePath()+", "+ioe.getMessage());
      setLoaded(true);
      return;
    } catch (JDOMException jde) {
      log.error("JDOMException while loading album file: "+
        albumFile.getAbsolutePath()+", "+jde.getMessage());
      setLoaded(true);
      return;
    }
    Element albumElt = albumDoc.getRootElement();
    albumId = albumElt.getAttributeValue(ALBUM_ID_ATTR);
    try {
      // On a parse failure dateCreated keeps its previous value.
      dateCreated = dateFormat.parse(albumElt.getAttributeValue(DATE_CREATED_ATTR));
    } catch (ParseException pe) {
      log.error("ParseException encountered when loading "+
        "dateImported value from album file: "+
        albumElt.getAttributeValue(DATE_CREATED_ATTR)+", "+pe.getMessage());
    }
    title = albumElt.getChildText(TITLE_ELT);
    description = albumElt.getChildText(DESCRIPTION_ELT);
    Element albumPhotosElt = albumElt.getChild(ALBUM_PHOTOS_ELT);
    List photoElts = albumPhotosElt.getChildren("photo");
    Iterator photoEltsIter = photoElts.iterator();
    while (photoEltsIter.hasNext()) {
      Element photoElt = (Element)photoEltsIter.next();
      Photo thePhoto = new Photo(photoElt);
      // Although this photo is a child of an album, 
      // does it have a an Invalid Photo File flag?
      if (thePhoto.isValid()) {
        // We must do two things here.
        // 1. Make sure the file represented by this photo
        //    still exists. Don't add to list if doesn't.
        // 2. Make sure this photo is not in the deletedPhotoList.
        //    Don't add to this list it if it is.
        if (theDeletedPhotoList.indexOf(thePhoto) == -1 &&
          thePhoto.getPhotoFile().exists())
          albumPhotoList.add(thePhoto);
      } else
        // We won't add this photo to this album's photo list
        // because there was a problem loading its xml.
        log.error("Could not load photo element: "+thePhoto.toString());
    } // end while (photoEltsIter.hasNext()) {
    log.debug("Album file loaded");
    // Must be set before save(). toElement() calls getDateCreated(), which would call load() again
    // while loaded is false.
    setLoaded(true);
    // Rewrites the file so that photos dropped above no longer appear in it.
    save();
  }
  
  public void save() {
    final File albumFile = getAlbumFile();
    // The document is built on the calling thread, so it is a snapshot of the album at the time of
    // the call.
    final Document albumDoc = new Document(toElement());
    log.debug("Saving album file: "+albumFile.getAbsolutePath());
    final long saveNumber;
    synchronized(saveLock) {
      saveNumber = ++saveCount;
    }
    // The write runs on its own thread. Callers do not wait for it, and IO errors are only logged.
    Thread t = new Thread() {
      public void run() {
        synchronized(writeLock) {
          if (saveNumber <= writtenCount)
            return;
          writtenCount = saveNumber;
          try {
            BufferedWriter albumWriter = 
              new BufferedWriter(new FileWriter(albumFile));
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            try {
              outputter.output(albumDoc, albumWriter);
            } finally {
              albumWriter.close();
            }
          } catch (IOException ioe) {
            log.error("IOException encountered while writing out album file: "+
              ioe.getMessage());
          }
        }
      }
    };
    t.start();
  }
  
  /**
   * Verifies the integrity of this album's photo list. 
   * Photos that exist in the deleted photo list will
   * be removed. Photos that do not exist on disk will be
   * removed.
   */
  protected void verifyAlbumPhotos() {
    // Iterating a synchronized list needs its lock held by hand.
    synchronized(albumPhotoList) {
      // Removals are collected first because removing from the list while iterating it would throw
      // ConcurrentModificationException.
      List toBeRemovedList = new ArrayList();
      Iterator albumPhotoListIter = albumPhotoList.iterator();
      Photo thePhoto;
      while (albumPhotoListIter.hasNext()) {
        thePhoto = (Photo)albumPhotoListIter.next();
        if (theDeletedPhotoList.indexOf(thePhoto) != -1 ||
            thePhoto.getPhotoFile().exists() == false) {
          toBeRemovedList.add(thePhoto);
          continue;
        }
      }
      Iterator toBeRemovedListIter = toBeRemovedList.iterator();
      while (toBeRemovedListIter.hasNext()) {
        thePhoto = (Photo)toBeRemovedListIter.next();
        albumPhotoList.remove(thePhoto);
      }
    }    
    // Called outside the lock; toElement() takes the lock again while copying the photos.
    save();
  }
  
  protected static Comparator getAlbumTitleComparator() {
    return albumTitleComparator;
  }
  
  /**
   * Albums are equal when their ids match, whatever their titles. indexOf and remove on album
   * lists rely on this.
   */
  public boolean equals(Object obj) {
    if (obj instanceof Album)
      return ((Album)obj).getAlbumId().equals(getAlbumId());
    else
      return false;
  }
  
  /**
   * The title alone, as used in log messages.
   */
  public String toString() {
    return title;
  }
  
  /**
   * Calls getDateCreated() and getDescription(), so an unloaded album is first loaded from its
   * file.
   */
  public Element toElement() {
    Element albumElt = new Element(ALBUM_ELT);
    albumElt.setAttribute(ALBUM_ID_ATTR, this.getAlbumId());
    albumElt.setAttribute(DATE_CREATED_ATTR, 
      dateFormat.format(this.getDateCreated()));
    Element titleElt = new Element(TITLE_ELT);
    titleElt.setText(getTitle());
    albumElt.addContent(titleElt);
    Element descriptionElt = new Element(DESCRIPTION_ELT);
    descriptionElt.setText(getDescription());
    albumElt.addContent(descriptionElt);
    Element albumPhotosElt = new Element(ALBUM_PHOTOS_ELT);
    synchronized(albumPhotoList) {
      Iterator albumPhotoListIter = albumPhotoList.iterator();
      while (albumPhotoListIter.hasNext()) {
        Photo albumPhoto = (Photo)albumPhotoListIter.next();
        Element photoElt = albumPhoto.toElement();
        albumPhotosElt.addContent(photoElt);
      }
    }
    albumElt.addContent(albumPhotosElt);
    return albumElt;
  }
}
