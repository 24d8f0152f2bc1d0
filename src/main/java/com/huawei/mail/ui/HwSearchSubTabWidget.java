/*
 * A sub-tab widget that, after restoring saved state, moves the selected appearance back to the
 * first tab. When the restored selected tab is not position 0, that tab's content view is marked
 * unselected and the first tab's view is marked selected. Only the views' selected flags change;
 * no selection call is made on the widget itself.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.huawei.uikit.hwsubtab.widget.HwSubTabWidget;

/**
 * To set SubTabWidget default.
 */

public class HwSearchSubTabWidget extends HwSubTabWidget {
    public HwSearchSubTabWidget(@NonNull Context context) {
        super(context);
    }

    public HwSearchSubTabWidget(@NonNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HwSearchSubTabWidget(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // The restored position is read only after super has applied the saved state.
        int currentPosition = getSelectedSubTab().getPosition();
        if (currentPosition != 0) {
            setSubTabViewSelected(currentPosition, false);
            setSubTabViewSelected(0,true);
        }
    }

    /**
     * set subtabview select status
     * @param postion select postion of subtab
     * @param isSelected selected status
     */
    private void setSubTabViewSelected(int postion, boolean isSelected) {
        // The child index is assumed to match the tab position in the content view.
        View subTabView = getSubTabContentView().getChildAt(postion);
        if (subTabView instanceof SubTabView) {
            subTabView.setSelected(isSelected);
            LogUtils.info("HwSearchSubTabWidget", "setSubTabViewSelected postion="
                + postion + "isSelected=" + isSelected);
        } else {
            LogUtils.warn("HwSearchSubTabWidget", "setSubTabViewSelected is not SubTabView");
        }
    }
}
