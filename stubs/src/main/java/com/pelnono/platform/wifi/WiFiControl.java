// Stand-in for the host platform's WiFi control (a device): keeps the listeners of the
// connection state.
package com.pelnono.platform.wifi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WiFiControl {
    private static final WiFiControl instance = new WiFiControl();
    private final List<WiFiConnectionListener> listeners = new CopyOnWriteArrayList<>();

    public static WiFiControl getInstance() { return instance; }
    public void addWiFiListener(WiFiConnectionListener l) { listeners.add(l); }
    public void removeWiFiListener(WiFiConnectionListener l) { listeners.remove(l); }
}
