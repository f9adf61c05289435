// Stand-in for the host platform's WiFi connection event.
package com.pelnono.platform.wifi;

import java.util.EventObject;

public class WiFiEvent extends EventObject {
    public WiFiEvent(Object source) { super(source); }
}
