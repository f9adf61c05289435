package com.pelnono.programs.photolibrary;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectory;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * This class contains both the library metadata about a photo (e.g. title, description, tags) 
 * as well as the photo's on-disk locations (e.g. photoFile, thumbnailFile, originalFile). 
 * <p/>
 * This class is responsible for checking metadata information embedded in the photo and
 * importing that info into the library (e.g. date created).
 */
public class Photo {

    /** The element name that identifies a photo within the photoProps XML file. */
    public static final String PHOTO_ELT = "photo";
    
    /** The name of the date imported attribute within the photo element. */
    public static final String DATE_IMPORTED_ATTR = "dateImported";

    /** The name of the deleted attribute within the photo element. */
    public static final String DELETED_ATTR = "deleted";
    
    /** The name of the title element within the photo properties. */
    public static final String TITLE_ELT = "title";

    /** The name of the description element within the photo properties. */
    public static final String DESCRIPTION_ELT = "description";

    /** The name of the dateCreated element within the photo properties. */
    public static final String DATE_CREATED_ELT = "dateCreated";

    /** The name of the photoFileName element within the photo properties. */
    public static final String PHOTO_FILE_NAME_ELT = "photoFileName";

    /** The name of the thumbnailFileName element within the photo properties. */
    public static final String THUMBNAIL_FILE_NAME_ELT = "thumbnailFileName";

    /** The name of the slideFileName element within the photo properties. */
    public static final String SLIDE_FILE_NAME_ELT = "slideFileName";

    /** The name of the originalFileName element within the photo properties. */
    public static final String ORIGINAL_FILE_NAME_ELT = "originalFileName";
    
    /** The name of the tags element within the photo properties. */
    public static final String TAGS_ELT = "tags";
    
    /** The name of the tag element within the photo properties. */
    public static final String TAG_ELT = "tag";
    
    /** 
     * This value is added to the file name when generating new thumbnail names, 
     * so that the thumbnail file names will not collide with the photo file names. 
     */
    protected static final String THUMBNAIL_SUFFIX = "-THUMB";
    
    /** The size, in pixels, used to generate photo thumbnails.  Represents the longest dimension. */
    protected static final int THUMBNAIL_SIZE = 100;

    /** 
     * This value is added to the file name when generating temporary file names, 
     * so that the temporary file names will not collide with the photo file names. 
     * <p> 
     * A temporary file is used in one specific case: thumbnail generation.
     */
    protected static final String TEMP_SUFFIX = "-TEMP";

    /** 
     * This value is added to the file name when generating slide names, so that the 
     * original file names will not collide with the slide file names.
     */
    protected static final String SLIDE_SUFFIX = "-SLIDE";

    /** The size, in pixels, used to generate slide images.  Represents the longest dimension. */
    protected static final int SLIDE_SIZE = 800;
    
    /** 
     * This value is added to the file name when generating original file names, so that the 
     * original files will not collide with file names of other photos.
     */
    public static final String ORIGINAL_SUFFIX = "-ORIGINAL";

    /** 
     * Photo thumbnail anchor element, represents the anchor that wraps a thumbnail image 
     * to link to a larger image.
     */
    protected static final String PAGE_PATH_EL = "path";

    /** Photo thumbnail element, represents a thumbnail image. */
    protected static final String PAGE_THUMBNAIL_EL = "thumbnail";
    
    /** The true string value, used in toElement() to convert boolean attributes to strings. */
    public static final String TRUE = "true";

    /** The false string value, used in toElement() to convert boolean attributes to strings. */
    public static final String FALSE = "false";

    /** The date format string used for the dateCreated and dateImported attributes. */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";


    /** The title of the photo. */
    protected String title = "";

    /** Photo description. */
    protected String description = "";

    /** Date that the photo was imported into the library. */
    protected Date dateImported;

    /** A value of true indicates that the photo has been marked as deleted. False by default. */
    protected boolean deleted = false;

    /** Date that the photo was created.  Generated internally, this value can not be configured. */
    protected Date dateCreated = null;

    /** The name of the photo file. Generated name based on the file name. */
    protected String photoFileName = "";

    /** The name of the thumbnail file. Generated name based on the photo file name. */
    protected String thumbnailFileName = "";

    /** The name of the slide file. Generated name based on the photo file name. */
    protected String slideFileName = "";

    /** The name of the original file copy. Generated name based on the photo file name. */
    protected String originalFileName = "";

