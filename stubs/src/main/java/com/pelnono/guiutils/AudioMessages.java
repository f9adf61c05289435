// Stand-in for the host GUI kit's wording of audio errors for the status line.
package com.pelnono.guiutils;

import com.pelnono.platform.audio.AudioException;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.program.AbstractPepperProgram;

public class AudioMessages {
    public static String getMessage(AbstractPepperProgram program, AudioException e, Media media, String operation) {
        return "Cannot " + operation + " " + media + ": " + e.getMessage();
    }
}
