// Stand-in for the host's music player component of a page: a song file and its origin; its
// static helper reads lists of a flavor from the system clipboard.
package com.pelnono.component;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import com.pelnono.guiutils.PepperComponent;

public class MusicControls implements PepperComponent {
    private final File songFile;
    private final String streamURL;

    public MusicControls(File songFile, String streamURL) {
        this.songFile = songFile;
        this.streamURL = streamURL;
    }
    public File getSongFile() { return songFile; }
    public String getStreamURL() { return streamURL; }

    /** The list of that flavor on the clipboard, or null. */
    public static List getPasteTargets(DataFlavor flavor, Component target, boolean any) {
        try {
            return (List) Toolkit.getDefaultToolkit().getSystemClipboard().getData(flavor);
        } catch (Exception e) {
            return null;
        }
    }
}