    /** The photo file.  A reference to the file that contains the photo data. */
    protected File photoFile;

    /** The thumbnail file.  A reference to the file that contains the thumbnail data. */
    protected File thumbnailFile;

    /** The slide file.  A reference to the file that contains the slide data. */
    protected File slideFile;

    /** The original file.  A reference to the file that contains the original photo data. */
    protected File originalFile;
    
    /** List of String tags.  Tags are used to categorize photos into albums. */
    protected List tags = new ArrayList();


    /** The thumbnail image icon. */
    protected ImageIcon thumbnailIcon = null;

    /** If a photo is invalid, then this flag is set to false. True by default. */
    protected boolean valid = true;

    /** If a photo is selected, then this flag is set to true. False by default. */
    protected boolean selected = false;

    /** Date formatter */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat(Photo.DATE_FORMAT_STRING);
    
    /** Date created comparator */
    protected static final Comparator dateCreatedComparator = new Comparator() {
        // Photos that are equal under equals() compare as 0 first. Otherwise the order depends on
        // creation date alone, so two different photos with the same creation date also compare as
        // 0. Both creation dates must be non-null.
        public int compare(Object photo1, Object photo2)	{
            if (photo1.equals(photo2)) return 0;
            Date dateCreated1 = ((Photo) photo1).getDateCreated();
            Date dateCreated2 = ((Photo) photo2).getDateCreated();
            return dateCreated1.compareTo(dateCreated2);
        }
    };
    

    protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");


    /**
     * Construct a <code>Photo</code> object from the supplied
     * photo element.
     *
     * @param photoElt a <code>photo</code> DOM element from which the properties of 
     * this photo will be populated
     */
    public Photo(Element photoElt) {
        
        // Set from attributes
        try {
            // An unparseable value is only logged, and dateImported stays null.
            this.dateImported = dateFormat.parse(photoElt.getAttributeValue(DATE_IMPORTED_ATTR));
        } catch (ParseException pe) {
            log.error("ParseException encountered when loading "+DATE_IMPORTED_ATTR+" value from photolist: "+
                      photoElt.getAttributeValue(DATE_IMPORTED_ATTR) + ", "+ pe.getMessage());
        }
        // Only the exact lower-case string "true" marks the photo deleted. The attribute must be
        // present, because getAttributeValue returns null for a missing one.
        this.deleted = photoElt.getAttributeValue(DELETED_ATTR).equals(TRUE) ? true : false;

        // Set from element values
        this.title = photoElt.getChildText(TITLE_ELT);
        // getChildText returns null when the child is missing, so title and description can end up
        // null here even though the fields default to an empty string.
        this.description = photoElt.getChildText(DESCRIPTION_ELT);
        try {
            // As with dateImported, an unparseable value is only logged and dateCreated stays
            // null.
            this.dateCreated = dateFormat.parse(photoElt.getChildText(DATE_CREATED_ELT));
        } catch (ParseException pe) {
            log.error("ParseException encountered when loading "+DATE_CREATED_ELT+" value from photolist: "+
                      photoElt.getChildText(DATE_CREATED_ELT) + ", "+ pe.getMessage());
        }
        // Only the names are restored. The File fields stay null, and the getters resolve them
        // against the library directories on first access.
        this.photoFileName = photoElt.getChildText(PHOTO_FILE_NAME_ELT);
        this.thumbnailFileName = photoElt.getChildText(THUMBNAIL_FILE_NAME_ELT);
        this.slideFileName = photoElt.getChildText(SLIDE_FILE_NAME_ELT);
        this.originalFileName = photoElt.getChildText(ORIGINAL_FILE_NAME_ELT);
        
        // Create the tags list
        this.tags = new ArrayList();
        // The tags element must be present even when it has no tags. Tags are kept in document
        // order.
        Element tagsElt = photoElt.getChild(TAGS_ELT);
        List tagElts = tagsElt.getChildren(TAG_ELT);
        Iterator tagEltsIter = tagElts.iterator();
        while (tagEltsIter.hasNext()) {
            this.tags.add(((Element) tagEltsIter.next()).getText()); 
        }
    }
    

