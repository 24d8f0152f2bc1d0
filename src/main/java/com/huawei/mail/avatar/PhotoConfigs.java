/*
 * Mutable holder for the system thumbnail layout read from XML: the group, item and color counts,
 * the derived per-group and total counts, and one list of image paths per group.
 * PhotoConfigsParser fills it and AvatarUtils reads it to turn a hash position into a file path.
 */
package com.huawei.mail.avatar;

import java.util.ArrayList;

public class PhotoConfigs {

    private int mGroup;

    private int mItem;

    private int mColor;

    private int mGroupItems;

    private ArrayList<ArrayList<String>> mSmallIconGroup = new ArrayList<ArrayList<String>>();

    private int mTotalCount;

    public void setParams(int group, int item, int color) {
        mGroup = group;
        mItem = item;
        mColor = color;
        // Items per group is item times color. For example item 2 and color 3 give 6, and with
        // group 3 the total is 18.
        mGroupItems = mItem * mColor;
        updateTotalCount();
    }

    public int getGroup() {
        return mGroup;
    }

    public int getGroupItems() {
        return mGroupItems;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void updateTotalCount() {
        // Must run after mGroupItems is set, because the total is derived from it.
        mTotalCount = mGroup * mGroupItems;
    }

    public ArrayList<ArrayList<String>> getSmallIconGroup() {
        return mSmallIconGroup;
    }

    /**
     * mTotalCount keeps its previous value here. AvatarUtils also tests getGroupItems, which this
     * method does zero.
     */
    public void reset() {
        mGroup = 0;
        mItem = 0;
        mColor = 0;
        mGroupItems = 0;
        resetArrays(mSmallIconGroup);
    }

    private void resetArrays(ArrayList<ArrayList<String>> values) {
        int length = values.size();
        for (int i = 0; i < length; i++) {
            ArrayList<String> groups = values.get(i);
            groups.clear();
        }
        values.clear();
    }
}
