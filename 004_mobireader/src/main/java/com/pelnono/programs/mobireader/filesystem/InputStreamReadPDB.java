package com.pelnono.programs.mobireader.filesystem;

import com.mobipocket.common.filesystem.PDBUtilities;
import com.mobipocket.common.filesystem.ReadPDB;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of ReadPDB reading from InputStream.
 */
public class InputStreamReadPDB implements ReadPDB
{
    /**
     * Parsing constants.
     */
    private static final int FIXED_HEADER_SIZE=78;
    /**
     * Each record descriptor takes 8 bytes after the fixed header.
     */
    private static final int PER_RECORD_HEADER_SIZE=8;

    /**
     * Internal input stream.
     */
    private final InputStream input;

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
     * Creates a new PDB reader over an input stream.
     */
    public InputStreamReadPDB(InputStream in) throws IOException
    {
        input=in;
        // available() is used as the total size, so the stream must report its full length. It
        // must also support mark and reset, since records are reached by resetting.
        totalSize=in.available();
        /* mark the very beginning so records can be reached by resetting */
        input.mark(totalSize);
        /* gets the first part of the header that is fixed size */
        byte[] short_header=new byte[FIXED_HEADER_SIZE];
        // A single read must deliver all 78 bytes, otherwise the stream is rejected.
        if (in.read(short_header)!=FIXED_HEADER_SIZE)
            throw new IOException("Invalid PDB: unexpected end of file");
        /* gets the record count */
        recordCount=PDBUtilities.getRecordCount(short_header);
        // Every record needs 8 descriptor bytes after the header. With totalSize 1000, at most
        // 922/8 = 115 records are allowed, which also bounds the allocation below.
        if (recordCount<0 || recordCount>(totalSize-FIXED_HEADER_SIZE)/PER_RECORD_HEADER_SIZE)
            throw new IOException("Invalid PDB: bad record count");
        /* allocate full header size */
        int recordDescriptorSize=recordCount*PER_RECORD_HEADER_SIZE;
        header=new byte[FIXED_HEADER_SIZE+recordDescriptorSize];
        /* copy the 1st part with short header */
        System.arraycopy(short_header,0,header,0,FIXED_HEADER_SIZE);
        /* gets record headers */
        if (in.read(header,FIXED_HEADER_SIZE,recordDescriptorSize)!=recordDescriptorSize)
            throw new IOException("Invalid PDB: unexpected end of file");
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
            // Out-of-range indexes return null instead of throwing.
            if (index<0 || index>=recordCount)
                return null;
            /* gets record start and end offset */
            int startOffset=PDBUtilities.getOffset(header,index);
            // The last record runs to the end of the stream. With totalSize 5000 and a last offset
            // of 4200, it is 800 bytes long.
            int endOffset=(index<recordCount-1)?PDBUtilities.getOffset(header,index+1):totalSize;
            // Offsets read from the header are checked against the stream size before allocating.
            if (startOffset<0 || endOffset<startOffset || endOffset>totalSize)
                return null;
            /* allocate record buffer */
            byte[] record=new byte[endOffset-startOffset];
            /* read record content */
            input.reset();
            // The reset returns to the mark at the start, so the skip counts from offset 0.
            long skipped=0;
            while (skipped<startOffset)
            {
                long n=input.skip(startOffset-skipped);
                if (n<=0)
                {
                    if (input.read()<0)
                        return null;
                    n=1;
                }
                skipped+=n;
            }
            int done=0;
            while (done<record.length)
            {
                int n=input.read(record,done,record.length-done);
                if (n<0)
                    return null;
                done+=n;
            }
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
        // The reset makes available() count from the beginning, not from the last record read.
        try
        {
            /* rewind to file beginning */
            input.reset();
            /* returns total available bytes from the beginning */
            return input.available();
        }
        catch(IOException e)
        {
            return 0;
        }
    }

}
