// Stand-in for the host platform's macOS dock helper; this host has no dock icon to bounce.
package com.pelnono.platform.util;

public class OSXDockHelper {
    public static void bounceDockIcon(boolean critical) { }
}
