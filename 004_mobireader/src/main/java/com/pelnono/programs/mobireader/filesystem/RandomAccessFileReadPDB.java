package com.pelnono.programs.mobireader.filesystem;

import com.mobipocket.common.filesystem.PDBUtilities;
import com.mobipocket.common.filesystem.ReadPDB;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ReadPDB backed by a RandomAccessFile; only the header is read at construction,
 * records are read on demand.
 */
public class RandomAccessFileReadPDB implements ReadPDB
{
    /**
     * Parsing constants.
     */
    private static final int FIXED_HEADER_SIZE=78;
    private static final int PER_RECORD_HEADER_SIZE=8;

    /**
     * Internal input file object for input.
     */
    private final RandomAccessFile input;

    /**
     * Internal storing of the header.
     */
    private final byte[] header;

    /**
     * Cache record count.
     */
    private final int recordCount;

    /**
     * Cache the file size.
     */
    private final int totalSize;

    /**
     * Creates a new random access PDB reader.
     */
    public RandomAccessFileReadPDB(String file) throws IOException
    {
        input=new RandomAccessFile(file,"r");
        boolean opened=false;
        try
        {
        totalSize=(int)input.length();
        /* gets the first part of the header that is fixed size */
        byte[] short_header=new byte[FIXED_HEADER_SIZE];
        // readFully throws EOFException for files shorter than 78 bytes, so construction fails.
        input.readFully(short_header);
        /* gets the record count */
        recordCount=PDBUtilities.getRecordCount(short_header);
        // This is the same bound as the stream reader: 8 descriptor bytes per record after the
        // fixed header.
        if (recordCount<0 || recordCount>(totalSize-FIXED_HEADER_SIZE)/PER_RECORD_HEADER_SIZE)
            throw new IOException("Invalid PDB: bad record count");
        /* allocate full header size */
        int recordDescriptorSize=recordCount*PER_RECORD_HEADER_SIZE;
        header=new byte[FIXED_HEADER_SIZE+recordDescriptorSize];
        /* copy the 1st part with short header */
        System.arraycopy(short_header,0,header,0,FIXED_HEADER_SIZE);
        /* gets record headers */
        input.readFully(header,FIXED_HEADER_SIZE,recordDescriptorSize);
        opened=true;
        }
        finally
        {
            if (!opened)
                close();
        }
    }

    /**
     * Closes our access to eBook.
     */
    public void close()
    {
        try
        {
            input.close();
        }
        catch (IOException ioe)
        {
        }
    }

    /**
     * Returns the header bytes array.
     */
    public byte[] getHeader()
    {
        return header;
    }

    /**
     * Returns header's last modification date.
     */
    public int getLastModificationDate()
    {
        return PDBUtilities.getLastModificationDate(header);
    }

    /**
     * Reads desired record content.
     */
    public byte[] getRecord(int index)
    {
        try
        {
            if (index<0 || index>=recordCount)
                return null;
            /* gets record start and end offset */
            int startOffset=PDBUtilities.getOffset(header,index);
            // The last record runs to the end of the file.
            int endOffset=(index<recordCount-1)?PDBUtilities.getOffset(header,index+1):totalSize;
            // Header offsets are validated against the file length before allocating.
            if (startOffset<0 || endOffset<startOffset || endOffset>totalSize)
                return null;
            /* allocate record buffer */
            byte[] record=new byte[endOffset-startOffset];
            /* read record content */
            input.seek(startOffset);
            // seek is absolute, so earlier reads do not matter. Concurrent calls on one instance
            // would share the file pointer.
            input.readFully(record);
            return record;
        }
        catch (IOException ioe)
        {
            return null;
        }
    }

    /**
     * Gets a record count.
     */
    public int getRecordCount()
    {
        return recordCount;
    }

    /**
     * Get size of file.
     */
    public int fileSize()
    {
        // length() does not move the file pointer.
        try
        {
            /* don't change file pointer: only ask for file length */
            return (int)input.length();
        }
        catch(IOException e)
        {
            return 0;
        }
    }

}
