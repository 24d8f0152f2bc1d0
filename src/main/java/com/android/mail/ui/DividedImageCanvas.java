/*
 * Composes up to four images into one square bitmap. setDivisionIds gives each key an index by
 * list order; getDesiredDimensions reports the size of that key's division, and drawImage
 * center-crops each image into it on a bitmap created at the first draw, then asks the callback to
 * redraw.
 */
package com.android.mail.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws up to four images, one per key, into one square bitmap: one fills it, two share it side by
 * side, three or four take a half or a quarter each.
 */
public class DividedImageCanvas implements ImageCanvas {
    private static final int MAX_DIVISIONS = 4;

    private final Context mContext;
    private final InvalidateCallback mCallback;
    private final Map<String, Integer> mDivisionMap = new HashMap<>();
    private Bitmap mDividedBitmap;
    private Canvas mCanvas;
    private int mSize;

    /** Told when the divided bitmap changed. */
    public interface InvalidateCallback {
        void invalidate();
    }

    public DividedImageCanvas(Context context, InvalidateCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /** Sets the keys (at most four) that share the square, and its size in pixels. */
    public void setDivisionIds(List<String> keys, int size) {
        reset();
        mSize = size;
        // Keys past the fourth are ignored.
        for (int i = 0; i < keys.size() && i < MAX_DIVISIONS; i++) {
            mDivisionMap.put(keys.get(i), i);
        }
    }

    public Map<String, Integer> getDivisionMap() {
        return new HashMap<>(mDivisionMap);
    }

    private Rect divisionRect(int index) {
        int count = mDivisionMap.size();
        int half = mSize / 2;
        // With zero or one key the image fills the whole square.
        if (count <= 1) {
            return new Rect(0, 0, mSize, mSize);
        }
        // Two keys, or the first of three, take a full-height half: index 0 the left half, the
        // other the right.
        if (count == 2 || (count == 3 && index == 0)) {
            return new Rect(index == 0 ? 0 : half, 0, index == 0 ? half : mSize, mSize);
        }
        // For three keys, indices 1 and 2 map to slots 1 and 3, the top-right and bottom-right
        // quarters; with four, slots 0 to 3 run left to right, top to bottom.
        int slot = count == 3 ? index * 2 - 1 : index;
        int left = slot % 2 == 0 ? 0 : half;
        int top = slot < 2 ? 0 : half;
        return new Rect(left, top, left + half, top + half);
    }

    @Override
    public void getDesiredDimensions(Object key, Dimensions dimensions) {
        Integer index = mDivisionMap.get(key);
        // An unknown key is sized and positioned like index 0.
        Rect rect = divisionRect(index == null ? 0 : index);
        dimensions.width = rect.width();
        dimensions.height = rect.height();
        dimensions.position = index == null ? 0 : index;
        dimensions.size = mDivisionMap.size();
    }

    /** Draws the image of a key into its division. */
    public void drawImage(Bitmap image, String key) {
        Integer index = mDivisionMap.get(key);
        if (image == null || index == null || mSize <= 0) {
            return;
        }
        if (mDividedBitmap == null) {
            mDividedBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mDividedBitmap);
        }
        Rect dst = divisionRect(index);
        // Crops the image's center to the division's aspect ratio: e.g. a 100x80 image for a
        // 50x100 half takes side 80 and width 80*50/100 = 40, so the source is (30,0)-(70,80).
        int side = Math.min(image.getWidth(), image.getHeight());
        int srcW = Math.min(image.getWidth(), side * dst.width() / Math.max(1, dst.height()));
        Rect src = new Rect((image.getWidth() - srcW) / 2, (image.getHeight() - side) / 2,
                (image.getWidth() + srcW) / 2, (image.getHeight() + side) / 2);
        mCanvas.drawBitmap(image, src, dst, null);
        if (mCallback != null) {
            mCallback.invalidate();
        }
    }

    public Bitmap getDividedBitmap() {
        return mDividedBitmap;
    }

    public void reset() {
        mDivisionMap.clear();
        mDividedBitmap = null;
        mCanvas = null;
    }
}
