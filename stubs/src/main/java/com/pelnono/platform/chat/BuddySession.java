// Stand-in for the host platform's session with one buddy.
package com.pelnono.platform.chat;

import java.io.IOException;

public class BuddySession extends ChatSession {
    private final String username;

    public BuddySession(ChatService service, ChatServiceType type, String username, String displayname) {
        super(service, type, makeKey(username, type), displayname);
        this.username = username;
    }
    public String getUsername() { return username; }

    /** Sends the message through the relay; the user's own line comes back as outMessage. */
    public void sendMessage(String html, boolean autoReply) throws IOException, ServiceOfflineException {
        service.request(type, "SEND", username, "im", html, autoReply ? "auto" : "");
        service.fireChat("outMessage", new ChatEvent(type, this, html, autoReply));
    }
}
