// Stand-in for the host platform's file mapper. A generic path is relative to the storage root
// (host setting pepper.storage, default the user's home), e.g. "Music/a.mp3"; a file outside it
// is on external storage and its generic path is "EXTERNAL" + its absolute path.
package com.pelnono.platform.program;

import java.io.File;

public class FileMapper {
    private static final FileMapper instance = new FileMapper();
    private static final String EXTERNAL = "EXTERNAL";

    public static FileMapper getInstance() { return instance; }

    private static File root() {
        return new File(System.getProperty("pepper.storage", System.getProperty("user.home"))).getAbsoluteFile();
    }
    public String platformToGeneric(String path) {
        String abs = new File(path).getAbsolutePath();
        String root = root().getPath() + File.separator;
        if (abs.startsWith(root)) return abs.substring(root.length()).replace(File.separatorChar, '/');
        return EXTERNAL + abs.replace(File.separatorChar, '/');
    }
    public String genericToPlatform(String generic) {
        if (generic == null) return null;
        if (generic.startsWith(EXTERNAL)) return new File(generic.substring(EXTERNAL.length())).getPath();
        return new File(root(), generic).getPath();
    }
    /** The platform path of a generic path, its folder created. */
    public String genericToPlatformForWrite(String generic) {
        String path = genericToPlatform(generic);
        new File(path).getParentFile().mkdirs();
        return path;
    }
}
