// Stand-in for the host platform's SIP URL: sip:user@host[:port]. (Compile-only form; issue 10
// completes it.)
package com.pelnono.platform.voip;

public class SipURL {
    private final String user;
    private final String host;
    private final int port;

    public SipURL(String url) {
        String s = url.replaceFirst("^sips?:", "");
        int at = s.indexOf('@');
        user = at < 0 ? s : s.substring(0, at);
        String hostPort = at < 0 ? "" : s.substring(at + 1);
        int colon = hostPort.indexOf(':');
        host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        port = colon < 0 ? -1 : Integer.parseInt(hostPort.substring(colon + 1));
    }
    public SipURL(String user, String password, String host, int port, boolean secure) {
        this.user = user;
        this.host = host;
        this.port = port;
    }
    public String getUsername() { return user; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public boolean isPhoneNumber() { return user.matches("\\+?\\d+"); }
    public boolean fromLandLine() { return host.isEmpty(); }
    public String toString() { return "sip:" + user + (host.isEmpty() ? "" : "@" + host) + (port < 0 ? "" : ":" + port); }
}
