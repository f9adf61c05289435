// Stand-in for the host platform's SIP soft-phone (no audio or video). It registers its SIP URL
// with the chat relay (ChatRelay) as a user of the SIP service and signals calls to the other
// registered programs through the relay's SEND: each call message is "call <verb> <callTag> [arg]"
// with the verbs INVITE (arg: video 0|1), ANSWER, BYE and DTMF (arg: the digit). A call to a URL
// that is not registered ends at once. The relay's address is the chat service's host setting
// (-Dpepper.relay.host, -Dpepper.relay.port). Each step reaches the listeners as a CallEvent.
package com.pelnono.platform.voip;

import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pelnono.platform.chat.ChatRelay;

public class VoipProvider {
    private final List<VoipCallListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private final Map<Integer, Call> sent = new ConcurrentHashMap<>();
    private int lastRequest;
    private int nextCallId = 1;
    private ChatRelay.Link link;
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

    /** Registers a SIP URL at the relay; REGISTRATION_SUCCESS or _FAILURE follows. */
    public synchronized void register(String sipURL) {
        localURL = sipURL;
        lastRequest = 0;
        try {
            link = new ChatRelay.Link("VoipProvider", new Socket(System.getProperty("pepper.relay.host", "127.0.0.1"),
                    Integer.getInteger("pepper.relay.port", 5190))) {
                protected void received(String[] w) { read(w); }
                protected void ended() {
                    // the relay went away
                }
            };
            link.start();
            send(null, "SIGNON", "SIP", sipURL);
        } catch (Exception e) {
            fire(CallEvent.REGISTRATION_FAILURE, 0, sipURL + ": " + e.getMessage(), null);
        }
    }

    /** Calls a SIP URL; returns the new call's id. */
    public int placeCall(String sipURL, boolean video) {
        Call call = newCall(null, sipURL, true, video);
        fire(CallEvent.NEW_CALL, call.id, sipURL, null);
        if (link == null) end(call);
        else tell(call, "INVITE", video ? "1" : "0");
        return call.id;
    }

    public void answerCall(int callId) {
        Call call = calls.get(callId);
        if (call == null || call.startTime > 0) return;
        tell(call, "ANSWER");
        connected(call);
    }

    /** Ends a call (hang up, or ignore an incoming one). */
    public void shutdownCall(int callId) {
        Call call = calls.get(callId);
        if (call == null) return;
        tell(call, "BYE");
        end(call);
    }

    /** Sends a keypad digit on the connected call. */
    public void DTMF(String digit) {
        for (Call call : calls.values()) {
            if (call.startTime > 0) tell(call, "DTMF", digit);
        }
    }

    /** Ends every call and leaves the relay. */
    public synchronized void shutdown() {
        for (Call call : calls.values()) shutdownCall(call.id);
        if (link != null) link.close();
        link = null;
    }

    private synchronized Call newCall(String tag, String remote, boolean outgoing, boolean video) {
        int id = nextCallId++;
        Call call = new Call(id, tag == null ? localURL + "#" + id : tag, remote, outgoing, video);
        calls.put(call.id, call);
        return call;
    }

    /** Sends a call message to the call's other end. */
    private void tell(Call call, String verb, String... arg) {
        send(call, "SEND", call.remote, "call", verb, call.tag, arg.length > 0 ? arg[0] : "");
    }
    /** Sends a relay command; an error answer to a call's message ends that call. */
    private synchronized void send(Call call, String... words) {
        if (link == null) return;
        if (call != null) sent.put(lastRequest + 1, call);
        link.out.println(++lastRequest + " " + ChatRelay.encode(words));
    }

    private void read(String[] w) {
        if (w[0].equals("=")) {
            Call call = sent.remove(Integer.valueOf(w[1]));
            if (w[1].equals("1")) fire(w[2].equals("ok") ? CallEvent.REGISTRATION_SUCCESS
                : CallEvent.REGISTRATION_FAILURE, 0, localURL, null);
            else if (call != null && !w[2].equals("ok")) end(call);
        } else if (w[0].equals("MSG") && w[2].equals("call")) {
            received(w[3], w[1], w[4], w[5]);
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
