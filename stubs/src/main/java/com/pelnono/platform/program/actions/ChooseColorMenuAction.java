// Stand-in for the host platform's colour chooser of a page: the colour (the action's param,
// e.g. "#ffcc00", else picked in a colour chooser) goes into the current page's <color>.
package com.pelnono.platform.program.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

import org.jdom.Element;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

public class ChooseColorMenuAction extends ProgramAbstractAction {

    public void actionPerformed(ActionEvent e) {
        AbstractPepperProgram program = getProgram();
        String color = e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParam() : null;
        if (color == null) {
            Color c = JColorChooser.showDialog(program.getMainFrame(), null, null);
            if (c == null) return;
            color = String.format("#%06x", c.getRGB() & 0xffffff);
        }
        Page page = program.getCurrentPage();
        Element root = page.getPageData().getRootElement();
        if (root.getChild("color") == null) root.addContent(new Element("color"));
        root.getChild("color").setText(color);
        try {
            page.save();
        } catch (Exception ex) {
            program.writeStatus("Cannot save " + page.getId() + ": " + ex.getMessage(), true);
            return;
        }
        program.refreshCurrentPage();
    }
}
