// Stand-in for the host GUI kit's music preview beside the file chooser (an empty panel: no
// preview is played).
package com.pelnono.guiutils;

import javax.swing.JPanel;

public class MusicPreview extends JPanel {
}
