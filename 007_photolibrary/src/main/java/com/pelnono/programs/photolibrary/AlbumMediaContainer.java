package com.pelnono.programs.photolibrary;

import com.pelnono.platform.media.sources.MediaContainer;
import com.pelnono.platform.program.ClientManager;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Container used to wrap an album inside a
 * TreeNode that can be shown on the tree component 
 * that represents the albums at the highest level.
 */
public class AlbumMediaContainer 
  extends MediaContainer {
  
  protected Album theAlbum;
  
  protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

  public AlbumMediaContainer(Album theAlbum) {
    // The superclass gets the title only once. getName() and toString() read it again on each
    // call, so a renamed album shows its new title.
    super(theAlbum.getTitle());
    this.theAlbum = theAlbum;
  }
  
  /**
   * @return the album for this container
   */
  public Album getAlbum() {
    return theAlbum;
  }
  
  /**
   * @return the name of this container.  Just the album title
   */
  public String getName() {
    return theAlbum.getTitle();
  }
  
  public String toString() {
    return theAlbum.getTitle();
  }
  
  /**
   * Albums have no child nodes, so the open and closed icons only repeat the leaf icon.
   */
  public boolean isLeaf() {
    return true;
  }
  
  public boolean needsCancellableThread() {
    return false;
  }

  protected static ImageIcon albumIcon = null;
  
  /**
   * One icon is loaded on first use and shared by every album node.
   */
  public Icon getLeafIcon() {
    if (albumIcon == null) {
      albumIcon = new ImageIcon(
          ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().
            getDesignResource("design/images/photo_album1.png"));
    }
  
    return albumIcon;
  }
  
  /**
   * Not used; leaf nodes
   */
  public Icon getOpenIcon() {
    return getLeafIcon();
  }
  
  /**
   * Not used; leaf nodes
   */
  public Icon getClosedIcon() {
    return getLeafIcon();
  }
}
