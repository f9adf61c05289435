// Stand-in for the host platform's listener of the pad's WiFi connection state.
package com.pelnono.platform.wifi;

public interface WiFiConnectionListener {
    void connect(WiFiEvent evt);
    void connectFailed(WiFiEvent evt);
    void disconnect(WiFiEvent evt);
    void reset(WiFiEvent evt);
    void timeout(WiFiEvent evt);
}
