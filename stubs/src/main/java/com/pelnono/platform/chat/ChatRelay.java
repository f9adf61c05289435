// Stand-in for the AIM and local-IM servers: a small relay on this machine that the chat service
// stand-in (ChatService) signs on to. It keeps who is signed on to which service, the AIM buddy
// lists, away state and chat rooms, and passes messages between the signed-on users. Lines of
// URL-encoded words; "<id> <command> ..." is answered by "= <id> ok|err ...".
//   java -cp stubs/target/classes com.pelnono.platform.chat.ChatRelay [port]   (default 5190)
package com.pelnono.platform.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.pelnono.platform.chat.toc.TocUtils;

public class ChatRelay extends Thread {
    private final ServerSocket server;
    private final Map<String, Client> users = new HashMap<>();
    private final Map<String, Map<String, String[]>> lists = new HashMap<>();
    private final Map<String, Set<Client>> rooms = new HashMap<>();

    /** A relay on 127.0.0.1; port 0 takes a free one. Call start() to serve. */
    public ChatRelay(int port) throws IOException {
        super("chat-relay");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }
    public int getPort() { return server.getLocalPort(); }
    public void close() throws IOException { server.close(); }

    public void run() {
        try {
            while (true) new Client(server.accept()).start();
        } catch (IOException e) {
            // closed
        }
    }

    public static String encode(String... words) {
        StringBuilder b = new StringBuilder();
        for (String w : words) b.append(b.length() == 0 ? "" : " ").append(URLEncoder.encode(w, StandardCharsets.UTF_8));
        return b.toString();
    }
    public static String[] decode(String line) {
        String[] w = line.split(" ", -1);
        for (int i = 0; i < w.length; i++) w[i] = URLDecoder.decode(w[i], StandardCharsets.UTF_8);
        return w;
    }

    private String state(Client c) { return c == null ? "off" : c.away.isEmpty() ? "on" : "away"; }

    /** The users told of c's state: every other local user, or those with c on their AIM list. */
    private List<Client> watchers(Client c) {
        List<Client> result = new ArrayList<>();
        for (Client w : users.values()) {
            Map<String, String[]> list = lists.get(w.key);
            if (w != c && w.type.equals(c.type)
                    && (c.type.equals("LOCAL") || list != null && list.containsKey(TocUtils.normalize(c.name)))) {
                result.add(w);
            }
        }
        return result;
    }
    private void tellWatchers(Client c, String state) {
        for (Client w : watchers(c)) w.send("PRESENCE", c.name, state, c.name);
    }
    private Set<Client> room(Client c, String room) {
        return rooms.computeIfAbsent(c.type + ":" + TocUtils.normalize(room), k -> new LinkedHashSet<>());
    }
    private void leave(Client c, String room, Set<Client> members) {
        if (!members.remove(c)) return;
        for (Client m : members) m.send("ROOM", room, "leave", c.name);
    }

    /** Runs one command of a client; the answer's words follow "ok" or "err". */
    private synchronized String[] handle(Client c, String cmd, String[] a) {
        if (cmd.equals("SIGNON")) {
            if (a[1].trim().isEmpty()) return new String[] { "err", "No user name" };
            c.type = a[0];
            c.name = a[1];
            c.key = c.type + ":" + TocUtils.normalize(c.name);
            Client old = users.put(c.key, c);
            if (old != null) old.close();
            tellWatchers(c, state(c));
            return new String[] { "ok", c.name };
        }
        if (c.key == null) return new String[] { "err", "Not signed on" };
        List<String> r = new ArrayList<>(List.of("ok"));
        switch (cmd) {
        case "LIST":
            if (c.type.equals("LOCAL")) {
                for (Client w : watchers(c)) r.addAll(List.of(w.name, "", state(w), w.name));
            } else {
                for (String[] e : lists.getOrDefault(c.key, Map.of()).values()) {
                    Client b = users.get(c.type + ":" + TocUtils.normalize(e[0]));
                    r.addAll(List.of(e[0], e[1], state(b), b == null ? e[0] : b.name));
                }
            }
            break;
        case "ADD":
            lists.computeIfAbsent(c.key, k -> new LinkedHashMap<>()).put(TocUtils.normalize(a[0]), a);
            // fall through: the answer is the buddy's state
        case "WHO":
            Client b = users.get(c.type + ":" + TocUtils.normalize(a[0]));
            r.addAll(List.of(state(b), b == null ? a[0] : b.name));
            break;
        case "REMOVE":
            lists.getOrDefault(c.key, new HashMap<>()).remove(TocUtils.normalize(a[0]));
            break;
        case "AWAY":
            c.away = a[0];
            tellWatchers(c, state(c));
            break;
        case "SEND":
            Client to = users.get(c.type + ":" + TocUtils.normalize(a[0]));
            if (to == null) return new String[] { "err", a[0] + " is not signed on" };
            List<String> msg = new ArrayList<>(List.of("MSG", c.name));
            msg.addAll(Arrays.asList(a).subList(1, a.length));
            to.send(msg.toArray(new String[0]));
            break;
        case "JOIN":
            Set<Client> members = room(c, a[0]);
            for (Client m : members) m.send("ROOM", a[0], "join", c.name);
            members.add(c);
            for (Client m : members) r.add(m.name);
            break;
        case "LEAVE":
            leave(c, a[0], room(c, a[0]));
            break;
        case "SAY":
            for (Client m : room(c, a[0])) {
                if (m != c) m.send("ROOM", a[0], "say", c.name, a[1]);
            }
            break;
        default:
            return new String[] { "err", "Unknown command " + cmd };
        }
        return r.toArray(new String[0]);
    }

    /** Signs the client off: its watchers see it go, its rooms lose it. */
    private synchronized void gone(Client c) {
        if (c.key == null || users.get(c.key) != c) return;
        users.remove(c.key);
        tellWatchers(c, "off");
        for (Map.Entry<String, Set<Client>> e : rooms.entrySet()) leave(c, e.getKey().substring(e.getKey().indexOf(':') + 1), e.getValue());
    }

    private class Client extends Link {
        String type, name, key, away = "";

        Client(Socket socket) throws IOException {
            super("chat-relay-client", socket);
        }
        synchronized void send(String... words) { out.println(encode(words)); }
        protected void received(String[] w) {
            String[] answer = handle(this, w[1], Arrays.copyOfRange(w, 2, w.length));
            String[] reply = new String[answer.length + 2];
            reply[0] = "=";
            reply[1] = w[0];
            System.arraycopy(answer, 0, reply, 2, answer.length);
            send(reply);
        }
        protected void ended() { gone(this); }
    }

    /** A line connection to or of the relay: its reader thread hands each line read, decoded, to
     *  received(), and calls ended() once the socket is closed. */
    public abstract static class Link extends Thread {
        final Socket socket;
        public final PrintWriter out;

        public Link(String name, Socket socket) throws IOException {
            super(name);
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            setDaemon(true);
        }
        protected abstract void received(String[] words);
        protected abstract void ended();
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) received(decode(line));
            } catch (IOException e) {
                // the socket was closed
            } finally {
                ended();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ChatRelay relay = new ChatRelay(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("pepper.relay.port", 5190));
        System.out.println("Chat relay listening on 127.0.0.1:" + relay.getPort());
        relay.run();
    }
}
