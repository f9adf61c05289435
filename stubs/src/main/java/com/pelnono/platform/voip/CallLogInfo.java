// Stand-in for the host platform's call log entry, read from a <call> element of the call-log
// page. (Compile-only form; issue 10 completes it.)
package com.pelnono.platform.voip;

import org.jdom.Element;

public class CallLogInfo {
    private final Element call;

    private CallLogInfo(Element call) { this.call = call; }
    public static CallLogInfo create(Element call) { return new CallLogInfo(call); }
    public static String calcDuration(int seconds) { return seconds / 60 + ":" + String.format("%02d", seconds % 60); }

    private int number(String attr) { return Integer.parseInt(call.getAttributeValue(attr, "0")); }
    public int getType() { return number("type"); }
    public int getStatus() { return number("status"); }
    public int getDuration() { return number("duration"); }
    public String getFrom() { return call.getAttributeValue("from"); }
    public String getTo() { return call.getAttributeValue("to"); }
    public String getFromDisplayName() { return call.getAttributeValue("fromName"); }
    public String getToDisplayName() { return call.getAttributeValue("toName"); }
    public String getDate() { return call.getAttributeValue("date"); }
    public String getCreationTimeAsString() { return call.getAttributeValue("id"); }
}
