// Stand-in for the host GUI kit's "mail pictures" dialog: recipients, subject, message, full size
// or a resolution to scale the pictures to.
package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.pelnono.platform.i18n.MessageCatalog;

public class MailImageDialog extends JDialog {
    private final JTextField to = new JTextField(30);
    private final JTextField subject = new JTextField(30);
    private final JTextArea message = new JTextArea(5, 30);
    private final JCheckBox fullSize = new JCheckBox("Full size");
    private boolean cancelled = true;

    public MailImageDialog(InternetAddress from, String toAddresses, Frame owner, String title, int photoCount,
            boolean modal, MessageCatalog catalog) {
        super(owner, title, modal);
        to.setText(toAddresses);
        JPanel fields = new JPanel(new GridLayout(0, 2));
        fields.add(new JLabel("From:"));
        fields.add(new JLabel(from == null ? "" : from.toUnicodeString()));
        fields.add(new JLabel("To:"));
        fields.add(to);
        fields.add(new JLabel("Subject:"));
        fields.add(subject);
        JButton send = new JButton("Send");
        send.addActionListener(e -> { cancelled = false; dispose(); });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(fullSize);
        buttons.add(send);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(message), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }
    public boolean wasCancelled() { return cancelled; }
    public InternetAddress[] getTo() {
        try {
            return InternetAddress.parse(to.getText());
        } catch (AddressException e) {
            return new InternetAddress[0];
        }
    }
    public String getSubject() { return subject.getText(); }
    public String getMessage() { return message.getText(); }
    public boolean getFullSize() { return fullSize.isSelected(); }
    /** The size the pictures are scaled to when not sent full size. */
    public Dimension getResolution() { return new Dimension(800, 600); }
}
