package com.pelnono.programs.mobireader.filesystem;

import com.mobipocket.common.filesystem.WritePDB;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of the PDB writing storage device.
 */
public class OutputStreamWritePDB implements WritePDB
{
    /**
     * Internal output stream.
     */
    private final OutputStream output;

    /**
     * Creates new instance of OutputStreamWritePDB.
     */
    public OutputStreamWritePDB(OutputStream out,byte[] header) throws IOException
    {
        // The header is written first, so records added later follow it in call order.
        output=out;
        /* just write header at the beginning */
        output.write(header);
    }

    /**
     * Close the PDB opening stream.
     */
    public void close()
    {
        try
        {
            // Errors on close are ignored.
            output.close();
        }
        catch (IOException ioe)
        {
        }
    }

    /**
     * Add a record to PDB file.
     */
    public boolean addRecord(byte[] record)
    {
        /* just dump it to storage */
        try
        {
            // The record is appended as raw bytes. On an I/O error false is returned, and the
            // stream stays open.
            output.write(record);
            return true;
        }
        catch(IOException ioe)
        {
            return false;
        }
    }
}
