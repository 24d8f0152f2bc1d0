/*
 * A LinearLayout whose height is capped by one of two styled attributes, picked by whether the
 * device is in landscape. onMeasure lowers the size in an AT_MOST or EXACTLY height spec to that
 * cap before the normal LinearLayout measuring runs.
 */
package com.huawei.mail.conversation.composepanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.android.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * 功能：继承自线性布局，按横竖屏分别限制布局的最大高度
 */
public class HwComposeBottomEditView extends LinearLayout {

    /**
     * -1 means no cap, since onMeasure applies only a cap greater than 0; the one-argument
     * constructor leaves both caps at this value.
     */
    private int mMaxHeight = -1;

    private int mMaxHeightLand = -1;

    public HwComposeBottomEditView(Context context) {
        super(context);
    }

    public HwComposeBottomEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HwComposeBottomEditView);
        // 索引0：竖屏最大高度，索引1：横屏最大高度
        mMaxHeight = a.getLayoutDimension(0, mMaxHeight);
        mMaxHeightLand = a.getLayoutDimension(1, mMaxHeightLand);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mi = mMaxHeight;
        if (HwUtils.isOrientationLandscape(getResources())) {
            mi = mMaxHeightLand;
        }
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // Example: an AT_MOST 1200 spec with a cap of 800 becomes AT_MOST 800; with the cap at -1,
        // or with a spec size of 600, the size is kept.
        if (size > mi && mi > 0) {
            size = mi;
        }
        if (mode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(getMeasuredWidth(), size);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST));
        } else if (mode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), size);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        } else {
            // UNSPECIFIED specs pass through unchanged, so the cap does not apply when the parent
            // sets no limit.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
