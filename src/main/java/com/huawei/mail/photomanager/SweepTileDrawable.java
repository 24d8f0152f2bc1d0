package com.huawei.mail.photomanager;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.mail.photomanager.ContactPhotoManager;
import com.android.mail.ui.ImageCanvas;
import com.google.common.base.Preconditions;
import com.huawei.email.R;

import java.util.Optional;

/**
 * Creates a tile bitmap image that gradient-shaded color background,
 * with a letter in the center.
 */
public class SweepTileDrawable extends TileDrawable {

    /**
     * Guards both the shared static resources and the per-instance drawing state, so only one tile
     * at a time initializes or draws.
     */
    private static final Object INIT_LOCK = new Object();

    // Rotation of the sweep gradient, in degrees.
    private static final int ROTATION = 180;

    // Half of the tile; also the allowed offset range.
    private static final float HALF = 0.5f;

    // Circular gradient position array length.
    private static final int CIRCLE_POS_ARRAY_LENGTH = 4;

    // Circular gradient position.
    private static final float[] pos4 = {0.0f, HALF, HALF + 0.3f, 1.0f};

    // Linear gradient position array length.
    private static final int GRADIENT_POS_ARRAY_LENGTH = 3;

    // Linear gradient position.
    private static final float[] pos3 = {0.0f, HALF, 1.0f};

    // Base paint color before the shader is applied.
    private static final int LIGHT_GREEN = 0xFF00FF00;

    // Sweep angle of the full border circle.
    private static final float ARC_ANGLE_DEGREES = 360.0f;

    private Bitmap mSrcBitmap;

    // Paint specific to drawing on the avatar and color tile.
    private final Paint mPaint;
    /**
     * Private copy of the encoded photo, decoded again on every draw.
     */
    private byte[] mPhotoBinaryDatas;

    // The letters to show in the tile. These letters can be null or empty.
    private String mLetters;

    // Fallback color for the sweep gradient border.
    private static volatile int sDefaultCircleColor;

    // Fallback color for the background gradient.
    private static volatile int sDefaultGradientColor;

    // Avatar default color for list.
    private static volatile int sDefaultAvatarColorForList;

    // Avatar default color for detail.
    private static volatile int sDefaultAvatarColorForDetail;

    // Letter font default color for list.
    private static volatile int sDefaultLetterFontColorForList;

    // Letter font default color for detail.
    private static volatile int sDefaultLetterFontColorForDetail;

    // Default avatar for list.
    private static volatile Drawable sDefaultPersonAvatarForList;

    // Default avatar for detail.
    private static volatile Drawable sDefaultPersonAvatarForDetail;

    // Width of the border circle for list.
    private static volatile float sSweepStrokeWidthForList;

    // Width of the border circle for detail.
    private static volatile float sSweepStrokeWidthForDetail;

    // Space between the border circle and the background circle.
    private static volatile float sSweepSpace;

    //Sweep gradient border color.
    private static volatile TypedArray sSweepCircleColors;

    // Gradient colors array.
    private static volatile TypedArray sSweepGradientColors;

    // Letter font color array
    private static volatile TypedArray sSweepLetterFontColors;

    // Sweep gradient border color.
    private int[] mSweepCircleColorValues;

    // Gradient colors array.
    private int[] mSweepGradientColorValues;

    // Circular gradient position.
    private float[] mCirclePositions;

    // Gradient position.
    private float[] mGradientPositions;

    private final Rect mRect = new Rect();

    // Determine the scroll mode, the list mode and the details page mode.
    private int mContactType;

    // Whether the tile is drawn for a shortcut.
    private boolean mIsShortcut;

    /**
     * Number of photos in the composite tile and this tile's slot in it; both are passed to
     * ContactPhotoManager when the arc photo is built.
     */
    private int mPhotoChildrenCount;

    private int mChildrenPosition;

    // The scale of the inner letter relative to the outer tile.
    private float mLetterToTileRatio;

    // The maximum scale for the letter/image in the tile.
    // This ensures the drawn letter/image does not touch the edges.
    private float mScale = 1.0f;

    // The percentage in which the avatar should be shifted
    // when the tile is scrolled vertically.
    // -0.5 means the letter should be shifted upwards by half the size of the tile.
    // 0 means the letter should appear in the middle of the tile (no shift).
    // Allowable values range from -0.5 to 0.5
    private float mOffset = 0.0f;

    // Whether the tile is an arc.
    private boolean mIsArc = true;

