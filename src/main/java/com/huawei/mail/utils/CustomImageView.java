package com.huawei.mail.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.mail.R;

/**
 * This class is used for displaying round corner pictures in email.
 * In: View.Measure:Set w:h ratio to 1:1 or 16:9.
 * In: CustomImageView.onDraw():Add rounded corners to the picture and set the radius of rounded corners.
 * Out: Implements round corner photos.
 * Boundary conditions: None
 */
public class CustomImageView extends ImageView {
    private Path mPath;
    private int mBitmapRadius;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private boolean mIsSquares;

    public CustomImageView(Context context) {
        this(context, null, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
        // Attribute index 1 is the square flag (false by default). Index 0 is the corner radius,
        // which falls back to the picture_round_radius dimen.
        mIsSquares = ta.getBoolean(1, false);
        mBitmapRadius = ta.getDimensionPixelOffset(0,
                context.getResources().getDimensionPixelOffset(com.huawei.email.R.dimen.picture_round_radius));
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The factor is 9/16, so a width of 320 gives a height of 180.
        final float RATIO_FOURTH_THIRDS = 0.5625f;
        // The height is derived from the measured width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The w:h ratio is 1:1 for squares, 16:9 otherwise
        int realHeight = mIsSquares ? width : (int) (width * RATIO_FOURTH_THIRDS);
        // The height mode and size from the parent are ignored, and the height always follows the
        // width.
        setMeasuredDimension(width, realHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The count is taken before save(), so restoreToCount also unwinds any saves left by
        // super.onDraw.
        int save = canvas.getSaveCount();
        canvas.save();
        int width = getWidth();
        int height = getHeight();
        //Determine whether the control size has changed and cache it to avoid repeated creation
        if (mPath == null || mBitmapWidth != width || mBitmapHeight != height) {
            // The radius is read only here, so the path is rebuilt on a size change and not on a
            // radius change.
            mBitmapWidth = width;
            mBitmapHeight = height;
            // Create a rectangle that is as large as the control
            RectF rectF = new RectF(0, 0, width, height);
            mPath = new Path();
            // Add a rectangularRectF to the path, and set rounded corners with the radius of mBitmapRadius
            mPath.addRoundRect(rectF, mBitmapRadius, mBitmapRadius, Path.Direction.CW);
        }
        // The clip must come before super.onDraw so the image is drawn inside the rounded outline.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

}
