/*
 * Group tree node for offline buddies that always sorts last and shows member counts in its label.
 */
package com.pelnono.programs.phone;

/**
 * This class is for the Offline Tree node.
 */
public class OfflineTreeNode
        extends GroupTreeNode
{
    public OfflineTreeNode(final GroupInfo groupInfo)
    {
        super(groupInfo);
    }

    public int compareTo(final Object obj)
    {
        // Always 1, and PepperTreeNode.compareTo returns -1 against an offline node, so both
        // directions agree.
        return 1;
    }

    public String toString()
    {
        final GroupInfo groupInfo = (GroupInfo) getUserObject();
        final int childCount = getChildCount();
        final int memberCount = groupInfo.getMemberCount();
        if (childCount == 0 && memberCount == 0)
        {
            return groupInfo.getGroupName();
        } else
        {
            // For example, group "Offline" with 2 child nodes and 5 members shows "Offline (2/5)".
            return groupInfo.getGroupName() + " (" + childCount +
                    "/" + memberCount + ")";
        }
    }
}
