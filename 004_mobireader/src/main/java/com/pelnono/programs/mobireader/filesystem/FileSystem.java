package com.pelnono.programs.mobireader.filesystem;

import com.mobipocket.common.filesystem.PDBFactory;
import com.mobipocket.common.filesystem.ReadPDB;
import com.mobipocket.common.filesystem.WritePDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of PDB factory interface which manage PDB books in a File directory.
 */
public class FileSystem implements PDBFactory
{
    /**
     * Logger.
     */
    static Log log=LogFactory.getLog("com.pelnono.programs.mobireader");

    /**
     * The root directory of current application.
     */
    private final File eBooksDirectory;

    /**
     * Creates an instance of FileSystem given the root path.
     */
    public FileSystem(File rootDir) {
        super();
        eBooksDirectory=rootDir;
    }

    /**
     * Delete an already available PDB book.
     */
    public final boolean deletePDB(String pIdentifier) {
        // The identifier is a file path. delete returns false when the file is missing or cannot
        // be removed.
        File pFile=new File(pIdentifier);
        return pFile.delete();
    }

    /**
     * Returns a book settings file name given a book file name.
     */
    public final String getBookSettings(String pBookIdentifier) {
        /* scan book identifier until a point is found, that would mean the extension */
        int i = pBookIdentifier.lastIndexOf('.');
        /* if we got point and that point not too far (not in directory name) */
        if(i != -1) {
            /* dot exist and is in file name, not in directory name */
            int j = pBookIdentifier.lastIndexOf(File.separatorChar);
            // j is -1 when there is no separator. "books/novel.prc" gives "books/novel.mbp", but
            // with a dot only in the directory, as in "books/a.b/file", ".mbp" is appended. Only
            // the platform's separator character is checked.
            if(j < i) {
                /* return chain up to dot with our extension */
                return pBookIdentifier.substring(0, i) + ".mbp";
            }
        }
        /* just append mbp extension for settings */
        return pBookIdentifier + ".mbp";
    }

    /**
     * Get a ReadPDB instance based on a book file name.
     */
    public final ReadPDB getReadPDB(String pIdentifier) {
        try {
            // A missing file returns null without logging. Other failures, such as an invalid
            // record count, are logged and also return null.
            return new RandomAccessFileReadPDB(pIdentifier);
        } catch(FileNotFoundException e) {
            /* we don't warn of that problem, just that the book is not available */
            return null;
        } catch(Exception e) {
            log.error(pIdentifier, e);
            return null;
        }
    }

    /**
     * Get a WritePDB instance based on a book file name.
     */
    public final WritePDB getWritePDB(String pIdentifier,byte[] pHeader) {
        try {
            // false truncates an existing file. The header is written at once by the constructor.
            return new OutputStreamWritePDB(new FileOutputStream(pIdentifier, false), pHeader);
        } catch(FileNotFoundException e) {
            return null;
        } catch(Exception e) {
            log.error(pIdentifier, e);
            return null;
        }
    }

    /**
     * Get list of available books.
     */
    public final Vector listEBooks() {
        /* listing directory should give me the list of books */
        File list[]=eBooksDirectory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if(list==null)
            /* directory can't be listed */
            return new Vector();
        /* creates an empty list that I really hope to get full */
        Vector files=new Vector(list.length);
        // Suffix matching ignores case, so "BOOK.PRC" is listed.
        for(int i=0;i<list.length;i++)
        {
            /* only keep PRC files (with .prc suffix) */
            if(list[i].getName().toLowerCase().endsWith(".prc"))
            {
                try
                {
                    /* gets the complete "canonical" name to add to list */
                    files.addElement(list[i].getCanonicalPath());
                }
                catch(IOException ioe)
                {
                    // A file whose canonical path fails is skipped, and the scan continues.
                    log.error(ioe);
                }
            }
        }
        return files;
    }

    /**
     * Get a list of available RSS feed file names.
     */
    public final Vector listFeeds() {
        /* listing directory should give me the list of RSS feeds */
        File list[]=eBooksDirectory.listFiles();
        if(list==null)
            /* directory can't be listed */
            return new Vector();
        /* creates an empty list that I really hope to get full */
        Vector files=new Vector(list.length);
        // This uses the same scan as listEBooks, but with the ".sub" suffix.
        for(int i=0;i<list.length;i++)
        {
            /* only keep subscription files (with .sub suffix) */
            if(list[i].getName().toLowerCase().endsWith(".sub"))
            {
                try
                {
                    /* gets the complete "canonical" name to add to list */
                    files.addElement(list[i].getCanonicalPath());
                }
                catch(IOException ioe)
                {
                    log.error(ioe);
                }
            }
        }
        return files;
    }

    /**
     * Creates the feed identifier given a feed name.
     */
    public String createFeedIdentifier(String pName) {
        try
        {
            /* just add our extension to prepared name to get fully qualified file */
            return eBooksDirectory.getCanonicalPath() + File.separator + pName.replace(':', '-').replace('/', '-') + ".sub";
        }
        catch(IOException e1)
        {
            // An empty string signals failure, and callers must check for it.
            return "";
        }
    }

    /**
     * Gets a temporary identifier for data book of a feed.
     */
    public String createFeedBookIdentifier(String pName) {
        try
        {
            /* just add our extension to prepared name to get fully qualified file */
            return eBooksDirectory.getCanonicalPath() + File.separator + pName.replace(':','-') + ".tmp";
        }
        catch(IOException e1)
        {
            return "";
        }
    }

    /**
     * Creates a document identifier for a new book named with following input name.
     */
    public String createBookIdentifier(String pName) {
        try
        {
            /* just add our extension to prepared name to get fully qualified file */
            return eBooksDirectory.getCanonicalPath() + File.separator + pName.replace(':','-') + ".prc";
        }
        catch(IOException e1)
        {
            return "";
        }
    }

    /**
     * Get the maximum number of bytes available in the directory.
     */
    public int getAvailableBytes() {
        /* not computed: always unknown */
        return -1;
    }

}
