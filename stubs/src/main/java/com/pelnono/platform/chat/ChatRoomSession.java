// Stand-in for the host platform's chat room session: a named room on the relay.
package com.pelnono.platform.chat;

import java.io.IOException;

public class ChatRoomSession extends ChatSession {
    private final String room;

    public ChatRoomSession(ChatService service, ChatServiceType type, String room) {
        super(service, type, makeKey("room:" + room, type), room);
        this.room = room;
    }
    public void sendMessage(String html, boolean autoReply) throws IOException, ServiceOfflineException {
        service.request(type, "SAY", room, html);
        service.fireRoom(this, "roomOutMessage", null, html);
    }
    /** Joins the room this session was invited to. */
    public void acceptInvite() throws Exception {
        service.joinRoom(this, room);
    }
    public void sendInvite(BuddyInfo[] invitees, String message) throws Exception {
        for (BuddyInfo b : invitees) service.request(type, "SEND", b.getUsername(type), "invite", room, message);
    }
    public void close() {
        super.close();
        try {
            service.request(type, "LEAVE", room);
        } catch (Exception e) {
            // signed off: the relay has dropped us from the room already
        }
        service.fireRoom(this, "roomLeft", null, null);
    }
}
