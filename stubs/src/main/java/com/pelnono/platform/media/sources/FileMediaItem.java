// Stand-in for the host platform's media item of a file on a drive.
package com.pelnono.platform.media.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileMediaItem {
    private final List resources = new ArrayList();

    public FileMediaItem(File file) { resources.add(file); }
    /** The item's files (the first is the media file). */
    public List getResourceList() { return resources; }
}
