// Stand-in for the host platform's chat manager: the one chat service of this host.
package com.pelnono.platform.chat;

public class ChatManager {
    private static final ChatManager instance = new ChatManager();
    private static final ChatService service = new ChatService();

    public static ChatManager getInstance() { return instance; }
    public static ChatService getService() { return service; }

    /** A buddy of the signed-on user's lists by its id (BuddyInfo.makeBuddyId), or null. */
    public BuddyInfo getBuddy(String buddyId) { return service.getBuddy(buddyId); }
}
