// Stands in for the vendor UI kit's HwScaledRoundEclipseClipDrawable: Android's ClipDrawable (the level
// shows that part of the drawable) clipped to a centred circle of the given radius ratio.
package com.huawei.uikit.animations.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

public class HwScaledRoundEclipseClipDrawable extends ClipDrawable {
    private final Path mCircle = new Path();
    private float mRadiusRatio = 1f;

    public HwScaledRoundEclipseClipDrawable(Drawable drawable, int gravity, int orientation) {
        super(drawable, gravity, orientation);
    }

    public void setCircleRadiusRatio(float ratio) {
        mRadiusRatio = ratio;
        invalidateSelf();
    }

    public void setPorterDuffMode(PorterDuff.Mode mode) {
        setTintMode(mode);
    }

    /** Grows the circle from nothing to its radius ratio. */
    public void startCircleExpandAnimation(int duration, Interpolator interpolator) {
        float target = mRadiusRatio;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, target).setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> setCircleRadiusRatio((Float) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        mCircle.reset();
        mCircle.addCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f * mRadiusRatio,
                Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mCircle);
        super.draw(canvas);
        canvas.restore();
    }
}
