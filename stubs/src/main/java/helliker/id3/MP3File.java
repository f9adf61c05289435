// Small replacement for the ID3 library's MP3 file: its tags (ID3v2, else ID3v1) and MPEG
// facts, read with mp3agic. Missing tags read as "".
package helliker.id3;

import java.io.File;
import java.io.IOException;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

public class MP3File {
    private final Mp3File mp3;
    private final ID3v1 tag;

    public MP3File(String fileName) throws IOException, NoMPEGFramesException, ID3v2FormatException {
        try {
            mp3 = new Mp3File(fileName);
        } catch (InvalidDataException e) {
            throw new NoMPEGFramesException(e.getMessage());
        } catch (UnsupportedTagException e) {
            throw new ID3v2FormatException(e.getMessage());
        }
        tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
    }
    private static String text(String s) { return s == null ? "" : s; }

    public String getAlbum() throws ID3v2FormatException { return tag == null ? "" : text(tag.getAlbum()); }
    public String getArtist() throws ID3v2FormatException { return tag == null ? "" : text(tag.getArtist()); }
    public String getTitle() throws ID3v2FormatException { return tag == null ? "" : text(tag.getTitle()); }
    public String getYear() throws ID3v2FormatException { return tag == null ? "" : text(tag.getYear()); }
    public String getGenre() throws ID3v2FormatException { return tag == null ? "" : text(tag.getGenreDescription()); }
    public String getTrackString() throws ID3v2FormatException { return tag == null ? "" : text(tag.getTrack()); }
    public int getTrack() throws ID3v2FormatException {
        try {
            return Integer.parseInt(getTrackString().replaceFirst("/.*", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    public String getComposer() throws ID3v2FormatException { return tag instanceof ID3v2 ? text(((ID3v2) tag).getComposer()) : ""; }
    public String getEncodedBy() throws ID3v2FormatException { return tag instanceof ID3v2 ? text(((ID3v2) tag).getEncoder()) : ""; }

    public boolean isVBR() { return mp3.isVbr(); }
    public int getBitRate() { return mp3.getBitrate(); }
    public int getSampleRate() { return mp3.getSampleRate(); }
    public String getMPEGChannelMode() { return mp3.getChannelMode(); }
    public long getPlayingTime() { return mp3.getLengthInSeconds(); }
    public String getPlayingTimeString() { return String.format("%d:%02d", getPlayingTime() / 60, getPlayingTime() % 60); }
    public long getFileSize() { return mp3.getLength(); }
    public String getFileName() { return new File(mp3.getFilename()).getName(); }
}
