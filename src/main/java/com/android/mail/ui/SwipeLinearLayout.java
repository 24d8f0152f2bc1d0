/*
 * A LinearLayout that, before each child is drawn, asks its SimpleChoker to paint the circle whose
 * index matches the child's position in the target-view list. Normal child drawing then runs on
 * top. With either field null, children draw as in a plain LinearLayout.
 */
package com.android.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class SwipeLinearLayout extends LinearLayout {
    private SimpleChoker mSimpleChoker = null;
    private ArrayList<View> mTargetViews = null;

    public SwipeLinearLayout(Context context) {
        super(context);
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (mTargetViews != null && mSimpleChoker != null) {
            // A child not in the list gives -1, which drawCircle's range check skips.
            int index = mTargetViews.indexOf(child);
            mSimpleChoker.drawCircle(canvas, index);
        }
        // The circle goes onto the canvas first, so the child is painted over it.
        return super.drawChild(canvas, child, drawingTime);
    }

    public void setDirection(boolean direction) {
    }

    public void setTargetView(ArrayList<HashMap<String, Integer>> dateList) {
    }

    public void resetSimpleChoker() {
        // While this stays null, drawChild skips circle drawing.
        mSimpleChoker = null;
    }
}
