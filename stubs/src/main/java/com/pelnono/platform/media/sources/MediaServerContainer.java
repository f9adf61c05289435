// Stand-in for the host platform's media source of a photo media server on the network: its
// photos as URL items, read from the server's list (a line per photo: title, date in
// milliseconds and URL, separated by tabs; see servers.PhotoMediaServer).
package com.pelnono.platform.media.sources;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MediaServerContainer extends MediaContainer {
    private final String url;

    public MediaServerContainer(String url) {
        super("Media server " + url.replaceFirst("^\\w+://", "").replaceFirst("/$", ""));
        this.url = url;
    }
    public List getMediaItemList() {
        List items = new ArrayList();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t");
                if (f.length == 3) {
                    items.add(new URLMediaItem(f[0], new Date(Long.parseLong(f[1])), Collections.singletonList(new URL(f[2]))));
                }
            }
        } catch (Exception e) {
            System.out.println("[media] cannot read the media server " + url + ": " + e);
        }
        return items;
    }
}
