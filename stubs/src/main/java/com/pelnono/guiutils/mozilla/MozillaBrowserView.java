// Stand-in for the host GUI kit's embedded Mozilla browser view. The browser is a renderer and is
// not rebuilt: this host never makes one, so callers that focus its window log and go on.
package com.pelnono.guiutils.mozilla;

import java.io.File;

import com.pelnono.guiutils.browser.WebBrowserView;

public class MozillaBrowserView extends WebBrowserView {
    private final Canvas canvas = new Canvas();

    public MozillaBrowserView(File viewFile) throws Exception { super(viewFile); }
    public Canvas getCanvas() { return canvas; }

    public static class Canvas extends java.awt.Canvas {
        public void SetFocusedWindow() { requestFocusInWindow(); }
    }
}
