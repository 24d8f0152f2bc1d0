package com.huawei.hwcollectdrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Collect drawable animation.
 *
 */
public class HwCollectDrawable extends Drawable {
    /**
     * Tag for the log lines written when loading fails or the platform is below API 23.
     */
    private static final String TAG = "HwCollectDrawable";

    /**
     * Drawable regulate size to avoid view hotspot change with original animation drawable.
     */
    private static final double REGULATE_FACTOR = 0.25;

    /**
     * Stays -1 until bounds are first set, so getIntrinsicHeight reports no intrinsic size until
     * then.
     */
    private int collectHeight = -1;

    private int collectWidth = -1;

    /**
     * Margin added on every side of the animator drawables. Example: a height of 24 gives (int)
     * (24 * 0.25) = 6.
     */
    private int regulateSize;

    // Callback to connect caller view.
    private Drawable.Callback callBack = new CollectDrawableCallBack();

    // Drawable set by animation finished.
    private Drawable staticCanceledDrawable;

    // Drawable set by animation finished.
    private Drawable staticCollectedDrawable;

    // Drawable for animation.
    private Drawable collectAnimatorDrawable;

    // Drawable for animation.
    private Drawable cancelAnimatorDrawable;

    // Drawable used to be changed with animation proceed.
    private Drawable collectDrawable;

    private Context collectContent;

    /**
     * Construction for collect drawable animation stored in resource.
     *
     * @param context collect content
     * @param initCollectStatus true means collect has been cancelled;false means collected status.
     * @param collectDrawableId resource id for collect drawable. It can be vector drawable or
     *     animated-vector
     * @param cancelDrawableId resource id for cancel drawable
     */
    public HwCollectDrawable(
            @NonNull Context context,
            boolean initCollectStatus,
            int collectDrawableId,
            int cancelDrawableId) {
        collectContent = context;
        collectAnimatorDrawable = collectContent.getDrawable(collectDrawableId);
        cancelAnimatorDrawable = collectContent.getDrawable(cancelDrawableId);
        // If either resource fails to load, no drawable is shown and all sizes stay -1.
        if ((collectAnimatorDrawable == null) || (cancelAnimatorDrawable == null)) {
            return;
        }
        // A true status shows the cancel animator first, a false status the collect animator.
        initDrawable(initCollectStatus ? cancelAnimatorDrawable : collectAnimatorDrawable);
        initStatus();
    }

    /**
     * Frames shown after stopAnimation. Without a constant state they stay null, and stopping then
     * keeps the animator on screen.
     */
    private void initStatus() {
        if ((collectAnimatorDrawable.getConstantState() == null)
                || (cancelAnimatorDrawable.getConstantState() == null)) {
            return;
        }
        staticCanceledDrawable = collectAnimatorDrawable.getConstantState().newDrawable();
        staticCollectedDrawable = cancelAnimatorDrawable.getConstantState().newDrawable();
    }

    private void initDrawable(Drawable collectDraw) {
        if (collectDraw == null) {
            Log.e(TAG, "Load collect animator drawable failed!");
            return;
        }
        // Bounds come from the first drawable's intrinsic size only. Later calls keep whatever
        // setDrawableBounds last applied.
        if (collectWidth == -1) {
            setDrawableBounds(
                    new Rect(
                            0,
                            0,
                            collectDraw.getIntrinsicWidth(),
                            collectDraw.getIntrinsicHeight()));
        }
        collectDrawable = collectDraw;
        // Routes the child's redraw requests to this drawable's own callback.
        collectDrawable.setCallback(callBack);
    }

    /**
     * Start collect animation, when completing will remain staying on completion animation
     * frame..
     *
     * @param isCancelCollect parameters for cancel collect.
     */
    public void startCollectAnim(boolean isCancelCollect) {
        startCollectAnim(isCancelCollect, null);
    }

    /**
     * Start collect animation, when complete will remain staying on completion animation frame.
     *
     * @param isCancelCollect parameters for cancel collect.
     * @param collectAnimListener animation end listener.
     */
    public void startCollectAnim(boolean isCancelCollect,
            HwCollectUtils.HwCollectAnimListener collectAnimListener) {
        // Animatable2 only exists from API 23 on, so older platforms keep the current frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "The sdk is lower version M!");
            return;
        }
        // The shown drawable is switched before starting, so draw paints the animator being run.
        if (isCancelCollect) {
            initDrawable(cancelAnimatorDrawable);
            HwCollectUtils.startSvgDrawableAnim(cancelAnimatorDrawable, collectAnimListener);
        } else {
            initDrawable(collectAnimatorDrawable);
            HwCollectUtils.startSvgDrawableAnim(collectAnimatorDrawable, collectAnimListener);
        }
    }

    /**
     * Bounds for animatable svg drawable, it should guarantee avoid center of drawable changed.
     *
     * @param drawableBounds bounds of drawable
     */
    public void setDrawableBounds(@NonNull Rect drawableBounds) {
        // Expand the animator drawable bounds by a quarter of the height on each side.
        collectHeight = drawableBounds.bottom;
        // Only right and bottom are read, so the rect is treated as a size from the origin.
        collectWidth = drawableBounds.right;
        regulateSize = (int) (collectHeight * REGULATE_FACTOR);
        // Both animator drawables must be non-null here. The static drawables are not resized.
        setBounds(collectAnimatorDrawable);
        setBounds(cancelAnimatorDrawable);
    }

    private void setBounds(Drawable drawable) {
        // Example: 24 x 24 gives bounds (-6, -6, 30, 30) while the hotspot below stays (0, 0, 24,
        // 24).
        drawable.setBounds(-regulateSize, -regulateSize, collectWidth + regulateSize,
                collectHeight + regulateSize);
        drawable.setHotspotBounds(0, 0, collectWidth, collectHeight);
    }

    /**
     * Is animation running.
     *
     * @return true is animation is running.
     */
    public boolean isAnimating() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "The sdk is lower version M!");
            return false;
        }
        // A null or non-animatable drawable reports false.
        return HwCollectUtils.isSvgDrawableAnimating(collectDrawable);
    }

    /**
     * Stop animation immediately.
     *
     * @param isCancelCollect parameters for cancel collect.
     */
    public void stopAnimation(boolean isCancelCollect) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "The sdk is lower version M!");
            return;
        }
        HwCollectUtils.stopSvgDrawableAnim(collectDrawable);
        // A null static drawable leaves the stopped animator in place.
        Drawable staticDrawable = isCancelCollect ? staticCanceledDrawable : staticCollectedDrawable;
        if (staticDrawable != null) {
            setBounds(staticDrawable);
        }
        initDrawable(staticDrawable);
    }

    @Override
    public int getIntrinsicHeight() {
        return collectHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return collectWidth;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (collectDrawable != null) {
            collectDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the drawable currently shown receives the alpha.
        if (collectDrawable != null) {
            collectDrawable.setAlpha(alpha);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    private class CollectDrawableCallBack implements Drawable.Callback {
        @Override
        public void invalidateDrawable(@NonNull Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        }
    }
}
