// Stand-in for the host platform's action helpers: message dialogs. Without a display the
// message goes to the status line.
package com.pelnono.platform.program.actions;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.pelnono.platform.program.AbstractPepperProgram;

public class CommonActionHelper {
    public static void showInfoMessage(AbstractPepperProgram prog, String message, String title) {
        showMessage(prog, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
    public static void showMessage(AbstractPepperProgram prog, String message, String title, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            prog.writeStatus(title + ": " + message, type == JOptionPane.ERROR_MESSAGE);
            return;
        }
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(prog.getMainFrame(), message, title, type));
    }
}
