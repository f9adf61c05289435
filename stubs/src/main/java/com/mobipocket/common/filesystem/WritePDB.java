// Stand-in for the e-book engine's writer of one Palm database: the header, then the records.
package com.mobipocket.common.filesystem;

public interface WritePDB {
    void close();
    boolean addRecord(byte[] record);
}
