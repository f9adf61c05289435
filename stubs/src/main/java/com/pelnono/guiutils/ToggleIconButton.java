// Stand-in for the host GUI kit's toggle button with an icon, optionally of a fixed size.
package com.pelnono.guiutils;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

public class ToggleIconButton extends JToggleButton {
    public ToggleIconButton(Action action, Icon icon) {
        super(action);
        if (icon != null) setIcon(icon);
    }
    public ToggleIconButton(Action action, Icon icon, int width, int height) {
        this(action, icon);
        setPreferredSize(new Dimension(width, height));
    }
}
