// Stands in for the device vendor's framework HwFragmentContainer: drives a HwFragmentLayout's panes.
package com.huawei.android.app;

import android.app.FragmentManager;
import android.content.Context;
import android.widget.FrameLayout;

public class HwFragmentContainer {
    private final HwFragmentLayout mLayout;

    /**
     * Keeps only the layout; the fragment manager, which the framework container uses to place
     * fragments, is ignored.
     */
    public HwFragmentContainer(Context context, HwFragmentLayout layout, FragmentManager fragmentManager) {
        mLayout = layout;
    }

    public int getColumnsNumber() {
        return mLayout.calculateColumnsNumber();
    }

    public void setSelectedContainer(int container) {
        mLayout.setSelectedContainer(container);
    }

    public int getSelectedContainer() {
        return mLayout.getSelectedContainer();
    }

    public void refreshFragmentLayout() {
        mLayout.refreshFragmentLayout();
    }

    public FrameLayout getLeftLayout() {
        return mLayout.getLeftLayout();
    }

    public FrameLayout getRightLayout() {
        return mLayout.getRightLayout();
    }
}
