// Stand-in for the host GUI kit's embedded Mozilla view (a renderer, not rebuilt): its canvas
// takes the focus request.
package com.pelnono.guiutils.mozilla;

import java.io.File;

import com.pelnono.guiutils.browser.WebBrowserView;

public class MozillaBrowserView extends WebBrowserView {
    public static class Canvas {
        public void SetFocusedWindow() { System.out.println("[browser] focus"); }
    }
    private final Canvas canvas = new Canvas();

    public MozillaBrowserView(File viewFile) throws Exception { super(viewFile); }
    public Canvas getCanvas() { return canvas; }
}
