/*
 * Adapts an activity window and chosen views to screens with a display cutout. It sets the
 * window's cutout layout mode, then pads a view's left or right edge by the notch height or by the
 * curved-edge safe insets, depending on display rotation and text direction. Callers supply each
 * view's original left and right padding, either through NotchScreenParamsBackUp or by letting
 * NotchScreenListener capture it at construction. Padding is always recomputed from those
 * originals rather than the current values, so repeated passes do not pile up.
 * adaptNotchScreenCommon sets up the window once and hooks the decor view; initNotchScreenListener
 * hooks a single view so its padding follows later inset changes.
 */
package com.android.mail.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.android.baseutils.LogUtils;
import com.huawei.android.util.HwNotchSizeUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;

import huawei.android.widget.HwCutoutUtil;

public class NotchAdapterUtils {
    /**
     * Cached notch height, taken from element 1 of the array returned by
     * HwNotchSizeUtil.getNotchSize(); 0 means not read yet, so a reported height of 0 is looked up
     * again on every call.
     */
    private static int NOTCH_HEIGHT = 0;

    /**
     * True only when the device reports a notch and Utils.isDisplayOnSelf holds for the
     * application context; every padding entry point below does nothing when this is false.
     */
    public static boolean isNotchScreen() {
        return HwNotchSizeUtil.hasNotchInScreen() && Utils.isDisplayOnSelf(HwUtils.getAppContext());
    }

    public static int getNotchHeight() {
        if (NOTCH_HEIGHT == 0) {
            NOTCH_HEIGHT = HwNotchSizeUtil.getNotchSize()[1];
        }
        return NOTCH_HEIGHT;
    }

    /**
     * Sets the system UI visibility and cutout mode once, then installs a decor-view listener that
     * re-checks the mode on later inset passes; a null activity is logged and ignored.
     */
    public static void adaptNotchScreenCommon(Activity activity) {
        if (activity == null) {
            LogUtils.warn("NotchAdapterUtils", "adaptNotchScreenCommon : activity is null, return");
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            int systemUiVisibilityIn = window.getDecorView().getSystemUiVisibility();
            int systemUiVisibilityOut = systemUiVisibilityIn;
            // With a big font scale the visibility is written back unchanged; otherwise flag 1024
            // is OR-ed into the current value.
            if (!Utils.isBigFontScale()) {
                systemUiVisibilityOut = window.getDecorView().getSystemUiVisibility() | 1024;
            }
            window.getDecorView().setSystemUiVisibility(systemUiVisibilityOut);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Mode 1 when HwCutoutUtil reports cutout status for this context, otherwise 0;
            // free-form mode always forces 0, matching the rule in resetDisplayCutoutModeIfNeed.
            int mode = 0;
            if (HwCutoutUtil.getDisplayCutoutStatus(window.getContext())) {
                mode = 1;
            }
            lp.layoutInDisplayCutoutMode = mode;
            if (HwMultiWindowHelper.isInFreeFormMode(activity)) {
                lp.layoutInDisplayCutoutMode = 0;
            }
            window.setAttributes(lp);
        }
        // Runs even when the window is null, but initCutout then returns at its own null check.
        initCutout(activity);
    }

