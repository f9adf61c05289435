// Small replacement for the ID3 library's error for a corrupt MP3 frame header.
package helliker.id3;

public class CorruptHeaderException extends Exception {
    public CorruptHeaderException(String message) { super(message); }
}
