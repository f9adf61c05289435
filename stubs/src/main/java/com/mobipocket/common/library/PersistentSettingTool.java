// Stand-in for the e-book engine's reader settings, kept as a Palm database whose record 0 holds
// the font family name.
package com.mobipocket.common.library;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.mobipocket.common.filesystem.PDBFactory;
import com.mobipocket.common.filesystem.PDBUtilities;
import com.mobipocket.common.filesystem.ReadPDB;

public class PersistentSettingTool {
    private PDBFactory factory;
    private String identifier;
    private String defaultFontName;

    /** Reads the settings; a missing file leaves the defaults. */
    public void load(PDBFactory factory, String identifier) {
        this.factory = factory;
        this.identifier = identifier;
        ReadPDB pdb = factory.getReadPDB(identifier);
        if (pdb == null) return;
        byte[] font = pdb.getRecord(0);
        pdb.close();
        if (font != null) defaultFontName = new String(font, StandardCharsets.UTF_8);
    }

    public void save() throws IOException {
        byte[][] records = defaultFontName == null ? new byte[0][]
                : new byte[][] { defaultFontName.getBytes(StandardCharsets.UTF_8) };
        PDBUtilities.write(factory, identifier, "SETTMOBI", records);
    }

    public String getDefaultFontName() { return defaultFontName; }
    public void setDefaultFontName(String name) { defaultFontName = name; }
}
