// Stand-in for the host platform's VoIP provider. (Compile-only form; issue 10 completes it.)
package com.pelnono.platform.voip;

public class VoipProvider {
    public void answerCall(int callId) { throw new UnsupportedOperationException("VoIP: issue 10"); }
    public void shutdownCall(int callId) { throw new UnsupportedOperationException("VoIP: issue 10"); }
    public void DTMF(String digit) { throw new UnsupportedOperationException("VoIP: issue 10"); }
}
