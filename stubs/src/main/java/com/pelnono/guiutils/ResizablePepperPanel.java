// Stand-in for the host GUI kit's picture panel of a page: shows the image its value names.
package com.pelnono.guiutils;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ResizablePepperPanel extends JLabel implements PepperComponent {
    public void setComponentValue(String value) {
        setIcon(new ImageIcon(value));
    }
}
