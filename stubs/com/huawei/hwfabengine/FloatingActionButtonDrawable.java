// Stands in for the vendor UI kit's FloatingActionButtonDrawable: the icon of a floating action button,
// drawn smaller while the button is pressed.
package com.huawei.hwfabengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FloatingActionButtonDrawable extends Drawable {
    private final Drawable mIcon;
    private FloatingActionButtonAnimatorItem mItem;
    private boolean mPressed;

    public FloatingActionButtonDrawable(Context context, Drawable icon) {
        mIcon = icon;
    }

    public void setFloatingActionButtonAnimatorItem(FloatingActionButtonAnimatorItem item) {
        mItem = item;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            pressed |= s == android.R.attr.state_pressed;
        }
        boolean changed = pressed != mPressed;
        mPressed = pressed;
        return changed;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int w = mIcon.getIntrinsicWidth() > 0 ? mIcon.getIntrinsicWidth() : bounds.width();
        int h = mIcon.getIntrinsicHeight() > 0 ? mIcon.getIntrinsicHeight() : bounds.height();
        mIcon.setBounds(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2,
                bounds.centerY() + h / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        float scale = mItem == null ? 1f : mPressed ? mItem.mBackgroundToValue : mItem.mBackgroundCurrentValue;
        canvas.save();
        canvas.scale(scale, scale, getBounds().exactCenterX(), getBounds().exactCenterY());
        mIcon.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mIcon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        mIcon.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return mIcon.getOpacity();
    }
}
