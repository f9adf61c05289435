// Stand-in for the host platform's colour chooser action (minimal form: reports its choice).
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;

import com.pelnono.platform.program.ActionEventWithParams;

public class ChooseColorMenuAction extends ProgramAbstractAction {
    public void actionPerformed(ActionEvent e) {
        String color = e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParam() : null;
        getProgram().writeStatus("Color: " + color);
    }
}
