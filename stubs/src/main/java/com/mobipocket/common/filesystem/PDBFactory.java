// Stand-in for the e-book engine's storage of Palm databases (books, settings), implemented by
// the program's file system.
package com.mobipocket.common.filesystem;

public interface PDBFactory {
    String getBookSettings(String bookIdentifier);
    ReadPDB getReadPDB(String identifier);
    WritePDB getWritePDB(String identifier, byte[] header);
}
