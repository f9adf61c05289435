// Stand-in for the host platform's URL helpers.
package com.pelnono.platform.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {
    /** A URL from user text; "http://" is put in front when the text names no protocol. */
    public static URL checkURL(String link) {
        try {
            return new URL(link.contains("://") || link.startsWith("mailto:") ? link : "http://" + link);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
    /** The extension of the URL's file name, lower case, or null when it has none. */
    public static String getExtension(URL url) {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1).toLowerCase();
    }
}
