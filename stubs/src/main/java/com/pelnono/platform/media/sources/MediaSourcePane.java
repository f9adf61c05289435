// Stand-in for the host platform's media source pane: a tree of media containers. Selecting a
// node tells the node's own listener, or else the pane's content listener, on a cancellable
// worker thread when the node needs one. The photo media server named by the host setting
// pepper.mediaServer (its list URL) shows as a source; the root drive shows as a folder tree.
package com.pelnono.platform.media.sources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import modelobjects.framework.threads.CancellableThread;

public class MediaSourcePane extends JPanel {
    private final JTree tree;
    private ContainerSelectedListener contentListener;
    private CancellableThread worker;

    public MediaSourcePane(MediaContainer root) {
        super(new BorderLayout());
        tree = new JTree(new DefaultTreeModel(root));
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean focus) {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
                if (value instanceof MediaContainer) {
                    MediaContainer c = (MediaContainer) value;
                    javax.swing.Icon icon = leaf ? c.getLeafIcon() : expanded ? c.getOpenIcon() : c.getClosedIcon();
                    if (icon != null) setIcon(icon);
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> {
            TreePath p = e.getNewLeadSelectionPath();
            if (p != null) selected((MediaContainer) p.getLastPathComponent());
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
        String server = System.getProperty("pepper.mediaServer");
        if (server != null) addNodeToTree(root, new MediaServerContainer(server), root.getChildCount());
    }
    public JTree getTree() { return tree; }
    public void setContentSelectionListener(ContainerSelectedListener l) { contentListener = l; }

    public void addNodeToTree(MediaContainer parent, MediaContainer child, int index) {
        ((DefaultTreeModel) tree.getModel()).insertNodeInto(child, parent, index);
        tree.expandPath(new TreePath(parent.getPath()));
    }
    /** Scrolls to the node; with select, selects it (telling its listener even when it already was). */
    public void makeNodeVisible(MediaContainer node, boolean select) {
        TreePath path = new TreePath(node.getPath());
        tree.scrollPathToVisible(path);
        if (!select) return;
        if (path.equals(tree.getSelectionPath())) selected(node);
        else tree.setSelectionPath(path);
    }
    /** The pad's removable drives: this host has none. */
    public void addRemovableDrives(String[] fileTypes) { }
    /** The root drive (shown in the host's debug mode). */
    public void addRootDrive(String[] fileTypes) {
        MediaContainer root = (MediaContainer) tree.getModel().getRoot();
        addNodeToTree(root, new FolderMediaContainer("Root drive", new File("/"), fileTypes), root.getChildCount());
    }

    private synchronized void selected(MediaContainer c) {
        ContainerSelectedListener l = c.getContainerSelectedListener() != null ? c.getContainerSelectedListener() : contentListener;
        if (worker != null) worker.cancel();
        worker = null;
        if (l == null) return;
        l.containerSelectionStart(c);
        if (!c.needsCancellableThread()) {
            l.containerSelected(c);
            return;
        }
        worker = new CancellableThread(() -> l.containerSelected(c));
        worker.start();
    }
}
