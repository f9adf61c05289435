/*
 * Tree node for a group, holding a GroupInfo as its user object and allowing children. Its label
 * is the name, then the child count over the stored member count, e.g. "Friends (2/5)" with two
 * child nodes and a count of 5. It always shows as expandable, returns no icons and draws its text
 * in bold.
 */
package com.pelnono.programs.phone;

import java.awt.Font;

import javax.swing.Icon;

/**
 * Group node in the tree
 */
public class GroupTreeNode extends PepperTreeNode {

    private Font textFont = null;   // group font = bold


    public GroupTreeNode(GroupInfo groupInfo) {
        // allow children
        super(groupInfo, true);
    }

    /**
     * Changes the shared GroupInfo itself, so any other holder of that object sees the new count.
     */
    public void incrementMemberCount() {
        ((GroupInfo)getUserObject()).setMemberCount(((GroupInfo)getUserObject()).getMemberCount() + 1);
    }

    public void decrementMemberCount() {
        ((GroupInfo)getUserObject()).setMemberCount(((GroupInfo)getUserObject()).getMemberCount() - 1);
    }

    /**
     * Get the text to display for this node in the tree
     */
    public String toString() {
        GroupInfo groupInfo = (GroupInfo)getUserObject();
        return groupInfo.getGroupName() + " (" + getChildCount() + "/" + groupInfo.getMemberCount() + ")";
    }

    public Icon getLeafIcon() {
        return null;
    }

    public Icon getOpenIcon() {
        return null;
    }

    public Icon getClosedIcon() {
        return null;
    }

    /**
     * Always allow user to expand me
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * Gets node font
     */
    public Font getNodeFont(boolean expanded, boolean selected, boolean leaf, boolean hasFocus) {
        // Built from the default font on the first call and then reused, whatever state later
        // calls pass.
        if (textFont == null) {
            Font defaultFont = super.getNodeFont(expanded, selected, leaf, hasFocus);
            int size = defaultFont.getSize();
            String name = defaultFont.getName();
            textFont = new Font(name, Font.BOLD, size);
        }
        return textFont;
    }

}
