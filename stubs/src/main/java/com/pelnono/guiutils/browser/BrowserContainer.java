// Stand-in for the host GUI kit's browser container: the page views of a program.
package com.pelnono.guiutils.browser;

import java.util.HashMap;
import java.util.Map;

import com.pelnono.platform.program.Section;

public class BrowserContainer {
    private WebBrowserView activeView;
    private final Map<String, WebBrowserView> sectionViews = new HashMap<>();

    public synchronized WebBrowserView getActiveView() { return activeView; }
    public synchronized void setActiveView(WebBrowserView view) { activeView = view; }
    /** The view of a section's view id; other views are the one page on display. */
    public synchronized WebBrowserView getView(String viewId) { return sectionViews.getOrDefault(viewId, activeView); }
    /** Creates an empty view for a section that has no view file: it becomes the section's view and shows. */
    public WebBrowserView createView(Section section) throws Exception {
        WebBrowserView view = new WebBrowserView();
        synchronized (this) {
            sectionViews.put(section.getId(), view);
        }
        section.getConfig().setAttribute("view", section.getId());
        section.getProgram().showSection(section);
        return view;
    }
}
