// Stand-in for the host platform's media source of a folder on a drive: the photos in it as file
// items, and its subfolders as child nodes (read when the tree first asks for them).
package com.pelnono.platform.media.sources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderMediaContainer extends MediaContainer {
    private final File folder;
    private final String[] fileTypes;
    private boolean childrenRead;

    public FolderMediaContainer(String name, File folder, String[] fileTypes) {
        super(name);
        this.folder = folder;
        this.fileTypes = fileTypes;
    }
    public boolean isLeaf() { return false; }
    public int getChildCount() {
        if (!childrenRead) {
            childrenRead = true;
            for (File f : list()) {
                if (f.isDirectory() && !f.isHidden()) add(new FolderMediaContainer(f.getName(), f, fileTypes));
            }
        }
        return super.getChildCount();
    }
    public List getMediaItemList() {
        List items = new ArrayList();
        for (File f : list()) {
            for (String type : fileTypes) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(type.toLowerCase())) {
                    items.add(new FileMediaItem(f));
                    break;
                }
            }
        }
        return items;
    }
    private File[] list() {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
