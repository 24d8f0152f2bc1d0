// Stands in for the vendor UI kit's DeleteDrawable: a bin icon (background, body and lid drawables) whose
// lid tilts open as the progress (0 to 1) grows.
package com.huawei.drawable.delete;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DeleteDrawable extends Drawable {
    private Drawable[] mLayers = new Drawable[0];
    private float mProgress;

    /** The background, the lid (head) and the bin (body). */
    public void setDrawable(Drawable background, Drawable head, Drawable body) {
        mLayers = new Drawable[] {background, body, head};
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        for (Drawable layer : mLayers) {
            if (layer != null) {
                layer.setBounds(bounds);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (int i = 0; i < mLayers.length; i++) {
            if (mLayers[i] == null) {
                continue;
            }
            canvas.save();
            if (i == 2) {
                Rect b = getBounds();
                canvas.rotate(-30f * mProgress, b.left + b.width() * 0.2f, b.top + b.height() * 0.3f);
            }
            mLayers[i].draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable layer : mLayers) {
            if (layer != null) {
                layer.setAlpha(alpha);
            }
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        for (Drawable layer : mLayers) {
            if (layer != null) {
                layer.setColorFilter(filter);
            }
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
