// Stand-in for the host platform's section: a named group of pages with an index page (its
// section page) holding one <page id name type> entry per page.
package com.pelnono.platform.program;

import java.util.List;

import org.jdom.Element;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;

public class Section {
    private final AbstractPepperProgram program;
    private final Element config;
    private SectionPage sectionPage;
    private PageList pages;
    private Page currentPage;

    public Section(AbstractPepperProgram program, Element config) {
        this.program = program;
        this.config = config;
    }
    public String getId() { return config.getAttributeValue("id"); }
    public String getName() { return config.getAttributeValue("name", getId()); }
    public String getViewId() { return config.getAttributeValue("view"); }
    public Element getConfig() { return config; }
    public AbstractPepperProgram getProgram() { return program; }

    public synchronized SectionPage getSectionPage() {
        if (sectionPage == null) {
            sectionPage = new SectionPage(program, this);
        }
        return sectionPage;
    }
    public synchronized boolean arePagesLoaded() { return pages != null; }

    /** The section's pages, in index order; created from the section page on first use. */
    public synchronized PageList getPages() {
        if (pages == null) {
            pages = new PageList();
            for (Object o : getSectionPage().getPageList()) {
                Element entry = (Element) o;
                pages.add(program.pageFor(entry.getAttributeValue("id"), this));
            }
        }
        return pages;
    }
    public synchronized Page getCurrentPage() {
        if (currentPage == null && !getPages().isEmpty()) currentPage = getPages().get(0);
        return currentPage;
    }
    synchronized void setCurrentPage(Page page) { currentPage = page; }

    synchronized void addPage(Page page) {
        List<Page> list = getPages();
        if (!list.contains(page)) list.add(page);
        getSectionPage().updateEntry(page);
    }
    synchronized void removePage(Page page) {
        getPages().remove(page);
        getSectionPage().removeEntry(page.getId());
        if (currentPage == page) currentPage = null;
    }
    public String toString() { return getName(); }
}
