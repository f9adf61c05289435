// Stand-in for the host platform's action that writes a page's form fields into its page: each
// param "path=value" sets the text at a path below the page root ("name", "account[2]/host"),
// creating the elements that are missing; then the page is saved and the program hears
// pageModified.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ActionEventWithParams;

public class UpdatePageAction extends ProgramAbstractAction {
    private final Page page;

    public UpdatePageAction(Page page) {
        this.page = page;
    }

    public void actionPerformed(ActionEvent e) {
        String[] params = e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParamArray() : new String[0];
        Document doc = page.getPageData();
        synchronized (doc) {
            for (String param : params) {
                int eq = param.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("Expected path=value: " + param);
                Element el = doc.getRootElement();
                for (String step : param.substring(0, eq).split("/")) {
                    int bracket = step.indexOf('[');
                    String name = bracket < 0 ? step : step.substring(0, bracket);
                    int n = bracket < 0 ? 1 : Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
                    List children = el.getChildren(name);
                    while (children.size() < n) el.addContent(new Element(name));
                    el = (Element) children.get(n - 1);
                }
                el.setText(param.substring(eq + 1));
            }
        }
        try {
            page.getProgram().getPageMgr().modify(page, false);
        } catch (Exception ex) {
            getProgram().writeStatus("Cannot save " + page.getId() + ": " + ex, true);
        }
    }
}
