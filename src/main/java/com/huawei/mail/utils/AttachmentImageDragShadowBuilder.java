/*
 * Builds a drag shadow for an image attachment. The view is drawn scaled so its longer side
 * matches a base width derived from the window size and device type. A result narrower than a
 * minimum width is widened to that width and cropped to a square window around its vertical
 * center. onProvideShadowMetrics keeps the scaled snapshot in mDragBitmap, and onDrawShadow later
 * draws it with a drop shadow and rounded corners, as AttachmentDragShadowBuilder does.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.FoldableScreenHelper;

public class AttachmentImageDragShadowBuilder extends View.DragShadowBuilder {
    private int mRadius = 0;

    private Bitmap mDragBitmap;

    /**
     * Pixel width below which a scaled image counts as long and is widened, read from the 48dp
     * dimension.
     */
    private float mMinimumWidth;

    public AttachmentImageDragShadowBuilder(View view) {
        super(view);
        mRadius = AttrUtils.getAttributeDimen(view.getContext(), 33620213, 8);
        mMinimumWidth = view.getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_48dp);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        final View view = getView();
        final float baseWidth = getBaseWidth(view.getContext());
        final float viewWidth = view.getWidth();
        final float viewHeight = view.getHeight();
        // scale maxWidth or maxHeight to baseWidth, get the scale factor
        float scale = viewWidth >= viewHeight ? baseWidth / viewWidth : baseWidth / viewHeight;
        final float scaleWidth = viewWidth * scale;
        final float scaleHeight = viewHeight * scale;
        // Take a 100x1000 view with baseWidth 540: scale 0.54 gives 54x540. If mMinimumWidth is
        // 144, the image is long, so the width becomes 144, the scale 1.44 and the full scaled
        // height 1440.
        final boolean isLongImage = scaleWidth < mMinimumWidth;
        // The values suffixed 1 matter only for a long image; otherwise they stay 0 and the width
        // falls back to scaleWidth.
        float scaleWidth1 = isLongImage ? mMinimumWidth : 0;
        float scaleHeight1 = isLongImage ? scaleHeight / scaleWidth * scaleWidth1 : 0;
        scale = isLongImage ? scaleWidth1 / viewWidth : scale;
        scaleWidth1 = isLongImage ? scaleWidth1 : scaleWidth;
        // a long image is cropped to baseWidth in height, centered vertically
        final float bitmapHeight = isLongImage ? baseWidth : scaleHeight;
        int shadowSizeX = 14 * 2;
        int shadowSizeY = 16 * 2;
        float shadowWidth = scaleWidth1 + shadowSizeX;
        float shadowHeight = bitmapHeight + shadowSizeY;
        // The sizes are truncated to int. The touch point is the center of the padded shadow,
        // which gets 28 px and 32 px of padding as for other attachments.
        shadowSize.set((int) shadowWidth, (int) shadowHeight);
        shadowTouchPoint.set((int)(shadowWidth * 0.5F), (int)(shadowHeight * 0.5F));
        mDragBitmap = Bitmap.createBitmap((int)scaleWidth1, (int)bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mDragBitmap);
        if (isLongImage) {
            // Shifts the drawing up by half the overflow so the middle of the image fills the
            // bitmap. With a full height of 1440 and bitmapHeight 540 the shift is -450, which
            // shows scaled rows 450 to 990.
            canvas.translate(0, -(scaleHeight1 - baseWidth) * 0.5F);
        } else {
            canvas.translate(0, 0);
        }
        // Scaling after the translate keeps the translate in bitmap pixels, while the view draws
        // in its own coordinates multiplied by scale.
        canvas.scale(scale, scale);
        view.draw(canvas);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if (mDragBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setShadowLayer(10.0f, 0.0f, 10.0f,
                getView().getContext().getColor(R.color.drag_image_shadow_color));
        // The rectangle's fill color is 0, which is fully transparent, rather than the attachment
        // color used for non-image shadows.
        paint.setColor(0);
        paint.setAntiAlias(true);
        RectF rectF = new RectF(14, 0, 14+mDragBitmap.getWidth(),
                mDragBitmap.getHeight());
        canvas.drawRoundRect(rectF, mRadius, mRadius, paint);

        Bitmap mask = getRoundedCornerBitmap(mDragBitmap);

        if(mask == null) {
            return;
        }
        Paint paint1 = new Paint();
        canvas.drawBitmap(mask, 14, 0, paint1);
    }

    private Bitmap getRoundedCornerBitmap(Bitmap image) {
        Bitmap result;
        result = Bitmap.createBitmap(image.getWidth(),
                image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
        final RectF rectF = new RectF(rect);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, mRadius, mRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(image, rect, rect, paint);
        return result;
    }

    /**
     * The base width is a fraction of the smaller window dimension: a third on tablets, a quarter
     * on a foldable in display mode 1, and half otherwise. A 1080x2340 phone window gives 540.
     */
    private float getBaseWidth(final Context context) {
        int width = Utils.getWindowWidth(context);
        int height = Utils.getWindowHeight(context);
        LogUtils.info("AttachmentDragShadowBuilder", "screen width is " + width + " height is " + height);
        int screenMinSize = Math.min(width, height);
        float baseWidth;
        if (Utils.isTabletDevice()) {
            baseWidth = (float) screenMinSize / 3.0f;
        } else {
            if (FoldableScreenHelper.isFoldableScreen()
                && FoldableScreenHelper.getDisplayMode() == 1) {
                baseWidth = (float) screenMinSize / 4.0f;
            } else {
                baseWidth = (float) screenMinSize / 2.0f;
            }

        }
        return baseWidth;
    }
}
