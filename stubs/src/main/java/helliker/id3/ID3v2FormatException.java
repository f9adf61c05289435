// Small replacement for the ID3 library's error for an unreadable ID3v2 tag.
package helliker.id3;

public class ID3v2FormatException extends Exception {
    public ID3v2FormatException(String message) { super(message); }
}
