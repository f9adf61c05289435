// Stand-in for the host platform's program configuration: the writable base dir the host copied
// the program's package into.
package com.pelnono.platform.program;

import java.io.File;

public class PepperProgramConfig {
    private final File baseDir;

    public PepperProgramConfig(File baseDir) {
        this.baseDir = baseDir;
    }
    public File getBaseDir() { return baseDir; }
}
