// Stand-in for the host platform's page manager: re-indexes a changed page in its section, moves
// and removes pages, and tells the program of each change. It is also the index of pages.
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;

public class PageMgr {
    private final AbstractPepperProgram program;

    public PageMgr() { this(null); }
    public PageMgr(AbstractPepperProgram program) { this.program = program; }

    /** Saves a changed page; with updateSectionPage, a section page saves its loaded pages too. */
    public void modify(Page page, boolean updateSectionPage) throws Exception {
        page.save();
        if (updateSectionPage && page instanceof SectionPage) {
            for (Page p : page.getSection().getPages()) {
                if (p.isLoaded()) p.save();
            }
        }
        if (program != null) program.pageModified(new PageChangeEvent(this, page, page.getSection(), null));
    }

    // ---- the page index ------------------------------------------------------------------
    public PageMgr getPageIndex() { return this; }
    public Page getPage(String pageId) { return program.getPage(pageId); }
    public Section getParentSection(Page page) {
        return page.getSection() != null ? page.getSection() : program.getSectionForPage(page.getId());
    }

    /** Moves a page into another section. */
    public void move(Page page, Section to, boolean show) throws Exception {
        Section from = getParentSection(page);
        if (from != null) from.removePage(page);
        page.setSection(to);
        to.addPage(page);
        program.pageMoved(new PageChangeEvent(this, page, from, to));
    }
    /** Removes a page from its section and deletes its file; the program hears pageRemoved. */
    public void remove(Page page, boolean show) {
        Section from = getParentSection(page);
        if (from != null) from.removePage(page);
        program.pageRemoved(new PageChangeEvent(this, page, from, null));
        page.getFile().delete();
        page.unload();
    }
    public void remove(Page page) { remove(page, false); }
}
