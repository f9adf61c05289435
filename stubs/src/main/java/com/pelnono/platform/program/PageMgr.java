// Stand-in for the host platform's page manager: re-indexes a changed page in its section.
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;

public class PageMgr {
    public void modify(Page page, boolean updateSectionPage) throws Exception {
        page.save();
    }
    /** Removes a page from its section and deletes its file; the program hears pageRemoved. */
    public void remove(Page page) {
        Section section = page.getSection();
        if (section != null) section.removePage(page);
        page.getFile().delete();
        page.getProgram().pageRemoved(new PageChangeEvent(page.getProgram(), page, section, null));
    }
}
