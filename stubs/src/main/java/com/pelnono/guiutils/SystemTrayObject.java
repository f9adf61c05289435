// Stand-in for the host GUI kit's system tray entry: an id, an icon with a tooltip, and a popup
// menu whose action is fired (with this object as source) before the tray shows the menu.
package com.pelnono.guiutils;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class SystemTrayObject {
    private final String id;
    String toolTip;
    ImageIcon icon;
    JPopupMenu menu;
    Action menuAction;

    public SystemTrayObject(String id, String toolTip, ImageIcon icon) {
        this.id = id;
        this.toolTip = toolTip;
        this.icon = icon;
    }
    public String getId() { return id; }
    public void setMenuWithAction(JPopupMenu menu, Action action) {
        this.menu = menu;
        this.menuAction = action;
    }
}
