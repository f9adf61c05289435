package com.pelnono.programs.mobireader;

import com.mobipocket.common.drawing.Dimension;
import com.mobipocket.common.drawing.ImageFactory;
import com.mobipocket.common.library.reader.BookItem;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInitializer;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.programs.mobireader.drawing.DummyImage;
import com.pelnono.programs.mobireader.drawing.DummyImageFactory;
import com.pelnono.programs.mobireader.filesystem.FileSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Responsible for importing a MobiPocket book into Mobireader.  I'll do whatever is necessary to convert the
 * MobiPocket dependent import data into the xml formatted page data.
 * I'll create a folder for the book in the specified destination directory.  I'll copy the book file to this folder and
 * extract the cover art image and save it in this folder as well.  I'll save <bookFile> and <coverImage>
 * elements in the document I'll use to populate the returned data page.
 * I'll also get the book's attributes and save them in data page xml.
 *
 */
public class MobiPageInitializer implements PageInitializer {
    static Log log = LogFactory.getLog("com.pelnono.programs.mobireader");


    static final String PAGE_EL = "page";
    static final String NAME_ATTR = "name";
    static final String TEXT_LENGTH_EL = "textLength";
    static final String BOOK_FILE_EL = "bookFile";
    static final String COVER_IMAGE_EL = "coverImage";
    static final String CREATION_DATE_EL = "creationDate";
    static final String ACQUISITION_DATE_EL = "acquisitionDate";


    /**
     * Data page should represent i a MobiPocket book.
     * @param initData should be the file to be imported as a MobiPocket book
     *
     * I'll get the book file and extract it's attributes and cover image into the expected location
     * and build the xml data for the page.
     * I'll use the book's title as the page's name.
     * The length of the book's text will be recorded in the page data
     * The creation date of the book will be recorded in the page data
     * The date at which the book was acquired (imported into MobiReader)
     *  will be recorded in the page data.
     *
     */
    public void initializeData(Page newPage, String type, Object initData) throws Exception {
        if (initData instanceof File) {
            File bookSource = (File)initData;

            // see if this is a book file that I can actually use
            BookItem book = getBook(bookSource);
            // An unreadable file fails the import before any folder is made; getBook has already
            // logged why.
            if (book == null) throw new Exception("Not a readable book: " + bookSource);

            // create a folder for this new book
            File bookDir = new File(newPage.getBaseDir(), newPage.getId());
            // mkdirs returns false if the folder already exists, so an existing folder for this
            // page id aborts the import here.
            if (!bookDir.mkdirs()) {
                throw new Exception("Couldn't create data directory " + bookDir.getAbsolutePath());
            }

            Element pageEl = new Element(PAGE_EL);
            List pageChildren = new ArrayList();

            // get book title and use as page name
            String bookTitle = book.getTitle();
            newPage.setName(bookTitle);
            pageEl.setAttribute(NAME_ATTR, bookTitle);

            // get length of book's text
            Element textLenEl = new Element(TEXT_LENGTH_EL);
            textLenEl.setText(book.getTextBookLength() + "");
            pageChildren.add(textLenEl);

            // creation date
            Element creatDateEl = new Element(CREATION_DATE_EL);
            // Appending "000" scales the value by 1000 as text, e.g. 1200000000 becomes
            // 1200000000000. acquisitionDate below is in milliseconds.
            creatDateEl.setText(book.getBookDate() + "000");
            pageChildren.add(creatDateEl);

            // acquisition date
            creatDateEl = new Element(ACQUISITION_DATE_EL);
            creatDateEl.setText(System.currentTimeMillis() + "");
            pageChildren.add(creatDateEl);

            // extract book's cover image, if present
            String coverFileBaseName = extractCoverImage(book, newPage, bookDir);
            Element coverImageEl = new Element(COVER_IMAGE_EL);
            coverImageEl.setText(coverFileBaseName);
            pageChildren.add(coverImageEl);

            // copy book to its new home
            String bookFileBaseName = moveBookFile(newPage, bookSource, bookDir);

            // set element to book file name and add to page contents
            Element bookFileEl = new Element(BOOK_FILE_EL);
            bookFileEl.setText(bookFileBaseName);
            // xml:space="preserve" marks whitespace in the file name as significant, so spaces in
            // it aren't normalized away.
            bookFileEl.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
            pageChildren.add(bookFileEl);

            pageEl.setContent(pageChildren);
            Document newPageData = new Document(pageEl);
            newPage.setPageData(newPageData);

        } else {
            throw new Exception("initData is not a java.io.File");
        }
    }


