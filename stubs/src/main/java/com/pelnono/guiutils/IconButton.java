// Stand-in for the host GUI kit's icon button: a plain Swing button for an action.
package com.pelnono.guiutils;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class IconButton extends JButton {
    public IconButton(Action action, Icon icon) {
        super(action);
        if (icon != null) setIcon(icon);
    }
}