    /**
     * Construct a <code>Photo</code> object from the supplied
     * photo file.
     *
     * @param photoFileToImport a <code>File</code> representing the path to the photo 
     * that will be imported.
     */
    public Photo(File photoFileToImport) {

        // Set the date that this photo was imported
        this.dateImported = new Date(System.currentTimeMillis());

        // Copy the photo file into the photos directory
        this.photoFile = new File(PhotoLibrary.getPhotosDir(), photoFileToImport.getName());
        
        // If the file name is already used then use a different unique one
        if (this.photoFile.exists()) 
        {
            // Without this, an earlier import with the same file name would be overwritten in the
            // photos directory.
            this.photoFile = FileUtils.generateUniqueFile(this.photoFile);
            log.debug("Photo file name matches photo previously imported, generating new name: "+this.photoFile.getName());
        }
        
        // Copy the file
        try {
            this.photoFile.createNewFile();
            FileUtils.copyFile(photoFileToImport, this.photoFile, 64*1024);
        }
        catch (Exception ex) { 
            // A failed copy marks the photo invalid, but construction continues, so the remaining
            // names and files are still generated.
            log.error("Error while importing photo: "+
                      photoFileToImport.getAbsolutePath() + ", " + ex.getMessage());
            setValid(false);
        }

        // Set supplied values
        this.title = photoFile.getName();  // Note default title is just the file name
        
        // Try to extract metadata from the photo that may be used to initialize this photo
        Metadata photoMetadata = this.extractPhotoMetadata();

        // Set the creation date
        this.dateCreated = this.getPhotoCreationDate(photoMetadata, this.photoFile);

        // Create the photo file name
        this.photoFileName = photoFile.getName();

        // Generate & create the thumbnail file - must be called AFTER photoFileName has been set
        this.thumbnailFile = generateThumbnailFile(photoFileName);
        // The thumbnail file must be set before createThumbnailFile() runs, because that method
        // writes through getThumbnailFile().
        this.thumbnailFileName = thumbnailFile.getName();
        createThumbnailFile(photoMetadata);

        // Generate & create the slide
        this.slideFile = generateSlideFile(photoFileName);
        // Same ordering for the slide: createSlideFile() checks and writes through getSlideFile().
        this.slideFileName = slideFile.getName();
        createSlideFile();

        // Generate the original file copy name.
        this.originalFile = generateOriginalFile(photoFileName);
        // Only the name is fixed here. No copy exists until archiveOriginal() makes one.
        this.originalFileName = originalFile.getName();
    }


    /**
     * Default constructor, used for internal initialization.
     */
    public Photo() {
    }


    /**
     * Gets the photo title.
     *
     * @return the value of title containing the photo title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the photo description.
     *
     * @return the value of description containing the photo description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the date that the photo was imported to the library.
     *
     * @return the value of date imported.
     */
    public Date getDateImported() {
        return dateImported;
    }


    /**
     * Sets the deleted indicator.
     *
     * @param deleted a value of true indicates that the photo is deleted and should be physically 
     * removed from the library catalog.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Gets the deleted indicator.
     *
     * @return the deleted indicator.  A value of true indicates that the photo is deleted and should 
     * be physically removed from the library catalog.
     */
    public boolean isDeleted() {
        return deleted;
    }


    /**
     * Gets the date that the photo was created.
     *
     * @return the date the picture was taken.
     */
    public Date getDateCreated() {
        return dateCreated;
    }


    /**
     * Gets the name of the file that contains the photo image.
     *
     * @return the name of the photo image file.
     */
    public String getPhotoFileName() {
        return photoFileName;
    }

    /**
     * Gets the name of the file that contains the photo thumbnail image.
     *
     * @return the name of the photo thumbnail image file.
     */
    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    /**
     * Gets the name of the file that contains the photo slide image.
     *
     * @return the name of the photo slide image file.
     */
    public String getSlideFileName() {
        return slideFileName;
    }
    
    /**
     * Gets the name of the file that contains the original photo image.
     *
     * @return the name of the file that contains the photo original image.
     */
    public String getOriginalFileName() {
        return originalFileName;
    }


    /**
     * Gets the photo file for this photo.  The photo file is the full size
     * photo.
     *
     * @return A File object representing the photo image file.
     */
    public File getPhotoFile() {
        // The File is cached after first access, so the path is resolved against the photos
        // directory as it was at that moment. For photos built from XML, this is where the File is
        // first created.
        if (photoFile == null)  {           // If null then initialize on access.
            photoFile = new File(PhotoLibrary.getPhotosDir(),getPhotoFileName());
        }
        return photoFile;
    }


