// Stand-in for the host GUI kit's resizable picture panel of a page: shows the image it is given.
package com.pelnono.guiutils;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ResizablePepperPanel extends JLabel implements PepperComponent {
    public void setComponentValue(String imagePath) {
        setIcon(new ImageIcon(imagePath));
    }
}
