// Stand-in for the host GUI kit's HTML page view. The browser is a renderer and is not rebuilt:
// the view holds the page's view file (plain XHTML) as a live W3C DOM, and getJSObject() gives a
// stand-in for the page's script window that prints each call and answers from the selection the
// user set with the "select" command.
package com.pelnono.guiutils.browser;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.pelnono.platform.program.ClientManager;

import netscape.javascript.JSObject;

public class WebBrowserView {
    private final Document dom;
    private final PageScript script = new PageScript();

    public WebBrowserView(File viewFile) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        dom = f.newDocumentBuilder().parse(viewFile);
        markIds(dom.getDocumentElement());
    }
    /** A view of an empty page, for pages loaded from a URI. */
    public WebBrowserView() throws Exception {
        dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        dom.appendChild(dom.createElement("html"));
    }
    /** Loads a page (XHTML) from its URI, through the JVM's HTTP proxy settings, into the view. */
    public void loadURI(String uri, int flags, String referrer, Object postData, Object headers) throws Exception {
        System.out.println("[browser] load " + uri + (referrer == null ? "" : " (referrer " + referrer + ")"));
        java.net.URLConnection c = new java.net.URL(uri).openConnection();
        if (referrer != null) c.setRequestProperty("Referer", referrer);
        Document page;
        try (java.io.InputStream in = c.getInputStream()) {
            page = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        dom.replaceChild(dom.importNode(page.getDocumentElement(), true), dom.getDocumentElement());
        ClientManager.getInstance().displayChanged(ClientManager.getInstance().getCurrentProgram()); // the window shows the loaded page
    }
    /** Lets getElementById find elements by their id attribute (no DTD declares it). */
    private static void markIds(org.w3c.dom.Element e) {
        if (e.hasAttribute("id")) e.setIdAttribute("id", true);
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element) markIds((org.w3c.dom.Element) n);
        }
    }
    public Document getDOM() { return dom; }
    public JSObject getJSObject() { return script; }
    public PageScript getPageScript() { return script; }
    /** The component the view is drawn in: the host window's content (null without a window). */
    public java.awt.Component getUIComponent() {
        javax.swing.JFrame frame = ClientManager.getInstance().getGuiServicesProvider().getMainFrame();
        return frame == null ? null : frame.getContentPane();
    }

    public String serialize() throws Exception {
        markIds(dom.getDocumentElement());
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(dom), new StreamResult(out));
        return out.toString();
    }
}
