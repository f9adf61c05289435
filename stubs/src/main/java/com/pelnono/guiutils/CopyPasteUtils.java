// Stand-in for the host GUI kit's copy and paste helpers. This host has no scrapbook, so there
// are no scrapbook components to paste. The clipboard is the system one; in a headless run the
// host keeps its own (its "copy" command fills it).
package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.List;

public class CopyPasteUtils {
    private static Clipboard hostClipboard;

    public static List getPepperComponentPasteSources(Component target) {
        return new ArrayList();
    }
    public static synchronized Clipboard getClipboard() {
        if (!GraphicsEnvironment.isHeadless()) return Toolkit.getDefaultToolkit().getSystemClipboard();
        if (hostClipboard == null) hostClipboard = new Clipboard("pepper");
        return hostClipboard;
    }
}
