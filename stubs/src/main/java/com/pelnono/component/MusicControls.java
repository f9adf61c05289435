// Stand-in for the host's music component (the song player a user keeps in the scrapbook), and
// its reader of pasted songs from the clipboard.
package com.pelnono.component;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import com.pelnono.guiutils.CopyPasteUtils;
import com.pelnono.guiutils.PepperComponent;

public class MusicControls extends JPanel implements PepperComponent {
    private final File songFile;
    private final String streamURL;

    public MusicControls(File songFile, String streamURL) {
        this.songFile = songFile;
        this.streamURL = streamURL;
    }
    public File getSongFile() { return songFile; }
    public String getStreamURL() { return streamURL; }

    /** The list of the given flavor on the clipboard, or an empty list. */
    public static List getPasteTargets(DataFlavor flavor, Component target, boolean copy) {
        try {
            Transferable t = CopyPasteUtils.getClipboard().getContents(null);
            if (t != null && t.isDataFlavorSupported(flavor)) return (List) t.getTransferData(flavor);
        } catch (Exception e) {
            System.err.println("Cannot read the clipboard: " + e);
        }
        return new ArrayList();
    }
}
