package com.pelnono.programs.photolibrary;

import java.util.EventObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * EventObject that contain albums and
 * are fired off when albums are added to or
 * removed from the album list.
 */
public class AlbumListEvent extends EventObject {
  protected Album album;
  
  protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
  
  /**
   * The AlbumManager that fired the event is its source, reachable through getSource().
   */
  public AlbumListEvent(AlbumManager source, Album album) {
    super(source);
    this.album = album;
  }
  
  /**
   * @return the album that is contained by this album event.
   */
  public Album getAlbum() {
    return album;
  }
}
