// Stand-in for the host GUI kit's browser container: the page views of a program.
package com.pelnono.guiutils.browser;

public class BrowserContainer {
    private WebBrowserView activeView;

    public synchronized WebBrowserView getActiveView() { return activeView; }
    public synchronized void setActiveView(WebBrowserView view) { activeView = view; }
    /** Makes the view of a section that shows web pages; it becomes the view on display. */
    public synchronized WebBrowserView createView(com.pelnono.platform.program.Section section) throws Exception {
        activeView = new WebBrowserView();
        return activeView;
    }
}
