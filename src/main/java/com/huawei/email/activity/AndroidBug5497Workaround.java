/*
 * Adjusts an activity's layout when the soft keyboard appears or hides, by watching global layout
 * passes on the first child of the activity's content frame. On each pass that is not skipped, it
 * measures the visible window frame and compares it with the root view height minus the navigation
 * bar. If the gap exceeds a quarter of that height, the gap is applied as bottom padding to the
 * content child and to the split action bar container, and the show callback fires; otherwise both
 * paddings go back to zero and the hide callback fires. Instances come only from the
 * assistActivity factories, whose constructor registers the listener at once.
 */
package com.huawei.email.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.Utils;
import com.huawei.android.view.ExtDisplaySizeUtilEx;
import com.huawei.emailcommon.utility.HwUtils;

public class AndroidBug5497Workaround {

    private static final String TAG = "AndroidBug5497Workaround";

    /**
     * Usable height from the last handled pass; it starts at 0, so the first layout pass always
     * runs the comparison, and later passes do nothing until the visible height changes.
     */
    private int usableHeightPrevious;

    private View mChildOfContent;

    /**
     * Looked up asynchronously after construction and may stay null, so every use checks for null
     * first.
     */
    private View mSplitMenuContainer;

    private Activity mActivity;

    private OnKeyboardVisibilityListener mListener;

    private OnGlobalLayoutListener mGlobalListener;

    /**
     * When false, no padding is ever changed; only the listener callbacks fire.
     */
    private boolean mIsAdjustLayout = true;


    /**
     * Each callback fires on every change of usable height, not only on transitions, so
     * onKeyboardShow can arrive several times in a row with different heights.
     */
    public interface OnKeyboardVisibilityListener {
        void onKeyboardShow();

        void onKeyboardHide();
    }

    /**
     * Invoked at the start of every resize check, before the height comparison, so it runs on each
     * global layout pass that is not skipped.
     */
    public interface OnGlobalLayoutListener {
        void onGlobalLayout();
    }

    public void setKeyboardVisibilityListener(OnKeyboardVisibilityListener listener){
        mListener = listener;
    }

    public void setOnGlobalLayoutListener(OnGlobalLayoutListener listener){
        mGlobalListener = listener;
    }

    /**
     * Uses the default of adjusting padding.
     */
    public static AndroidBug5497Workaround assistActivity(Activity activity) {
        return new AndroidBug5497Workaround(activity,true);
    }

    public static AndroidBug5497Workaround assistActivity(Activity activity, boolean isAdjustLayout) {
        return new AndroidBug5497Workaround(activity,isAdjustLayout);
    }

