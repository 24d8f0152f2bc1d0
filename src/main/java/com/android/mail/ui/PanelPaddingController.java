package com.android.mail.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.android.mail.utils.Utils;

/**
 * Keeps a panel's content within a readable width on wide screens: in landscape and on tablets
 * the panel gets equal side paddings so its content is at most a phone's width plus a margin.
 */
public class PanelPaddingController {
    private static final int MAX_CONTENT_DP = 600;
    private final Context mContext;
    private View mPanel;
    private int mBaseLeft;
    private int mBaseRight;

    public PanelPaddingController(Context context) {
        mContext = context;
    }

    public void onCreateView(View panel) {
        mPanel = panel;
        if (panel != null) {
            mBaseLeft = panel.getPaddingLeft();
            mBaseRight = panel.getPaddingRight();
            update(mContext.getResources().getConfiguration());
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        update(newConfig);
    }

    private void update(Configuration config) {
        if (mPanel == null) {
            return;
        }
        int extra = 0;
        if (config.screenWidthDp > MAX_CONTENT_DP && !Utils.isInMultWindowMode(mContext)) {
            float density = mContext.getResources().getDisplayMetrics().density;
            extra = (int) ((config.screenWidthDp - MAX_CONTENT_DP) * density / 2);
        }
        mPanel.setPadding(mBaseLeft + extra, mPanel.getPaddingTop(), mBaseRight + extra, mPanel.getPaddingBottom());
    }
}