    /**
     * Gets the BookItem object corresponding to the book file specified
     * @param file the file to get the BookItem for
     * @return the book or null if the file could not be read
     */
    public static BookItem getBook (File file) {
        String bookPathname = "";
        try {
            // The file system is rooted at "/" so the absolute pathname below resolves from the
            // top.
            FileSystem fs = new FileSystem(new File("/"));
            bookPathname = file.getAbsolutePath();
            log.info(bookPathname);
            // Any exception while opening is logged and turned into null, so callers must check
            // for null.
            BookItem item = new BookItem(bookPathname, fs);
            return item;
        } catch (Exception e) {
            log.error("unable to open " + bookPathname + " error = " + e.getMessage());
            return null;
        }
    }




    /**
     * Creates a cover image file if the book contains cover art
     * @param book the book whose cover art I'm extracting
     * @param page the page the book is being imported into
     * @param destDir the folder to place the image file
     * @return  the pathname of the image file relative to the basedir of the page

     * @throws Exception if the image file can't be written
     */
    protected String extractCoverImage(BookItem book, Page page, File destDir) throws Exception {
        ImageFactory factory = new DummyImageFactory();
        // Integer.MAX_VALUE in both directions puts no size limit on the cover art.
        Dimension maxSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        DummyImage coverImage = (DummyImage) book.getCoverArt(factory, maxSize);
        if (coverImage == null) {
            log.debug("No cover art found in book: " + book.getTitle());
            return null;
        }

        String fileExt = null;
        // format 2 is GIF, format 1 is BMP, format 3 is JPEG
        if (coverImage.format == 2) {
            fileExt = ".gif";
        } else if (coverImage.format == 1) {
            fileExt = ".bmp";
        } else if (coverImage.format == 3) {
            fileExt = ".jpg";
        } else {
            // Throwing here, unlike a failed write, fails the caller's whole import.
            throw new IllegalStateException("Unrecognized cover image format " + coverImage.format);
        }

        String coverFileName = "cover" + fileExt;
        File coverFile = new File(destDir, coverFileName);

        // write the image to the file
        FileOutputStream fout = null;
        BufferedOutputStream bout = null;
        try {
            fout = new FileOutputStream(coverFile);
            bout = new BufferedOutputStream(fout);
            bout.write(coverImage.imageData);
            bout.close();
        } catch (IOException e) {
            log.error("Couldn't extract cover art for book " + book.getTitle() + " to file " + coverFile.getAbsolutePath() + " "
                    + e.getMessage());
            coverFileName = null;
        } finally {
            // Closing the underlying stream here also covers the case where the buffered close was
            // never reached.
            if (fout != null) try {
                fout.close();
            } catch (IOException e) {
            }
        }
        // A failed write gives null, the same as no cover art, so the page simply has no cover.
        if (coverFileName == null) {
            return null;
        }
        // The path is relative to the page base dir, e.g. "data/123/cover.gif" for page id
        // "data/123".
        return page.getId() + "/" + coverFileName;
    }


    /**
     * Copies the book file to its final destination
     * @param page the page the book is being added to
     * @param file the book's file
     * @param destDir the folder to copy the book to
     * @return the pathname of the book file relative to the page's base folder
     * @throws Exception if an I/O error occurs
     */
    protected String moveBookFile(Page page, File file, File destDir) throws Exception {
        File bookFile = new File(destDir, file.getName());
        FileUtils.copyFile(file, bookFile, 65536);
        String relPathName = page.getId() + "/" + bookFile.getName();
        return relPathName;
    }

}