    /**
     * Requires setContentView to have run already; with no child in the content frame,
     * getChildAt(0) returns null and the listener registration throws NullPointerException.
     */
    private AndroidBug5497Workaround(Activity activity, boolean isAdjustLayout) {
        mActivity = activity;
        mIsAdjustLayout = isAdjustLayout;
        mChildOfContent = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // The listener stays registered, so a finishing or destroyed activity must
                        // be ignored here.
                        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                            return;
                        }
                        // No adjustment while the activity is shown as a floating window.
                        if (HwMultiWindowHelper.isInFreeFormMode(activity)) {
                            LogUtils.info(TAG, "onGlobalLayout: activity is in floating window, return!");
                            // Clear adjustments if any.
                            if (mIsAdjustLayout && mChildOfContent.getPaddingBottom() != 0) {
                                mChildOfContent.setPaddingRelative(mChildOfContent.getPaddingStart(),
                                        mChildOfContent.getPaddingTop(),
                                        mChildOfContent.getPaddingEnd(), 0);
                            }
                            return;
                        }
                        // BigFont status, use standard mode
                        if (Utils.isBigFontScale()
                                && (Utils.useTabletUIforPad(mActivity.getResources())
                                || !HwUtils.isOrientationLandscape(mActivity.getResources())
                                || Utils.isRunningSOrLater())) {
                            if (mIsAdjustLayout && mChildOfContent.getPaddingBottom() != 0) {
                                mChildOfContent.setPaddingRelative(mChildOfContent.getPaddingStart(),
                                        mChildOfContent.getPaddingTop(),
                                        mChildOfContent.getPaddingEnd(), 0);
                            }
                            return;
                        }
                        possiblyResizeChildOfContent();
                    }
                });
        // Posting to the decor view defers the split action bar lookup until the view hierarchy is
        // available; getIdentifier returns 0 when a name is unknown, so the public android
        // namespace is tried as a fallback.
        View view = activity.getWindow().getDecorView();
        view.post(new Runnable() {
            @Override
            public void run() {
                int splitBarViewId = activity.getResources().getIdentifier("split_action_bar", "id", "com.android.internal");
                if (splitBarViewId <= 0) {
                    splitBarViewId = activity.getResources().getIdentifier("split_action_bar", "id", "android");
                }
                mSplitMenuContainer = view.findViewById(splitBarViewId);
                if (mSplitMenuContainer == null) {
                    LogUtils.warn(TAG, "mSplitMenuContainer == null");
                }
            }
        });
    }

    /**
     * The listener is notified before the early exit on an unchanged height, so it hears about
     * every pass that reaches this method.
     */
    private void possiblyResizeChildOfContent() {
        if(mGlobalListener != null){
            mGlobalListener.onGlobalLayout();
        }
        // usableHeightSansKeyboard is the root view height without the navigation bar.
        final int naviBarHeight = getNaviBarHeight();
        LogUtils.debug(TAG, "possiblyResizeChildOfContent--->naviBarHeight= " + naviBarHeight);

        final int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            // Example: a root height of 2400 with a navigation bar of 120 gives 2280; a visible
            // bottom of 1400 gives a difference of 880, which is above 2280/4 = 570, so the
            // keyboard counts as shown and the padding becomes 880.
            final int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight() - naviBarHeight;
            final int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            LogUtils.debug(TAG, "possiblyResizeChildOfContent--->usableHeightSansKeyboard= "
                    + usableHeightSansKeyboard + " heightDifference = " + heightDifference
                    + " usableHeightNow: " + usableHeightNow);

            // In multi-window mode any positive difference counts as the keyboard being shown,
            // because the window is smaller than the root view and the quarter rule would miss it.
            if (heightDifference <= (usableHeightSansKeyboard / 4)
                    && !(mActivity.isInMultiWindowMode() && heightDifference > 0)) {
                if (mIsAdjustLayout && mChildOfContent.getPaddingBottom() != 0) {
                    // keyboard probably just became hidden
                    mChildOfContent.setPaddingRelative(mChildOfContent.getPaddingStart(),
                                mChildOfContent.getPaddingTop(),
                                mChildOfContent.getPaddingEnd(), 0);
                }
                if (mIsAdjustLayout && mSplitMenuContainer != null && mSplitMenuContainer.getPaddingBottom() != 0) {
                    mSplitMenuContainer.setPaddingRelative(mSplitMenuContainer.getPaddingStart(),
                            mSplitMenuContainer.getPaddingTop(),
                            mSplitMenuContainer.getPaddingEnd(), 0);
                }
                if (mListener != null) {
                    mListener.onKeyboardHide();
                }
            } else {
                // Padding is set only when it differs, because setting it triggers another layout
                // pass and so another call here.
                if (mIsAdjustLayout && mChildOfContent.getPaddingBottom() != heightDifference) {
                    // keyboard probably just became visible
                    mChildOfContent.setPaddingRelative(mChildOfContent.getPaddingStart(),
                            mChildOfContent.getPaddingTop(),
                            mChildOfContent.getPaddingEnd(), heightDifference);
                }
                if (mIsAdjustLayout && mSplitMenuContainer != null && mSplitMenuContainer.getPaddingBottom() != heightDifference) {
                    mSplitMenuContainer.setPaddingRelative(mSplitMenuContainer.getPaddingStart(),
                            mSplitMenuContainer.getPaddingTop(),
                            mSplitMenuContainer.getPaddingEnd(), heightDifference);
                }
                if (mListener != null) {
                    mListener.onKeyboardShow();
                }
            }
            // Recorded only after handling, so a repeated pass with the same height is ignored.
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Uses the bottom of the visible display frame, which moves up when the keyboard covers the
     * window; in portrait multi-window the frame's top offset is subtracted, and any curved-edge
     * inset is also removed.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        LogUtils.debug(TAG, "computeUsableHeight--->rect.bottom = " + r.bottom
                + " rect.top = " + r.top);

        // In portrait multi-window mode the top of the visible frame is left out of the usable height.
        int statusBarHeight = 0;
        if (mActivity.isInMultiWindowMode() && Utils.getCurrentRotation(mActivity) == Surface.ROTATION_0) {
            statusBarHeight = r.top;
        }
        return (r.bottom - statusBarHeight) - getCurvedSideWith();
    }

    /**
     * Returns 0 in landscape or in multi-window mode, and otherwise the navigation bar height only
     * when a bar is present.
     */
    private int getNaviBarHeight() {
        // when the HUAWEI E-mail is in landscape mode (navigation bar if have is on the side), sets the navigation
        // bar height to 0
        // In multi-window mode, sets the navigation bar height to 0
        // Show the navigation bar height only when a navigation bar is present
        boolean isLandscape = HwUtils.isOrientationLandscape(mActivity.getResources());
        boolean isMultiWindowPortrait = Utils.isInMultiWindowMode();
        return isLandscape || isMultiWindowPortrait ? 0 : Utils.isNavigationBarExist(mActivity)
                ? Utils.getNavigationBarHeight(mActivity) : 0;
    }

    /**
     * Applies only to rotated, non-multi-window layouts, returning the left safe inset of the
     * display, or 0 if none is reported.
     */
    private int getCurvedSideWith() {
        // On Curved-screen device, we should deduct the curved side width.
        if (!mActivity.isInMultiWindowMode() && Utils.getCurrentRotation(mActivity) != Surface.ROTATION_0) {
            Rect displaySafeInsets = ExtDisplaySizeUtilEx.getDisplaySafeInsets();
            if (displaySafeInsets != null) {
                return displaySafeInsets.left;
            }
        }
        return 0;
    }
}
