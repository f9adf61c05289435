// Stand-in for the host GUI kit's browser container: the page views of a program.
package com.pelnono.guiutils.browser;

import com.pelnono.platform.program.Section;

public class BrowserContainer {
    private WebBrowserView activeView;

    public synchronized WebBrowserView getActiveView() { return activeView; }
    public synchronized void setActiveView(WebBrowserView view) { activeView = view; }
    /** The view shown for a view id (this host shows one view at a time). */
    public synchronized WebBrowserView getView(String viewId) { return activeView; }
    /** Creates and shows an empty view for a section that has no view file. */
    public synchronized WebBrowserView createView(Section section) throws Exception {
        activeView = new WebBrowserView();
        return activeView;
    }
}
