// Stand-in for the host platform's delete action: deletes a page, its file and its folder of
// attachments (<baseDir>/<pageId>/). Fired by name, it deletes the current page.
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;
import java.io.File;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.FileUtils;

public class DeletePageAction extends ProgramAbstractAction {

    public void actionPerformed(ActionEvent e) {
        doDeleteSinglePage(getProgram().getCurrentPage(), getProgram(), true);
    }
    /** The stand-in asks for no confirmation and deletes at once, as with permanent true. */
    public void doDeleteSinglePage(Page page, AbstractPepperProgram prog, boolean permanent) {
        prog.getPageMgr().remove(page);
        FileUtils.wipedir(new File(prog.getBaseDirPath(), page.getId()), true);
    }
}
