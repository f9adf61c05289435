// Stand-in for the e-book engine's DRM identity: the program supplies the reader's PID.
// Protected (encrypted) books are refused by BookViewManager; this stand-in has no key for them.
package com.mobipocket.common.library.reader;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public abstract class Security {
    private static final String CHECK_CHARS = "ABCDEFGHIJKLMNPQRSTUVWXYZ123456789";

    public abstract String getPID();

    /** The PID followed by two check characters, the form a user gives a bookseller. */
    public static String getChecksumedPID(String pid) {
        CRC32 crc = new CRC32();
        crc.update(pid.getBytes(StandardCharsets.ISO_8859_1));
        int n = CHECK_CHARS.length();
        long value = crc.getValue();
        return pid + CHECK_CHARS.charAt((int) (value % n)) + CHECK_CHARS.charAt((int) (value / n % n));
    }
}
