// Stand-in for the host GUI kit's browser container: the page views of a program.
package com.pelnono.guiutils.browser;

import com.pelnono.platform.program.Section;

public class BrowserContainer {
    private WebBrowserView activeView;

    public synchronized WebBrowserView getActiveView() { return activeView; }
    public synchronized void setActiveView(WebBrowserView view) { activeView = view; }
    /** The view of a section's view id: this host holds one view, the page on display. */
    public synchronized WebBrowserView getView(String viewId) { return activeView; }
    /** Creates and shows an empty view for a section that has no view file. */
    public synchronized WebBrowserView createView(Section section) throws Exception {
        activeView = new WebBrowserView();
        return activeView;
    }
}
