// Stand-in for the host platform's skins: each subfolder of a skin folder in the program's
// design folder (design/mixtapeskins/Classic/, ...) is a skin named after the subfolder.
package com.pelnono.platform.program;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class SkinInfo {
    private final String name;

    public SkinInfo(String name) { this.name = name; }
    public String getName() { return name; }

    public static Vector readSkinInfo(AbstractPepperProgram program, String folder) {
        Vector<SkinInfo> skins = new Vector<>();
        File[] dirs = new File(program.getBaseDirPath(), "design" + folder).listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) skins.add(new SkinInfo(d.getName()));
        }
        return skins;
    }
}