    private static void initCutout(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!isNotchScreen()) {
            return;
        }
        Window dataObject = activity.getWindow();
        if (dataObject == null) {
            return;
        }
        View doctorView = dataObject.getDecorView();
        if (doctorView == null) {
            return;
        }
        // Replaces any insets listener already set on the decor view.
        doctorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (view == null || insets == null) {
                    return insets;
                }
                // If the mode had to change, a new insets pass is requested. On that pass the mode
                // already matches, so the reset returns false and the requests stop.
                if (NotchAdapterUtils.resetDisplayCutoutModeIfNeed(activity)) {
                    doctorView.requestApplyInsets();
                }
                // Hands the insets to the decor view's own handling, because setting a listener
                // stops that from running by itself.
                return view.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * Recomputes the wanted cutout mode with the same rules as adaptNotchScreenCommon and writes
     * it only when it differs; returns true only when it changed the window attributes.
     */
    private static boolean resetDisplayCutoutModeIfNeed(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return false;
        }
        WindowManager.LayoutParams dataObject = window.getAttributes();
        int mode = 0;
        if (HwCutoutUtil.getDisplayCutoutStatus(window.getContext())) {
            mode = 1;
        }
        if (HwMultiWindowHelper.isInFreeFormMode(activity)) {
            mode = 0;
        }
        if (dataObject.layoutInDisplayCutoutMode == mode) {
            return false;
        }
        dataObject.layoutInDisplayCutoutMode = mode;
        window.setAttributes(dataObject);
        return true;
    }

    public static void setNotchScreenViewPadding(NotchScreenParamsBackUp notchScreenParamsBackUp,
            Activity activity, AdaptNotchScreenCondition adaptNotchScreenCondition) {
        // True when no navigation bar exists; only then does rotation 3 move the notch padding to
        // the right edge.
        boolean shouldRotatePaddingAndLeftAlign;
        if (isNotchScreen() && activity != null && notchScreenParamsBackUp != null
                && adaptNotchScreenCondition != null) {
            View view = notchScreenParamsBackUp.getView();
            int originalLeftPadding = notchScreenParamsBackUp.getLeftPaddingBackup();
            int originalRightPadding = notchScreenParamsBackUp.getRightPaddingBackup();
            Rect safeInsets = CurvedSideAdaptUtils.getSafeInsets(activity.getWindow().getDecorView());
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean isRtl = CommonHelper.isDeviceUsingRtlLanguage(activity);
            boolean isNeedFitCutout = isNeedFitCutout(activity.getWindow().getDecorView(), activity);
            if (!HwCutoutUtil.isNavigationBarExist(activity)) {
                shouldRotatePaddingAndLeftAlign = true;
            } else {
                shouldRotatePaddingAndLeftAlign = false;
            }
            // Rotation 0 with safe insets adds the insets to the originals: originals 16/16 with
            // safe insets left 80, right 0 give padding 96/16. Any other case that is not adapted
            // restores the originals.
            if (rotation != 0 && adaptNotchScreenCondition.shouldAdaptNotchScreen(rotation, isRtl)) {
                setNotchScreenViewPadding(
                        view, rotation, originalLeftPadding, originalRightPadding, isNeedFitCutout,
                        shouldRotatePaddingAndLeftAlign);
            } else if (rotation == 0 && safeInsets != null) {
                view.setPadding(originalLeftPadding + safeInsets.left, view.getPaddingTop(),
                        originalRightPadding + safeInsets.right, view.getPaddingBottom());
            } else {
                view.setPadding(originalLeftPadding, view.getPaddingTop(), originalRightPadding,
                        view.getPaddingBottom());
            }
        }
    }

    /**
     * Same as the method above, except that rotation 0 never adds safe insets; every case that is
     * not adapted restores the original left and right padding.
     */
    public static void setNotchScreenViewNoSafeInsetsPadding(
            NotchScreenParamsBackUp notchScreenParamsBackUp, Activity activity,
            AdaptNotchScreenCondition adaptNotchScreenCondition) {
        if (isNotchScreen() && activity != null && notchScreenParamsBackUp != null
                && adaptNotchScreenCondition != null) {
            View view = notchScreenParamsBackUp.getView();
            int originalLeftPadding = notchScreenParamsBackUp.getLeftPaddingBackup();
            int originalRightPadding = notchScreenParamsBackUp.getRightPaddingBackup();
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean isRtl = CommonHelper.isDeviceUsingRtlLanguage(activity);
            boolean isNeedFitCutout = isNeedFitCutout(activity.getWindow().getDecorView(), activity);
            boolean shouldRotatePaddingAndLeftAlign =
                    !HwCutoutUtil.isNavigationBarExist(activity);
            if (rotation != 0 && adaptNotchScreenCondition.shouldAdaptNotchScreen(rotation, isRtl)) {
                setNotchScreenViewPadding(
                        view, rotation, originalLeftPadding, originalRightPadding, isNeedFitCutout,
                        shouldRotatePaddingAndLeftAlign);
            } else {
                view.setPadding(
                        originalLeftPadding, view.getPaddingTop(), originalRightPadding,
                        view.getPaddingBottom());
            }
        }
    }

    /**
     * Adds the notch height to one side only. With isNeedFitCutout true, originals 16/16 and a
     * notch height of 80, rotation 1 gives 96/16, and rotation 3 without a navigation bar gives
     * 16/96. Otherwise the originals are restored. Top and bottom padding are always kept as they
     * are.
     */
    private static void setNotchScreenViewPadding(View view, int rotation,
                                                  int originalLeftPadding, int originalRightPadding,
                                                  boolean isNeedFitCutout,
                                                  boolean shouldRotatePaddingAndLeftAlign) {
        if (view == null) {
            LogUtils.warn("NotchAdapterUtils",
                    "setNotchScreenViewPadding-> view should NOT be null.");
            return;
        }
        int notchHeight = getNotchHeight();
        if (isNeedFitCutout && 1 == rotation) {
            view.setPadding(originalLeftPadding + notchHeight, view.getPaddingTop(),
                    originalRightPadding, view.getPaddingBottom());
        } else if (isNeedFitCutout && 3 == rotation
                && shouldRotatePaddingAndLeftAlign) {
            view.setPadding(originalLeftPadding, view.getPaddingTop(),
                    originalRightPadding + notchHeight, view.getPaddingBottom());
        } else {
            view.setPadding(originalLeftPadding, view.getPaddingTop(),
                    originalRightPadding, view.getPaddingBottom());
        }
    }

    /**
     * The cast picks the condition overload; a null condition means the listener adapts at every
     * non-zero rotation.
     */
    public static void initNotchScreenListener(Activity activity, View view) {
        initNotchScreenListener(activity, view, (AdaptNotchScreenCondition) null);
    }

    public static void initNotchScreenListener(Activity activity, View view, boolean isOnlyAdapterNotch) {
        initNotchScreenListener(activity, view, null, isOnlyAdapterNotch);
    }

    /**
     * Attaches a listener only on notch screens. The view's current left and right padding become
     * the permanent baseline, so call this once per view while that padding is still unadapted.
     * The listener also applies padding right away.
     */
    public static void initNotchScreenListener(Activity activity, View view,
                                               AdaptNotchScreenCondition adaptNotchScreenCondition) {
        if (isNotchScreen() && view != null) {
            view.setOnApplyWindowInsetsListener(
                    new NotchScreenListener(activity, view, adaptNotchScreenCondition));
        }
    }

    public static void initNotchScreenListener(Activity activity, View view,
                                               AdaptNotchScreenCondition adaptNotchScreenCondition, boolean isOnlyAdapterNotch) {
        if (isNotchScreen() && view != null) {
            view.setOnApplyWindowInsetsListener(
                    new NotchScreenListener(activity, view, adaptNotchScreenCondition, isOnlyAdapterNotch));
        }
    }

    /**
     * True when the view needs cutout fitting, unless the Huawei multi-window feature is supported
     * and the activity is in multi-window mode.
     */
    public static boolean isNeedFitCutout(View decorView, Activity activity) {
        return (!HwMultiWindowHelper.isHwMultiwindowSupported() || !activity.isInMultiWindowMode())
                && HwCutoutUtil.needDoCutoutFit(decorView, activity);
    }

    /**
     * Rotations 1 and 3 count as horizontal; a null activity gives false.
     */
    public static boolean isHorizontalScreen(Activity activity) {
        if (activity == null) {
            return false;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == 1 || rotation == 3;
    }

    /**
     * Its signature matches AdaptNotchScreenCondition, so it can be passed as a method reference.
     * Left-to-right at rotation 1 gives true, and right-to-left at rotation 3 gives true.
     */
    public static boolean shouldAdaptNotchScreenForLeftPosition(int rotation, boolean isRtl) {
        return (!isRtl && rotation == 1) || (isRtl && rotation == 3);
    }

    /**
     * Mirror of the left-position check: left-to-right at rotation 3 or right-to-left at rotation
     * 1 gives true.
     */
    public static boolean shouldAdaptNotchScreenForRightPosition(int rotation, boolean isRtl) {
        return (!isRtl && rotation == 3) || (isRtl &&  rotation == 1);
    }

    /**
     * Chooses, for a non-zero rotation and the text direction, whether the notch padding should be
     * applied; rotation 0 never reaches it.
     */
    public interface AdaptNotchScreenCondition {
        boolean shouldAdaptNotchScreen(int rotation, boolean isRtl);
    }

    /**
     * Supplies the view to pad together with its baseline left and right padding, which every
     * padding result is built from.
     */
    public interface NotchScreenParamsBackUp {
        int getLeftPaddingBackup();

        int getRightPaddingBackup();

        View getView();
    }

    public static class NotchScreenListener implements View.OnApplyWindowInsetsListener {
        /**
         * Fallback when no condition is given: adapt at every non-zero rotation.
         */
        private final AdaptNotchScreenCondition mDefaultAdaptCondition = (int rotation, boolean isRtl) -> true;

        private Activity mActivity;
        private AdaptNotchScreenCondition mAdaptCondition;
        private int mLeftPaddingBackup;
        private int mRightPaddingBackup;
        private boolean mIsOnlyAdapterNotch;
        private boolean mIsRtl;
        /**
         * Created only when SDK_INT is above 27; while it is null, onApplyWindowInsets returns the
         * insets without touching padding.
         */
        private HwCutoutUtil mHwCutoutUtil;

        private NotchScreenListener(Activity activity, View view, AdaptNotchScreenCondition adaptNotchScreenCondition) {
            this(activity, view, view.getPaddingLeft(), view.getPaddingRight(), adaptNotchScreenCondition, false);
        }

        private NotchScreenListener(Activity activity, View view, AdaptNotchScreenCondition adaptNotchScreenCondition, boolean isOnlyAdapterNotch) {
            this(activity, view, view.getPaddingLeft(), view.getPaddingRight(), adaptNotchScreenCondition, isOnlyAdapterNotch);
        }

        /**
         * Stores the baseline and applies padding once, using the display rotation. Unlike
         * onApplyWindowInsets, the case that needs no adapting only logs and leaves the current
         * padding in place.
         */
        private NotchScreenListener(Activity activity, View view, int leftPaddingBackup, int rightPaddingBackup, AdaptNotchScreenCondition adaptNotchScreenCondition, boolean isOnlyAdapterNotch) {
            int rotation;

            if (Build.VERSION.SDK_INT > 27) {
                mHwCutoutUtil = new HwCutoutUtil();
            }
            mActivity = activity;
            mIsOnlyAdapterNotch = isOnlyAdapterNotch;
            // Read once, so a later change of layout direction is not seen by this listener.
            mIsRtl = CommonHelper.isDeviceUsingRtlLanguage(mActivity);
            mLeftPaddingBackup = leftPaddingBackup;
            mRightPaddingBackup = rightPaddingBackup;
            Rect safeInsets = CurvedSideAdaptUtils.getSafeInsets(view);
            // A null condition is replaced by the always-true default, so mAdaptCondition is never
            // null.
            mAdaptCondition = adaptNotchScreenCondition == null ? mDefaultAdaptCondition : adaptNotchScreenCondition;
            rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation != 0 && mAdaptCondition.shouldAdaptNotchScreen(rotation, mIsRtl)) {
                setNotchScreenViewPadding(view, rotation);
            } else if (rotation == 0 && safeInsets != null) {
                // With mIsOnlyAdapterNotch set, rotation 0 restores the baseline instead of adding
                // the curved-edge safe insets.
                if (mIsOnlyAdapterNotch) {
                    view.setPadding(mLeftPaddingBackup, view.getPaddingTop(), rightPaddingBackup,
                            view.getPaddingBottom());
                } else {
                    view.setPadding(mLeftPaddingBackup + safeInsets.left, view.getPaddingTop(), rightPaddingBackup + safeInsets.right,
                            view.getPaddingBottom());
                }
            } else {
                LogUtils.debug("NotchAdapterUtils", "need not to set padding.");
            }
        }

        /**
         * Reapplies padding on every insets pass from the stored baseline. Rotation comes from
         * Utils.getCurrentRotation rather than the default display.
         */
        public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
            int rotation;

            if (mHwCutoutUtil == null || view == null || mActivity == null) {
                return windowInsets;
            }
            Rect safeInsets = CurvedSideAdaptUtils.getSafeInsets(view);
            // Must run before the padding choice, since it is handed the fresh insets for this
            // pass.
            mHwCutoutUtil.checkCutoutStatus(windowInsets, view, mActivity);
            rotation = Utils.getCurrentRotation(view.getContext());
            if (rotation != 0 && mAdaptCondition.shouldAdaptNotchScreen(rotation, mIsRtl)) {
                // At an adapted rotation, the padding math is delegated to HwCutoutUtil with the
                // baseline values.
                mHwCutoutUtil.doCutoutPadding(view, mLeftPaddingBackup, mRightPaddingBackup);
            } else if (rotation == 0 && safeInsets != null) {
                if (mIsOnlyAdapterNotch) {
                    view.setPadding(mLeftPaddingBackup, view.getPaddingTop(), mRightPaddingBackup,
                            view.getPaddingBottom());
                } else {
                    view.setPadding(mLeftPaddingBackup + safeInsets.left, view.getPaddingTop(),
                            mRightPaddingBackup + safeInsets.right, view.getPaddingBottom());
                }
            } else {
                view.setPadding(mLeftPaddingBackup, view.getPaddingTop(), mRightPaddingBackup,
                        view.getPaddingBottom());
            }
            // Returned as received, not consumed, and the view's own onApplyWindowInsets is not
            // called here.
            return windowInsets;
        }

        /**
         * Called only from the constructor. It computes the cutout-fit and navigation-bar flags
         * for this activity and then reuses the static padding rule.
         */
        private void setNotchScreenViewPadding(View view, int rotation) {
            boolean isNeedFitCutout;
            boolean shouldRotatePaddingAndLeftAlign;

            if (view == null || mActivity == null) {
                return;
            }
            isNeedFitCutout =
                    NotchAdapterUtils.isNeedFitCutout(view, mActivity);
            shouldRotatePaddingAndLeftAlign =
                    !HwCutoutUtil.isNavigationBarExist(mActivity);
            NotchAdapterUtils.setNotchScreenViewPadding(
                    view, rotation, mLeftPaddingBackup, mRightPaddingBackup, isNeedFitCutout,
                    shouldRotatePaddingAndLeftAlign);
        }
    }
}
