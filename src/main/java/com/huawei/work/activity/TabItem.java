/*
 * Holds a tab title and an icon drawable resource id, both fixed at construction, which
 * AllInOneFragmentLayout reads to add bottom navigation tabs.
 */
package com.huawei.work.activity;

public class TabItem {

    private int mIconResourceId;
    private String mTitle;

    public TabItem(String title, int iconResourceId) {
        this.mIconResourceId = iconResourceId;
        this.mTitle = title;
    }

    public int getIconResourceId() {
        return this.mIconResourceId;
    }

    public String getTitle() {
        return this.mTitle;
    }
}
