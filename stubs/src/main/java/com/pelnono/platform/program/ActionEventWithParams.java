// Stand-in for the host platform's action event that carries the string parameters a page
// script (here: a typed command) passes to a registered action.
package com.pelnono.platform.program;

import java.awt.event.ActionEvent;

public class ActionEventWithParams extends ActionEvent {
    private String[] params;

    public ActionEventWithParams(Object source, String command, String[] params) {
        super(source, ACTION_PERFORMED, command);
        this.params = params == null ? new String[0] : params;
    }
    public String getParam() { return params.length > 0 ? params[0] : null; }
    public String[] getParamArray() { return params; }
    public void setParam(String param) { params = new String[] { param }; }
}
