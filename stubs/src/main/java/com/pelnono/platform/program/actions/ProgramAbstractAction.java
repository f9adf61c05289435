// Stand-in for the host platform's base of program actions: a Swing action that knows its
// program (set when it is registered, else the program of its package or the visible one).
package com.pelnono.platform.program.actions;

import javax.swing.AbstractAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

public abstract class ProgramAbstractAction extends AbstractAction {
    protected static Log log = LogFactory.getLog(ProgramAbstractAction.class);
    private String packageId;
    private AbstractPepperProgram program;

    public ProgramAbstractAction() {
    }
    public ProgramAbstractAction(String packageId) {
        this.packageId = packageId;
    }
    public void setProgram(AbstractPepperProgram program) { this.program = program; }

    public AbstractPepperProgram getProgram() {
        if (program != null) return program;
        ClientManager cm = ClientManager.getInstance();
        AbstractPepperProgram p = packageId == null ? null : cm.getProgram(packageId);
        return p != null ? p : cm.getCurrentProgram();
    }
    public GuiServicesProvider getGSP() {
        return ClientManager.getInstance().getGuiServicesProvider();
    }
}
