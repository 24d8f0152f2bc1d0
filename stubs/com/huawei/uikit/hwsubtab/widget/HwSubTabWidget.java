// Stands in for the vendor UI kit's HwSubTabWidget: a row of tabs; clicking a tab selects it and tells its listener.
package com.huawei.uikit.hwsubtab.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HwSubTabWidget extends LinearLayout {
    private final LinearLayout mContent;
    private final List<HwSubTab> mSubTabs = new ArrayList<>();
    private HwSubTab mSelected;

    public HwSubTabWidget(Context context) {
        this(context, null);
    }

    public HwSubTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwSubTabWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContent = new LinearLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The view of one tab. */
    public class SubTabView extends TextView {
        final HwSubTab mSubTab;

        SubTabView(Context context, HwSubTab subTab) {
            super(context);
            mSubTab = subTab;
            setText(subTab.getText());
            setGravity(Gravity.CENTER);
            setOnClickListener(v -> selectSubTab(mSubTab));
        }
    }

    public HwSubTab newSubTab(CharSequence text) {
        return new HwSubTab(this, text, null, null);
    }

    public HwSubTab newSubTab(CharSequence text, HwSubTabListener callback, Object tag) {
        return new HwSubTab(this, text, callback, tag);
    }

    public void addSubTab(HwSubTab subTab, boolean setSelected) {
        subTab.setPosition(mSubTabs.size());
        mSubTabs.add(subTab);
        mContent.addView(new SubTabView(getContext(), subTab), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (setSelected) {
            selectSubTab(subTab);
        }
    }

    public void removeAllSubTabs() {
        mSubTabs.clear();
        mContent.removeAllViews();
        mSelected = null;
    }

    public int getSubTabCount() {
        return mSubTabs.size();
    }

    public HwSubTab getSubTabAt(int position) {
        return position >= 0 && position < mSubTabs.size() ? mSubTabs.get(position) : null;
    }

    public HwSubTab getSelectedSubTab() {
        return mSelected;
    }

    public int getSelectedSubTabPostion() {
        return mSelected == null ? -1 : mSelected.getPosition();
    }

    /** Marks the tab at position selected without telling listeners (the pager moved). */
    public void setSubTabSelected(int position) {
        HwSubTab subTab = getSubTabAt(position);
        if (subTab != null) {
            mSelected = subTab;
            updateViews();
        }
    }

    public void setSubTabScrollingOffsets(int position, float offset) {
    }

    protected LinearLayout getSubTabContentView() {
        return mContent;
    }

    /** Selects the tab and tells its listener: selected, or reselected when it already was. */
    public void selectSubTab(HwSubTab subTab) {
        HwSubTab old = mSelected;
        mSelected = subTab;
        updateViews();
        if (old == subTab) {
            if (subTab.getCallback() != null) {
                subTab.getCallback().onSubTabReselected(subTab, null);
            }
            return;
        }
        if (old != null && old.getCallback() != null) {
            old.getCallback().onSubTabUnselected(old, null);
        }
        if (subTab.getCallback() != null) {
            subTab.getCallback().onSubTabSelected(subTab, null);
        }
    }

    private void updateViews() {
        for (int i = 0; i < mContent.getChildCount(); i++) {
            mContent.getChildAt(i).setSelected(mSelected != null && i == mSelected.getPosition());
        }
    }
}
