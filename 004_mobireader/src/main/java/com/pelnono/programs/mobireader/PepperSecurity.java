package com.pelnono.programs.mobireader;

import com.mobipocket.common.library.reader.Security;
import com.pelnono.platform.program.AbstractPepperProgram;

/**
 * Takes the PID from the MobiReader program; the constructor throws ClassCastException for any
 * other program type.
 */
public class PepperSecurity extends Security {
    private MobiReader program;

    public PepperSecurity(AbstractPepperProgram program) {
        this.program = (MobiReader) program;
    }

    public String getPID() {
        // this should return the same PID that's been assigned to this program
        return program.getReaderPID();
    }

    public String getPassword(int nbAttemptLeft, int nbAttempt) {
        return "PASSWORD_PLACEHOLDER";
    }

}
