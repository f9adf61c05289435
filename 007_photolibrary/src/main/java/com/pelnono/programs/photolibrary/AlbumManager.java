package com.pelnono.programs.photolibrary;

import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
 * Manager object for all of the albums.
 * Contains the list of albums for the 
 * photolibrary as well as any relevant
 * album list operations that need to be performed.
 */

public class AlbumManager {
  /**
   * Albumlist.xml file.
   */
  final File albumListFile;
  /**
   * Re-sorted by title whenever an album is created. On load, the order in the file is kept as it
   * is.
   */
  private List theAlbumList = 
    Collections.synchronizedList(new ArrayList());
  /**
   * Erased albums stay listed here and are written to the album list file after the live albums.
   */
  private List theErasedAlbumList =
    Collections.synchronizedList(new ArrayList());
  
  private LightweightEventSupport eventSupportAlbumList = null;
  
  /**
   * Back reference to the photo library.
   */
  private PhotoLibrary photoLibrary;

  static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
  
  //==============================================
  // Constructor
  //==============================================
  
  /**
   * @param photoLibrary back reference to photolibrarymanager
   * @param albumListFile the album list file
   */
  public AlbumManager(
    PhotoLibrary photoLibrary,
    File albumListFile) {
    log.debug("Creating instance of AlbumManager with album list file: "+
        albumListFile.getAbsolutePath());
    this.photoLibrary = photoLibrary;
    eventSupportAlbumList = new LightweightEventSupport();
    this.albumListFile = albumListFile;    
    // Reads the album list at once; each album's own file is read lazily.
    load();
  }

  //==============================================
  // Protected / Package Protected Methods
  //==============================================

  /**
   * Creates a new album from the albumtitle.
   * 
   * @param title the title of the new album.
   */
  protected void createNewAlbum(String title) {
    log.debug("Creating new album with title: "+title);
    Album newAlbum = new Album(photoLibrary.getPhotoListManager().getDeletedPhotoList(), title);
    theAlbumList.add(newAlbum);
    // Re-sorted on every insert so the list stays ordered by title.
    Collections.sort(theAlbumList, Album.getAlbumTitleComparator());
    newAlbum.save();
    // Writes the album list so the new album's id and title are recorded.
    save();
    // Listeners are told only after both writes have been started.
    fireAlbumAdded(new AlbumListEvent(this, newAlbum));
  }
  
  /**
   * Removes album from album list
   * 
   * @param albumToErase the album to remove from the album list.
   */
  protected void eraseAlbum(Album albumToErase) {
    log.debug("Erasing album with albumId: "+albumToErase.getAlbumId());
    // Wrapped before removal; the erased entry is kept and saved in the album list.
    ErasedAlbum theErasedAlbum = new ErasedAlbum(albumToErase);
    // Removal matches by album id.
    theAlbumList.remove(albumToErase);
    theErasedAlbumList.add(theErasedAlbum);
    File albumFileToDelete = albumToErase.getAlbumFile();
    // If the file cannot be deleted now, the JVM tries again at normal exit.
    if (albumFileToDelete.delete() == false)
      albumFileToDelete.deleteOnExit();
    save();
    fireAlbumRemoved(new AlbumListEvent(this, albumToErase));
  }

  /**
   * @return a list of albums.
   */
  protected List getAlbumList() {
    return theAlbumList;
  }
  
  /**
   * Clears the thumbnail off the photo object
   * in all loaded albums other than the current one.
   * 
   * @param photo the photo object to clear the thumbnail icon on. 
   */
  protected void clearThumbnailForPhoto(Photo photo) {
    //clear thumbnail of photo in all loaded albums
    Album theCurrentAlbum = photoLibrary.getPhotoBrowserPanel().getCurrentAlbum();
    Album theAlbum;
    List theAlbumPhotoList;
    Photo photoToClear;
    int photoIndex;
    // The lock is held for the whole scan, so albums cannot be added or removed mid-iteration.
    synchronized(theAlbumList) {
      Iterator albumlistIter = theAlbumList.iterator();
      while(albumlistIter.hasNext()) {
        theAlbum = (Album)albumlistIter.next();
        // only perform this operation if the album's already loaded
        // plus we don't want to be holding a lock on the 
        // photolibrary widget either.
        if (theAlbum.isLoaded() && !theAlbum.equals(theCurrentAlbum)) {
          theAlbumPhotoList = theAlbum.getAlbumPhotoList();
          // indexOf matches by Photo.equals. The album's own instance is fetched so that its
          // thumbnail is the one cleared.
          photoIndex = theAlbumPhotoList.indexOf(photo);
          if (photoIndex != -1) { 
            photoToClear = (Photo)theAlbumPhotoList.get(photoIndex);
            if (photoToClear != null)
              photoToClear.clearThumbnailIcon();
          }
        }
      }
    }
  }
    
