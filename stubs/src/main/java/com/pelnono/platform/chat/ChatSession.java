// Stand-in for the host platform's chat session: one conversation on one service, known by its
// key. Messages go through the chat relay (see ChatService).
package com.pelnono.platform.chat;

import java.io.IOException;

import com.pelnono.platform.chat.toc.TocUtils;

public abstract class ChatSession {
    protected final ChatService service;
    protected final ChatServiceType type;
    private final String key;
    private final String displayname;

    protected ChatSession(ChatService service, ChatServiceType type, String key, String displayname) {
        this.service = service;
        this.type = type;
        this.key = key;
        this.displayname = displayname;
    }
    /** The key of the session with a user (or room) on a service: "AOL:peppersupport". */
    public static String makeKey(String username, ChatServiceType type) {
        return type + ":" + TocUtils.normalize(username);
    }
    public String getKey() { return key; }
    public ChatServiceType getType() { return type; }
    public String getDisplayname() { return displayname; }

    public abstract void sendMessage(String html, boolean autoReply) throws IOException, ServiceOfflineException;

    /** Shows a notice about a call in this session; it is not sent. */
    public void sendControlMessage(String callId, String message, boolean autoReply, boolean incoming) {
        service.fireChat(incoming ? "inMessage" : "outMessage", new ChatEvent(type, this, message, autoReply));
    }
    public void close() { service.removeSession(this); }
    public String toString() { return key; }
}
