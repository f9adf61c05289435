// Stand-in for the host platform's environment facts. This host runs on a desktop (not macOS),
// taken for the Pepper pad only when the host setting pepper.padOS is true; pepper:// URLs
// resolve in the program's base dir.
package com.pelnono.platform.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

public class Env {
    public static boolean isPadOS() { return Boolean.getBoolean("pepper.padOS"); }
    public static boolean isPad3() { return false; }
    public static boolean isMacOS() { return System.getProperty("os.name", "").startsWith("Mac"); }
    public static boolean isWindows() { return System.getProperty("os.name", "").startsWith("Windows"); }
    /** The user's folder for a kind of file (1: photos, 2: music, 3: videos); the home folder here. */
    public static String getDefaultUserDirectory(int kind) { return System.getProperty("user.home"); }

    /** A URL of a file in a program's package (its base dir). */
    public static URL makeThePepperURL(String path, String query, String packageId, boolean secure) throws MalformedURLException {
        AbstractPepperProgram p = ClientManager.getInstance().getProgram(packageId);
        File f = new File(p.getBaseDirPath(), path);
        return new URL(f.toURI().toURL() + (query == null ? "" : "?" + query));
    }
}
