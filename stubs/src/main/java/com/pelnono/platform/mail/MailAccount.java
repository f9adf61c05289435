// Stand-in for the host platform's mail account: an incoming POP3 or IMAP server and whether
// fetched messages stay on it.
package com.pelnono.platform.mail;

public class MailAccount {
    private final MailServer incomingServer;
    private final boolean leaveOnServer;

    public MailAccount(MailServer incomingServer, boolean leaveOnServer) {
        this.incomingServer = incomingServer;
        this.leaveOnServer = leaveOnServer;
    }
    public MailServer getIncomingServer() { return incomingServer; }
    public boolean getLeaveOnServer() { return leaveOnServer; }
}
