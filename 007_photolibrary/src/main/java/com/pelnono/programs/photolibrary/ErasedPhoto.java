package com.pelnono.programs.photolibrary;

import com.pelnono.platform.xml.JDOMUtils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * An ErasedPhoto records a photo that has been erased.
 */
public class ErasedPhoto {

	public static final String ERASED_PHOTO_ELT = "erasedPhoto";
	public static final String DATE_CREATED_ATTR = "dateCreated";
	public static final String DATE_IMPORTED_ATTR = "dateImported";
	public static final String DATE_ERASED_ATTR = "dateErased";
	public static final String PHOTO_FILE_NAME_ATTR = "photoFileName";

	protected Date dateCreated;
	protected Date dateImported;
	protected Date dateErased;
	/**
	 * Both constructors overwrite this default. Loading from an element without the attribute
	 * gives null.
	 */
	protected String photoFileName = "";

	protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

	public ErasedPhoto(Photo photo) {
		// Reads the photo's fields directly, except the creation date, which is read through its
		// getter so that a FilePhoto whose creation date has not yet been looked up supplies it.
		photoFileName = photo.photoFileName;
		dateCreated = photo.getDateCreated();
		dateImported = photo.dateImported;
		// The erase time is the moment this object is created.
		dateErased = new Date();
	}

	public ErasedPhoto(Element photoElt) {
		this.photoFileName = photoElt.getAttributeValue(PHOTO_FILE_NAME_ATTR);
		// Each date is parsed on its own. A failure is logged and leaves only that date null, and
		// the remaining dates still load.
		try {
			this.dateCreated = Photo.dateFormat.parse(photoElt.getAttributeValue(DATE_CREATED_ATTR));
		}
		catch(ParseException pe) {
			log.error("ParseException encountered when loading dateCreated value from photolist: " +
					photoElt.getAttributeValue(DATE_CREATED_ATTR) + ", " + pe.getMessage());
		}
		try {
			this.dateImported = Photo.dateFormat.parse(photoElt.getAttributeValue(DATE_IMPORTED_ATTR));
		}
		catch(ParseException pe) {
			log.error("ParseException encountered when loading dateImported value from photolist: " +
					photoElt.getAttributeValue(DATE_IMPORTED_ATTR) + ", " + pe.getMessage());
		}
		try {
			this.dateErased = Photo.dateFormat.parse(photoElt.getAttributeValue(DATE_ERASED_ATTR));
		}
		catch(ParseException pe) {
			log.error("ParseException encountered when loading dateErased value from photolist: " +
					photoElt.getAttributeValue(DATE_ERASED_ATTR) + ", " + pe.getMessage());
		}
	}

	/**
	 * 	Returns the date the photo was erased.
	 *
	 *	@return Returns the value of the dateErased property.
	 */
	public Date getDateErased() {
		return dateErased;
	}

	/**
	 * 	Returns the value of the dateCreated property.
	 * 	The dateCreated property indicates the date that the photograph was taken.
	 *
	 *	@return Returns the value of the dateCreated property.
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * 	Returns the value of the dateImported property.
	 * 	The dateImported property indicates the date that the photo was imported into the photo collection.
	 *
	 *	@return Returns the value of the dateImported property.
	 */
	public Date getDateImported() {
		return dateImported;
	}

	/**
	 * 	Returns the file name of the original photo.
	 *
	 *	@return Returns the file name of the original photo
	 */
	public String getPhotoFileName() {
		return photoFileName;
	}

	/**
	 * 	Returns an XML text representation of the ErasedPhoto object.
	 *
	 * 	@return an XML text representation of the erased photo
	 */
	public String toString() {
		return JDOMUtils.getOutputter(false).outputString(toElement());
	}

	/**
	 * 	Returns a JDOM element representation of the ErasedPhoto object.
	 *
	 * 	@return A JDOM element representation of the erased photo
	 */
	public Element toElement() {
		// Photo.dateFormat is used both here and when parsing, so the written attributes read
		// back.
		Element photoElt = new Element(ERASED_PHOTO_ELT);
		photoElt.setAttribute(DATE_CREATED_ATTR, Photo.dateFormat.format(this.getDateCreated()));
		photoElt.setAttribute(DATE_IMPORTED_ATTR, Photo.dateFormat.format(this.getDateImported()));
		photoElt.setAttribute(DATE_ERASED_ATTR, Photo.dateFormat.format(this.getDateErased()));
		photoElt.setAttribute(PHOTO_FILE_NAME_ATTR, this.getPhotoFileName());
		return photoElt;
	}
}
