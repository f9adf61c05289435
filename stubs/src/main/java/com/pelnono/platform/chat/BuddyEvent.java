// Stand-in for the host platform's buddy event: one buddy or a list, and the buddy's open
// session if any.
package com.pelnono.platform.chat;

import java.util.ArrayList;

public class BuddyEvent {
    private final ChatServiceType type;
    private final BuddyInfo buddy;
    private final ArrayList buddyList;
    private final ChatSession session;

    public BuddyEvent(ChatServiceType type, BuddyInfo buddy, ArrayList buddyList, ChatSession session) {
        this.type = type;
        this.buddy = buddy;
        this.buddyList = buddyList;
        this.session = session;
    }
    public ChatServiceType getType() { return type; }
    public BuddyInfo getBuddy() { return buddy; }
    public ArrayList getBuddyList() { return buddyList; }
    public ChatSession getSession() { return session; }
    public String toString() { return type + " " + buddy; }
}
