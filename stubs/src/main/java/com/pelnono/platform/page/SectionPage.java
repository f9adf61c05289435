// Stand-in for the host platform's section page: the index of a section, one
// <page id name type> child per page, with the child data its page type lists in program.xml.
package com.pelnono.platform.page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.Section;

public class SectionPage extends Page {

    public SectionPage(AbstractPepperProgram program, Section section) {
        super(program, section.getId(), section);
    }
    protected Element newRoot() {
        Element root = super.newRoot();
        root.setAttribute("name", getSection().getName());
        root.setAttribute("type", "section");
        return root;
    }
    /** The <page> entry elements, in order: the live list, which sees entries added later. */
    public List getPageList() {
        return getPageData().getRootElement().getChildren("page");
    }
    public Element getEntry(String pageId) {
        for (Object o : getPageData().getRootElement().getChildren("page")) {
            Element e = (Element) o;
            if (pageId.equals(e.getAttributeValue("id"))) return e;
        }
        return null;
    }
    /** Writes the page's name, type and indexed child data into its entry and saves the index. */
    public synchronized void updateEntry(Page page) {
        Element root = page.getPageData().getRootElement();
        Element entry = getEntry(page.getId());
        if (entry == null) {
            entry = new Element("page");
            entry.setAttribute("id", page.getId());
            getPageData().getRootElement().addContent(entry);
        }
        entry.removeContent();
        entry.setAttribute("name", root.getAttributeValue("name", ""));
        entry.setAttribute("type", root.getAttributeValue("type", ""));
        for (String child : program.getIndexedChildren(root.getAttributeValue("type"))) {
            for (Object o : root.getChildren(child)) entry.addContent((Element) ((Element) o).clone());
        }
        saveQuietly();
    }
    /** The files that the entries of the given pages name in a child (a generic path). */
    public List findFiles(String[] pageIds, String elementName) {
        List<File> files = new ArrayList<>();
        for (String id : pageIds) {
            Element entry = getEntry(id);
            String path = entry == null ? null : entry.getChildText(elementName);
            if (path != null) files.add(new File(FileMapper.getInstance().genericToPlatform(path)));
        }
        return files;
    }
    public synchronized void removeEntry(String pageId) {
        Element entry = getEntry(pageId);
        if (entry != null) entry.detach();
        saveQuietly();
    }
    private void saveQuietly() {
        try {
            save();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save section page " + getId(), e);
        }
    }
}
