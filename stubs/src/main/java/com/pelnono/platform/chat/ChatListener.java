// Stand-in for the host platform's listener of a chat service's connection and message events.
package com.pelnono.platform.chat;

public interface ChatListener {
    void connectAttempt(ChatEvent event);
    void connectFailed(ChatEvent event);
    void connectionLost(ChatEvent event);
    void connectRetry(ChatEvent event);
    void displayName(ChatEvent event);
    void errorReceived(ChatEvent event);
    void inMessage(ChatEvent event);
    void outMessage(ChatEvent event);
    void signonFailed(ChatEvent event);
    void signedOff(ChatEvent event);
    void signonOK(ChatEvent event);
}
