// Stand-in for the host GUI kit's clipboard contents of copied songs: their files and media.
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
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return MEDIA_LIST_FLAVOR.equals(flavor) || FILE_LIST_FLAVOR.equals(flavor);
    }
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (MEDIA_LIST_FLAVOR.equals(flavor)) return medias;
        if (FILE_LIST_FLAVOR.equals(flavor)) return files;
        throw new UnsupportedFlavorException(flavor);
    }
}
