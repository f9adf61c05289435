// Stand-in for the host platform's SIP soft-phone (no audio or video). It registers a SIP URL
// with the chat relay and signals calls through it to the other registered programs:
//   to relay:   REGISTER <url> | CALL <verb> <toUrl> <callTag> [arg]
//   from relay: REGISTERED <url> | REGFAILED <url> | CALL <verb> <fromUrl> <callTag> [arg]
// with the verbs INVITE [video 0|1], ANSWER, BYE and DTMF <digit>; the relay answers a call to an
// unregistered URL with a BYE. Each call event of the listeners' VoipCallListener follows.
package com.pelnono.platform.voip;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoipProvider {
    private final List<VoipCallListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private int nextCallId = 1;
    private Socket socket;
    private PrintWriter out;
    private String localURL;

    private static class Call {
        final int id;
        final String tag;
        final String remote;
        final boolean outgoing;
        final boolean video;
        final long creationTime = System.currentTimeMillis();
        long startTime;

        Call(int id, String tag, String remote, boolean outgoing, boolean video) {
            this.id = id;
            this.tag = tag;
            this.remote = remote;
            this.outgoing = outgoing;
            this.video = video;
        }
    }

    public void addCallListener(VoipCallListener l) { listeners.add(l); }
    public void removeCallListener(VoipCallListener l) { listeners.remove(l); }

    /** Registers a SIP URL at the relay (host:port); REGISTRATION_SUCCESS or _FAILURE follows. */
    public synchronized void register(String sipURL, String relayHost, int relayPort) {
        localURL = sipURL;
        try {
            socket = new Socket(relayHost, relayPort);
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Thread reader = new Thread(() -> read(in), "VoipProvider");
            reader.setDaemon(true);
            reader.start();
            send("REGISTER " + sipURL);
        } catch (Exception e) {
            fire(CallEvent.REGISTRATION_FAILURE, 0, sipURL + " " + e, null);
        }
    }

    /** Calls a SIP URL; returns the new call's id. */
    public int placeCall(String sipURL, boolean video) {
        Call call = newCall(null, sipURL, true, video);
        fire(CallEvent.NEW_CALL, call.id, sipURL, null);
        send("CALL INVITE " + sipURL + " " + call.tag + " " + (video ? 1 : 0));
        return call.id;
    }

    public void answerCall(int callId) {
        Call call = calls.get(callId);
        if (call == null || call.startTime > 0) return;
        send("CALL ANSWER " + call.remote + " " + call.tag);
        connected(call);
    }

    /** Ends a call (hang up, or ignore an incoming one). */
    public void shutdownCall(int callId) {
        Call call = calls.get(callId);
        if (call == null) return;
        send("CALL BYE " + call.remote + " " + call.tag);
        end(call);
    }

    /** Sends a keypad digit on the connected call. */
    public void DTMF(String digit) {
        for (Call call : calls.values()) {
            if (call.startTime > 0) send("CALL DTMF " + call.remote + " " + call.tag + " " + digit);
        }
    }

    /** Ends every call and leaves the relay. */
    public synchronized void shutdown() {
        for (Call call : calls.values()) shutdownCall(call.id);
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            // closing anyway
        }
        socket = null;
        out = null;
    }

    private synchronized Call newCall(String tag, String remote, boolean outgoing, boolean video) {
        int id = nextCallId++;
        Call call = new Call(id, tag == null ? localURL + "#" + id : tag, remote, outgoing, video);
        calls.put(call.id, call);
        return call;
    }

    private synchronized void send(String line) {
        if (out != null) out.println(line);
    }

    private void read(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.split(" ");
                if (w[0].equals("REGISTERED")) fire(CallEvent.REGISTRATION_SUCCESS, 0, w[1], null);
                else if (w[0].equals("REGFAILED")) fire(CallEvent.REGISTRATION_FAILURE, 0, w[1], null);
                else if (w[0].equals("CALL")) received(w[1], w[2], w[3], w.length > 4 ? w[4] : null);
            }
        } catch (Exception e) {
            // the relay went away
        }
    }

    private void received(String verb, String from, String tag, String arg) {
        Call call = null;
        for (Call c : calls.values()) {
            if (c.tag.equals(tag)) call = c;
        }
        if (verb.equals("INVITE")) {
            call = newCall(tag, from, false, "1".equals(arg));
            fire(CallEvent.ALERTING, call.id, from, null);
        } else if (call == null) {
            return;
        } else if (verb.equals("ANSWER")) {
            connected(call);
        } else if (verb.equals("BYE")) {
            end(call);
        } else if (verb.equals("DTMF")) {
            fire(CallEvent.AUDIO, call.id, arg, null);
        }
    }

    private void connected(Call call) {
        call.startTime = System.currentTimeMillis();
        fire(CallEvent.CONNECTED, call.id, call.remote, null);
        if (call.video) fire(CallEvent.VIDEO_CONNECTED, call.id, call.remote, null);
    }

    private void end(Call call) {
        if (calls.remove(call.id) == null) return;
        fire(CallEvent.DISCONNECTED, call.id, call.remote, null);
        int status = call.startTime > 0 ? 0 : call.outgoing ? 1 : 2;
        int duration = call.startTime > 0 ? (int) ((System.currentTimeMillis() - call.startTime) / 1000) : 0;
        String from = call.outgoing ? localURL : call.remote;
        String to = call.outgoing ? call.remote : localURL;
        fire(CallEvent.CALL_LOG, call.id, call.remote, new CallLogInfo(call.creationTime, call.outgoing ? 0 : 1,
            status, from, new SipURL(from).getUsername(), to, new SipURL(to).getUsername(), duration));
    }

    private void fire(int type, int callId, String info, CallLogInfo log) {
        CallEvent event = new CallEvent(type, callId, info, log);
        for (VoipCallListener l : listeners) l.callEvent(event);
    }
}
