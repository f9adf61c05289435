// Stand-in for the host platform's JDOM helpers.
package com.pelnono.platform.xml;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class JDOMUtils {
    public static Document parse(InputStream in) throws Exception {
        return new SAXBuilder().build(in);
    }
    public static Document parse(File file) throws Exception {
        return new SAXBuilder().build(file);
    }
}
