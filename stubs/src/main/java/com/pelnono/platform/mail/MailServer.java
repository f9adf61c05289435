// Stand-in for the host platform's mail server settings: protocol, host, port and login.
package com.pelnono.platform.mail;

public class MailServer {
    private final String protocol;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public MailServer(String protocol, String host, int port, String username, String password) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
    public String getProtocol() { return protocol; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
