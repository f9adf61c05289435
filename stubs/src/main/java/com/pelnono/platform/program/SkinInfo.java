// Stand-in for the host platform's skin list: each folder under design/<folder> is a skin.
package com.pelnono.platform.program;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

public class SkinInfo {
    private final String name;

    public SkinInfo(String name) { this.name = name; }
    public String getName() { return name; }

    public static Vector readSkinInfo(AbstractPepperProgram program, String folder) {
        Vector skins = new Vector();
        File[] dirs = new File(program.getBaseDirPath(), "design" + folder).listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) skins.add(new SkinInfo(d.getName()));
        }
        return skins;
    }
}
