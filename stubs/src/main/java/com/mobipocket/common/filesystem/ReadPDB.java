// Stand-in for the e-book engine's reader of one Palm database.
package com.mobipocket.common.filesystem;

public interface ReadPDB {
    void close();
    byte[] getHeader();
    byte[] getRecord(int index);
}
