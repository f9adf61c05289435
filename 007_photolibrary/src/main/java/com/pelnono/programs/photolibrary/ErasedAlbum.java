/*
 * Records which album was erased and when, and converts that record to and from an "erasedAlbum"
 * JDOM element with albumId and dateErased attributes. Dates are written and read with
 * Album.dateFormat, so toElement output can be read back by the Element constructor.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.platform.xml.JDOMUtils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class ErasedAlbum {

	public static final String ERASED_ALBUM_ELT = "erasedAlbum";
	public static final String ALBUM_ID_ATTR = "albumId";
	public static final String DATE_ERASED_ATTR = "dateErased";

	protected String albumId;
	protected Date dateErased;

	protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

	/**
	 * Copies only the album id and stamps the current time as the erase date.
	 */
	public ErasedAlbum(Album album) {
		this.albumId = album.getAlbumId();
		this.dateErased = new Date();
	}

	/**
	 * If the date text cannot be parsed, the error is logged and dateErased stays null.
	 */
	public ErasedAlbum(Element erasedAlbumElt) {
		this.albumId = erasedAlbumElt.getAttributeValue(ALBUM_ID_ATTR);
		try {
			this.dateErased = Album.dateFormat.parse(erasedAlbumElt.getAttributeValue(DATE_ERASED_ATTR));
		}
		catch(ParseException pe) {
			log.error("ParseException encountered when loading dateErased value from albumlist: " +
					erasedAlbumElt.getAttributeValue(DATE_ERASED_ATTR) + ", " + pe.getMessage());
		}
	}

	public String getAlbumId() {
		return this.albumId;
	}

	public Date getDateErased() {
		return this.dateErased;
	}

	/**
	 * Returns the XML text of toElement, so logging a record shows the stored form.
	 */
	public String toString() {
		return JDOMUtils.getOutputter(false).outputString(toElement());
	}


	public Element toElement() {
		Element erasedAlbumElt = new Element(ERASED_ALBUM_ELT);
		erasedAlbumElt.setAttribute(ALBUM_ID_ATTR, this.getAlbumId());
		erasedAlbumElt.setAttribute(DATE_ERASED_ATTR, Album.dateFormat.format(this.getDateErased()));
		return erasedAlbumElt;
	}
}
