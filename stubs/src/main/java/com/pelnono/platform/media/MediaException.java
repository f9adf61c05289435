// Stand-in for the host platform's media player error.
package com.pelnono.platform.media;

public class MediaException extends Exception {
    public MediaException(String message) { super(message); }
}
