// Stand-in for the host platform's VoIP listener: receives every call event of the provider.
package com.pelnono.platform.voip;

public interface VoipCallListener {
    void callEvent(CallEvent event);
}
