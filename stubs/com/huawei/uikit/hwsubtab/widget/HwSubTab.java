// Stands in for the vendor UI kit's HwSubTab: one tab of a HwSubTabWidget.
package com.huawei.uikit.hwsubtab.widget;

public class HwSubTab {
    private final HwSubTabWidget mWidget;
    private final CharSequence mText;
    private HwSubTabListener mCallback;
    private Object mTag;
    private int mPosition = -1;
    private int mSubTabId;

    public HwSubTab(HwSubTabWidget widget, CharSequence text, HwSubTabListener callback, Object tag) {
        mWidget = widget;
        mText = text;
        mCallback = callback;
        mTag = tag;
    }

    public CharSequence getText() {
        return mText;
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    public HwSubTabListener getCallback() {
        return mCallback;
    }

    public HwSubTab setSubTabListener(HwSubTabListener callback) {
        mCallback = callback;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public HwSubTab setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public int getSubTabId() {
        return mSubTabId;
    }

    public void setSubTabId(int id) {
        mSubTabId = id;
    }

    public void select() {
        mWidget.selectSubTab(this);
    }
}
