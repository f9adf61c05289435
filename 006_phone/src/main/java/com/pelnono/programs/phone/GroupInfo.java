/*
 * Holds a group's name and its member count, where GroupTreeNode raises and lowers the count.
 * Equality and hashing use only the name, so two instances with the same name are equal whatever
 * their counts.
 */
package com.pelnono.programs.phone;

/**
 * Encapsulates important group info
 *
 */
public class GroupInfo {

    private String groupName = null;
    private int memberCount = 0;        // size of group


    public GroupInfo(String groupName) {
        this.groupName = groupName;
    }


    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }



    public String getEqualsKey() {
        return getGroupName();
    }

    public int hashCode() {
        // With no name it falls back to the identity hash code.
        if (getEqualsKey() == null)
            return super.hashCode();
        return getEqualsKey().hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof GroupInfo))
            return false;
        GroupInfo that = (GroupInfo)obj;
        return getEqualsKey().equals(that.getEqualsKey());
    }



}
