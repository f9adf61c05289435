// Stand-in for the host platform's WiFi control of the Pepper pad (a device: not rebuilt). It
// keeps the listeners; the host's "wifi <event>" command fires connect, connectFailed,
// disconnect, reset or timeout to them.
package com.pelnono.platform.wifi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WiFiControl {
    private static final WiFiControl instance = new WiFiControl();
    private final List<WiFiConnectionListener> listeners = new CopyOnWriteArrayList<>();

    public static WiFiControl getInstance() { return instance; }
    public void addWiFiListener(WiFiConnectionListener l) { listeners.add(l); }
    public void removeWiFiListener(WiFiConnectionListener l) { listeners.remove(l); }

    /** Tells every listener of an event, named after the listener's method ("disconnect", ...). */
    public void fireEvent(String event) throws Exception {
        WiFiEvent evt = new WiFiEvent(this);
        for (WiFiConnectionListener l : listeners) {
            WiFiConnectionListener.class.getMethod(event, WiFiEvent.class).invoke(l, evt);
        }
    }
}
