// Stand-in for the host platform's media item of a media server: a title, a date and the URLs
// it can be fetched from.
package com.pelnono.platform.media.sources;

import java.util.Date;
import java.util.List;

public class URLMediaItem {
    private final String title;
    private final Date creationDate;
    private final List urls;

    public URLMediaItem(String title, Date creationDate, List urls) {
        this.title = title;
        this.creationDate = creationDate;
        this.urls = urls;
    }
    public String getTitle() { return title; }
    public Date getCreationDate() { return creationDate; }
    public List getURLs() { return urls; }
}
