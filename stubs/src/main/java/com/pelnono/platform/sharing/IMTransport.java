// Stand-in for the host platform's package sharing over IM. This host adds nothing to the
// messages it sends, so there is nothing to take out before they are shown.
package com.pelnono.platform.sharing;

public class IMTransport {
    public static String removeGetPepper(String message) { return message; }
}
