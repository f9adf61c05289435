// Stand-in for the host GUI kit's popup-menu action: shows its popup at the component that fired
// it. A typed command names the item to choose as its parameter instead of clicking it; an "x,y"
// parameter (a page script's popup position) shows the popup.
package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;

public class PopupMenuAction extends AbstractAction {
    private final JPopupMenu popup;

    public PopupMenuAction(String name, JPopupMenu popup) {
        super(name);
        this.popup = popup;
    }
    public JPopupMenu getPopupMenu() { return popup; }

    public void actionPerformed(ActionEvent e) {
        String choice = e instanceof ActionEventWithParams ? ((ActionEventWithParams) e).getParam() : null;
        if (choice != null && !choice.matches("-?\\d+,-?\\d+")) {
            for (Component c : popup.getComponents()) {
                if (c instanceof JMenuItem && choice.equals(((JMenuItem) c).getText())) {
                    ((JMenuItem) c).doClick(0);
                    return;
                }
            }
            throw new IllegalArgumentException("No menu item " + choice);
        }
        for (Component c : popup.getComponents()) {
            if (c instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) c;
                System.out.println("[menu] " + item.getText() + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        Component at = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        if (at == null || !at.isShowing()) at = ClientManager.getInstance().getGuiServicesProvider().getMainFrame();
        if (at != null && at.isShowing()) popup.show(at, 0, at.getHeight() / 2);
    }
}
