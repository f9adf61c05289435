// Stand-in for the host GUI kit's helper that shows a popup menu below the component that fired
// an action.
package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

public class ActionEventPopupShower {
    private final JPopupMenu popup;

    public ActionEventPopupShower(JPopupMenu popup) { this.popup = popup; }

    public void showPopUp(ActionEvent e) {
        if (e.getSource() instanceof Component && ((Component) e.getSource()).isShowing()) {
            Component c = (Component) e.getSource();
            popup.show(c, 0, c.getHeight());
        }
    }
}
