// Stand-in for the host GUI kit's clipboard content of songs: their files and their media.
package com.pelnono.guiutils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

public class MediaListTransferable implements Transferable {
    public static final DataFlavor MEDIA_LIST_FLAVOR = new DataFlavor(List.class, "Media list");
    public static final DataFlavor FILE_LIST_FLAVOR = DataFlavor.javaFileListFlavor;
    private final List files;
    private final List medias;

    public MediaListTransferable(List files, List medias) {
        this.files = files;
        this.medias = medias;
    }
    public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { MEDIA_LIST_FLAVOR, FILE_LIST_FLAVOR }; }
    public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(MEDIA_LIST_FLAVOR) || f.equals(FILE_LIST_FLAVOR); }
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (f.equals(MEDIA_LIST_FLAVOR)) return medias;
        if (f.equals(FILE_LIST_FLAVOR)) return files;
        throw new UnsupportedFlavorException(f);
    }
}
