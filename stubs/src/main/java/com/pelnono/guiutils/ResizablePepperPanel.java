// Stand-in for the host GUI kit's picture panel of a page: shows the image its value names.
package com.pelnono.guiutils;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ResizablePepperPanel extends JLabel implements PepperComponent {
    private String value;

    public void setComponentValue(String value) {
        this.value = value;
        setIcon(new ImageIcon(value));
    }
    public String getComponentValue() { return value; }
}
