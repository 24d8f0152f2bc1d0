// Stands in for the AOSP bitmap library (com.android.bitmap): a cache of decoded bitmaps.
package com.android.bitmap;

public interface BitmapCache {
    /** While blocking (e.g. during a fling), readers wait instead of decoding. */
    void setBlocking(boolean blocking);
}
