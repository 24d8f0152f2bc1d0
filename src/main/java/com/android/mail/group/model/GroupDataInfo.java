package com.android.mail.group.model;

/**
 * Holds the id and title of an individual contact group.
 */
public class GroupDataInfo {
    /**
     * Plain value holder. The id and title are set once in the constructor and never change
     * afterwards, since the class has no setters.
     */
    private int mGroupId;
    private String mGroupTitle;

    /**
     * Constructor to set the members mGroupId & mGroupTitle
     * @param groupId - GroupId associated with the Group
     * @param groupTitle - GroupTitle associated with the Group
     */
    public GroupDataInfo(int groupId, String groupTitle) {
        mGroupId = groupId;
        mGroupTitle = groupTitle;
    }

    /**
     * Getter function for the Group Id
     * @return - Returns the group id
     */
    public int getGroupId() {
        return mGroupId;
    }

    /**
     * Getter function for the Group Title
     * @return - Returns the Group Title
     */
    public String getGroupTitle() {
        return mGroupTitle;
    }
}
