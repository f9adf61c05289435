// Stand-in for the host platform's event of a program leaving one section for another.
package com.pelnono.platform.program;

import java.util.EventObject;

public class SectionEvent extends EventObject {
    private final Section previousSection;

    public SectionEvent(Object source, Section previousSection) {
        super(source);
        this.previousSection = previousSection;
    }
    public Section getPreviousSection() { return previousSection; }
}
