// Stand-in for the host platform's network monitor. The chat relay runs on this machine, so
// the host counts as online.
package com.pelnono.platform.program;

public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    public static NetworkMonitor getInstance() { return instance; }
    public boolean isOnline() { return true; }
}
