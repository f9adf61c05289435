// Stand-in for the host platform's session of a phone call with a SIP buddy.
package com.pelnono.platform.chat;

public class PhoneCallSession extends BuddySession {
    private final int callId;

    public PhoneCallSession(ChatService service, String username, String displayname, int callId) {
        super(service, ChatServiceType.SIP, username, displayname);
        this.callId = callId;
    }
    public int getCallId() { return callId; }
}