    /**
     * Gets the thumbnail file for this photo.  The thumbnail file is a scaled down version of the
     * photo on which the thumbnail is based.
     *
     * @return A File object representing the thumbnail image file.
     */
    public File getThumbnailFile() {
        if (thumbnailFile == null)  {           // If null then initialize on access.
            thumbnailFile = new File(PhotoLibrary.getThumbnailsDir(), getThumbnailFileName());
        }
        return thumbnailFile;
    }

    /**
     * Gets the slide file for this photo.  The slide file is a scaled down version of the
     * photo on which the slide is based.
     *
     * @return A File object representing the slide image file.
     */
    public File getSlideFile() {
        if (slideFile == null)  {           // If null then initialize on access.
            slideFile = new File(PhotoLibrary.getSlidesDir(), getSlideFileName());
        }
        return slideFile;
    }

    /**
     * Gets the original file for this photo.  An original file is 
     * optionally copied for a photo, and used to undo changes made to
     * the photo.
     *
     * @return A File object representing the original file copy image file.
     */
    public File getOriginalFile() {
        if (originalFile == null)  {           // If null then initialize on access.
            originalFile = new File(PhotoLibrary.getOriginalsDir(), getOriginalFileName());
        }
        return originalFile;
    }
    
    
    /**
     * Gets the list of photo tags.  Tags are used to categorize photos by user defined types.
     * 
     * @return a List<String> of tags
     */
    public List getTags() {
        // Returns the live list, not a copy. Changes made through it stay with the photo and are
        // written by the next toElement().
        return this.tags;
    }

    
    /**
     * Gets the thumbnail image icon.
     *
     * @return A default thumbnail image icon used to display the photo.
     */
    public ImageIcon getThumbnailIcon() {
        if (thumbnailIcon == null)  {           // If null then initialize on access.
            // The icon is cached. clearThumbnailIcon() drops it so that a rewritten thumbnail file
            // gets reloaded.
            thumbnailIcon = new ImageIcon(getThumbnailFile().getAbsolutePath());
        }
        return thumbnailIcon;
    }


    /**
     * Sets the selection status of the photo icon.
     *
     * @param selected a value of true if the photo has been selected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the selection status of the photo icon.
     *
     * @return true if the photo has been selected.
     */
    public boolean isSelected() {
        return this.selected;
    }


    /**
     * Sets the photo as a valid or invalid photo.  If the original photo file can not be imported, or 
     * the thumbnail can not be created, then the photo will be marked as invalid.
     *
     * @param valid a value of true if the photo is valid.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Indicates whether the photo is valid.
     *
     * @return true if the photo is valid.
     */
    public boolean isValid() {
        return this.valid;
    }


    /**
     * Archives the current photoFile to originalFile.
     * 
     * @throws Exception if an error occurs while archive the photo.
     */
    public void archiveOriginal() throws Exception {
        // Copies only when no archive exists yet. Repeated edits therefore keep the first archived
        // version as the point to restore to.
        File archivedOriginalFile = getOriginalFile();
        if (!archivedOriginalFile.exists()) {
            FileUtils.copyFile(getPhotoFile(), archivedOriginalFile, 64*1024);
        }
    }


    /**
     * Restores the original photo from originalFile to photoFile, and deletes originalFile.
     * 
     * @throws Exception if an error occurs while restoring the original photo.
     */
    public void restoreOriginal() throws Exception {
        // Does nothing when there is no archive. A restore removes the archive, so the next
        // archiveOriginal() captures the restored photo afresh.
        File archivedOriginalFile = getOriginalFile();
        if (archivedOriginalFile.exists()) 
        {
            // Get the current edited photo file, delete it, and copy the original photo over it
            File photoFile = getPhotoFile();
            // The photo is deleted before the copy. The archive is deleted only after the copy, so
            // a copy that throws leaves the archive in place.
            photoFile.delete();
            FileUtils.copyFile(archivedOriginalFile, photoFile, 64*1024);

            // Delete the original file copy
            archivedOriginalFile.delete();
        }
    }


    protected static Comparator getDateCreatedComparator() {
        return dateCreatedComparator;
    }


