// Stands in for the vendor UI kit's HwGenericEventDetector: turns mouse-wheel events into scrolls.
package com.huawei.uikit.hwunifiedinteract.widget;

import android.view.InputDevice;
import android.view.MotionEvent;

public class HwGenericEventDetector {
    public interface OnScrollListener {
        /** dy is the scroll distance: negative toward the top (wheel up). */
        boolean onScrollBy(float dx, float dy, MotionEvent event);
    }

    private OnScrollListener mListener;

    public void setOnScrollListener(OnScrollListener listener) {
        mListener = listener;
    }

    /** Hands a wheel scroll to the listener; returns whether it took the event. */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mListener == null || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)
                || event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        return mListener.onScrollBy(event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                -event.getAxisValue(MotionEvent.AXIS_VSCROLL), event);
    }
}
