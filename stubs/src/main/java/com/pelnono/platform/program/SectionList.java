// Stand-in for the host platform's list of a program's sections.
package com.pelnono.platform.program;

import java.util.ArrayList;

public class SectionList extends ArrayList<Section> {
    public Section getSection(int i) { return get(i); }
}
