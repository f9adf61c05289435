// Small replacement for the ID3 library's error for a file without MPEG frames.
package helliker.id3;

public class NoMPEGFramesException extends Exception {
    public NoMPEGFramesException(String message) { super(message); }
}
