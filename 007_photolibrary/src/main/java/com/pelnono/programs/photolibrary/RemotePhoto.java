/*
 * Photo built from a URL media item whose image is fetched over the network only when first
 * needed. The constructor picks a JPEG resource URL, derives thumbnail and slide URLs from it, and
 * reserves local file names in the photos directory. The thumbnail and slide files are downloaded
 * on first request and flagged valid only after a successful copy, so a failed download is retried
 * on the next call. Asking for the photo file triggers the slide download, which also copies the
 * slide into it.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.platform.media.sources.URLMediaItem;
import com.pelnono.platform.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Represents a Photo that comes from a remote source.
 */
public class RemotePhoto extends Photo {
	/**
	 * Text of the chosen source URL; it stays null when no URL matches, which makes the
	 * constructor throw.
	 */
	private String resource = null;
	private URL thumbnailUrl = null;
	private URL slideUrl = null;
	private boolean slideFileValid = false;
	private boolean thumbnailFileValid = false;
	private List urlList = null;
	
	/**
	 * Throws when no usable JPEG URL exists, or when the title would put the photo file outside
	 * the photos directory.
	 */
	public RemotePhoto(URLMediaItem mediaItem) throws Exception {
			dateImported = new Date();
		dateCreated = mediaItem.getCreationDate();
		if (dateCreated == null)
			dateCreated = dateImported;
		title = mediaItem.getTitle();
		urlList = mediaItem.getURLs();
		chooseUrl(urlList);
		
		if (resource == null) {
			throw new Exception("Unable to parse URL");
		}
		
		// Only the last path component of the title is used as the file name. The canonical-path
		// check then rejects names such as .. whose resolved parent is not the photos directory.
		photoFile = new File(PhotoLibrary.getPhotosDir(), new File(title).getName());
		File photosDir = photoFile.getParentFile();
		if (photosDir == null
				|| !photosDir.getCanonicalFile().equals(photoFile.getCanonicalFile().getParentFile())) {
			throw new Exception("Invalid photo file name: " + title);
		}
		// An existing file of the same name is not overwritten: FileUtils supplies a new unique
		// name, and the derived thumbnail, slide and original names follow it.
		if (photoFile.exists()) {
			photoFile = FileUtils.generateUniqueFile(photoFile);
			log.debug("Photo file name matches photo previously imported, generating new name: "
					+ photoFile.getName());
		}

		photoFileName = photoFile.getName();
		thumbnailFile = generateThumbnailFile(photoFileName);
		thumbnailFileName = thumbnailFile.getName();
		slideFile = generateSlideFile(photoFileName);
		slideFileName = slideFile.getName();
		originalFile = generateOriginalFile(photoFileName);
		originalFileName = originalFile.getName();
	}
	
	/**
	 * The icon is loaded straight from the thumbnail URL and cached, without writing the thumbnail
	 * file.
	 */
	public ImageIcon getThumbnailIcon() {
		if (thumbnailIcon == null) {
			long start = System.currentTimeMillis();
			thumbnailIcon = new ImageIcon(thumbnailUrl);
			log.debug("Create ImageIcon for " + title + " in "
					+ (System.currentTimeMillis() - start) + " ms.");
		}
		return thumbnailIcon;
	}
	
	/**
	 * {@inheritDoc com.pelnono.programs.photolibrary.Photo#getThumbnailFile()}
	 */
	public File getThumbnailFile() {
		if (!thumbnailFileValid) {
			try{
				createFile(thumbnailFile, thumbnailUrl);
				thumbnailFileValid = true;
			} catch (Exception e) {
				log.error("Error creating thumbnail file for remote photo: " + e);
			}
		}
		return thumbnailFile;
	}
	
	/**
	 * {@inheritDoc com.pelnono.programs.photolibrary.Photo#getSlideFile()}
	 */
	public File getSlideFile() {
		if (!slideFileValid) {
			try{
				// photoFile is filled by copying the downloaded slide, so for remote photos the
				// photo file holds the slide-size image.
				createFile(slideFile, slideUrl);
				// also create the photoFile since we use it in a lot of places
				photoFile.createNewFile();
				FileUtils.copyFile(slideFile, photoFile, 65536);
				slideFileValid = true;
			} catch(Exception e) {
				log.error("Error creating slide file for remote photo: " + e);
			}
		}
		return slideFile;
	}
	
	/**
	 * {@inheritDoc com.pelnono.programs.photolibrary.Photo#getPhotoFile()}
	 */
	public File getPhotoFile() {
		// Makes sure the slide download and the copy into photoFile have been attempted before the
		// file is handed out; if they fail, photoFile is returned anyway.
		if (!slideFileValid)
			getSlideFile();

		return photoFile;
	}
	
	/**
	 * Streams the URL into outFile through 16 KB buffers until read returns -1, closing both
	 * streams in finally blocks.
	 */
	private void createFile(File outFile, URL url) throws Exception {
		long start = System.currentTimeMillis();
		byte[] buffer = new byte[16384];
		int length;
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), 16384);	    			
		try {
			BufferedInputStream in = new BufferedInputStream(url.openStream(), 16384);
			try {
				 while (true) {
				     length = in.read(buffer);
				     if (length < 0)
				    	 break;
				     out.write(buffer, 0, length);
				 }
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
		 log.debug("Create file for " + title + " in "
					+ (System.currentTimeMillis() - start) + " ms.");
	}
	
	// Choose the resource which is in JPEG format
	// and is a size/transformation that we want to use.
	//
	// Note: width and height are hardcoded.
	private void chooseUrl(List urlList) throws Exception {
		// Takes the first URL, in list order, whose text contains format=JPEG, width= and height=.
		// If none matches it only logs, leaving resource null for the constructor to reject.
		Iterator itr = urlList.iterator();
		while (itr.hasNext()) {
			String resText;
			URL url = (URL)itr.next();
			resText = url.toString();
			if (resText.indexOf("format=JPEG") >= 0) {
				if (resText.indexOf("width=") >= 0) {
					if (resText.indexOf("height=") >= 0) {
						resource = resText;
						thumbnailUrl = createUrl(THUMBNAIL_SIZE, THUMBNAIL_SIZE);
						slideUrl = createUrl(SLIDE_SIZE, SLIDE_SIZE);
						return;
					}
				}
			}			
		}
		log.info(title + " not added: could not parse the resource (URL) successfully");
	}
	
	/**
	 * Keeps the resource text up to its first width= and appends new dimensions, so anything after
	 * the original height is dropped. For example, a resource ending
	 * format=JPEG,width=640,height=480 becomes one ending format=JPEG,width=W,height=H for the
	 * requested W and H.
	 */
	private URL createUrl(int width, int height) throws Exception {
        int p = resource.indexOf("width=");
        String res = resource.substring(0, p);
        res += "width=" + width + ",height=" + height;
		return new URL(res);
	}
}
