// Stand-in for the host platform's mail helpers over JavaMail: connects to an account's incoming
// POP3 or IMAP server, sends over the SMTP server of the mail settings, reports mail errors.
package com.pelnono.platform.mail;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JOptionPane;

import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CommonActionHelper;

public class MailUtils {
    private static final String TITLE = "Mail";

    public static Store connectToIncoming(MailAccount account) throws MailException, MessagingException {
        MailServer in = account.getIncomingServer();
        if (in.getHost() == null || in.getHost().isEmpty()
                || !("pop3".equals(in.getProtocol()) || "imap".equals(in.getProtocol()))) {
            throw new MailException("The mail account " + in.getUsername() + " needs an incoming host and the protocol pop3 or imap.");
        }
        Store store = Session.getInstance(new Properties()).getStore(in.getProtocol());
        store.connect(in.getHost(), in.getPort(), in.getUsername(), in.getPassword());
        return store;
    }

    public static Session createDefaultSMTPSession() {
        MailServer smtp = MailAccounts.getSMTPServer();
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtp.getHost());
        if (smtp.getPort() > 0) props.setProperty("mail.smtp.port", String.valueOf(smtp.getPort()));
        return Session.getInstance(props);
    }
    public static void sendMessage(Session session, MimeMessage message) throws MessagingException {
        Transport.send(message);
    }
    /** Throws when the address is missing or not a valid mail address. */
    public static void validateAddress(String address) throws AddressException {
        new InternetAddress(address, true);
    }

    public static void displayBadLoginDialog(MailAccount account) {
        MailServer in = account.getIncomingServer();
        showError("The server " + in.getHost() + " refused the user name or password of " + in.getUsername() + ".");
    }
    public static void handleMailException(MailException e, MailAccount account) {
        showError(e.getMessage());
    }
    public static void handleMessagingException(MessagingException e, MailAccount account, boolean incoming) {
        showError("Cannot reach the " + (incoming ? "incoming mail server " + account.getIncomingServer().getHost()
                : "outgoing mail server") + ": " + e.getMessage());
    }
    private static void showError(String message) {
        CommonActionHelper.showMessage(ClientManager.getInstance().getCurrentProgram(), message, TITLE,
                JOptionPane.ERROR_MESSAGE);
    }
}
