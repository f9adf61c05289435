// Stand-in for the host platform's action that shows a page of a program's section.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;

public class ShowPepperPageAction extends ProgramAbstractAction {
    private final String pageId;
    private final String sectionId;

    public ShowPepperPageAction(String packageId, String label, String pageId, String sectionId) {
        super(packageId);
        putValue(NAME, label);
        this.pageId = pageId;
        this.sectionId = sectionId;
    }
    public void actionPerformed(ActionEvent e) {
        getProgram().showPage(pageId, sectionId);
    }
}
