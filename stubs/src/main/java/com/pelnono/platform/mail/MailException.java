// Stand-in for the host platform's mail error: the mail settings can't be used.
package com.pelnono.platform.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
