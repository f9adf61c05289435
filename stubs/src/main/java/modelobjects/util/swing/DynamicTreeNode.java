// Small working replacement for the third-party modelobjects tree node: the text and icon a
// renderer shows for the node, and a refresh of its subtree in a tree model.
package modelobjects.util.swing;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DynamicTreeNode extends DefaultMutableTreeNode {
    public DynamicTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }
    public String getNodeString(boolean expanded, boolean selected, boolean leaf, boolean hasFocus) {
        return toString();
    }
    public Icon getNodeIcon(boolean expanded, boolean selected, boolean leaf, boolean hasFocus) {
        return leaf ? getLeafIcon() : expanded ? getOpenIcon() : getClosedIcon();
    }
    public Icon getLeafIcon() { return null; }
    public Icon getOpenIcon() { return null; }
    public Icon getClosedIcon() { return null; }
    public void refresh(JTree tree, DefaultTreeModel model) {
        model.nodeStructureChanged(this);
    }
}
