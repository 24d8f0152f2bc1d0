/*
 * Paints a band in the status-bar colour over the top of its children after they are drawn; the
 * band is as wide as the display and as tall as the system status bar. The height comes from the
 * platform status_bar_height dimension and is used only in multi-window landscape or in portrait
 * outside FolderSelectionActivity. In every other case the height is 0, and the empty rect draws
 * nothing.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.mail.ui.FolderSelectionActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class DrawStatusbarBgFrameLayout extends FrameLayout {
    private Context mContext;

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the band on top of the children.
        super.dispatchDraw(canvas);
        mContext = getContext();
        int statusBarHeight = getStatusBarHeight(mContext);
        int statusBarWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        Rect rect = new Rect(0, 0, statusBarWidth, statusBarHeight);
        Paint paint = new Paint();
        int color = getContext().getColor(R.color.status_bar_bg_color);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
    }

    private int getStatusBarHeight(Context context) {
        boolean inMultWindowMode = Utils.isInMultWindowMode(context);
        boolean isLandscape = HwUtils.isOrientationLandscape(getResources());
        boolean statusBarFlag = inMultWindowMode && isLandscape;

        boolean isPortraitOutsideFolderSelection = !isLandscape
                && !(context instanceof FolderSelectionActivity);
        if (statusBarFlag || isPortraitOutsideFolderSelection) {
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the resource is missing, and that case falls through to
            // a height of 0.
            if (id > 0) {
                return context.getResources().getDimensionPixelSize(id);
            }
        }
        return 0;
    }

    protected DrawStatusbarBgFrameLayout() {
        super(null);
    }

    public DrawStatusbarBgFrameLayout(Context context) {
        super(context);
    }

    public DrawStatusbarBgFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
