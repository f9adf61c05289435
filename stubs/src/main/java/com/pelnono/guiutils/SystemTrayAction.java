// Stand-in for the host GUI kit's base of actions on a system tray entry.
package com.pelnono.guiutils;

import javax.swing.AbstractAction;

public abstract class SystemTrayAction extends AbstractAction {
    protected final SystemTrayObject trayObject;

    public SystemTrayAction(SystemTrayObject trayObject) { this.trayObject = trayObject; }
}
