// Stand-in for the host platform's keeper of a section's current page.
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;

public class SectionPageMgr {
    private final Section section;

    SectionPageMgr(Section section) { this.section = section; }
    public Page getCurrentPage() { return section.getCurrentPage(); }
}
