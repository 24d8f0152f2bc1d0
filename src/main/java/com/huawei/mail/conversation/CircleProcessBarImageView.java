/*
 * An image view that serves as an attachment download button and progress indicator through
 * `DownloadState.DownloadCallback`. State 0 shows a download icon over a rounded shade.
 * `setProgress` swaps the image for a foreground clip drawable whose level follows the percent and
 * moves to state 1. Reaching the maximum, or `finish`, moves to state 3, which plays an expand
 * animation if progress was reported and otherwise clears the foreground. The view never consumes
 * touches.
 */
package com.huawei.mail.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.mail.ui.DownloadState;
import com.huawei.uikit.animations.drawable.HwScaledRoundEclipseClipDrawable;

public class CircleProcessBarImageView extends AppCompatImageView
        implements DownloadState.DownloadCallback {
    private Paint mShadePaint;

    private int mShadeColor;

    private float mStrokeWidth;

    private HwScaledRoundEclipseClipDrawable mDrawable;

    private float mRectRound;

    /**
     * -1 until the first `updateState`, so the first call with any state always applies.
     */
    private int mState = -1;

    /**
     * -1 means no progress was reported; state 3 uses this to choose between clearing the
     * foreground and animating.
     */
    private int mProgress = -1;

    public CircleProcessBarImageView(@NonNull Context context) {
        this(context, null);
    }

    public CircleProcessBarImageView(@NonNull Context context,
                                     @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProcessBarImageView(@NonNull Context context,
                                     @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mStrokeWidth = res.getDimension(R.dimen.cancel_circle_stroke);
        mRectRound = res.getDimension(R.dimen.rect_round_radius);
        mShadeColor = context.getColor(R.color.chat_attachment_download_bg);
        mShadePaint = new Paint();
        setPaint(mShadePaint, mShadeColor, Paint.Style.FILL);
        Drawable drawable =
                ContextCompat.getDrawable(context, R.drawable.ic_attach_default_foreground);
        // Clips horizontally as the level rises; the radius ratio and `SRC_OUT` mode shape how the
        // foreground is cut over the image.
        mDrawable = new HwScaledRoundEclipseClipDrawable(drawable,
                Gravity.NO_GRAVITY, ClipDrawable.HORIZONTAL);
        mDrawable.setCircleRadiusRatio(0.7f);
        mDrawable.setBounds(0, 0, getWidth(), getHeight());
        mDrawable.setPorterDuffMode(PorterDuff.Mode.SRC_OUT);
    }

    private void setPaint(Paint paint, int color, Paint.Style style) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(style);
        if (style == Paint.Style.STROKE) {
            paint.setStrokeWidth(mStrokeWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // The shade is drawn only in idle state with an image present, under the image drawn by
        // the parent.
        if (mState == 0 && drawable != null) {
            drawBackgroundShade(canvas);
        }
        super.onDraw(canvas);
    }

    private void drawBackgroundShade(Canvas canvas) {
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rectF, mRectRound, mRectRound, mShadePaint);
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setProgress(int progress) {
        setImageDrawable(null);
        setForeground(mDrawable);
        this.mProgress = progress;
        // Maps the percent to a drawable level of 0 to 10000; for example, 45 becomes 4500. The
        // image is cleared and the clip drawable set as foreground on every call.
        mDrawable.setLevel((int) ((float) progress / 100 * 10000));
        // Below 100 stays in state 1, and 100 or more moves to 3; `updateState` ignores repeats,
        // so repeated calls are cheap.
        if (mProgress < getMaxProgress()) {
            updateState(1);
        } else {
            updateState(3);
        }
        invalidate();
    }

    public void finish() {
        updateState(3);
    }

    public void idle() {
        updateState(0);
    }

    public boolean isIdle() {
        return mState == 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch to the parent.
        return false;
    }

    @Override
    public void updateState(int state) {
        // A repeated state returns early, so the animation is not restarted and the icon is not
        // reloaded.
        if (mState == state) {
            return;
        }
        LogUtils.info("CircleProcessBarImageView", "updateState " + state);
        mState = state;
        switch (mState) {
            case 0:
                setForeground(null);
                setImageDrawable(getContext().getDrawable(R.drawable.ic_download_norm));
                break;
            case 3:
                setImageDrawable(null);
                if (mDrawable != null) {
                    // `finish` without any prior progress only clears the foreground. Otherwise
                    // the level is forced to full and a 300 ms expand animation runs.
                    if (mProgress == -1) {
                        setForeground(null);
                    } else {
                        mProgress = 100;
                        mDrawable.setLevel((int) ((mProgress / 100.0f) * 10000));
                        mDrawable.startCircleExpandAnimation(300, AnimationUtils.loadInterpolator(
                                getContext(), R.interpolator.cubic_bezier_interpolator_type_33_33));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getMaxProgress() {
        return 100;
    }
}
