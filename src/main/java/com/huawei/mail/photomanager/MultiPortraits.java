/*
 * Draws a tile's background as a slice of a circle, chosen by how many tiles share the group and
 * which position this tile holds. One tile gets a full circle, two get left and right halves,
 * three get a left half plus right quarters, and any other count gets four quarters. Each slice is
 * centered on a tile edge or corner, with the radius set so its arc reaches the tile's far edges.
 * For a non-square tile, the shorter side becomes the radius and the center moves by half the
 * excess.
 */
package com.huawei.mail.photomanager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 多人联系人头像绘制类
 */

public class MultiPortraits {
    private int mWidth;
    private int mHeight;

    public MultiPortraits(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Any count other than 1, 2 or 3, including 0, uses the four-quarter layout. Positions that a
     * layout does not handle draw nothing.
     */
    public void drawArcBitmap(int count, int position, Canvas canvas, Paint paint) {
        switch (count) {
            case 1:
                drawFullCircle(canvas, paint);
                break;
            case 2:
                drawTwoPortraitsBitmap(position, canvas, paint);
                break;
            case 3:
                drawTriplicatePortraitsBitmap(position, canvas, paint);
                break;
            default:
                drawMultiPortraitsBitmap(position, canvas, paint);
                break;
        }
    }

    /**
     * 两人联系人头像绘制方法
     *
     * @param direction 头像方向
     * @param canvas 画布
     * @param paint 画笔
     */
    private void drawTwoPortraitsBitmap(int direction, Canvas canvas, Paint paint) {
        switch (direction) {
            case 0:
                drawLeftHalfCircle(canvas, paint);
                break;
            case 1:
                drawRightHalfCircle(canvas, paint);
                break;
            default:
                break;
        }
    }

    /**
     * 三人联系人头像绘制方法
     *
     * @param direction 头像方向
     * @param canvas 画布
     * @param paint 画笔
     */
    private void drawTriplicatePortraitsBitmap(int direction, Canvas canvas, Paint paint) {
        switch (direction) {
            case 0:
                drawLeftHalfCircle(canvas, paint);
                break;
            case 1:
                drawTopRightBitmap(canvas, paint);
                break;
            case 2:
                drawBottomRightBitmap(canvas, paint);
                break;
            default:
                break;
        }
    }

    /**
     * 四人联系人头像绘制方法
     *
     * @param position 头像方向
     * @param canvas 画布
     * @param paint 画笔
     */
    private void drawMultiPortraitsBitmap(int position, Canvas canvas, Paint paint) {
        switch (position) {
            case 0:
                drawTopLeftBitmap(canvas, paint);
                break;
            case 1:
                drawTopRightBitmap(canvas, paint);
                break;
            case 2:
                drawBottomRightBitmap(canvas, paint);
                break;
            case 3:
                drawBottomLeftBitmap(canvas, paint);
                break;
            default:
                break;
        }
    }

    private void drawBottomLeftBitmap(Canvas canvas, Paint paint) {
        // Centers the arc on the top right corner and sweeps 90 to 180 degrees, giving the lower
        // left quarter. For a non-square tile, the radius is the shorter side and the center moves
        // left and down by half the difference on each axis.
        float left = mWidth;
        float top = 0;
        int realWidth = mWidth;
        int radius = mHeight;

        if (mWidth != mHeight) {
            realWidth = getMinValue(mWidth, mHeight);
            radius = realWidth;
            left += -getOffset(mWidth, radius);
            top += getOffset(mHeight, radius);
        }
        RectF rectf = createArcRectF(left, top, realWidth);
        canvas.drawArc(rectf, 90, 90, true, paint);
    }

    private void drawTopLeftBitmap(Canvas canvas, Paint paint) {
        // Centers the arc on the bottom right corner and sweeps -180 to -90 degrees, giving the
        // upper left quarter. A non-square tile moves the center left and up.
        float left = mWidth;
        float top = mHeight;
        int realWidth = mWidth;
        int radius = mHeight;

        if (mWidth != mHeight) {
            realWidth = getMinValue(mWidth, mHeight);
            radius = realWidth;
            left += -getOffset(mWidth, radius);
            top += -getOffset(mHeight, radius);
        }
        RectF rectf = createArcRectF(left, top, realWidth);
        canvas.drawArc(rectf, -180, 90, true, paint);
    }

    private void drawBottomRightBitmap(Canvas canvas, Paint paint) {
        // Centers the arc on the top left corner and sweeps 0 to 90 degrees, giving the lower
        // right quarter. For example, an 80 by 60 tile gives radius 60 and center (10, 0).
        float left = 0;
        float top = 0;
        int realWidth = mWidth;
        int radius = mHeight;

        if (mWidth != mHeight) {
            realWidth = getMinValue(mWidth, mHeight);
            radius = realWidth;
            left += getOffset(mWidth, radius);
            top += getOffset(mHeight, radius);
        }
        RectF rectf = createArcRectF(left, top, realWidth);
        canvas.drawArc(rectf, 0, 90, true, paint);
    }

    private void drawTopRightBitmap(Canvas canvas, Paint paint) {
        // Centers the arc on the bottom left corner and sweeps -90 to 0 degrees, giving the upper
        // right quarter. A non-square tile moves the center right and up.
        float left = 0;
        float top = mHeight;
        int realWidth = mWidth;
        int radius = mHeight;

        if (mWidth != mHeight) {
            realWidth = getMinValue(mWidth, mHeight);
            radius = realWidth;
            left += getOffset(mWidth, radius);
            top += -getOffset(mHeight, radius);
        }
        RectF rectf = createArcRectF(left, top, realWidth);
        canvas.drawArc(rectf, -90, 90, true, paint);
    }

    private void drawRightHalfCircle(Canvas canvas, Paint paint) {
        // Uses half the height as the radius, centered on the left edge's midpoint. When the width
        // differs, the radius becomes the smaller of the width and half the height, and the center
        // moves right by half the difference. For example, 60 by 100 gives radius 50 and center
        // (5, 50).
        int halfCircleHeight = mHeight / 2;
        float left = 0;
        float top = halfCircleHeight;
        int realWidth = mWidth;
        int radius = halfCircleHeight;

        if (mWidth != halfCircleHeight) {
            realWidth = getMinValue(mWidth, halfCircleHeight);
            radius = realWidth;
            left += getOffset(mWidth, radius);
        }
        RectF rectf = createArcRectF(left, top, realWidth);
        canvas.drawArc(rectf, -90, 180, true, paint);
    }

    private void drawLeftHalfCircle(Canvas canvas, Paint paint) {
        // Mirrors the right half: the arc is centered on the right edge's midpoint, moves left
        // when the width differs, and sweeps 90 to 270 degrees.
        int halfCircleHeight = mHeight / 2;
        float left = mWidth;
        float top = halfCircleHeight;
        int realWidth = mWidth;
        int radius = halfCircleHeight;

        if (mWidth != halfCircleHeight) {
            realWidth = getMinValue(mWidth, halfCircleHeight);
            radius = realWidth;
            left += -getOffset(mWidth, radius);
        }
        RectF rectf = createArcRectF(left, top, realWidth);
        canvas.drawArc(rectf, 90, 180, true, paint);
    }

    private void drawFullCircle(Canvas canvas, Paint paint) {
        float left = 0;
        float top = 0;
        float right = mWidth;
        float bottom = mHeight;

        // Fits the largest centered square, e.g. 80 by 60 gives (10, 0, 70, 60). A 360 degree
        // sweep without the center then draws the circle inscribed in that square.
        if (mWidth != mHeight) {
            float realWidth = getMinValue(mWidth, mHeight);
            left = getOffset(mWidth, realWidth);
            top = getOffset(mHeight, realWidth);
            right = left + realWidth;
            bottom = top + realWidth;
        }
        RectF rectf = new RectF(left, top, right, bottom);
        canvas.drawArc(rectf, -90, 360, false, paint);
    }

    /**
     * Takes a center and a radius and returns the enclosing square.
     */
    private RectF createArcRectF(float centerX, float centerY, float radius) {
        return new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    private int getMinValue(int widthValue, int heightValue) {
        if (widthValue > heightValue) {
            return heightValue;
        }
        return widthValue;
    }

    private float getOffset(float original, float newValue) {
        // Returns half the excess of one length over another, used to re-center a shorter square.
        return (original - newValue) * 0.5F;
    }
}
