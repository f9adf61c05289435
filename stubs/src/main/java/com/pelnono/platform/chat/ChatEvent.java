// Stand-in for the host platform's chat event: the service, and the session and message if any.
package com.pelnono.platform.chat;

public class ChatEvent {
    private final ChatServiceType type;
    private final ChatSession session;
    private final String message;
    private final boolean autoReply;

    public ChatEvent(ChatServiceType type, ChatSession session, String message, boolean autoReply) {
        this.type = type;
        this.session = session;
        this.message = message;
        this.autoReply = autoReply;
    }
    public ChatServiceType getType() { return type; }
    public ChatSession getSession() { return session; }
    public String getMessage() { return message; }
    public boolean getAutoReply() { return autoReply; }
}