    /**
     * Equality test.  Two photos are considered equal if their photoFileName's and dateCreated's match.
     * 
     * @param obj -- the Photo instance to compare against.
     * @return true if the object's photoFileName attributes are the same.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Photo) {
            // Both photos must have a non-null photo file name and a non-null creation date.
            return ((Photo) obj).getPhotoFileName().equals(getPhotoFileName()) && ((Photo) obj).getDateCreated().equals(getDateCreated());
        }
        return false;
    }


    /**
     * Returns the string representation of this photo.  This method uses
     * the toElement and a JDOM Outputter.
     *
     * @return a String containing the XML representation of this object.
     * @see JDOMUtils.getOutputter(boolean isPrettyPrint)
     */
    public String toString() {
        return JDOMUtils.getOutputter(false).outputString(toElement());
    }


    /**
     * Returns the element representation of this photo.
     *
     * @return a DOM element containing the XML representation of this object.
     */
    public Element toElement() {

        // valid, selected and the thumbnail icon are not written, so a photo rebuilt from this
        // element gets their default values. dateImported and dateCreated must be non-null for
        // format().
        Element photoElt = new Element(PHOTO_ELT);

        // Set the attributes 
        photoElt.setAttribute(DATE_IMPORTED_ATTR, dateFormat.format(this.getDateImported()));
        // Uses the same "true" and "false" strings the element constructor compares against.
        photoElt.setAttribute(DELETED_ATTR, this.isDeleted() ? TRUE : FALSE);

        // Create other elements with values.
        Element titleElt = new Element(TITLE_ELT);
        titleElt.setText(this.getTitle());

        Element descriptionElt = new Element(DESCRIPTION_ELT);
        descriptionElt.setText(this.getDescription());
        
        Element dateCreatedElt = new Element(DATE_CREATED_ELT);
        dateCreatedElt.setText(dateFormat.format(this.getDateCreated()));

        Element photoFileNameElt = new Element(PHOTO_FILE_NAME_ELT);
        photoFileNameElt.setText(this.getPhotoFileName());

        Element thumbnailFileNameElt = new Element(THUMBNAIL_FILE_NAME_ELT);
        thumbnailFileNameElt.setText(this.getThumbnailFileName());

        Element slideFileNameElt = new Element(SLIDE_FILE_NAME_ELT);
        slideFileNameElt.setText(this.getSlideFileName());

        Element originalFileNameElt = new Element(ORIGINAL_FILE_NAME_ELT);
        originalFileNameElt.setText(this.getOriginalFileName());

        // Create the tags element, and add all tag members to it
        Element tagsElt = new Element(TAGS_ELT); 
        Iterator tagsIter = getTags().iterator();
        while (tagsIter.hasNext()) {
            Element tagElt = new Element(TAG_ELT); 
            tagElt.setText((String) tagsIter.next());
            tagsElt.addContent(tagElt);
        }
        
        // Add all elements to the photo root
        photoElt.addContent(titleElt);
        photoElt.addContent(descriptionElt);
        photoElt.addContent(dateCreatedElt);
        photoElt.addContent(photoFileNameElt);
        photoElt.addContent(thumbnailFileNameElt);
        photoElt.addContent(slideFileNameElt);
        photoElt.addContent(originalFileNameElt);
        photoElt.addContent(tagsElt);
        
        return photoElt;
    }


    /**
     * Flushes the image to release its cached data and then drops the icon, so the next
     * getThumbnailIcon() reads the thumbnail file again.
     */
    public void clearThumbnailIcon() {
        Image thumbnailImage = getThumbnailIcon().getImage();
        if (thumbnailImage != null) {
            thumbnailImage.flush();
        }
        thumbnailIcon = null;
    }


