// Stand-in for the host platform's listener of VoIP call events. (Compile-only form; issue 10.)
package com.pelnono.platform.voip;

public interface VoipCallListener {
    void callEvent(CallEvent event);
}
