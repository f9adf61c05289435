// Stand-in for the host platform's media item: a song or video file (generic path plus the
// platform path it maps to) or a stream URL, with its tags. Its element form is the content of a
// song page or of a <song> entry of a list page.
package com.pelnono.platform.media;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.xml.InvalidElementException;

public class Media {
    public static String[] videoExts = { "mpg", "mpeg", "avi", "mp4", "mov", "wmv", "ogv", "webm" };
    private static final String[] TAGS = { "title", "artist", "album", "genre", "year", "trackNumber" };

    private String id;
    private String path;
    private String absolutePath;
    private String streamPath;
    private String userDefinedURL;
    private final String[] tags = new String[TAGS.length];
    private int playingTime;
    private int fileSize;
    private Object appContext;

    public Media(String absolutePath, String genericPath) {
        this.absolutePath = absolutePath;
        this.path = genericPath;
    }
    /** The media of a song page's root or of a list page's <song> entry. */
    public Media(Element element) throws InvalidElementException {
        id = element.getAttributeValue("id");
        populate(element);
        if (path == null && streamPath == null) {
            throw new InvalidElementException("No songURL or streamURL in " + id);
        }
    }
    /** Takes each value the element's children hold. */
    public void populate(Element element) {
        path = text(element, "songURL", path);
        streamPath = text(element, "streamURL", streamPath);
        userDefinedURL = text(element, "userDefinedURL", userDefinedURL);
        for (int i = 0; i < TAGS.length; i++) tags[i] = text(element, TAGS[i], tags[i]);
        playingTime = Integer.parseInt(text(element, "playingTime", String.valueOf(playingTime)));
        fileSize = Integer.parseInt(text(element, "fileSize", String.valueOf(fileSize)));
    }
    private static String text(Element element, String name, String otherwise) {
        String s = element.getChildTextTrim(name);
        return s == null || s.length() == 0 ? otherwise : s;
    }

    /** The element children of this media, as song pages and list entries hold them. */
    public Collection toContentList() {
        List<Element> list = new ArrayList<>();
        if (path != null) list.add(new Element("songURL").setText(path));
        if (streamPath != null) list.add(new Element("streamURL").setText(streamPath));
        for (int i = 0; i < TAGS.length; i++) list.add(new Element(TAGS[i]).setText(tags[i] == null ? "" : tags[i]));
        if (playingTime > 0) list.add(new Element("playingTime").setText(String.valueOf(playingTime)));
        if (fileSize > 0) list.add(new Element("fileSize").setText(String.valueOf(fileSize)));
        if (userDefinedURL != null && userDefinedURL.length() > 0) list.add(new Element("userDefinedURL").setText(userDefinedURL));
        return list;
    }
    /** The text of a child of the element form, or null. */
    public String getAttribute(String name) {
        for (Object o : toContentList()) {
            if (((Element) o).getName().equals(name)) return ((Element) o).getText();
        }
        return null;
    }

    public String getID() { return id; }
    public void setID(String id) { this.id = id; }
    public void setAppContext(Object context) { appContext = context; }

    /** The generic path of the file, or null for a stream. */
    public String getPath() { return path; }
    public String getAbsolutePath() {
        return absolutePath != null ? absolutePath : FileMapper.getInstance().genericToPlatform(path);
    }
    public void setAbsolutePath(String absolutePath) { this.absolutePath = absolutePath; }
    public String getStreamPath() { return streamPath; }
    public void setStreamPath(String streamPath) { this.streamPath = streamPath; }
    public URL getStreamURL() {
        try {
            return streamPath == null ? null : new URL(streamPath);
        } catch (MalformedURLException e) {
            return null;
        }
    }
    public void setStreamURL(String url) { streamPath = url; }
    public boolean isStream() { return path == null && streamPath != null; }
    public URL toURL() {
        try {
            return path != null ? new File(getAbsolutePath()).toURI().toURL() : getStreamURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getTitle() { return tags[0]; }
    public void setTitle(String s) { tags[0] = s; }
    public String getArtist() { return tags[1]; }
    public void setArtist(String s) { tags[1] = s; }
    public String getAlbum() { return tags[2]; }
    public void setAlbum(String s) { tags[2] = s; }
    public String getGenre() { return tags[3]; }
    public void setGenre(String s) { tags[3] = s; }
    public void setYear(String s) { tags[4] = s; }
    public void setTrackNumber(String s) { tags[5] = s; }
    public String getUserDefinedURL() { return userDefinedURL; }
    public void setUserDefinedURL(String url) { userDefinedURL = url; }
    public void setPlayingTime(int seconds) { playingTime = seconds; }
    public void setFileSize(int size) { fileSize = size; }

    /** Whether the media may be placed on a shared page: its origin, when it has one, is a URL. */
    public static boolean validSite(Media media) {
        return media.getStreamPath() == null || media.getStreamURL() != null;
    }
    public String toString() { return getTitle() != null ? getTitle() : String.valueOf(toURL()); }
}
