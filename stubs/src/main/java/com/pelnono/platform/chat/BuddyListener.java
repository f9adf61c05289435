// Stand-in for the host platform's listener of buddy list and presence events.
package com.pelnono.platform.chat;

public interface BuddyListener {
    void addBuddy(BuddyEvent event);
    void removeBuddy(BuddyEvent event);
    void online(BuddyEvent event);
    void offline(BuddyEvent event);
    void available(BuddyEvent event);
    void unAvailable(BuddyEvent event);
    void buddyStatusChange(BuddyEvent event);
    void typingOn(BuddyEvent event);
    void typingOff(BuddyEvent event);
}
