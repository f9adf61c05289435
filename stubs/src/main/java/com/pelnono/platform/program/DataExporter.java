// Stand-in for the host platform's interface through which programs query each other's pages
// and hand downloaded files to a program.
package com.pelnono.platform.program;

import java.io.InputStream;
import java.util.List;

public interface DataExporter {
    List getTypes();
    List findPages(String type, String expression);
    InputStream getInputStream(String genericFilespec);
    void createPage(Object data, List metadata, PageChangeListener listener) throws Exception;
}
