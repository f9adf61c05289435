// Stand-in for the host platform's event of a program being shown, hidden or closed (its type).
package com.pelnono.platform.program;

import java.util.EventObject;

public class ProgramChangeEvent extends EventObject {
    private final int type;
    private final AbstractPepperProgram program;

    public ProgramChangeEvent(Object source, int type, AbstractPepperProgram program) {
        super(source);
        this.type = type;
        this.program = program;
    }
    public int getType() { return type; }
    public AbstractPepperProgram getProgram() { return program; }
}
