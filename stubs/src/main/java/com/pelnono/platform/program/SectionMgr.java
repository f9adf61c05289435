// Stand-in for the host platform's section manager of a program.
package com.pelnono.platform.program;

public class SectionMgr {
    private final SectionList sections = new SectionList();

    public SectionList getSectionList() { return sections; }
    public SectionPageMgr getSectionPageMgr(Section section) { return new SectionPageMgr(section); }
}
