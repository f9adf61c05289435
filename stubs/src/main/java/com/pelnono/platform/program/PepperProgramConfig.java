// Stand-in for the host platform's program configuration: the shipped package folder and the
// writable base dir the host copied it into.
package com.pelnono.platform.program;

import java.io.File;

public class PepperProgramConfig {
    private final File packageDir;
    private final File baseDir;

    public PepperProgramConfig(File packageDir, File baseDir) {
        this.packageDir = packageDir;
        this.baseDir = baseDir;
    }
    public File getPackageDir() { return packageDir; }
    public File getBaseDir() { return baseDir; }
}