    /**
     * Tries the thumbnail embedded in the EXIF data first. It falls back to downsampling the full
     * photo when there is no embedded thumbnail, when extracting it throws, or when downsampling
     * it returns a nonzero code. Either way the result is at most THUMBNAIL_SIZE pixels on its
     * longest side. Reads this.photoFileName, so that field must be set before the call.
     */
    protected void createThumbnailFile(Metadata metadata) {

        // Try to extract an embedded thumbnail from the photo.  If the photo has an embedded 
        // thumbnail then we'll sample it if necessary to generate the thumbnail file.
        File tempThumbnailFile = this.generateTempThumbnailFile(this.photoFileName);
        String tempThumbnailPath = tempThumbnailFile.getAbsolutePath();
        int rc = 0;

        // Check if an embedded thumbnail can be extracted from the photo file
        if (metadata != null && metadata.containsDirectory(ExifDirectory.class)) {

            ExifDirectory exifDirectory = (ExifDirectory) metadata.getDirectory(ExifDirectory.class);
            if (exifDirectory.containsThumbnail()) {
                try {
                    // The embedded thumbnail goes to a -TEMP file in the thumbnails directory so
                    // it cannot overwrite the -THUMB file it is downsampled into.
                    exifDirectory.writeThumbnail(tempThumbnailPath);

                    // Downsample the thumbnail image if necessary.  It is possible that an original 
                    // embedded thumbnail may be larger than the photo itself.
                    rc = ImageProcessor.getInstance().downsample(tempThumbnailPath, 
                                                                 this.getThumbnailFile().getAbsolutePath(), 
                                                                 THUMBNAIL_SIZE);

                    // attempt to delete temp thumbnail file, but schedule only if file can not be deleted now
                    if (!tempThumbnailFile.delete()) {
                        tempThumbnailFile.deleteOnExit();
                    }
                    // A return code of 0 means the thumbnail file was written. On both outcomes
                    // the temp file has already been deleted or scheduled for deletion.
                    if (rc == 0) return;

                    // If we've reached this point then it didn't work.  Fall through.
                    log.warn("Error during generation of thumbnail from embedded EXIF thumbnail, will generate from photo itself: "+ImageProcessor.getInstance().rcToString(rc));
                }
                catch (MetadataException mde)   { log.debug("MetadataException while extracting EXIF thumbnail from image"); }
                catch (FileNotFoundException fnfe) { log.debug("FileNotFoundException while extracting EXIF thumbnail from image"); }
                catch (IOException ioe) { log.debug("IOException while extracting EXIF thumbnail from image"); }
            }
        }

        // If we reached here then the file does not have an embedded thumbnail, 
        // or an embedded thumbnail can not be generated.
        log.debug("Could not extract a thumbnail from the image EXIF metadata, generating thumbnail directly from image: "+photoFileName);

        // Reads the copy in the photos directory, not the file that was imported.
        rc = ImageProcessor.getInstance().downsample(this.getPhotoFile().getAbsolutePath(), 
                                                     this.getThumbnailFile().getAbsolutePath(), 
                                                     THUMBNAIL_SIZE);
        // Any nonzero code other than -7 is only logged and leaves the photo valid.
        if (rc != 0)  {
            log.error("Error during generation of image thumbnail: "+ImageProcessor.getInstance().rcToString(rc));

            // A return code of -7 marks the photo as invalid
            if (rc == -7) {
                setValid(false);
            }
        }
    }


    /**
     * An existing slide file is left as it is. Otherwise the photo is downsampled so its longest
     * side is at most SLIDE_SIZE pixels. Failures and exceptions are only logged and never mark
     * the photo invalid.
     */
    protected void createSlideFile() {

        try {
            if (!getSlideFile().exists()) {
                log.debug("Creating slide file: "+this.getSlideFile().getAbsolutePath());
                int rc = ImageProcessor.getInstance().downsample(this.getPhotoFile().getAbsolutePath(), 
                                                                 this.getSlideFile().getAbsolutePath(), 
                                                                 SLIDE_SIZE);
                if (rc != 0) {
                    log.warn("Could not create slide for image: "+ImageProcessor.rcToString(rc));
                }
            }
        }
        catch (Exception e) {
            log.warn("Encountered an exception while creating slide: "+e.getMessage());
        }
    }


    /**
     * Each file is attempted on its own. A file that cannot be deleted now is scheduled for
     * deletion on exit and does not stop the others. For photos loaded from XML, the getters first
     * build the paths from the stored names.
     */
    protected void deleteAllFiles() {

        deleteFile(getPhotoFile());
        deleteFile(getThumbnailFile());
        deleteFile(getSlideFile());
        deleteFile(getOriginalFile());
    }


    /**
     * Returns null when the photo file does not exist or cannot be read as a JPEG, and callers
     * treat null as no metadata. In the importing constructor this runs after photoFile is set, so
     * getPhotoFile() returns the copied file.
     */
    protected Metadata extractPhotoMetadata() {
        
        File photoFile = getPhotoFile();
        photoFile.getName();
        Metadata metadata = null;
        
        if (photoFile.exists()) {
            try {
                metadata = JpegMetadataReader.readMetadata(photoFile);
            } 
            catch (JpegProcessingException e) {
                log.debug("Could not extract photo metadata from file: "+photoFile);
                metadata = null;
            }
        }
        
        return metadata;
    }


