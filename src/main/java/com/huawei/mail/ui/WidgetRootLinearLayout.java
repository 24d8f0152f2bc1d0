/*
 * Draws a blurred, more saturated copy of the system wallpaper as a rounded background behind its
 * children, or a fixed drawable while a live wallpaper is active. On attach, getWallpaperBitmap
 * runs on a pool thread. It scales the wallpaper to the window size, blurs it, boosts saturation
 * and paints a mask colour over it, then publishes the result in mBitmapEnd and calls
 * postInvalidate. onDraw cuts the part of that bitmap lying under this view, using the parent and
 * grandparent offsets, into a rounded rectangle. A WidgetWallpaperReceiver, registered while the
 * view is attached, reruns the pipeline when the wallpaper changes.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.mail.utils.AttrUtils;
import com.huawei.mail.utils.ScheduleThreadPool;

import huawei.android.widget.effect.engine.HwBlurEngine;

import java.util.Optional;

/**
 * Widget root layout
 *
 */
public class WidgetRootLinearLayout extends LinearLayout {
    private static final String TAG = "WidgetRootLinearLayout";

    private WidgetWallpaperReceiver mWallpaperReceiver;

    /**
     * Written on the pool thread and read in onDraw on the UI thread, so volatile makes the
     * finished bitmap visible across threads. It stays null until the first pipeline run
     * completes.
     */
    private volatile Bitmap mBitmapEnd;

    public WidgetRootLinearLayout(Context context) {
        super(context);
        // A LinearLayout without this flag skips onDraw, so the wallpaper would never be painted.
        setWillNotDraw(false);
    }

    public WidgetRootLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public WidgetRootLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.info(TAG, "onAttachedToWindow");
        // A live wallpaper has no static bitmap to blur, and onDraw then uses the widget_bg
        // drawable instead.
        if (!Utils.isLiveWallpaper(getContext())) {
            getWallpaperBitmap();
        }
        // Registered on each attach and paired with the unregister in onDetachedFromWindow.
        registerUpdateReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.info(TAG, "onDetachedFromWindow");
        unregisterUpdateReceiver();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LogUtils.info(TAG, "onFinishInflate");
    }

    public void getWallpaperBitmap() {
        ScheduleThreadPool.getInstance().execute(() -> {
            Context context = getContext();
            Bitmap bitmap = null;
            if (context == null) {
                LogUtils.warn(TAG, "context is null");
                return;
            }
            Optional<Bitmap> wallpaperBitmap = Utils.getWallpaper(context);
            if (wallpaperBitmap.isPresent()) {
                bitmap = wallpaperBitmap.get();
            }
            if (bitmap == null) {
                LogUtils.warn(TAG, "bitmap is null");
                return;
            }
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Guards the scale divisions below against a zero width or height.
            if (bitmapWidth == 0 || bitmapHeight == 0) {
                return;
            }
            // Stretches the wallpaper to exactly the window size. For example, a 2160x3840
            // wallpaper on a 1080x1920 window gives 0.5 on both axes, so bitmap pixels line up
            // with window coordinates before the blur.
            float scaleWidth = (float) Utils.getWindowWidth(context) / bitmapWidth;
            float scaleHeight = (float) Utils.getWindowHeight(context) / bitmapHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            // onDraw divides window coordinates by 20 to address this result, matching the 20
            // passed here, so the two values must change together.
            bitmap = HwBlurEngine.blur(
                    bitmap, context.getResources().getDimensionPixelSize(R.dimen.wallpaper_blur_radius),
                    20);

            // 240 / 100F gives a saturation factor of 2.4, so colours come out more than twice as
            // saturated as the blurred source.
            int saturation = 240;
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(saturation / 100F);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

            Bitmap bitmapEnd = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            if (bitmapEnd != null) {
                Canvas canvas = new Canvas(bitmapEnd);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                // The mask is painted after drawBitmap, so it tints the already saturated image.
                canvas.drawColor(context.getColor(R.color.wallpaper_blur_default_mask));
                // Only a fully drawn bitmap is published, and postInvalidate is used because this
                // runs off the UI thread.
                mBitmapEnd = bitmapEnd;
                postInvalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtils.info(TAG, "onDraw");
        // Checked on every draw because the receiver ignores wallpaper changes while a live
        // wallpaper is set.
        if (Utils.isLiveWallpaper(getContext())) {
            setBackgroundResource(R.drawable.widget_bg);
            return;
        }
        if (mBitmapEnd == null) {
            LogUtils.warn(TAG, "mBitmapEnd is null");
            return;
        }
        Rect rect = new Rect(0, 0, this.getWidth(), this.getHeight());
        Paint paint = new Paint();

        RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.widget_bg));
        canvas.drawARGB(0, 0, 0, 0);
        float corners = AttrUtils.getAttributeDimen(getContext(), 33620212, -1);
        // The rounded shape is drawn first in widget_bg colour. The SRC_IN mode set next then
        // keeps the wallpaper only where that shape has pixels, which gives the rounded corners.
        canvas.drawRoundRect(rectF, corners, corners, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        ViewParent viewParent = this.getParent();
        // The offset is the sum of the parent's and grandparent's left/top, without this view's
        // own position.
        int paddingTop = getTranslateY(viewParent);
        int paddingLeft = getTranslateX(viewParent);

        int scaleRate = 20;
        // For example, with the ancestor offset at (40, 200) and this view at 1000x400, the source
        // rectangle is (2, 10, 52, 30) in the reduced bitmap, stretched over the whole view.
        Rect rect1 = new Rect(paddingLeft / scaleRate, paddingTop / scaleRate,
                (paddingLeft + rect.width()) / scaleRate,
                (paddingTop + rect.height()) / scaleRate);
        canvas.drawBitmap(mBitmapEnd, rect1, rect, paint);
    }

    private int getTranslateX(ViewParent viewParent) {
        int translateX = 0;
        if (viewParent instanceof View) {
            translateX += ((View) viewParent).getLeft();
            ViewParent grand = viewParent.getParent();
            if (grand instanceof View) {
                translateX += ((View) grand).getLeft();
            }
        }
        return translateX;
    }

    private int getTranslateY(ViewParent viewParent) {
        int translateY = 0;
        if (viewParent instanceof View) {
            translateY += ((View) viewParent).getTop();
            ViewParent grand = viewParent.getParent();
            if (grand instanceof View) {
                translateY += ((View) grand).getTop();
            }
        }
        return translateY;
    }

    private void registerUpdateReceiver() {
        // Each detach nulls the field, so every attach builds and registers a fresh receiver that
        // points back at this view.
        if (mWallpaperReceiver == null) {
            mWallpaperReceiver = new WidgetWallpaperReceiver();
            mWallpaperReceiver.setWidgetView(this);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        getContext().registerReceiver(mWallpaperReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        if (mWallpaperReceiver != null) {
            getContext().unregisterReceiver(mWallpaperReceiver);
            mWallpaperReceiver = null;
        }
    }
}
