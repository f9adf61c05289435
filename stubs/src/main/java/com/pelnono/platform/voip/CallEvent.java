// Stand-in for the host platform's VoIP call event. The major type says what happened (the
// constants below); the caller info is the remote party's SIP URL (or a DTMF digit for AUDIO);
// a CALL_LOG event carries the finished call's log entry.
package com.pelnono.platform.voip;

public class CallEvent {
    public static final int NEW_CALL = 1000;
    public static final int REMOTE_ALERTING = 3000;
    public static final int CONNECTED = 4000;
    public static final int DISCONNECTED = 5000;
    public static final int ALERTING = 7000;
    public static final int DESTROYED = 8000;
    public static final int AUDIO = 9000;
    public static final int REGISTRATION_SUCCESS = 11000;
    public static final int REGISTRATION_FAILURE = 12000;
    public static final int CALL_LOG = 13000;
    public static final int VIDEO_CONNECTED = 14000;

    private final int majorType;
    private final int callId;
    private final String callerInfo;
    private final CallLogInfo callLogInfo;

    public CallEvent(int majorType, int callId, String callerInfo, CallLogInfo callLogInfo) {
        this.majorType = majorType;
        this.callId = callId;
        this.callerInfo = callerInfo;
        this.callLogInfo = callLogInfo;
    }

    public int getMajorType() { return majorType; }
    public int getCallId() { return callId; }
    public String getCallerInfo() { return callerInfo; }
    public CallLogInfo getCallLogInfo() { return callLogInfo; }
    public String toString() { return "CallEvent[" + majorType + " call " + callId + " " + callerInfo + "]"; }
}
