/*
 * Tracks drawing as a state that becomes RUNNING on each pre-draw callback and returns to IDLE
 * once 100 ms pass with no further pre-draw. The Handler is bound to the constructing thread's
 * looper. setState reports only real changes, so a run of draws notifies once.
 */
package com.android.mail.utils;

import android.os.Handler;
import android.view.ViewTreeObserver;

/**
 * Tracks drawing and goes back to idle a short time after the last draw.
 */
public class DrawIdler {
    /**
     * The listener that's called when the idle state changes
     */
    public interface IdleListener {
        public void onStateChanged(DrawIdler idler, int state);
    }

    private final Handler mHandler;
    private IdleListener mListener;
    private int mState = DrawIdler.IDLE;

    public static final int IDLE = 0;
    public static final int RUNNING = 1;

    public DrawIdler() {
        new IdleReader();
        mHandler = new Handler();
    }

    private void setState(int newState) {
        if (mState == newState) return;

        mState = newState;
        if (mListener != null) {
            mListener.onStateChanged(this, mState);
        }
    }

    private class IdleReader implements Runnable, ViewTreeObserver.OnPreDrawListener {
        @Override
        public void run() {
            setState(IDLE);
        }

        @Override
        public boolean onPreDraw() {
            setState(RUNNING);
            // Removing the pending run restarts the 100 ms timer, so IDLE comes only after the
            // last draw.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 100);
            return true;
        }

    }
}
