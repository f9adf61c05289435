// Stand-in for the host platform's chat service (AIM, local-network IM, SIP sessions). It signs
// on to the chat relay (ChatRelay) on this machine, one connection per service; the relay's
// address is a host setting: -Dpepper.relay.host (default 127.0.0.1) and -Dpepper.relay.port
// (default 5190; a numeric port given to init wins). Events reach the listeners on the
// connection's reader thread, as from the original service.
package com.pelnono.platform.chat;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ChatService {
    private final List<ChatListener> chatListeners = new CopyOnWriteArrayList<>();
    private final List<ChatRoomListener> roomListeners = new CopyOnWriteArrayList<>();
    private final List<BuddyListener> buddyListeners = new CopyOnWriteArrayList<>();
    private final Map<ChatServiceType, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, BuddyInfo> buddies = new ConcurrentHashMap<>();
    private final Map<String, ChatSession> sessions = new ConcurrentHashMap<>();

    public void addChatListener(ChatListener l) { chatListeners.add(l); }
    public void removeChatListener(ChatListener l) { chatListeners.remove(l); }
    public void addChatRoomListener(ChatRoomListener l) { roomListeners.add(l); }
    public void removeChatRoomListener(ChatRoomListener l) { roomListeners.remove(l); }
    public void addBuddyListener(BuddyListener l) { buddyListeners.add(l); }
    public void removeBuddyListener(BuddyListener l) { buddyListeners.remove(l); }

    // ---- sign on and off -----------------------------------------------------------------

    /** Signs on to each service (parallel arrays); then signonOK and the buddy list, or signonFailed. */
    public void init(ChatServiceType[] types, String[] users, String[] pwds, String[] ports) throws Exception {
        for (int i = 0; i < types.length; i++) {
            ChatServiceType type = types[i];
            int port = ports[i] != null && ports[i].trim().matches("\\d+") ? Integer.parseInt(ports[i].trim())
                    : Integer.getInteger("pepper.relay.port", 5190);
            Connection c = new Connection(type, new Socket(System.getProperty("pepper.relay.host", "127.0.0.1"), port));
            String[] reply;
            try {
                reply = c.request("SIGNON", type.toString(), users[i]);
            } catch (IOException e) {
                c.close();
                fireChat("signonFailed", new ChatEvent(type, null, e.getMessage(), false));
                continue;
            }
            c.username = users[i];
            c.displayname = reply[1];
            connections.put(type, c);
            fireChat("signonOK", new ChatEvent(type, null, null, false));
            String[] list = c.request("LIST");
            // the list comes as offline buddies, then the online ones go online (so that buddies
            // left in the Offline group from an earlier sign-on move out of it)
            ArrayList<BuddyInfo> found = new ArrayList<>();
            List<BuddyInfo> online = new ArrayList<>();
            for (int j = 1; j + 3 < list.length; j += 4) {
                BuddyInfo b = buddies.computeIfAbsent(BuddyInfo.makeBuddyId(type, list[j]), k -> new BuddyInfo());
                b.setId(BuddyInfo.makeBuddyId(type, list[j]));
                b.setUsername(type, list[j]);
                b.setGroup(type, list[j + 1]);
                update(b, type, list[j + 2], list[j + 3]);
                found.add(type == ChatServiceType.LOCAL ? b : copy(b, type));
                if (b.isOnline(type)) online.add(b);
            }
            if (!found.isEmpty()) fireBuddy("addBuddy", new BuddyEvent(type, null, found, null));
            if (type != ChatServiceType.LOCAL) for (BuddyInfo b : online) fireBuddy("online", buddyEvent(type, b));
        }
    }

    public boolean isRunning(ChatServiceType type) { return connections.containsKey(type); }

    /** Signs off the services; each one that was on fires signedOff. */
    public void shutdown(ChatServiceType[] types) {
        for (ChatServiceType type : types) {
            Connection c = connections.remove(type);
            if (c == null) continue;
            c.close();
            buddies.keySet().removeIf(id -> id.startsWith(type + ":"));
            fireChat("signedOff", new ChatEvent(type, null, null, false));
        }
    }

    public String getUsername(ChatServiceType type) {
        Connection c = connections.get(type);
        return c == null ? null : c.username;
    }
    public String getDisplayname(ChatServiceType type) {
        Connection c = connections.get(type);
        return c == null ? null : c.displayname;
    }
    /** The away message while away, else null. */
    public String getAway(ChatServiceType type) {
        Connection c = connections.get(type);
        return c == null ? null : c.away;
    }
    /** Sets (or with null clears) the away message; buddies see the user away. */
    public void setAway(ChatServiceType type, String message) throws Exception {
        request(type, "AWAY", message == null ? "" : message);
        connections.get(type).away = message;
    }

    // ---- buddies -------------------------------------------------------------------------

    BuddyInfo getBuddy(String buddyId) { return buddies.get(buddyId); }

    /** A buddy of the user's list, else a signed-on user of that name, else null. */
    public BuddyInfo getBuddyFromName(ChatServiceType type, String name) {
        BuddyInfo b = buddies.get(BuddyInfo.makeBuddyId(type, name));
        if (b != null || !isRunning(type)) return b;
        try {
            String[] who = request(type, "WHO", name);
            if (who[1].equals("off")) return null;
            b = new BuddyInfo();
            b.setId(BuddyInfo.makeBuddyId(type, name));
            b.setUsername(type, name);
            update(b, type, who[1], who[2]);
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds the buddy to the user's list on the relay (AIM; SIP buddies are kept here only) and
     *  fills in whether the buddy is online now. */
    public void addBuddy(BuddyInfo info) throws Exception {
        for (ChatServiceType type : ChatServiceType.ALL_SERVICES) {
            String name = info.getUsername(type);
            if (name == null) continue;
            if (type == ChatServiceType.AOL) {
                String group = info.getGroup(type);
                String[] r = request(type, "ADD", name, group == null ? "" : group);
                update(info, type, r[1], r[2]);
            }
            buddies.put(BuddyInfo.makeBuddyId(type, name), info);
        }
    }

    public void removeBuddy(ChatServiceType[] types, BuddyInfo info) throws Exception {
        for (ChatServiceType type : types) {
            String name = info.getUsername(type);
            if (name == null) continue;
            if (type == ChatServiceType.AOL) request(type, "REMOVE", name);
            buddies.remove(BuddyInfo.makeBuddyId(type, name));
        }
    }

    /** The buddy as an offline one. */
    private static BuddyInfo copy(BuddyInfo b, ChatServiceType type) {
        BuddyInfo c = new BuddyInfo();
        c.setId(b.getId());
        c.setUsername(type, b.getUsername(type));
        c.setDisplayname(type, b.getDisplayname(type));
        c.setGroup(type, b.getGroup(type));
        return c;
    }
    private static void update(BuddyInfo b, ChatServiceType type, String state, String display) {
        b.setDisplayname(type, display);
        b.setOnline(type, !state.equals("off"));
        b.setAvailable(type, state.equals("on"));
    }

    // ---- sessions ------------------------------------------------------------------------

    /** The session with a buddy; it opens (outMessage) with the message sent, if any. */
    public ChatSession getSession(ChatServiceType type, BuddyInfo buddy, String message, boolean flag)
            throws IOException, ServiceOfflineException {
        if (!isRunning(type)) throw new ServiceOfflineException(type + " is not signed on");
        ChatSession s = buddySession(type, buddy.getUsername(type));
        if (message != null) s.sendMessage(message, false);
        else fireChat("outMessage", new ChatEvent(type, s, null, false));
        return s;
    }

    /** The session of a phone call with a SIP buddy; it opens showing the message. */
    public ChatSession getSession(ChatServiceType type, BuddyInfo buddy, String callId, String message,
            boolean autoReply, boolean incoming) {
        String name = buddy.getUsername(type);
        ChatSession s = sessions.computeIfAbsent(ChatSession.makeKey(name, type),
                k -> new PhoneCallSession(this, name, buddy.getDisplayname(type), Integer.parseInt(callId)));
        s.sendControlMessage(callId, message, autoReply, incoming);
        return s;
    }

    private BuddySession buddySession(ChatServiceType type, String name) {
        BuddyInfo b = buddies.get(BuddyInfo.makeBuddyId(type, name));
        String display = b != null && b.getDisplayname(type) != null ? b.getDisplayname(type) : name;
        return (BuddySession) sessions.computeIfAbsent(ChatSession.makeKey(name, type),
                k -> new BuddySession(this, type, name, display));
    }
    void removeSession(ChatSession s) { sessions.remove(s.getKey(), s); }

    /** Creates a room on the relay, joins it and invites the buddies. */
    public void chatRoomJoin(ChatServiceType type, String room, int exchange, BuddyInfo[] invitees, String message)
            throws Exception {
        ChatRoomSession s = new ChatRoomSession(this, type, room);
        joinRoom(s, room);
        s.sendInvite(invitees, message);
    }
    void joinRoom(ChatRoomSession s, String room) throws Exception {
        String[] members = request(s.getType(), "JOIN", room);
        sessions.put(s.getKey(), s);
        fireRoom(s, "roomJoined", null, null);
        BuddyInfo[] inside = new BuddyInfo[members.length - 1];
        for (int i = 1; i < members.length; i++) inside[i - 1] = member(s.getType(), members[i]);
        for (ChatRoomListener l : roomListeners) l.roomUpdate(s, inside, true);
    }
    private BuddyInfo member(ChatServiceType type, String name) {
        BuddyInfo b = new BuddyInfo();
        b.setUsername(type, name);
        b.setDisplayname(type, name);
        b.setOnline(type, true);
        return b;
    }

    // ---- relay connection ----------------------------------------------------------------

    String[] request(ChatServiceType type, String... words) throws IOException, ServiceOfflineException {
        Connection c = connections.get(type);
        if (c == null) throw new ServiceOfflineException(type + " is not signed on");
        return c.request(words);
    }

    /** Handles what the relay sends unasked: presence, messages, invites and room traffic. */
    private void received(Connection c, String[] w) {
        ChatServiceType type = c.type;
        switch (w[0]) {
        case "PRESENCE":
            presence(type, w[1], w[2], w[3]);
            break;
        case "MSG":
            if (w[2].equals("im")) {
                ChatSession s = buddySession(type, w[1]);
                boolean auto = w[4].equals("auto");
                fireChat("inMessage", new ChatEvent(type, s, w[3], auto));
                if (c.away != null && !auto) {
                    c.send("SEND", w[1], "im", c.away, "auto");
                    fireChat("outMessage", new ChatEvent(type, s, c.away, true));
                }
            } else if (w[2].equals("invite")) {
                BuddyInfo from = buddies.get(BuddyInfo.makeBuddyId(type, w[1]));
                fireRoom(new ChatRoomSession(this, type, w[3]), "roomInvite", from != null ? from : member(type, w[1]), w[4]);
            }
            break;
        case "ROOM":
            ChatRoomSession room = (ChatRoomSession) sessions.get(ChatSession.makeKey("room:" + w[1], type));
            if (room == null) break;
            if (w[2].equals("say")) fireRoom(room, "roomInMessage", member(type, w[3]), w[4]);
            else for (ChatRoomListener l : roomListeners) l.roomUpdate(room, new BuddyInfo[] { member(type, w[3]) }, w[2].equals("join"));
            break;
        }
    }

    /** A buddy's state changed: local users come and go as buddies; AIM buddies go on and off line. */
    private void presence(ChatServiceType type, String name, String state, String display) {
        String id = BuddyInfo.makeBuddyId(type, name);
        BuddyInfo b = buddies.get(id);
        if (type == ChatServiceType.LOCAL) {
            if (state.equals("off") && b != null) {
                buddies.remove(id);
                fireBuddy("removeBuddy", buddyEvent(type, b));
            } else if (!state.equals("off") && b == null) {
                b = new BuddyInfo();
                b.setId(id);
                b.setUsername(type, name);
                update(b, type, state, display);
                buddies.put(id, b);
                fireBuddy("addBuddy", buddyEvent(type, b));
            }
            return;
        }
        if (b == null) return;
        boolean wasOnline = b.isOnline(type);
        boolean wasAvailable = b.isAvailable(type);
        update(b, type, state, display);
        if (wasOnline != b.isOnline(type)) fireBuddy(wasOnline ? "offline" : "online", buddyEvent(type, b));
        else if (wasAvailable != b.isAvailable(type)) fireBuddy(wasAvailable ? "unAvailable" : "available", buddyEvent(type, b));
    }
    private BuddyEvent buddyEvent(ChatServiceType type, BuddyInfo b) {
        return new BuddyEvent(type, b, null, sessions.get(ChatSession.makeKey(b.getUsername(type), type)));
    }

    /** The connection broke without a sign-off: connectionLost, then signed off. */
    private void lost(Connection c) {
        if (connections.get(c.type) != c) return;
        fireChat("connectionLost", new ChatEvent(c.type, null, null, false));
        if (connections.get(c.type) == c) shutdown(new ChatServiceType[] { c.type });
    }

    // ---- events --------------------------------------------------------------------------

    void fireChat(String kind, ChatEvent e) {
        for (ChatListener l : chatListeners) {
            switch (kind) {
            case "inMessage": l.inMessage(e); break;
            case "outMessage": l.outMessage(e); break;
            case "signonOK": l.signonOK(e); break;
            case "signonFailed": l.signonFailed(e); break;
            case "signedOff": l.signedOff(e); break;
            case "connectionLost": l.connectionLost(e); break;
            }
        }
    }
    private void fireBuddy(String kind, BuddyEvent e) {
        for (BuddyListener l : buddyListeners) {
            switch (kind) {
            case "addBuddy": l.addBuddy(e); break;
            case "removeBuddy": l.removeBuddy(e); break;
            case "online": l.online(e); break;
            case "offline": l.offline(e); break;
            case "available": l.available(e); break;
            case "unAvailable": l.unAvailable(e); break;
            }
        }
    }
    void fireRoom(ChatRoomSession s, String kind, BuddyInfo buddy, String message) {
        for (ChatRoomListener l : roomListeners) {
            switch (kind) {
            case "roomJoined": l.roomJoined(s); break;
            case "roomLeft": l.roomLeft(s); break;
            case "roomInvite": l.roomInvite(s, buddy, message); break;
            case "roomInMessage": l.roomInMessage(s, buddy, message, false); break;
            case "roomOutMessage": l.roomOutMessage(s, buddy, message); break;
            }
        }
    }

    /** One signed-on service: a relay connection whose reader thread hands answers to the
     *  waiting requests and everything else to received(). */
    private class Connection extends ChatRelay.Link {
        final ChatServiceType type;
        final Map<Integer, CompletableFuture<String[]>> pending = new ConcurrentHashMap<>();
        int lastId;
        volatile String username, displayname, away;

        Connection(ChatServiceType type, Socket socket) throws IOException {
            super("chat-" + type, socket);
            this.type = type;
            start();
        }
        synchronized int send(String... words) {
            out.println(++lastId + " " + ChatRelay.encode(words));
            return lastId;
        }
        /** Sends a command and waits for the relay's answer: "ok" and its fields, else IOException. */
        String[] request(String... words) throws IOException {
            CompletableFuture<String[]> answer = new CompletableFuture<>();
            int id;
            synchronized (this) {
                id = lastId + 1;
                pending.put(id, answer);
                send(words);
            }
            try {
                String[] r = answer.get(10, TimeUnit.SECONDS);
                if (!r[0].equals("ok")) throw new IOException(r.length > 1 ? r[1] : r[0]);
                return r;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("The chat relay did not answer", e);
            } finally {
                pending.remove(id);
            }
        }
        protected void received(String[] w) {
            if (w[0].equals("=")) {
                CompletableFuture<String[]> f = pending.get(Integer.valueOf(w[1]));
                if (f != null) f.complete(Arrays.copyOfRange(w, 2, w.length));
            } else {
                ChatService.this.received(this, w);
            }
        }
        protected void ended() {
            for (CompletableFuture<String[]> f : pending.values()) f.complete(new String[] { "err", "The chat relay closed the connection" });
            lost(this);
        }
    }
}
