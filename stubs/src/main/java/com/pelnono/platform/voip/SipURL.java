// Stand-in for the host platform's SIP address: sip:user@host[:port]. A caller that came in from
// the phone network (a landline) has no host, only a number.
package com.pelnono.platform.voip;

public class SipURL {
    private final String username;
    private final String host;
    private final int port;

    /** Parses "sip:user@host:port", "sips:...", "user@host" or a bare number or name. */
    public SipURL(String url) {
        String s = url.trim().replaceFirst("^sips?:", "");
        int at = s.indexOf('@');
        username = at < 0 ? s : s.substring(0, at);
        String hostPort = at < 0 ? null : s.substring(at + 1);
        int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
        host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        port = colon < 0 ? -1 : Integer.parseInt(hostPort.substring(colon + 1));
    }

    public SipURL(String username, String password, String host, int port, boolean sip) {
        this.username = username;
        this.host = host;
        this.port = port;
    }

    public String getUsername() { return username; }
    public String getHost() { return host; }
    public int getPort() { return port; }

    /** The user part is a phone number: digits, with an optional leading +. */
    public boolean isPhoneNumber() { return username.matches("\\+?[0-9]+"); }

    /** No host: the caller came from the phone network, so the URL must be rebuilt on our domain. */
    public boolean fromLandLine() { return host == null; }

    public String toString() {
        return "sip:" + username + (host == null ? "" : "@" + host) + (port > 0 ? ":" + port : "");
    }
    public boolean equals(Object o) { return o instanceof SipURL && o.toString().equals(toString()); }
    public int hashCode() { return toString().hashCode(); }
}