    /**
     * Inserts THUMBNAIL_SUFFIX before the last dot. "beach.jpg" becomes "beach-THUMB.jpg",
     * "a.b.jpg" becomes "a.b-THUMB.jpg", and a name with no dot, such as "scan", becomes
     * "scan-THUMB". The derived name depends only on the photo file name, so distinct photo names
     * give distinct thumbnail names.
     */
    protected File generateThumbnailFile(String photoFileName) {

        int extIndex = photoFileName.lastIndexOf(".");
        String thumbnailFileName;
        
        if (extIndex != -1) {
            String fileExt = photoFileName.substring(extIndex);      // Includes '.'
            String filePrefix = photoFileName.substring(0, extIndex);
            thumbnailFileName = filePrefix + THUMBNAIL_SUFFIX + fileExt;
        }
        else {
            thumbnailFileName = photoFileName + THUMBNAIL_SUFFIX;
        }
        
        return new File(PhotoLibrary.getThumbnailsDir(), thumbnailFileName);
    }


    /**
     * Same rule with SLIDE_SUFFIX: "beach.jpg" becomes "beach-SLIDE.jpg" in the slides directory.
     */
    protected File generateSlideFile(String photoFileName) {

        int extIndex = photoFileName.lastIndexOf(".");
        String slideFileName;
        
        if (extIndex != -1) {
            String fileExt = photoFileName.substring(extIndex);      // Includes '.'
            String filePrefix = photoFileName.substring(0, extIndex);
            slideFileName = filePrefix + SLIDE_SUFFIX + fileExt;
        }
        else {
            slideFileName = photoFileName + SLIDE_SUFFIX;
        }
        
        return new File(PhotoLibrary.getSlidesDir(), slideFileName);
    }


    /**
     * Same rule with ORIGINAL_SUFFIX: "beach.jpg" becomes "beach-ORIGINAL.jpg" in the originals
     * directory.
     */
    protected File generateOriginalFile(String photoFileName) {

        int extIndex = photoFileName.lastIndexOf(".");
        String originalFileName;
        
        if (extIndex != -1) {
            String fileExt = photoFileName.substring(extIndex);      // Includes '.'
            String filePrefix = photoFileName.substring(0, extIndex);
            originalFileName = filePrefix + ORIGINAL_SUFFIX + fileExt;
        }
        else {
            originalFileName = photoFileName + ORIGINAL_SUFFIX;
        }
        
        return new File(PhotoLibrary.getOriginalsDir(), originalFileName);
    }
    

    /**
     * The header line is logged even when metadata is null. Tags go to the debug log, and read
     * errors recorded in each directory go to the error log.
     */
    private void printPhotoTagsToLog(Metadata metadata) {

        log.debug("*** Photo EXIF tags ***");
        if (metadata == null) return;
        
        Iterator directories = metadata.getDirectoryIterator();
        while (directories.hasNext()) {

            Directory directory = (Directory)directories.next();

            // iterate through tags and write them to the debug log
            Iterator tags = directory.getTagIterator();
            while (tags.hasNext()) {
                Tag tag = (Tag)tags.next();
                log.debug(tag);
            }

            // if any errors occurred during reading EXIF, write them to the error log
            if (directory.hasErrors()) {
                Iterator errors = directory.getErrors();
                while (errors.hasNext()) {
                    log.error("Metadata error: "+errors.next());
                }
            }
        }
    }


