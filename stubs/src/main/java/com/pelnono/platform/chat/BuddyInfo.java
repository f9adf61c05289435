// Stand-in for the host platform's buddy: per chat service a username, display name, group and
// online/available state. Buddies sort by their name.
package com.pelnono.platform.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pelnono.platform.chat.toc.TocUtils;

public class BuddyInfo implements Comparable {
    private final Map<ChatServiceType, String> usernames = new HashMap<>();
    private final Map<ChatServiceType, String> displaynames = new HashMap<>();
    private final Map<ChatServiceType, String> groups = new HashMap<>();
    private final Map<ChatServiceType, Boolean> online = new HashMap<>();
    private final Map<ChatServiceType, Boolean> available = new HashMap<>();
    private String id;

    /** The id of a service's buddy: "AOL:peppersupport". */
    public static String makeBuddyId(ChatServiceType type, String username) {
        return type + ":" + TocUtils.normalize(username);
    }

    public String getUsername(ChatServiceType type) { return usernames.get(type); }
    public void setUsername(ChatServiceType type, String name) { usernames.put(type, name); }
    public String getDisplayname(ChatServiceType type) { return displaynames.get(type); }
    public void setDisplayname(ChatServiceType type, String name) { displaynames.put(type, name); }
    public String getGroup(ChatServiceType type) { return groups.get(type); }
    public void setGroup(ChatServiceType type, String group) { groups.put(type, group); }
    public boolean isOnline(ChatServiceType type) { return online.getOrDefault(type, false); }
    public void setOnline(ChatServiceType type, boolean b) { online.put(type, b); }
    public boolean isAvailable(ChatServiceType type) { return available.getOrDefault(type, false); }
    public void setAvailable(ChatServiceType type, boolean b) { available.put(type, b); }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public boolean isOnline() { return !getOnlineServices().isEmpty(); }
    /** The services this buddy is online on, in ALL_SERVICES order. */
    public List getOnlineServices() {
        List<ChatServiceType> result = new ArrayList<>();
        for (ChatServiceType t : ChatServiceType.ALL_SERVICES) {
            if (isOnline(t)) result.add(t);
        }
        return result;
    }

    public String toString() {
        for (ChatServiceType t : ChatServiceType.ALL_SERVICES) {
            String name = displaynames.get(t) != null ? displaynames.get(t) : usernames.get(t);
            if (name != null) return name;
        }
        return String.valueOf(id);
    }
    public int compareTo(Object o) { return toString().compareToIgnoreCase(o.toString()); }
}
