package com.pelnono.programs.photolibrary;

import java.util.EventListener;

/**
 * Receives events from the album list
 */
public interface AlbumListListener extends EventListener {
  
  /**
   * Invoked when a new album is added.
   * @param ale the event containing the album that was added
   */
  public void albumAdded(AlbumListEvent ale);
  
  /**
   * Invoked when an album is removed.
   * @param ale the event containing the album that was removed
   */
  public void albumRemoved(AlbumListEvent ale);
  
}