    /**
     * Picks the creation date in this order: the EXIF original date/time, then the EXIF date/time,
     * then the file's last-modified date, then the current time. TAG_DATETIME is tried only when
     * the original tag is absent. An original tag that is present but out of range or unreadable
     * goes straight to the last-modified date.
     */
    protected Date getPhotoCreationDate(Metadata metadata, File photoFile) {

        Date datetime = null;

        // A null metadata argument, as extractPhotoMetadata() returns after a failed read, takes
        // the last-modified path.
        if (metadata != null && metadata.containsDirectory(ExifDirectory.class)) 
        {
            log.debug("EXIF metadata directory found in photo metadata");
            Directory exifDirectory = metadata.getDirectory(ExifDirectory.class);

            if (exifDirectory.containsTag(ExifDirectory.TAG_DATETIME_ORIGINAL)) {
                try  {
                    log.debug("DATETIME_ORIGINAL tag found in EXIF metadata");
                    datetime = exifDirectory.getDate(ExifDirectory.TAG_DATETIME_ORIGINAL);

                    // If the date is outside of a 'reasonable' range, then the datetime value is invalid.
                    // Return the last modified date instead.
                    if (!checkCreationDate(datetime)) {
                        log.debug("Setting creation date to file last modified date");
                        datetime = getPhotoLastModifiedDate(photoFile);
                    }
                }
                catch (MetadataException mde)  {
                    log.warn("MetadataException while accessing ExifDirectory.TAG_DATETIME_ORIGINAL metadata, returning file last modified date instead");
                    datetime = getPhotoLastModifiedDate(photoFile);
                }
            }
            else if (exifDirectory.containsTag(ExifDirectory.TAG_DATETIME)) { 
                try {
                    log.debug("DATETIME tag found in EXIF metadata");
                    datetime = exifDirectory.getDate(ExifDirectory.TAG_DATETIME);

                    // If the date is outside of a 'reasonable' range, then the datetime value is invalid.
                    // Return the last modified date instead.
                    if (!checkCreationDate(datetime)) {
                        datetime = getPhotoLastModifiedDate(photoFile);
                    }
                }
                catch (MetadataException mde)  {
                    log.warn("MetadataException while accessing ExifDirectory.TAG_DATETIME metadata, returning file last modified date instead");
                    datetime = getPhotoLastModifiedDate(photoFile);
                }
            }
            else {
                log.debug("No date tag found, returning file last modified date instead");
                datetime = getPhotoLastModifiedDate(photoFile);
            }
        }
        else {
            log.debug("No metadata available for this file, returning file last modified date instead");
            datetime = getPhotoLastModifiedDate(photoFile);
        }

        if (log.isDebugEnabled() && datetime != null)  
            log.debug("getPhotoCreationDate() returning Date value: "+datetime.toString());

        return datetime;
    }


    private Date getPhotoLastModifiedDate(File photoFile)  {
        // File.lastModified() returns 0 when the file does not exist or cannot be read, which
        // gives the epoch. That falls before the earliest accepted date, so the current time is
        // used instead.
        Date datetime = new Date(photoFile.lastModified());
        if (!checkCreationDate(datetime)) {
            datetime = new Date();        // Return current date
        }
        return datetime;
    }


    /**
     * Checks bad dates.  Currently checks for dates outside of the range of 
     * January 1, 1984 to January 01 of two years in the future.
     */
    private boolean checkCreationDate(Date creationDate)  {

        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);

        // Range of bad dates (currently 1984 to two years from now)
        cal.set(1984, 0, 1);
        Date earliestReasonableDate = cal.getTime();
        // Calendar.set(year, month, day) leaves the hour, minute, second and millisecond from
        // getInstance() as they were, so both bounds carry the current time of day rather than
        // midnight. Month 0 is January.
        cal.set(currentYear+2, 0, 1);
        Date latestReasonableDate = cal.getTime();

        // Both bounds are inclusive. For a current year Y, a date passes from the fixed earliest
        // date up to January 1 of Y+2 at the current time of day.
        if (creationDate.compareTo(earliestReasonableDate) >= 0  && 
            creationDate.compareTo(latestReasonableDate) <= 0) {
            return true;
        }
        log.debug("Bad creation date found in metadata: "+creationDate);
        return false;
    }


    /**
     * Same rule with TEMP_SUFFIX, placed in the thumbnails directory: "beach.jpg" gives
     * "beach-TEMP.jpg" next to "beach-THUMB.jpg".
     */
    private File generateTempThumbnailFile(String photoFileName) {

        int extIndex = photoFileName.lastIndexOf(".");
        String tempFileName;

        if (extIndex != -1) {
            String fileExt = photoFileName.substring(extIndex);      // Includes '.'
            String filePrefix = photoFileName.substring(0, extIndex);
            tempFileName = filePrefix + TEMP_SUFFIX + fileExt;
        }
        else {
            tempFileName = photoFileName + TEMP_SUFFIX;
        }

        return new File(PhotoLibrary.getThumbnailsDir(), tempFileName);
    }


    /**
     * A file that does not exist also fails delete() and takes the deleteOnExit() path.
     */
    private void deleteFile(File fileToDelete) {

        if (!fileToDelete.delete()) 
        {
            fileToDelete.deleteOnExit();        // schedule for delete on exit
        }
    }
}
