// Stand-in for the host platform's JDOM helpers.
package com.pelnono.platform.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class JDOMUtils {
    public static Document parse(InputStream in) throws Exception {
        return new SAXBuilder().build(in);
    }
    public static Document parse(File file) throws IOException, JDOMException {
        return new SAXBuilder().build(file);
    }
    /** The nodes that every XPath term of the expression (terms joined by " & ") selects. */
    public static List findNodes(Document doc, String expression) {
        List result = null;
        for (String term : expression.split(" & ")) {
            try {
                List nodes = XPath.selectNodes(doc, term.trim());
                if (result == null) result = new ArrayList(nodes);
                else result.retainAll(nodes);
            } catch (JDOMException e) {
                throw new IllegalArgumentException("Bad query " + term, e);
            }
        }
        return result;
    }
    /** The first node an XPath selects (relative paths start at the document). */
    public static Object getNode(Document doc, String xpath) {
        try {
            return XPath.selectSingleNode(doc, xpath);
        } catch (JDOMException e) {
            throw new IllegalArgumentException("Bad XPath " + xpath, e);
        }
    }
    public static XMLOutputter getOutputter(boolean pretty) {
        return new XMLOutputter(pretty ? Format.getPrettyFormat() : Format.getCompactFormat());
    }
}