  protected void load() {
    log.debug("Loading album list file: "+
        albumListFile.getAbsolutePath());
    // The albumlist.xml file may or may not exist. 
    if (!albumListFile.exists()) {
      log.debug("No albumlist.xml file found"); 
      // Returns before anything is cleared, so a first run starts with empty lists.
      return;
    }
    Document albumlistDoc = null;
    try {
      albumlistDoc = JDOMUtils.parse(albumListFile);
    } catch (IOException ioe) {
      log.error("IOException while loading album list file: "+
        albumListFile.getAbsolutePath()+", "+ioe.getMessage());
      return;
    } catch (JDOMException jde) {
      log.error("JDOMException while loading album list file: "+
        albumListFile.getAbsolutePath()+", "+jde.getMessage());
      return;
    }
    theAlbumList.clear();
    theErasedAlbumList.clear();
    Element albumlistElt = albumlistDoc.getRootElement();
    Element elt;
    // This list of elements contains both album and erased album elements
    List albumElts = albumlistElt.getChildren();
    Iterator albumEltsIter = albumElts.iterator();
    while (albumEltsIter.hasNext()) {
      elt = (Element)albumEltsIter.next();
      // Children named erasedAlbum become erased entries. Every other child is read as an album,
      // which stays unloaded until first use.
      if (elt.getName().equals("erasedAlbum")) {
        ErasedAlbum erased = new ErasedAlbum(elt);
        theErasedAlbumList.add(erased);
      } else {
        Album theAlbum = new Album(photoLibrary.getPhotoListManager().getDeletedPhotoList(), elt);
        theAlbumList.add(theAlbum);        
      }
    }
    log.debug("albumlist.xml file loaded");
  }
  
  public void save() {
    log.debug("Saving album list file: "+
        albumListFile.getAbsolutePath());
    // Unlike Album.save(), the document is built inside the thread, so it reflects the lists when
    // the thread runs, not when save() was called. IO errors are only logged.
    Thread t = new Thread() {
      public void run() {
        synchronized (AlbumManager.this.albumListFile) {
        try {
          Document filelistDoc = new Document(AlbumManager.this.toElement());
          BufferedWriter albumlistWriter = 
            new BufferedWriter(new FileWriter(AlbumManager.this.albumListFile));
          XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
          try {
            outputter.output(filelistDoc, albumlistWriter);
          } finally {
            albumlistWriter.close();
          }
        } catch (IOException ioe) {
          log.error("IOException encountered while writing out "+
            "albumlist.xml: "+ioe.getMessage());
        }      
        }
      }
    };
    t.start();
  }

  /**
   * Used to notify listeners that album was added.
   * @param ale the album list event.
   */
  protected void fireAlbumAdded(AlbumListEvent ale) {
    // The listener Class is looked up once and cached in albumListListenerClass. The method name
    // must match the one in AlbumListListener.
    eventSupportAlbumList.fireEvent(
      albumListListenerClass == null ? (
        albumListListenerClass = classForName(
          "com.pelnono.programs.photolibrary.AlbumListListener")) : 
          albumListListenerClass, 
      "albumAdded",
      ale);      
  }
  
  /**
   * Used to notify listeners that album was removed.
   * @param ale album list event.
   */
  protected void fireAlbumRemoved(AlbumListEvent ale) {
    eventSupportAlbumList.fireEvent(
      albumListListenerClass == null ? (
        albumListListenerClass = classForName(
          "com.pelnono.programs.photolibrary.AlbumListListener")) : 
          albumListListenerClass, 
      "albumRemoved",
      ale);      
  }

  //==============================================
  // Public Methods
  //==============================================
  
  public void addAlbumListListener(AlbumListListener listener) {
    eventSupportAlbumList.addEventListener(listener);
  }
  
  public void removeAlbumListListener(AlbumListListener listener) {
    eventSupportAlbumList.removeEventListener(listener);
  }
  
  /**
   * Returns the album list XML as a single unformatted string.
   */
  public String toString() {
    return JDOMUtils.getOutputter(false).outputString(toElement());
  }
  
  /**
   * Each album contributes only its id and title; everything else is in its own album file.
   */
  public Element toElement() {
    Element albumlistElt = new Element("albumlist");
    Album theAlbum;
    Element albumElt;
    synchronized(theAlbumList) {
      Iterator albumlistIter = theAlbumList.iterator();
      while(albumlistIter.hasNext()) {
        theAlbum = (Album)albumlistIter.next();
        albumElt = new Element(Album.ALBUM_ELT);
        albumElt.setAttribute(Album.ALBUM_ID_ATTR, theAlbum.getAlbumId());
        albumElt.setAttribute(Album.TITLE_ATTR, theAlbum.getTitle());
        albumlistElt.addContent(albumElt);
      }
    }
    synchronized (theErasedAlbumList) {
      Iterator erasedIter = theErasedAlbumList.iterator();
      while (erasedIter.hasNext()) {
        ErasedAlbum erasedAlbum = (ErasedAlbum)erasedIter.next();
        Element erasedAlbumElt = erasedAlbum.toElement();
        albumlistElt.addContent(erasedAlbumElt);
      }
    }    
    return albumlistElt;
  }
  
  /**
   * Turns the checked ClassNotFoundException into an error, so the fire methods need no try block.
   */
  static Class classForName(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static Class albumListListenerClass;  
}
