// Stand-in for the host platform's JDOM helpers.
package com.pelnono.platform.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDOMUtils {
    public static Document parse(InputStream in) throws Exception {
        return new SAXBuilder().build(in);
    }
    public static Document parse(File file) throws IOException, JDOMException {
        return new SAXBuilder().build(file);
    }
    public static XMLOutputter getOutputter(boolean pretty) {
        return new XMLOutputter(pretty ? Format.getPrettyFormat() : Format.getCompactFormat());
    }
}