    /**
     * Constructor of SweepTileDrawable.
     */
    public SweepTileDrawable(Resources res, boolean isShortcut, int contactType,
                             byte[] photoBinaryDatas, ImageCanvas.Dimensions dimensions) {
        mContactType = contactType;
        // With null resources no ratio or colors are loaded, and draw then skips painting.
        if (res != null) {
            if (isShortcut) {
                mLetterToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_for_Shortcut, 1, 1);
            } else {
                if (isDetailType()) {
                    mLetterToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_for_detail, 1, 1);
                } else {
                    mLetterToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_for_list, 1, 1);
                }
            }

            // The static fields are shared by all tiles, so loading them is serialized with
            // drawing.
            synchronized(INIT_LOCK) {
                initialize(res);
            }
        } else {
            LogUtils.warn("SweepTileDrawable", "res is null");
        }

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);

        mPhotoChildrenCount = 1;
        mChildrenPosition = 0;

        mIsShortcut = isShortcut;
        // Cloned so later changes to the caller's array do not change what this tile shows.
        mPhotoBinaryDatas = photoBinaryDatas != null ? photoBinaryDatas.clone() : null;
        // Without dimensions the tile is treated as a single photo at position 0.
        if (dimensions != null) {
            mPhotoChildrenCount = dimensions.size;
            mChildrenPosition = dimensions.position;
        }
    }

    /**
     * Initialize the default contact picture and color parameters.
     */
    private void initialize(Resources res) {
        // Drawables and typed arrays are loaded only once per process, but the colors and
        // dimensions below are re-read for every new tile.
        if (sDefaultPersonAvatarForList == null) {
            sDefaultPersonAvatarForList = res.getDrawable(R.drawable.ic_honor_default_avatar_for_list);
        }

        if (sDefaultPersonAvatarForDetail == null) {
            sDefaultPersonAvatarForDetail = res.getDrawable(R.drawable.ic_honor_default_avatar_for_detail);
        }

        if (sSweepCircleColors == null) {
            sSweepCircleColors = res.obtainTypedArray(R.array.sweep_circle_colors);
        }

        if (sSweepGradientColors == null) {
            sSweepGradientColors = res.obtainTypedArray(R.array.sweep_gradient_colors);
        }

        if (sSweepLetterFontColors == null) {
            sSweepLetterFontColors = res.obtainTypedArray(R.array.sweep_list_letter_colors);
        }

        sDefaultCircleColor = res.getColor(R.color.sweep_circle_default_color);
        sDefaultGradientColor = res.getColor(R.color.sweep_gradient_default_color);
        sDefaultAvatarColorForList = res.getColor(R.color.sweep_list_avatar_default_color);
        sDefaultAvatarColorForDetail = res.getColor(R.color.sweep_detail_avatar_default_color);
        sDefaultLetterFontColorForList = res.getColor(R.color.sweep_list_letter_default_color);
        sDefaultLetterFontColorForDetail = res.getColor(R.color.sweep_detail_letter_default_color);
        sSweepStrokeWidthForList = res.getDimensionPixelSize(R.dimen.sweep_stroke_width_for_list);
        sSweepStrokeWidthForDetail = res.getDimensionPixelSize(R.dimen.sweep_stroke_width_for_detail);
        sSweepSpace = res.getDimensionPixelSize(R.dimen.sweep_space_for_detail);

        // The per-instance color arrays are resolved from the shared typed arrays, and the given
        // default replaces any entry that is not a color.
        mSweepCircleColorValues = new int[sSweepCircleColors.length()];
        int length = sSweepCircleColors.length();
        for (int i = 0; i < length; i++) {
            mSweepCircleColorValues[i] = sSweepCircleColors.getColor(i, sDefaultCircleColor);
        }

        mSweepGradientColorValues = new int[sSweepGradientColors.length()];
        length = sSweepGradientColors.length();
        for (int i = 0; i < length; i++) {
            mSweepGradientColorValues[i] = sSweepGradientColors.getColor(i, sDefaultGradientColor);
        }

        mCirclePositions = new float[CIRCLE_POS_ARRAY_LENGTH];
        for (int i = 0; i < CIRCLE_POS_ARRAY_LENGTH; i++) {
            mCirclePositions[i] = pos4[i];
        }

        mGradientPositions = new float[GRADIENT_POS_ARRAY_LENGTH];
        for (int i = 0; i < GRADIENT_POS_ARRAY_LENGTH; i++) {
            mGradientPositions[i] = pos3[i];
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (canvas == null) {
            return;
        }

        synchronized(INIT_LOCK) {
            // Returns without painting if any shared color array or this tile's colors have not
            // been loaded yet.
            if (multiUnEmptyOr(new TypedArray[]{sSweepCircleColors,
                    sSweepGradientColors, sSweepLetterFontColors}) || mSweepCircleColorValues == null) {
                return;
            }

            // Decoded on every draw because the photo path recycles the bitmap after drawing it.
            setSrcBitmap();

            // The filled square is used only for shortcuts that are not arcs; all other tiles get
            // the ring.
            if (mIsShortcut && !mIsArc) {
                drawSquareDrawable(canvas);
            } else {
                drawDrawable(canvas);
            }
        }
    }

    /**
     * Determine the circular image and the contact image.
     */
    private void setSrcBitmap() {
        Bitmap bitmap = null;
        if (mPhotoBinaryDatas != null) {
            bitmap = BitmapFactory.decodeByteArray(mPhotoBinaryDatas, 0, mPhotoBinaryDatas.length);
        }
        if (mIsArc) {
            Optional<Bitmap> bitmapArc = ContactPhotoManager.createArcPhotoWithScale(bitmap,
                    isDetailType(), mPhotoChildrenCount, mChildrenPosition);
            if (bitmapArc.isPresent()) {
                mSrcBitmap = bitmapArc.get();
            } else {
                // With no arc photo the tile falls back to the letter or the default avatar.
                mSrcBitmap = null;
            }
        } else {
            mSrcBitmap = bitmap;
        }
    }

    /**
     * Draw the circle border and background for shortcut squares.
     */
    private void drawSquareDrawable(Canvas canvas) {
        // A shortcut square with a photo draws nothing here.
        if (mSrcBitmap != null) {
            return;
        }
        Rect rect = getBounds();

        // The color only sets the paint's alpha; the shader supplies the visible colors.
        mPaint.setColor(LIGHT_GREEN);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        SweepGradient sweepGradient = new SweepGradient(rect.width() / 2f, rect.height() / 2f,
                mSweepCircleColorValues, mCirclePositions);
        mPaint.setShader(sweepGradient);
        canvas.drawRect(new RectF(0, 0, rect.width(), rect.height()), mPaint);
        // remove shader, or else canvas only gradually show shader.
        mPaint.setShader(null);

        if (mLetters != null) {
            drawLetter(canvas, rect);
        } else {
            drawAvatar(canvas);
        }
    }

    /**
     * Draw the border and background.
     */
    private void drawDrawable(final Canvas canvas) {
        float strokeWidth = 0;
        if (isDetailType()) {
            strokeWidth = sSweepStrokeWidthForDetail;
        } else {
            strokeWidth = sSweepStrokeWidthForList;
        }
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(LIGHT_GREEN);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        Rect rect = getBounds();
        // Rotating the gradient 180 degrees around the center moves its start from the right edge
        // to the left.
        SweepGradient sweepGradient = new SweepGradient(rect.width() / 2f, rect.height() / 2f,
                mSweepCircleColorValues, mCirclePositions);
        Matrix matrix = new Matrix();
        matrix.setRotate(ROTATION, rect.width() / 2f, rect.height() / 2f);
        sweepGradient.setLocalMatrix(matrix);
        mPaint.setShader(sweepGradient);
        // Inset by half the stroke, because the stroke is centered on the oval edge. With width
        // 100 and stroke 4 the oval spans 2..98, and the ring ends exactly at the bounds.
        float spaceToEdge = strokeWidth / 2f;
        canvas.drawArc(
                new RectF(spaceToEdge, spaceToEdge, rect.width() - spaceToEdge,
                        rect.height() - spaceToEdge), 0, ARC_ANGLE_DEGREES, false, mPaint);
        // remove shader, or else canvas only gradually show shader.
        mPaint.setShader(null);

        // The photo is shown only under the Honor theme when a bitmap exists. Otherwise detail
        // tiles get the gradient background, then the letter or, with no letter, the default
        // avatar.
        if (!ContactPhotoManager.isHonorTheme() || mSrcBitmap == null) {
            if (isDetailType()) {
                drawBg(canvas, rect);
            }
            if (mLetters != null) {
                drawLetter(canvas, rect);
            } else {
                drawAvatar(canvas);
            }
        } else {
            // Type 3 is the only detail type that gets a background behind the photo.
            if (mContactType == 3) {
                drawBg(canvas, rect);
            }
            drawImportSrc(canvas);
            // Must be recycled, release resources.
            mSrcBitmap.recycle();
        }
    }

    /**
     * Add a background color on the circular.
     */
    private void drawBg(Canvas canvas, Rect rect) {
        int mWidth = rect.width();
        int mHeight = rect.height();
        // Uses the shorter side, so the circle fits non-square bounds.
        int size = mWidth > mHeight ? mHeight : mWidth;
        float sweepStrokeWidth = isDetailType() ? sSweepStrokeWidthForDetail : sSweepStrokeWidthForList;
        LinearGradient linearGradient = new LinearGradient(0, 0, mWidth, mHeight, mSweepGradientColorValues,
                mGradientPositions, Shader.TileMode.CLAMP);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(linearGradient);
        // The radius leaves room for the ring and the gap. With size 100, stroke 4 and space 6 the
        // radius is 45.
        canvas.drawCircle(rect.centerX(), rect.centerY(),
                (size - sweepStrokeWidth - sSweepSpace) / 2f, mPaint);
        // remove shader, or else canvas only gradually show shader.
        mPaint.setShader(null);
    }

    /**
     * Draw the letter in the center of the square.
     */
    private void drawLetter(Canvas canvas, Rect rect) {
        int mWidth = rect.width();
        int mHeight = rect.height();
        int size = mWidth > mHeight ? mHeight : mWidth;
        // The text size scales with the shorter side. A size of 100, a ratio of 0.4 and a scale of
        // 1 give 40.
        float textSize = size * mLetterToTileRatio;
        mPaint.setTextSize(mScale * textSize);
        mPaint.setTypeface(Typeface.create("HwChinese-medium", Typeface.NORMAL));
        mPaint.getTextBounds(mLetters, 0, mLetters.length(), mRect);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        if (isDetailType()) {
            mPaint.setColor(sDefaultLetterFontColorForDetail);
        } else {
            // Square shortcut tiles use the detail letter color.
            mPaint.setColor((mIsShortcut && !mIsArc) ? sDefaultLetterFontColorForDetail :
                    sDefaultLetterFontColorForList);
        }
        // Subtracting the glyph bounds' center puts the glyph's visual center on the tile center,
        // shifted by mOffset times the height.
        canvas.drawText(mLetters, 0, mLetters.length(), rect.centerX(), rect.centerY() + mOffset
                * rect.height() - mRect.exactCenterY(), mPaint);
    }

    /**
     * Draw the default contact picture in the center of the square.
     *
     */
    private void drawAvatar(Canvas canvas) {
        // A copy, so resizing it does not change the drawable's bounds.
        Rect destRect = copyBounds();

        boolean isDetailType = isDetailType();

        // Calculate the scale and offset to decide where the avatar should be drawn.
        int mWidth = destRect.width();
        int mHeight = destRect.height();
        int size = mWidth > mHeight ? mHeight : mWidth;
        int sweepStrokeWidth = (int) (isDetailType ? sSweepStrokeWidthForDetail : sSweepStrokeWidthForList);
        // List tiles inset by twice the stroke, and detail tiles by the stroke plus the gap.
        float strokewidthOffset = isDetailType ? (sSweepSpace + sweepStrokeWidth) : (sweepStrokeWidth * 2.0f);
        int pictureSize = (int) (mScale * size / 2.0f);
        // Half of the inset is removed from each side. With size 100, scale 1 and a list stroke of
        // 4, the inset is 8 and the rect is 4..96 around center 50.
        int xOffset = (int) (destRect.centerX() - pictureSize + strokewidthOffset / 2.0f);
        // Only the avatar moves vertically with mOffset; the imported photo is always centered.
        int yOffset = (int) (destRect.centerY() - pictureSize + strokewidthOffset / 2.0f + mOffset * size);
        int rightOffset = (int) (destRect.centerX() + pictureSize - strokewidthOffset / 2.0f);
        int bottomOffset = (int) (destRect.centerY() + pictureSize - strokewidthOffset / 2.0f + mOffset * size);
        destRect.set(xOffset, yOffset, rightOffset, bottomOffset);
        Bitmap bitmapDefaultAvatar;
        int defaultPictureWidth = (isDetailType) ? sDefaultPersonAvatarForDetail.getIntrinsicWidth() :
                sDefaultPersonAvatarForList.getIntrinsicWidth();
        int defaultPictureHeight = (isDetailType) ? sDefaultPersonAvatarForDetail.getIntrinsicHeight() :
                sDefaultPersonAvatarForList.getIntrinsicHeight();
        // The source rect covers the whole intrinsic size of the avatar drawable.
        mRect.set(0, 0, defaultPictureWidth, defaultPictureHeight);
        if (isDetailType) {
            // Tinting changes the shared static drawable, so the tint is set again before every
            // conversion.
            sDefaultPersonAvatarForDetail.setTint(sDefaultAvatarColorForDetail);
            bitmapDefaultAvatar = ContactPhotoManager.drawableToBitmap(sDefaultPersonAvatarForDetail);
        } else {
            sDefaultPersonAvatarForList.setTint(
                    (mIsShortcut && !mIsArc) ? sDefaultAvatarColorForDetail : sDefaultAvatarColorForList);
            bitmapDefaultAvatar = ContactPhotoManager.drawableToBitmap(sDefaultPersonAvatarForList);
        }
        canvas.drawBitmap(bitmapDefaultAvatar, mRect, destRect, mPaint);
    }

    /**
     * Display the corresponding photo when contact exists.
     */
    private void drawImportSrc(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        Rect destRect = copyBounds();
        // Calculate the scale and offset to decide where the picture should be drawn.
        boolean isDetailType = isDetailType();
        int mWidth = destRect.width();
        int mHeight = destRect.height();
        int size = mWidth > mHeight ? mHeight : mWidth;
        int sweepStrokeWidth = (int) (isDetailType ? sSweepStrokeWidthForDetail : sSweepStrokeWidthForList);
        float strokewidthOffset = isDetailType ? (sSweepSpace + sweepStrokeWidth) : (sweepStrokeWidth * 2.0f);
        int pictureSize = (int) (mScale * size / 2.0f);
        int xOffset = (int) (destRect.centerX() - pictureSize + strokewidthOffset / 2.0f);
        int yOffset = (int) (destRect.centerY() - pictureSize + strokewidthOffset / 2.0f);
        int rightOffset = (int) (destRect.centerX() + pictureSize - strokewidthOffset / 2.0f);
        int bottomOffset = (int) (destRect.centerY() + pictureSize - strokewidthOffset / 2.0f);
        destRect.set(xOffset, yOffset, rightOffset, bottomOffset);

        // The source rect covers the whole photo, which is scaled into the inset destination rect.
        int defaultPictureWidth = mSrcBitmap.getWidth();
        int defaultPictureHeight = mSrcBitmap.getHeight();
        mRect.set(0, 0, defaultPictureWidth, defaultPictureHeight);

        if (!mSrcBitmap.isRecycled()) {
            canvas.drawBitmap(mSrcBitmap, mRect, destRect, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as opaque whatever alpha or shape is drawn.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public void setOffset(float offset) {
        // Values outside -0.5..0.5 throw IllegalArgumentException and leave the offset unchanged.
        Preconditions.checkArgument(offset >= -HALF && offset <= HALF);
        mOffset = offset;
    }

    @Override
    public void setContactDetails(String displayName, String address) {
        // Only the display name is used; the address is ignored.
        getLetters(displayName);
    }

    @Override
    public void setIsArc(boolean isArc) {
        mIsArc = isArc;
    }

    private void getLetters(String displayName) {
        if (displayName != null && displayName.length() > 0) {
            // Scans from the end, so the last CJK ideograph in the range U+4E00..U+9FA5 wins over
            // any Latin letter.
            for (int i = displayName.length() - 1; i >= 0; i--) {
                char ch = displayName.charAt(i);
                if ((ch >= 0x4E00) && (ch <= 0x9FA5)) {
                    mLetters = String.valueOf(ch);
                    return;
                }
            }

            // A non-letter placeholder, so a name that is blank after trimming sets no letter.
            char firstChar = '0';
            // Strips surrounding whitespace and U+202A marks, so the first visible character is
            // tested.
            displayName = displayName.trim().replace("\u202a", "");
            if (displayName.length() > 0) {
                firstChar = displayName.charAt(0);
            }

            // Only ASCII letters are shown, upper-cased. Any other name leaves mLetters as it was,
            // which is null on a new tile.
            if (isEnglishLetter(firstChar)) {
                mLetters = String.valueOf(Character.toUpperCase(firstChar));
            }
        }
    }

    private boolean isDetailType() {
        // Types 2 and 3 are detail tiles; every other type uses list sizes and colors.
        return mContactType == 2
                || mContactType == 3;
    }

    /**
     * True when any array is null.
     */
    private boolean multiUnEmptyOr(TypedArray[] typedArrays) {
        for (TypedArray value : typedArrays) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEnglishLetter(char c) {
        return (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z'));
    }
}
