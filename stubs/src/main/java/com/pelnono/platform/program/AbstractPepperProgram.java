// Stand-in for the host platform's base of every program. A program is a package folder:
// program.xml (id, title, class, sections, page types), messages.properties, data/ and design/.
// The host copies the shipped package into the program's writable base dir, where pages live as
// XML files by page id (data/123 -> <baseDir>/data/123.xml).
package com.pelnono.platform.program;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JFrame;

import org.jdom.Document;
import org.jdom.Element;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.browser.BrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInitializer;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.xml.JDOMUtils;

public abstract class AbstractPepperProgram {
    private final Integer programId;
    private final PepperProgramConfig config;
    private Element programXml;
    private MessageCatalog catalog = new MessageCatalog(new Properties());
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final SectionMgr sectionMgr = new SectionMgr();
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, Object> components = new HashMap<>();
    private final BrowserContainer browserContainer = new BrowserContainer();
    private final PageMgr pageMgr = new PageMgr(this);
    private Section currentSection;
    private boolean allowSharing = true;
    private int newPagesLeft;

    public AbstractPepperProgram(Integer programId) {
        this.programId = programId;
        this.config = ClientManager.getInstance().getProgramConfig(programId);
        if (config == null) return;
        try {
            programXml = JDOMUtils.parse(new File(config.getBaseDir(), "program.xml")).getRootElement();
            Properties messages = new Properties();
            File catalogFile = new File(config.getBaseDir(), "messages.properties");
            if (catalogFile.exists()) {
                try (InputStream in = new FileInputStream(catalogFile)) {
                    messages.load(in);
                }
            }
            catalog = new MessageCatalog(messages);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the package of program " + programId, e);
        }
    }

    public void init(PepperProgramConfig aConfig) throws PepperProgramException {
        if (programXml == null) return;
        for (Object o : programXml.getChildren("section")) {
            sectionMgr.getSectionList().add(new Section(this, (Element) o));
        }
        registerAction("Sync", new javax.swing.AbstractAction() {
            public void actionPerformed(ActionEvent e) { reinitData(); }
        });
        ClientManager.getInstance().addProgram(this);
    }

    /** Creates the Java components that program.xml names for sections (after init). */
    public void initComponents() throws Exception {
        for (Section s : sectionMgr.getSectionList()) {
            String className = s.getConfig().getAttributeValue("component");
            if (className == null) continue;
            Object c = Class.forName(className).getDeclaredConstructor().newInstance();
            if (c instanceof JavaSectionComponent) {
                Properties props = new Properties();
                for (Object a : s.getConfig().getAttributes()) {
                    props.setProperty(((org.jdom.Attribute) a).getName(), ((org.jdom.Attribute) a).getValue());
                }
                ((JavaSectionComponent) c).initComponent(this, props);
            }
            components.put(s.getId(), c);
        }
    }
    public Object getComponent(String id) { return components.get(id); }

    public void destroy() throws Exception {
        ClientManager.getInstance().removeProgram(this);
    }

    public String getPackageId() { return programXml == null ? null : programXml.getAttributeValue("id"); }
    public String getPackageTitle() { return programXml == null ? null : programXml.getAttributeValue("title"); }

