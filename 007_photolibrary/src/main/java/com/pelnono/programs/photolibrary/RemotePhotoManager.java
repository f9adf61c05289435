package com.pelnono.programs.photolibrary;

import com.pelnono.platform.media.sources.ContainerSelectedListener;
import com.pelnono.platform.media.sources.FileMediaItem;
import com.pelnono.platform.media.sources.MediaContainer;
import com.pelnono.platform.media.sources.URLMediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Called when a user selects a new source in the Photo Library.
 *  If selected source is remote, then need to regenerate photo list on the
 *  fly from this source.
 */
public class RemotePhotoManager implements ContainerSelectedListener {

	private static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
	private PhotoLibrary photoLibrary = null;
	
	
	
	public RemotePhotoManager(PhotoLibrary photoLibrary) {
		this.photoLibrary = photoLibrary;
	}
	
	/**
	 * Empties the shown list and shows the loading message until containerSelected delivers
	 * photos.
	 */
	public void containerSelectionStart(MediaContainer container) {
		photoLibrary.getPhotoBrowserPanel().setEmptyTableMessage(
				photoLibrary.getMessage("PhotoBrowser.Loading"));
		photoLibrary.getPhotoBrowserPanel().photoBrowserMessageLabel
			.setText(photoLibrary.getPhotoBrowserPanel().getEmptyTableMessage());
		photoLibrary.replaceCurrentPhotoList(new ArrayList(), false);		
	}
	
	/**
	 * Synchronized so overlapping selections build their lists one at a time. If the thread is
	 * cancelled at any checkpoint, the shown list is never replaced.
	 */
	public synchronized void containerSelected(MediaContainer container) {		
		Object mediaItem;
		List itemList = container.getMediaItemList();
		log.debug(">> Received item list from getMediaItemList()");

		// Determine if this is a collection of local or remote photos
		boolean containsRemotePhotos = false;
		mediaItem = null;
		if (itemList.size() > 0) {
			mediaItem = itemList.get(0);
			// The first item decides the type for the whole list. Items of the other type fail the
			// cast, are logged, and are skipped.
			containsRemotePhotos = mediaItem instanceof URLMediaItem;
		}
		if (CancellableThread.isThreadCancelled())
			return;

		// Create a list of photos from the given media item list
		if (containsRemotePhotos) {
			photoLibrary.getPhotoBrowserPanel().showRemoteToolBar();
		}
		else {
			photoLibrary.getPhotoBrowserPanel().showFileToolBar();
		}
		List photoList = Collections.synchronizedList(new ArrayList());
		Iterator itr = itemList.iterator();
		while (itr.hasNext()) {
			try {
				if (CancellableThread.isThreadCancelled())
					return;
				
				mediaItem = itr.next();

				// Create a new Photo object on the fly from media item
				if (containsRemotePhotos) {	
					photoList.add(new RemotePhoto((URLMediaItem)mediaItem));
				} 
				else {
					photoList.add(new FilePhoto((FileMediaItem)mediaItem));
				}
			} catch (Exception e) {
				log.error("Error creating new Photo: " + e);
			}
		}

		// An empty result still replaces the list, just with the empty-source message.
		if (photoList.size() == 0) {
			photoLibrary.getPhotoBrowserPanel().setEmptyTableMessage(
					photoLibrary.getMessage("PhotoBrowser.EmptySource"));
		}
		
		if (CancellableThread.isThreadCancelled())
			return;		
		photoLibrary.replaceCurrentPhotoList(photoList, false);
	}

}
