// Stand-in for the host GUI kit's progress dialog: an info line, a progress bar, a status line
// and a cancel button.
package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import com.pelnono.platform.i18n.MessageCatalog;

/**
 * The info label sits above the 0–100 bar, with the status line and cancel button below. Closing
 * the window does nothing, and icon and undecorated go unused.
 */
public class ProgressDialog extends JDialog {
    private final JLabel info = new JLabel(" ");
    private final JLabel status = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public ProgressDialog(Frame owner, String title, boolean modal, MessageCatalog catalog, Action cancel,
            Object icon, boolean undecorated) {
        super(owner, title, modal);
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(info, BorderLayout.NORTH);
        p.add(progressBar, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.CENTER);
        if (cancel != null) south.add(new JButton(cancel), BorderLayout.EAST);
        p.add(south, BorderLayout.SOUTH);
        setContentPane(p);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
    public void setInfoMessage(String msg) { info.setText(msg); }
    public void setStatusMessage(String msg) { status.setText(msg == null || msg.isEmpty() ? " " : msg); }
    public JProgressBar getProgressBar() { return progressBar; }
}
