// Stand-in for the host platform's page event: the page and section it concerns.
package com.pelnono.platform.program;

import java.util.EventObject;

import com.pelnono.platform.page.Page;

public class PageChangeEvent extends EventObject {
    private final String pageId;
    private final String sectionId;
    private Page page;
    private Section section;
    private Section newSection;
    private Object pageArg;

    public PageChangeEvent(Object source, String pageId, String sectionId) {
        super(source);
        this.pageId = pageId;
        this.sectionId = sectionId;
    }
    public PageChangeEvent(Object source, String pageId, String sectionId, int type, boolean flag) {
        this(source, pageId, sectionId);
    }
    public PageChangeEvent(Object source, Page page, Section section, Section newSection) {
        this(source, page == null ? null : page.getId(), section == null ? null : section.getId());
        this.page = page;
        this.section = section;
        this.newSection = newSection;
    }
    public String getPageId() { return pageId; }
    public String getSectionId() { return sectionId; }
    public Page getPage() { return page; }
    public Section getSection() { return section; }
    public Section getNewSection() { return newSection; }
    public Object getPageArg() { return pageArg; }
    public void setPageArg(Object arg) { pageArg = arg; }
}
