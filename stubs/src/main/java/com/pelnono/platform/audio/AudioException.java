// Stand-in for the host platform's audio output error.
package com.pelnono.platform.audio;

public class AudioException extends Exception {
    public AudioException(String message, Throwable cause) { super(message, cause); }
}
