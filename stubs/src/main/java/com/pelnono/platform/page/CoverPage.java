// Stand-in for the host platform's cover page: the first page of a section, no list entry.
package com.pelnono.platform.page;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.Section;

public class CoverPage extends Page {
    public CoverPage(AbstractPepperProgram program, String id, Section section) {
        super(program, id, section);
    }
}
