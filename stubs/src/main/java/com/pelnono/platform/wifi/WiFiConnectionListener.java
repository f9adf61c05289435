// Stand-in for the host platform's listener of the WiFi connection (a device).
package com.pelnono.platform.wifi;

public interface WiFiConnectionListener {
    void connect(WiFiEvent e);
    void connectFailed(WiFiEvent e);
    void disconnect(WiFiEvent e);
    void reset(WiFiEvent e);
    void timeout(WiFiEvent e);
}
