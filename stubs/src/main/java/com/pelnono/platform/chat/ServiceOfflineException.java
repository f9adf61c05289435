// Stand-in for the host platform's error of a chat service that is not signed on.
package com.pelnono.platform.chat;

public class ServiceOfflineException extends Exception {
    public ServiceOfflineException(String message) { super(message); }
}
