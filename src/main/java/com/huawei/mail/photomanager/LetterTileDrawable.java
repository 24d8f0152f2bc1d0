/*
 * Draws a contact tile: a gradient or solid background, as a rectangle or as a circle slice from
 * MultiPortraits, topped by a decoded photo, an initial, or a tinted default avatar. Colors and
 * the avatar come from resource arrays that initializeLocked loads into static fields shared by
 * every instance and guarded by INIT_LOCK. Callers set the name and email through
 * setContactDetails, which picks the letter and the color key. draw then decodes the photo bytes
 * and hands off to drawLetterTile. When the tile is one of several in a group, the group size and
 * the tile's position shift the glyph and avatar off center.
 */
package com.huawei.mail.photomanager;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.photomanager.ContactPhotoManager;
import com.android.mail.ui.ImageCanvas;
import com.google.common.base.Preconditions;
import com.huawei.email.R;

/**
 * LetterTileDrawable class for contact profile
 */
public class LetterTileDrawable extends TileDrawable {
    /**
     * Guards the shared static resources. It is held while the constructor reloads them and for
     * the whole of draw, so a draw never reads them while they are being reassigned.
     */
    private static final Object INIT_LOCK = new Object();

    /**
     * Color arrays indexed by pickColorIndex. List tiles use the start and end gradient pair plus
     * a per-index letter color, and detail tiles use one pure color.
     */
    private static volatile TypedArray sGradientStartColorsForList;
    private static volatile TypedArray sGradientEndColorsForList;
    private static volatile TypedArray sLetterFontColorsForList;
    private static volatile TypedArray sPureColorsForDetail;
    private static volatile int sDefaultGradientColorForList;
    private static volatile int sDefaultPureColorForDetail;
    private static volatile int sDefaultLetterFontColorForList;
    private static volatile int sDefaultLetterFontColorForDetail;
    private static volatile int sDefaultAvatarColorForList;
    private static volatile int sDefaultAvatarColorForDetail;
    /**
     * Number of entries in the letter font color array. pickColorIndex takes the hash modulo this
     * value, and 0 forces index 0.
     */
    private static volatile int sColorsGroupSize;

    private static volatile Drawable sDefaultPersonAvatar;
    private final Rect mRect = new Rect();
    private final Paint mPaint;
    private String mLetters;
    private String mIdentifier = null;
    private float mScale = 1.0f;
    private float mOffset = 0;
    private boolean mIsArc = false;
    /**
     * Text size is this fraction times mScale times the tile's shorter side. It stays 0 when the
     * constructor gets null resources.
     */
    private float mLetterToTileRatio;
    /**
     * Private copy of the encoded photo, decoded into mSrcBitmap on each draw.
     */
    private byte[] mPhotoBinaryDatas;
    private Bitmap mSrcBitmap;
    /**
     * Group size and this tile's index within it. The defaults of 1 and 0 keep the glyph and
     * avatar centered.
     */
    private int mPhotoChildrenCount = 1;
    private int mChildrenPosition = 0;
    /**
     * Types 2 and 3 count as detail tiles, and only type 3 draws the decoded photo.
     */
    private int mContactType;

