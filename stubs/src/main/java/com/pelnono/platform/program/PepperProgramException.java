// Stand-in for the host platform's (com.pelnono.platform) exception thrown by a program's init.
package com.pelnono.platform.program;

public class PepperProgramException extends Exception {
    public PepperProgramException(String message) { super(message); }
    public PepperProgramException(String message, Throwable cause) { super(message, cause); }
}
