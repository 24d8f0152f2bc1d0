/*
 * Draws a circle for a given index onto a Canvas, taking its centre, radius and Paint from a list
 * of Circle records. Up to three extra paths per circle are drawn with the same Paint right after
 * it and then dropped. Nothing is drawn unless the init flag is true, the list exists and holds an
 * entry at that index.
 */
package com.android.mail.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class SimpleChoker {
    static class Circle {
        int mCenterX;
        int mCenterY;
        int mRadius;
        Paint mPaint;
        Path mLeftMixRegin;
        Path mRightMixRegin;
        Path mEdgeMixRegin;
    }

    boolean mIsInitSuccess = false;
    ArrayList<Circle> mCircles = null;

    public static class Data {
    }

    void drawCircle(Canvas canvas, int direction) {
        // A negative index, such as the -1 that indexOf gives for an unlisted view, returns here,
        // as does any index at or past the list size.
        if (!mIsInitSuccess || direction < 0 || mCircles == null || direction >= mCircles.size()
                || canvas == null) {
            return;
        }

        Circle circle = mCircles.get(direction);
        canvas.drawCircle(circle.mCenterX, circle.mCenterY, circle.mRadius, circle.mPaint);

        // draw mixRegin once, then clear it
        if (circle.mLeftMixRegin != null) {
            canvas.drawPath(circle.mLeftMixRegin, circle.mPaint);
            // Nulling each path after drawing means later calls for the same index draw only the
            // circle until new paths are assigned.
            circle.mLeftMixRegin = null;
        }
        if (circle.mRightMixRegin != null) {
            canvas.drawPath(circle.mRightMixRegin, circle.mPaint);
            circle.mRightMixRegin = null;
        }
        if (circle.mEdgeMixRegin != null) {
            canvas.drawPath(circle.mEdgeMixRegin, circle.mPaint);
            circle.mEdgeMixRegin = null;
        }
    }
}
