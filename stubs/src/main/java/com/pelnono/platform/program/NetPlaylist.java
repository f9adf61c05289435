// Stand-in for the host platform's playlist reader: m3u and pls files. Each entry becomes a
// Media with its title and stream URL (paths relative to the playlist resolve to file URLs).
package com.pelnono.platform.program;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.pelnono.platform.media.Media;

public class NetPlaylist {
    /** The entries of the playlist, or null when the file cannot be read. */
    public static List extractSongList(File file) {
        List<Media> songs = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            boolean isPls = lines.stream().anyMatch(l -> l.trim().equalsIgnoreCase("[playlist]"));
            Map<Integer, String[]> pls = new TreeMap<>();
            String title = null;
            for (String line : lines) {
                line = line.trim();
                String lower = line.toLowerCase();
                if (isPls && lower.matches("(file|title)\\d+=.*")) {
                    int key = lower.startsWith("file") ? 0 : 1;
                    int eq = line.indexOf('=');
                    pls.computeIfAbsent(Integer.valueOf(line.substring(key == 0 ? 4 : 5, eq)), k -> new String[2])[key] = line.substring(eq + 1).trim();
                } else if (line.startsWith("#EXTINF:")) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (!isPls && line.length() > 0 && !line.startsWith("#")) {
                    songs.add(entry(file, line, title));
                    title = null;
                }
            }
            for (String[] e : pls.values()) {
                if (e[0] != null) songs.add(entry(file, e[0], e[1]));
            }
        } catch (Exception e) {
            return null;
        }
        return songs;
    }
    private static Media entry(File playlist, String location, String title) {
        String url = location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? location
                : playlist.getAbsoluteFile().toPath().getParent().resolve(location).toUri().toString();
        Media media = new Media(null, null);
        media.setStreamURL(URI.create(url.replace(" ", "%20")).toString());
        media.setTitle(title);
        return media;
    }
}
