// Stand-in for the host platform's VoIP call event: its major type, call id and caller.
// (Compile-only form; issue 10 completes it.)
package com.pelnono.platform.voip;

public class CallEvent {
    private final int majorType;
    private final int callId;
    private final String callerInfo;

    public CallEvent(int majorType, int callId, String callerInfo) {
        this.majorType = majorType;
        this.callId = callId;
        this.callerInfo = callerInfo;
    }
    public int getMajorType() { return majorType; }
    public int getCallId() { return callId; }
    public String getCallerInfo() { return callerInfo; }
    public String toString() { return majorType + " call " + callId + " " + callerInfo; }
}
