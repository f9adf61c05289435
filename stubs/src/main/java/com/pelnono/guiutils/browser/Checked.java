// Stand-in for the host GUI kit's reader of the checked rows of a page view: the checked
// <input> elements, their id and section attributes.
package com.pelnono.guiutils.browser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Checked {
    public static class Info {
        private final String id;
        private final String sectionId;

        Info(String id, String sectionId) {
            this.id = id;
            this.sectionId = sectionId;
        }
        public String getId() { return id; }
        public String getSectionId() { return sectionId; }
    }

    public static List getCheckedPages(Object dom) {
        List<Info> list = new ArrayList<>();
        NodeList inputs = ((Document) dom).getElementsByTagName("input");
        for (int i = 0; i < inputs.getLength(); i++) {
            Element e = (Element) inputs.item(i);
            if (e.hasAttribute("checked")) list.add(new Info(e.getAttribute("id"), e.getAttribute("section")));
        }
        return list;
    }
}
