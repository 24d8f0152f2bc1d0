// Stands in for the AOSP bitmap library (com.android.bitmap) bitmap cache. The app only switches
// its blocking mode; nothing is put in it yet.
package com.android.bitmap;

public class AltBitmapCache implements BitmapCache {
    private final int targetSizeBytes;
    private final float nonPooledFraction;
    private boolean blocking;

    /** targetSizeBytes is the cache size; nonPooledFraction the share kept for bitmaps not reused. */
    public AltBitmapCache(int targetSizeBytes, float nonPooledFraction) {
        this.targetSizeBytes = targetSizeBytes;
        this.nonPooledFraction = nonPooledFraction;
    }

    @Override
    public synchronized void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }
}
