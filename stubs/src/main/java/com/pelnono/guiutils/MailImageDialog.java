// Stand-in for the host GUI kit's dialog that composes a mail of photos: recipients, subject, text,
// and the size the photos go at (full size, or scaled to fit a resolution).
package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.pelnono.platform.i18n.MessageCatalog;

public class MailImageDialog extends JDialog {
    private static final Dimension[] RESOLUTIONS = {
        new Dimension(640, 480), new Dimension(800, 600), new Dimension(1024, 768), new Dimension(1600, 1200) };
    private final JTextField to = new JTextField(30);
    private final JTextField subject = new JTextField(30);
    private final JTextArea message = new JTextArea(6, 30);
    private final JCheckBox fullSize = new JCheckBox("Send at full size");
    private final JComboBox<String> resolution = new JComboBox<>();
    private InternetAddress[] recipients;
    private boolean cancelled = true;

    public MailImageDialog(InternetAddress from, String toText, Frame owner, String title, int photoCount,
            boolean modal, MessageCatalog catalog) {
        super(owner, title, modal);
        to.setName("to");
        to.setText(toText);
        subject.setName("subject");
        message.setName("message");
        fullSize.setName("fullSize");
        resolution.setName("resolution");
        for (Dimension d : RESOLUTIONS) resolution.addItem(d.width + " x " + d.height);
        resolution.setSelectedIndex(1);
        fullSize.addActionListener(e -> resolution.setEnabled(!fullSize.isSelected()));

        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("From:"));
        fields.add(new JLabel(from == null ? "" : from.toUnicodeString()));
        fields.add(new JLabel("To:"));
        fields.add(to);
        fields.add(new JLabel("Subject:"));
        fields.add(subject);
        fields.add(new JLabel(photoCount + (photoCount == 1 ? " photo, sized" : " photos, sized")));
        fields.add(resolution);
        fields.add(new JLabel());
        fields.add(fullSize);
        JButton send = new JButton("Send");
        send.addActionListener(e -> send());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancel);
        buttons.add(send);
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(message), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(send);
    }

    private void send() {
        try {
            recipients = InternetAddress.parse(to.getText(), true);
            if (recipients.length == 0) throw new AddressException("No recipient", to.getText());
        } catch (AddressException e) {
            JOptionPane.showMessageDialog(this, "Please enter the mail address to send to.", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        cancelled = false;
        dispose();
    }

    public boolean wasCancelled() { return cancelled; }
    public InternetAddress[] getTo() { return recipients; }
    public String getSubject() { return subject.getText(); }
    public String getMessage() { return message.getText(); }
    public boolean getFullSize() { return fullSize.isSelected(); }
    public Dimension getResolution() { return RESOLUTIONS[resolution.getSelectedIndex()]; }
}
