// Stand-in for the host platform's call log entry: one finished call, kept on the call-log page as
// <call id="creationTime" type="0 dialed|1 received" status="0 answered|1 unanswered|2 missed"
//       from=".." fromName=".." to=".." toName=".." date=".." duration="seconds"/>
package com.pelnono.platform.voip;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;

public class CallLogInfo {
    private final long creationTime;
    private final int type;
    private final int status;
    private final String from;
    private final String fromDisplayName;
    private final String to;
    private final String toDisplayName;
    private final String date;
    private final int duration;

    public CallLogInfo(long creationTime, int type, int status, String from, String fromDisplayName,
            String to, String toDisplayName, int duration) {
        this(creationTime, type, status, from, fromDisplayName, to, toDisplayName,
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(creationTime)), duration);
    }
    private CallLogInfo(long creationTime, int type, int status, String from, String fromDisplayName,
            String to, String toDisplayName, String date, int duration) {
        this.creationTime = creationTime;
        this.type = type;
        this.status = status;
        this.from = from;
        this.fromDisplayName = fromDisplayName;
        this.to = to;
        this.toDisplayName = toDisplayName;
        this.date = date;
        this.duration = duration;
    }

    public static CallLogInfo create(Element call) {
        return new CallLogInfo(Long.parseLong(call.getAttributeValue("id")),
            Integer.parseInt(call.getAttributeValue("type")), Integer.parseInt(call.getAttributeValue("status")),
            call.getAttributeValue("from"), call.getAttributeValue("fromName"),
            call.getAttributeValue("to"), call.getAttributeValue("toName"),
            call.getAttributeValue("date"), Integer.parseInt(call.getAttributeValue("duration")));
    }

    public Element toElement() {
        return new Element("call").setAttribute("id", getCreationTimeAsString())
            .setAttribute("type", Integer.toString(type)).setAttribute("status", Integer.toString(status))
            .setAttribute("from", from).setAttribute("fromName", fromDisplayName)
            .setAttribute("to", to).setAttribute("toName", toDisplayName)
            .setAttribute("date", date).setAttribute("duration", Integer.toString(duration));
    }

    /** A duration in seconds as m:ss, or h:mm:ss from an hour on. */
    public static String calcDuration(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    public String getCreationTimeAsString() { return Long.toString(creationTime); }
    public int getType() { return type; }
    public int getStatus() { return status; }
    public String getFrom() { return from; }
    public String getFromDisplayName() { return fromDisplayName; }
    public String getTo() { return to; }
    public String getToDisplayName() { return toDisplayName; }
    public String getDate() { return date; }
    public int getDuration() { return duration; }
}