    /** The base dir, ending in a separator: callers append a relative path to it. */
    public String getBaseDirPath() { return config == null ? null : config.getBaseDir().getAbsolutePath() + File.separator; }
    public String getBaseDir() { return getBaseDirPath(); }
    /** A file of the base dir; callers name it with its folder ("data/...", "design/..."). */
    public URL getDataResource(String relPath) { return resource(relPath); }
    public URL getDesignResource(String relPath) { return resource(relPath); }
    /** A resource the host shares with all programs (resources/...); here in the program's base dir. */
    public URL getCommonResource(String relPath) { return resource(relPath); }
    /** The base URL that relative links in a program's HTML resolve against: its base dir. */
    public URL getTemplatesJarURL() { return resource(""); }
    private URL resource(String relPath) {
        File f = new File(getBaseDirPath(), relPath);
        try {
            return f.exists() ? f.toURI().toURL() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- actions -------------------------------------------------------------------------

    /** A registered action without a name of its own takes the catalog's text for its key. */
    public void registerAction(String name, Action action) {
        if (action instanceof ProgramAbstractAction) ((ProgramAbstractAction) action).setProgram(this);
        if (action.getValue(Action.NAME) == null && catalog.contains(name)) action.putValue(Action.NAME, catalog.getString(name));
        actions.put(name, action);
    }
    /** Names an action that the page scripts handle themselves. */
    public void registerAction(String name) { actions.put(name, null); }
    public Action getAction(String name) { return actions.get(name); }
    public void enableAction(String name, boolean enabled) { actions.get(name).setEnabled(enabled); }

    /** Fires a registered action with the given parameters, as a page script would. */
    public void fireAction(String name, String[] params) {
        Action a = actions.get(name);
        if (a == null) throw new IllegalArgumentException("No action named " + name);
        a.actionPerformed(new ActionEventWithParams(this, name, params));
    }

    // ---- messages and status -------------------------------------------------------------

    public MessageCatalog getMessageCatalog() { return catalog; }
    public String getMessage(String key) { return catalog.getString(key); }
    public String getMessage(String key, Object arg) { return catalog.getMessage(key, arg); }

    public GuiServicesProvider getGSP() { return ClientManager.getInstance().getGuiServicesProvider(); }
    public void writeStatus(String msg) { writeStatus(msg, false); }
    public void writeStatus(String msg, boolean error) {
        GuiServicesProvider gsp = getGSP();
        if (gsp != null) gsp.writeStatus(msg, error, false);
        else System.out.println("[status] " + msg);
    }
    public JFrame getMainFrame() {
        GuiServicesProvider gsp = getGSP();
        return gsp == null ? null : gsp.getMainFrame();
    }
    public void setAllowSharing(boolean allow) { allowSharing = allow; }
    public boolean isAllowSharing() { return allowSharing; }
    public boolean enableTabControls() { return true; }
    /** The host's count of pages a program may still create (a program may give some back). */
    public void incrementNewPagesLeft(int n) { newPagesLeft += n; }
    /** The program's media player, for the host's player controls (none by default). */
    public MediaPlayer getPlayer() { return null; }
    public Object getProperty(String name) { return null; }
    /** The host's debug mode, a host setting (-Dpepper.debug=true). */
    public static boolean isDebugMode() { return Boolean.getBoolean("pepper.debug"); }
    /** The host's hook after a sync changed the program's data on disk: reload it. */
    public void reinitData() { }

    // ---- sections ------------------------------------------------------------------------

    public SectionMgr getSectionMgr() { return sectionMgr; }
    public Section getSection(String sectionId) {
        for (Section s : sectionMgr.getSectionList()) {
            if (s.getId().equals(sectionId)) return s;
        }
        return null;
    }
    public SectionPage getSectionPage(String sectionId) {
        Section s = getSection(sectionId);
        return s == null ? null : s.getSectionPage();
    }
    public Section getSectionForPage(String pageId) {
        for (Section s : sectionMgr.getSectionList()) {
            if (s.getSectionPage().getEntry(pageId) != null) return s;
        }
        return null;
    }
    public synchronized Section getCurrentSection() {
        if (currentSection == null && !sectionMgr.getSectionList().isEmpty()) {
            currentSection = sectionMgr.getSectionList().get(0);
        }
        return currentSection;
    }
    public String getCurrentSectionId() {
        Section s = getCurrentSection();
        return s == null ? null : s.getId();
    }
    public String getCurrentSectionName() {
        Section s = getCurrentSection();
        return s == null ? null : s.getName();
    }
    public void showSection(String sectionId) {
        Section s = getSection(sectionId);
        if (s == null) throw new IllegalArgumentException("No section " + sectionId);
        showSection(s);
    }
    public void showSection(Section section) {
        enterSection(section);
        Page p = section.getCurrentPage();
        if (p != null) showPage(p);
        else displayChanged();
    }

    /** Makes a section the shown one; the program hears of a change of section before it. */
    private void enterSection(Section section) {
        Section previous = getCurrentSection();
        if (previous != section) sectionChanging(new SectionEvent(this, previous));
        synchronized (this) {
            currentSection = section;
        }
    }

    // ---- pages ---------------------------------------------------------------------------

    /** The one Page object of an id (pages are shared by all who ask for them). */
    public synchronized Page pageFor(String pageId, Section section) {
        Section own = getSection(pageId);
        if (own != null) return own.getSectionPage(); // a section's own page (e.g. data/Settings) is its index file
        Page p = pages.get(pageId);
        if (p == null) {
            p = new Page(this, pageId, section);
            pages.put(pageId, p);
        } else if (p.getSection() == null) {
            p.setSection(section);
        }
        return p;
    }
    public Page getPage(String pageId) {
        Section s = getSectionForPage(pageId);
        if (s == null && !new File(getBaseDirPath(), pageId + ".xml").exists()) return null;
        return pageFor(pageId, s);
    }
    public Page getPage(String pageId, String sectionId) {
        Section s = sectionId == null ? getSectionForPage(pageId) : getSection(sectionId);
        return pageFor(pageId, s);
    }
    public Page loadPage(String pageId) throws Exception {
        Page p = getPage(pageId);
        if (p == null) throw new IllegalArgumentException("No page " + pageId);
        p.load();
        return p;
    }
    public Page getCurrentPage() {
        Section s = getCurrentSection();
        return s == null ? null : s.getCurrentPage();
    }
    public void showPage(Page page) {
        Section s = page.getSection() != null ? page.getSection() : getSectionForPage(page.getId());
        if (s != null) {
            enterSection(s);
            s.setCurrentPage(page);
        }
        displayChanged();
        pageDisplayed(new PageChangeEvent(this, page, s, null));
    }
    public void showPage(String pageId, String sectionId) { showPage(getPage(pageId, sectionId)); }
    public void showPageWithArg(String pageId, String sectionId, Object pageArg) {
        showPage(getPage(pageId, sectionId));
    }

    /** A page of a type in the current section, not shown. */
    public Page createNewPage(String pageId, String name, String type, Object initData) throws Exception {
        return createNewPage(null, pageId, name, type, initData, false);
    }
    public Page createNewPage(String sectionId, String pageId, String name, String type, Object initData,
            boolean show) throws Exception {
        return createNewPage(sectionId, pageId, name, type, initData, show, true);
    }
    /** Creates a page of a type from its template, runs the type's initializer and indexes it. */
    public Page createNewPage(String sectionId, String pageId, String name, String type, Object initData,
            boolean show, boolean updateSectionPage) throws Exception {
        Section section = sectionId == null ? getCurrentSection() : getSection(sectionId);
        if (section == null) throw new IllegalArgumentException("No section " + sectionId);
        Element pageType = getPageType(type);
        Document doc;
        String template = pageType == null ? null : pageType.getAttributeValue("template");
        if (template != null) {
            doc = JDOMUtils.parse(new File(getBaseDirPath(), template));
        } else {
            doc = new Document(new Element("page"));
        }
        Element root = doc.getRootElement();
        root.setAttribute("id", pageId);
        if (name != null) root.setAttribute("name", name);
        root.setAttribute("type", type);
        if (initData instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) initData).entrySet()) {
                setPath(root, String.valueOf(e.getKey()), e.getValue() == null ? "" : e.getValue().toString());
            }
        } else if (initData instanceof Media) {
            root.addContent(((Media) initData).toContentList());
        }
        Page page = pageFor(pageId, section);
        page.setSection(section);
        page.setPageData(doc);
        String initializer = pageType == null ? null : pageType.getAttributeValue("initializer");
        if (initializer != null) {
            PageInitializer pi = (PageInitializer) Class.forName(initializer).getDeclaredConstructor().newInstance();
            pi.initializeData(page, type, initData);
            Element data = page.getPageData().getRootElement(); // the host keeps id and type on a page it filled
            if (data.getAttribute("id") == null) data.setAttribute("id", pageId);
            if (data.getAttribute("type") == null) data.setAttribute("type", type);
        }
        page.save();
        section.addPage(page);
        if (show) showPage(page);
        return page;
    }
    /** Sets the text at a simple /page/a/b path, creating the elements that are missing. */
    private static void setPath(Element root, String path, String text) {
        List<String> steps = new ArrayList<>(Arrays.asList(path.replaceFirst("^/", "").split("/")));
        if (!steps.isEmpty() && steps.get(0).equals(root.getName())) steps.remove(0);
        Element e = root;
        for (String step : steps) {
            Element child = e.getChild(step);
            if (child == null) {
                child = new Element(step);
                e.addContent(child);
            }
            e = child;
        }
        e.setText(text);
    }
    public Element getPageType(String type) {
        if (programXml == null || type == null) return null;
        for (Object o : programXml.getChildren("pagetype")) {
            if (type.equals(((Element) o).getAttributeValue("name"))) return (Element) o;
        }
        return null;
    }
    /** The root children of a page type that its section page entry carries (program.xml "index"). */
    public List<String> getIndexedChildren(String type) {
        Element pt = getPageType(type);
        String index = pt == null ? null : pt.getAttributeValue("index");
        return index == null ? new ArrayList<>() : Arrays.asList(index.split(","));
    }

    public void savePage(Page page, boolean updateSectionPage) throws Exception { page.save(); }
    public void saveData() throws Exception {
        Page p = getCurrentPage();
        if (p != null && p.isLoaded()) p.save();
    }
    public void saveData(boolean fromDirty) throws Exception { saveData(); }
    public boolean saveDataHandleErrors() {
        try {
            saveData();
            return true;
        } catch (Exception e) {
            writeStatus("Error saving: " + e.getMessage(), true);
            return false;
        }
    }
    public boolean saveDataHandleErrors(boolean fromDirty) { return saveDataHandleErrors(); }
    public PageMgr getPageMgr() { return pageMgr; }

    public void refreshCurrentPage() { displayChanged(); }
    public void refreshCurrentPage(boolean reload) { displayChanged(); }

    // ---- the page view -------------------------------------------------------------------

    public BrowserContainer getBrowserContainer() { return browserContainer; }
    public BrowserContainer getActiveBrowserContainer() { return browserContainer; }
    /** Whether rows of the page on display are checked (selected). */
    public boolean getCheckboxesSelected() {
        WebBrowserView v = browserContainer.getActiveView();
        return v != null && v.getPageScript().getSelection().length > 0;
    }

    /** Rebuilds the page view of the current page from its page type's view file; a section without pages shows its own view. */
    protected void displayChanged() {
        Page p = getCurrentPage();
        Element pt = p == null ? null : getPageType(p.getType());
        String view = pt == null ? null : pt.getAttributeValue("view");
        String sectionView = p == null && getCurrentSection() != null ? getCurrentSection().getViewId() : null;
        WebBrowserView v = sectionView == null ? null : browserContainer.getView(sectionView);
        if (view != null) {
            try {
                v = new WebBrowserView(new File(getBaseDirPath(), view));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read view " + view, e);
            }
        }
        browserContainer.setActiveView(v);
        ClientManager.getInstance().displayChanged(this);
    }

    // ---- host callbacks ------------------------------------------------------------------

    public void pageCreated(PageChangeEvent e) { }
    public void pageModified(PageChangeEvent e) { }
    public void pageMoved(PageChangeEvent e) { }
    public void pageRemoved(PageChangeEvent e) { }
    public void pageDisplayed(PageChangeEvent e) { }
    /** The shown section is about to change; the event names the one left. */
    public void sectionChanging(SectionEvent e) { }
    /** A program was shown, hidden or closed (type 2: closed). */
    public void programChanged(ProgramChangeEvent e) { }
    public void createPage(Object data, List metadata, PageChangeListener l) throws Exception {
        throw new UnsupportedOperationException(getPackageTitle() + " takes no downloads");
    }
    public void actionPerformed(ActionEvent e) { }
    public String toString() { return getPackageTitle(); }
}
