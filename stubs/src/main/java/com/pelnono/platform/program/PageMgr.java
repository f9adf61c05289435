// Stand-in for the host platform's page manager: re-indexes a changed page in its section.
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;

public class PageMgr {
    public void modify(Page page, boolean updateSectionPage) throws Exception {
        page.save();
    }
}
