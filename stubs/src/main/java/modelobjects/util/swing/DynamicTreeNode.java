// Small working replacement for the third-party modelobjects DynamicTreeNode: a tree node that
// tells the tree renderer its own text and icons (leaf, open, closed) and repaints itself.
package modelobjects.util.swing;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public abstract class DynamicTreeNode extends DefaultMutableTreeNode {
    public DynamicTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }

    protected abstract List computeChildren();

    public String getNodeString(boolean expanded, boolean selected, boolean leaf, boolean hasFocus) {
        return toString();
    }
    public Icon getNodeIcon(boolean expanded, boolean selected, boolean leaf, boolean hasFocus) {
        return leaf ? getLeafIcon() : expanded ? getOpenIcon() : getClosedIcon();
    }
    public Icon getLeafIcon() { return null; }
    public Icon getOpenIcon() { return null; }
    public Icon getClosedIcon() { return null; }

    /** Shows the node's new text and icon in the tree. */
    public void refresh(JTree tree, DefaultTreeModel model) {
        model.nodeChanged(this);
    }
}
