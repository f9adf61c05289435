// Stand-in for the host platform's string helpers.
package com.pelnono.platform.util;

public class StringUtils {
    public static String replace(String s, String find, String repl) {
        return s == null ? null : s.replace(find, repl);
    }
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
    public static String stripPrefix(String s, String prefix) {
        return s != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }
}
