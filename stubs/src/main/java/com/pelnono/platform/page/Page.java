// Stand-in for the host platform's page: a JDOM document stored as <baseDir>/<id>.xml, cached
// while loaded. Saving writes the file and refreshes the page's entry in its section page.
package com.pelnono.platform.page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.xml.JDOMUtils;

public class Page {
    protected final AbstractPepperProgram program;
    private final String id;
    private Section section;
    private Document data;

    public Page(AbstractPepperProgram program, String id, Section section) {
        this.program = program;
        this.id = id;
        this.section = section;
    }
    public String getId() { return id; }
    public AbstractPepperProgram getProgram() { return program; }
    public Section getSection() { return section; }
    public void setSection(Section section) { this.section = section; }
    public File getBaseDir() { return new File(program.getBaseDirPath()); }
    public File getFile() { return new File(getBaseDir(), id + ".xml"); }

    public synchronized boolean isLoaded() { return data != null; }
    public synchronized Document load() throws Exception {
        if (data == null) {
            File f = getFile();
            data = f.exists() ? JDOMUtils.parse(f) : new Document(newRoot());
        }
        return data;
    }
    protected Element newRoot() {
        Element root = new Element("page");
        root.setAttribute("id", id);
        return root;
    }
    public synchronized void unload() { data = null; }

    /** The live, cached document: callers edit it in place and then save. */
    public synchronized Document getPageData() {
        try {
            return load();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load page " + id + ": " + e.getMessage(), e);
        }
    }
    public synchronized void setPageData(Document doc) { data = doc; }

    public String getName() {
        Element entry = indexEntry();
        if (isLoaded() || entry == null) return getPageData().getRootElement().getAttributeValue("name");
        return entry.getAttributeValue("name");
    }
    public void setName(String name) { getPageData().getRootElement().setAttribute("name", name); }
    public String getType() {
        Element entry = indexEntry();
        if (isLoaded() || entry == null) return getPageData().getRootElement().getAttributeValue("type");
        return entry.getAttributeValue("type");
    }
    private Element indexEntry() {
        return section == null || this instanceof SectionPage ? null : section.getSectionPage().getEntry(id);
    }

    public void save() throws Exception {
        Document doc = getPageData();
        File f = getFile();
        f.getParentFile().mkdirs();
        synchronized (doc) {
            try (OutputStream out = new FileOutputStream(f)) {
                new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
            }
        }
        if (section != null && !(this instanceof SectionPage)) {
            section.getSectionPage().updateEntry(this);
        }
    }
    public void setLastSaveTime(long time) { }
    public void setForceAutoSave(boolean force) { }
    public String toString() { return id; }
}
