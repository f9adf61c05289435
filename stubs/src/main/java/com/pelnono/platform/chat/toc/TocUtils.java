// Stand-in for the host platform's AIM (TOC) helpers.
package com.pelnono.platform.chat.toc;

public class TocUtils {
    /** A screen name in its compared form: lower case, without blanks ("Pepper Support" -> "peppersupport"). */
    public static String normalize(String name) {
        return name == null ? null : name.replace(" ", "").toLowerCase();
    }
}
