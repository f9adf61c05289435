// Stand-in for the host platform's media source node (the library, an album, a drive, a media
// server): a tree node with icons and a listener told when it is selected.
package com.pelnono.platform.media.sources;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class MediaContainer extends DefaultMutableTreeNode {
    private boolean needsCancellableThread = true;
    private Icon leafIcon, openIcon, closedIcon;
    private ContainerSelectedListener listener;

    public MediaContainer(String name) {
        super(name);
    }

    public boolean needsCancellableThread() { return needsCancellableThread; }
    public void setNeedsCancellableThread(boolean needs) { needsCancellableThread = needs; }
    public Icon getLeafIcon() { return leafIcon; }
    public void setLeafIcon(Icon icon) { leafIcon = icon; }
    public Icon getOpenIcon() { return openIcon; }
    public void setOpenIcon(Icon icon) { openIcon = icon; }
    public Icon getClosedIcon() { return closedIcon; }
    public void setClosedIcon(Icon icon) { closedIcon = icon; }
    public ContainerSelectedListener getContainerSelectedListener() { return listener; }
    public void setContainerSelectedListener(ContainerSelectedListener l) { listener = l; }

    /** The media items of a source (FileMediaItem or URLMediaItem); none here. */
    public List getMediaItemList() { return new ArrayList(); }
}
