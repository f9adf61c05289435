// Stand-in for the host GUI kit's image preview: a file chooser accessory that shows a small
// picture of the chosen image file.
package com.pelnono.guiutils;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ImagePreview extends JLabel implements PropertyChangeListener {
    public ImagePreview() {
        setPreferredSize(new Dimension(110, 110));
        setHorizontalAlignment(CENTER);
    }
    /** Listens to the chooser it is placed in. */
    public void addNotify() {
        super.addNotify();
        JFileChooser chooser = (JFileChooser) SwingUtilities.getAncestorOfClass(JFileChooser.class, this);
        if (chooser != null) chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
    }
    public void propertyChange(PropertyChangeEvent e) {
        File f = (File) e.getNewValue();
        ImageIcon icon = f == null || !f.isFile() ? null : new ImageIcon(f.getPath());
        if (icon != null && icon.getIconWidth() > 0) {
            boolean wide = icon.getIconWidth() >= icon.getIconHeight();
            icon = new ImageIcon(icon.getImage().getScaledInstance(wide ? 100 : -1, wide ? -1 : 100, Image.SCALE_FAST));
        }
        setIcon(icon);
    }
}
