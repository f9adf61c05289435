// Stand-in for the host platform's chat service types: AIM, the local-network IM service and SIP.
package com.pelnono.platform.chat;

public class ChatServiceType {
    public static final ChatServiceType AOL = new ChatServiceType("AOL", false, false, true, true, true);
    public static final ChatServiceType LOCAL = new ChatServiceType("LOCAL", false, false, true, false, false);
    public static final ChatServiceType SIP = new ChatServiceType("SIP", true, true, false, false, true);
    public static final ChatServiceType[] ALL_SERVICES = { AOL, LOCAL, SIP };

    private final String name;
    private final boolean phone, video, im, chat, addBuddy;

    private ChatServiceType(String name, boolean phone, boolean video, boolean im, boolean chat, boolean addBuddy) {
        this.name = name;
        this.phone = phone;
        this.video = video;
        this.im = im;
        this.chat = chat;
        this.addBuddy = addBuddy;
    }
    public boolean supportsPhone() { return phone; }
    public boolean supportsVideo() { return video; }
    public boolean supportsIM() { return im; }
    public boolean supportsChat() { return chat; }
    public boolean supportsAddBuddy() { return addBuddy; }
    public String toString() { return name; }
}