    /**
     * Constructor for LetterTileDrawable class
     *
     * @param res resources
     * @param isShortcut check is short cut
     * @param contactsType contacts type
     * @param photoBinary photo array
     * @param dims size and position of this tile among the portraits
     */
    public LetterTileDrawable(Resources res, boolean isShortcut,
            int contactsType, byte[] photoBinary, ImageCanvas.Dimensions dims) {
        mContactType = contactsType;
        if (res != null) {
            // The shortcut ratio takes precedence over the detail ratio, which takes precedence
            // over the list ratio.
            if (isShortcut) {
                mLetterToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_for_Shortcut, 1, 1);
            } else if (isDetailType()) {
                mLetterToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_for_detail, 1, 1);
            } else {
                mLetterToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_for_list, 1, 1);
            }
            // Every construction with resources reloads all the shared statics under the lock,
            // reassigning the arrays that other instances read in draw.
            synchronized(INIT_LOCK) {
                initializeLocked(res);
            }
        } else {
            // With no resources the statics may stay null, and in that case draw returns without
            // painting.
            LogUtils.warn("LetterTileDrawable", "res is null");
        }
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        // Cloned so that later changes to the caller's array do not alter the photo.
        mPhotoBinaryDatas = photoBinary == null ? null : photoBinary.clone();
        if (dims != null) {
            mPhotoChildrenCount = dims.size;
            mChildrenPosition = dims.position;
        }
    }

    /**
     * Returns true as soon as any element is null, and false only if none is.
     */
    private boolean multiUnEmptyOr(TypedArray[] args) {
        for (TypedArray arg : args) {
            if (arg == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized(INIT_LOCK) {
            // Skips drawing until all four color arrays have been loaded.
            if (multiUnEmptyOr(new TypedArray[] {
                    sGradientStartColorsForList, sGradientEndColorsForList,
                    sLetterFontColorsForList, sPureColorsForDetail})) {
                return;
            }
            final Rect bounds = getBounds();
            if (!isVisible() || bounds.isEmpty()) {
                return;
            }
            // The photo is decoded anew on every draw because drawLetterTile recycles the bitmap
            // after drawing a type 3 photo. A failed decode yields null and falls through to the
            // letter or avatar.
            mSrcBitmap = mPhotoBinaryDatas != null
                    ? BitmapFactory.decodeByteArray(mPhotoBinaryDatas, 0, mPhotoBinaryDatas.length) : null;
            drawLetterTile(canvas);
        }
    }

    private static void initializeLocked(Resources res) {
        sGradientStartColorsForList =
                res.obtainTypedArray(R.array.gradient_start_colors_for_list);
        sGradientEndColorsForList =
                res.obtainTypedArray(R.array.gradient_end_colors_for_list);
        sLetterFontColorsForList =
                res.obtainTypedArray(R.array.letter_font_colors_for_list);
        sPureColorsForDetail =
                res.obtainTypedArray(R.array.pure_colors_for_detail);
        sDefaultGradientColorForList =
                res.getColor(R.color.default_gradient_color_for_list);
        sDefaultPureColorForDetail =
                res.getColor(R.color.default_pure_color_for_detail);
        sDefaultLetterFontColorForList =
                res.getColor(R.color.default_letter_font_color_for_list);
        sDefaultLetterFontColorForDetail =
                res.getColor(R.color.default_letter_font_color_for_detail);
        sDefaultAvatarColorForList =
                res.getColor(R.color.default_avatar_color_for_list);
        sDefaultAvatarColorForDetail =
                res.getColor(R.color.default_avatar_color_for_detail);
        sDefaultPersonAvatar =
                res.getDrawable(R.drawable.ic_contact_default_avatar);
        // The group size comes from the letter font color array only, and the other arrays are
        // read at the same index.
        sColorsGroupSize = sLetterFontColorsForList.length();
    }

    @SuppressLint("AvoidMax/Min")
    private void drawAvatar(Canvas canvas) {
        // Tints the shared static drawable itself, so the tint set by one instance stays until
        // another instance's draw sets it again.
        sDefaultPersonAvatar.setTint(
                isDetailType() ? sDefaultAvatarColorForDetail : sDefaultAvatarColorForList);
        Bitmap newBitmap = ContactPhotoManager.drawableToBitmap(sDefaultPersonAvatar);
        if (newBitmap == null) {
            LogUtils.warn("LetterTileDrawable", "newBitmap is null");
            return;
        }
        Rect bounds = copyBounds();
        // Uses a square whose side is the shorter edge. getOffsetBounds turns it into corner
        // offsets from the center, and mOffset then moves the square down by a fraction of the
        // height, e.g. 0.25 on a 100 px tall tile moves it 25 px.
        int size = bounds.width() > bounds.height() ?
                bounds.height() : bounds.width();
        int[] offSize = getOffsetBounds(size);
        bounds.set(
            bounds.centerX() + offSize[0],
            (int) (bounds.centerY() + offSize[1] + mOffset * bounds.height()),
            bounds.centerX() + offSize[2],
            (int) (bounds.centerY() + offSize[3] + mOffset * bounds.height()));
        mRect.set(0, 0,
                sDefaultPersonAvatar.getIntrinsicWidth(), sDefaultPersonAvatar.getIntrinsicHeight());
        canvas.drawBitmap(newBitmap, mRect, bounds, mPaint);
    }

    /**
     * Returns {left, top, right, bottom} offsets from the tile center.
     */
    private int[] getOffsetBounds(int size) {
        // Half of the scaled side: size 100 with mScale 1 gives 50, so a tile in a group of one or
        // two gets {-50,-50,50,50}.
        int offset = (int) (size * mScale / 2f);
        int[] offsets = new int[] {
            -offset,
            -offset,
            offset,
            offset
        };
        // Only groups of three or more shift the box. In a group of three, position 0 keeps the
        // centered box and positions 1 and 2 use the right-hand layouts. Larger groups map
        // positions 0 to 3 to top left, top right, bottom right and bottom left.
        if (mPhotoChildrenCount != 1 && mPhotoChildrenCount != 2) {
            if (mPhotoChildrenCount == 3) {
                switch (mChildrenPosition) {
                    case 1:
                        getTopRightOffsetBounds(offsets, getScaledValue(offset));
                        break;
                    case 2:
                        getBottomRightOffsetBounds(offsets, getScaledValue(offset));
                        break;
                    default:
                        break;
                }
            } else {
                // Grows the half side by 1.5 before splitting it: offset 50 becomes 75, and each
                // corner layout then spans exactly 75 px, three quarters of the tile, placed off
                // center.
                int scaledValue = getScaledValue(offset);
                switch (mChildrenPosition) {
                    case 0:
                        getTopLeftOffsetBounds(offsets, scaledValue);
                        break;
                    case 1:
                        getTopRightOffsetBounds(offsets, scaledValue);
                        break;
                    case 2:
                        getBottomRightOffsetBounds(offsets, scaledValue);
                        break;
                    case 3:
                        getBottomLeftOffsetBounds(offsets, scaledValue);
                        break;
                    default:
                        break;
                }
            }
        }

        return offsets;
    }

    /**
     * Biases the box toward the lower right: with value 75 it runs from -28 to +46 on both axes.
     */
    private void getTopLeftOffsetBounds(int[] offsets, int value) {
        offsets[0] = -(int) (value * 0.375F);
        offsets[1] = offsets[0];
        offsets[2] = (int) (value * 0.625F);
        offsets[3] = offsets[2];
    }

    /**
     * Shifts the box left and down: with value 75 it spans -46 to +28 horizontally and -28 to +46
     * vertically.
     */
    private void getTopRightOffsetBounds(int[] offsets, int value) {
        offsets[0] = -(int) (value * 0.625F);
        offsets[1] = -(int) (value * 0.375F);
        offsets[2] = (int) (value * 0.375F);
        offsets[3] = (int) (value * 0.625F);
    }

    /**
     * Shifts the box right and up: with value 75 it spans -28 to +46 horizontally and -56 to +18
     * vertically.
     */
    private void getBottomLeftOffsetBounds(int[] offsets, int value) {
        offsets[0] = -(int) (value * 0.375F);
        offsets[1] = -(int) (value * 0.75F);
        offsets[2] = (int) (value * 0.625F);
        offsets[3] = (int) (value * 0.25F);
    }

    /**
     * Shifts the box left and up: with value 75 it spans -46 to +28 horizontally and -56 to +18
     * vertically.
     */
    private void getBottomRightOffsetBounds(int[] offsets, int value) {
        offsets[0] = -(int) (value * 0.625F);
        offsets[1] = -(int) (value * 0.75F);
        offsets[2] = (int) (value * 0.375F);
        offsets[3] = (int) (value * 0.25F);
    }

    @SuppressLint("AvoidMax/Min")
    private void drawLetterTile(Canvas canvas) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        final Rect bounds = getBounds();
        // This index keys the background colors and also, in drawLetter, the list letter color, so
        // one email always gets one color set.
        final int offset = pickColorIndex();
        final int color1;
        final int color2;
        // Detail tiles pass the same color as both gradient ends, which gives a solid fill.
        if (isDetailType()) {
            color1 = sPureColorsForDetail.getColor(offset, sDefaultPureColorForDetail);
            color2 = color1;
        } else {
            color1 = sGradientStartColorsForList.getColor(offset, sDefaultGradientColorForList);
            color2 = sGradientEndColorsForList.getColor(offset, sDefaultGradientColorForList);
        }
        // The gradient runs diagonally from the canvas origin to the tile's width and height, and
        // is clamped beyond those points.
        LinearGradient linearGradient =
                new LinearGradient(0, 0, bounds.width(), bounds.height(), color1, color2, Shader.TileMode.CLAMP);
        mPaint.setShader(linearGradient);

        // Arc mode paints the background as the circle slice for this count and position;
        // otherwise the whole bounds rectangle is filled.
        if (mIsArc) {
            new MultiPortraits(bounds.width(), bounds.height()).drawArcBitmap(mPhotoChildrenCount, mChildrenPosition,
                    canvas, mPaint);
        } else {
            canvas.drawRect(bounds, mPaint);
        }

        // The shader is cleared so that the glyph, photo or avatar drawn next is not painted with
        // the gradient.
        mPaint.setShader(null);
        // A decoded photo replaces the letter and avatar only for contact type 3. It is recycled
        // right after drawing, which is why draw decodes it again each time.
        if (mContactType == 3 && mSrcBitmap != null) {
            drawImportSrc(canvas);
            mSrcBitmap.recycle();
            return;
        }
        // Without a letter from setContactDetails, the default avatar is drawn instead.
        if (mLetters != null) {
            drawLetter(canvas, bounds, offset);
        } else {
            drawAvatar(canvas);
        }
    }

    private void drawImportSrc(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        Rect bounds = copyBounds();
        // The photo fills a centered square of the shorter side times mScale, with no group
        // offsets or mOffset, and the whole bitmap is scaled into it.
        int size = bounds.width() > bounds.height() ? bounds.height() : bounds.width();
        int offset = (int) (size * mScale / 2.0f);
        bounds.set(bounds.centerX() - offset, bounds.centerY() - offset, bounds.centerX() + offset,
                bounds.centerY() + offset);
        int width = mSrcBitmap.getWidth();
        int height = mSrcBitmap.getHeight();
        mRect.set(0, 0, width, height);
        if (!mSrcBitmap.isRecycled()) {
            canvas.drawBitmap(mSrcBitmap, mRect, bounds, mPaint);
        }
    }

    private void drawLetter(Canvas canvas, Rect bounds, int color) {
        int size = bounds.width() > bounds.height() ? bounds.height() : bounds.width();
        // Text size scales with the shorter side: ratio 0.5, scale 1 and a 100 px side give 50 px
        // text.
        mPaint.setTextSize(mLetterToTileRatio * mScale * size);
        String letter = mLetters;
        Typeface typeface = Typeface.create("HwChinese-medium", Typeface.NORMAL);
        mPaint.setTypeface(typeface);
        // The glyph bounds stored in mRect are used below to center the text vertically.
        mPaint.getTextBounds(letter, 0, letter.length(), mRect);

        if (isDetailType()) {
            mPaint.setColor(sDefaultLetterFontColorForDetail);
        } else {
            // The color argument is the index from pickColorIndex, not a color value.
            mPaint.setColor(sLetterFontColorsForList
                    .getColor(color, sDefaultLetterFontColorForList));
        }
        float[] offSize = getLetterXyOffsets();
        // CENTER alignment centers the text horizontally. Subtracting exactCenterY, which is
        // negative for glyphs above the baseline, lowers the baseline so the glyph box sits
        // centered. The group offset then moves the glyph by a fraction of the side, e.g. 0.125 of
        // 100 is 12.5 px.
        canvas.drawText(
                letter, 0, letter.length(),
                bounds.centerX() + (offSize[0] * size),
                bounds.centerY() + (offSize[1] * size) - mRect.exactCenterY(),
                mPaint);
    }

    /**
     * Follows the same count and position rules as getOffsetBounds, but returns fractions of the
     * tile side that move the letter off center.
     */
    private float[] getLetterXyOffsets() {
        float[] dist = new float[] {0.0f, 0.0f};
        if (mPhotoChildrenCount != 1 && mPhotoChildrenCount != 2) {
            if (mPhotoChildrenCount == 3) {
                switch (mChildrenPosition) {
                    case 1:
                        getTopRightXyOffset(dist);
                        break;
                    case 2:
                        getBottomRightXyOffset(dist);
                        break;
                    default:
                        break;
                }
            } else {
                switch (mChildrenPosition) {
                    case 0:
                        getTopLeftXyOffset(dist);
                        break;
                    case 1:
                        getTopRightXyOffset(dist);
                        break;
                    case 2:
                        getBottomRightXyOffset(dist);
                        break;
                    case 3:
                        getBottomLeftXyOffset(dist);
                        break;
                    default:
                        break;
                }
            }
        }

        return dist;
    }

    private void getTopLeftXyOffset(float[] dist) {
        dist[0] = 0.125F;
        dist[1] = 0.125F;
    }

    private void getTopRightXyOffset(float[] dist) {
        dist[0] = -0.125F;
        dist[1] = 0.125F;
    }

    private void getBottomLeftXyOffset(float[] dist) {
        dist[0] = 0.125F;
        dist[1] = -0.125F;
    }

    private void getBottomRightXyOffset(float[] dist) {
        dist[0] = -0.125F;
        dist[1] = -0.125F;
    }

    /**
     * Masks the hash to 0..4095 and takes it modulo the group size, e.g. a masked hash of 100 with
     * 8 colors gives index 4. An empty identifier or an empty color group gives index 0.
     */
    private int pickColorIndex() {
        return (TextUtils.isEmpty(mIdentifier) || sColorsGroupSize == 0)
                ? 0 : Math.abs(mIdentifier.hashCode() & 0xFFF) % sColorsGroupSize;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        // Affects everything drawn with mPaint: the background, letter, photo and avatar.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public void setOffset(float offset) {
        // Offsets outside -0.5 to 0.5 throw IllegalArgumentException and leave mOffset unchanged.
        // Only drawAvatar reads this value.
        Preconditions.checkArgument(offset >= -0.5f && offset <= 0.5f);
        mOffset = offset;
    }

    @Override
    public void setContactDetails(String displayName, String email) {
        // The email, not the name, decides the color; the name only decides the letter.
        mIdentifier = email;
        getLetters(displayName);
    }

    @Override
    public void setIsArc(boolean isArc) {
        mIsArc = isArc;
    }

    /**
     * Sets mLetters from the name, or leaves any earlier value when no character qualifies,
     * including for null or empty names.
     */
    private void getLetters(String name) {
        if (name == null || name.length() <= 0) {
            return;
        }
        for (int i = name.length() - 1; i >= 0; i--) {
            char c = name.charAt(i);
            if (c >= '\u4e00' && c <= '\u9fa5') {
                mLetters = String.valueOf(c);
                return;
            }
        }
        char firstLetter = '0';
        name = name.trim().replace("\u202a", "");
        if (name.length() > 0) {
            firstLetter = name.charAt(0);
        }
        // Only ASCII letters count, and they are upper-cased: " bob" gives "B", while "9x" gives
        // nothing.
        if (isEnglishLetter(firstLetter)) {
            mLetters = String.valueOf(Character.toUpperCase(firstLetter));
        }
    }

    private boolean isDetailType() {
        return mContactType == 2 || mContactType == 3;
    }

    /**
     * Truncates to int: 50 becomes 75, and 33 becomes 49.
     */
    private int getScaledValue(int value) {
        return (int) (value * 1.5f);
    }

    private static boolean isEnglishLetter(char c) {
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'));
    }
}
