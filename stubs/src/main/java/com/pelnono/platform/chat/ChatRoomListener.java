// Stand-in for the host platform's listener of chat room events.
package com.pelnono.platform.chat;

public interface ChatRoomListener {
    void roomInvite(ChatRoomSession session, BuddyInfo from, String message);
    void roomJoined(ChatRoomSession session);
    void roomFailed(ChatRoomSession session);
    void roomUpdate(ChatRoomSession session, BuddyInfo[] buddies, boolean entered);
    void roomLeft(ChatRoomSession session);
    void roomInMessage(ChatRoomSession session, BuddyInfo sender, String message, boolean whisper);
    void roomOutMessage(ChatRoomSession session, BuddyInfo to, String message);
}
