/*
 * Byte-array bitmap helpers for a two-step decode: read the image bounds without pixels, pick a
 * power-of-two sample size, then decode downscaled.
 */
package com.huawei.email.activity.vip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
    private BitmapUtil() {

    }

    public static int getSmallerExtentFromBytes(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; the
        // returned bitmap is null and is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int outputWidth = options.outWidth;
        int outputHeight = options.outHeight;
        return outputWidth < outputHeight ? outputWidth : outputHeight;
    }

    public static Bitmap decodeBitmapFromBytes(byte[] data, int inSampleSize) {
        BitmapFactory.Options options = null;
        // A sample size of 1 or less leaves options null, so the image decodes at full size.
        if (inSampleSize > 1) {
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static int findOptimalSampleSize(int origWidth, int maxNumOfPixels) {
        if (maxNumOfPixels < 1 || origWidth < 1) {
            return 1;
        }
        int size = 1;
        // Halves the width until it drops below the limit, doubling size each time: width 1000,
        // limit 200 gives 500 then 250, so size 4.
        while ((origWidth >>= 1) >= maxNumOfPixels) {
            size <<= 1;
        }
        return size;
    }
}
