// Stand-in for the host platform's MIME type table: the content type of a file from its name.
package com.pelnono.platform.program;

import java.io.File;
import java.net.URLConnection;

public class MimeMapper {
    public static String lookupContentType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }
}
