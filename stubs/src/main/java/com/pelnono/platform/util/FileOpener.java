// Stand-in for the host platform's opener of a file in the OS default application.
package com.pelnono.platform.util;

import java.awt.Desktop;
import java.io.File;

public class FileOpener {
    public static final int OPENED = 0;
    public static final int OPEN_FAILED = -1;

    public static int open(String path) {
        try {
            Desktop.getDesktop().open(new File(path));
            return OPENED;
        } catch (Exception e) {
            return OPEN_FAILED;
        }
    }
}
