/*
 * Draws the drag shadow for an attachment view: a rounded rectangle in the attachment color with a
 * drop shadow, overlaid by a rounded-corner copy of the view. onProvideShadowMetrics snapshots the
 * view into mDragBitmap and sets the padded shadow size. onDrawShadow then draws from that bitmap
 * and returns early if the bitmap was never made.
 */
package com.huawei.mail.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.huawei.email.R;

public class AttachmentDragShadowBuilder extends View.DragShadowBuilder {
    /**
     * Corner radius in pixels, read from a theme attribute in the constructor with 8 as the
     * fallback.
     */
    private int mRadius = 0;

    private Bitmap mDragBitmap;

    public AttachmentDragShadowBuilder(View view) {
        super(view);
        mRadius = AttrUtils.getAttributeDimen(view.getContext(), 33620212,
                8);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        final View view = getView();

        int width = view.getWidth();
        int height = view.getHeight();
        // The shadow is 28 px wider and 32 px taller than the view, leaving room for the drop
        // shadow. A 200x100 view gives a 228x132 shadow with its touch point at the center,
        // 114,66.
        int mShadowX = 14 * 2;
        int mShadowY = 16 * 2;
        int shadowWidth = width + mShadowX;
        int shadowHeight = height + mShadowY;
        shadowSize.set(shadowWidth, shadowHeight);
        shadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        // The snapshot has the view's own size, not the padded size; onDrawShadow places it 14 px
        // in from the left so that it sits inside the padding.
        mDragBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mDragBitmap);
        canvas.scale(1f, 1f);
        view.draw(canvas);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if(mDragBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        // Blur 10 with a 10 px downward offset, so the shadow falls below the rectangle into the
        // extra height reserved in onProvideShadowMetrics.
        paint.setShadowLayer(10.0f, 0.0f, 10.0f,
                getView().getContext().getColor(R.color.drag_tips_shadow_color));
        paint.setColor(getView().getContext().getColor(R.color.drag_attach_color));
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

    /**
     * Draws an anti-aliased rounded rectangle and then paints the image with SRC_IN. Only pixels
     * inside that rectangle keep the image, which gives the copy rounded corners.
     */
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
}
