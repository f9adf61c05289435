// Small replacement for the ID3 library's genre table: the ID3v1 genres, from mp3agic.
package helliker.id3;

import com.mpatric.mp3agic.ID3v1Genres;

public class NullsoftID3GenreTable {
    public static String[] getGenres() { return ID3v1Genres.GENRES.clone(); }
}
