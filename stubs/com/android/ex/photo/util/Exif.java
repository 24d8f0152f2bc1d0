// Stands in for the AOSP photo viewer library (com.android.ex.photo) Exif helper; the work is done
// by android.media.ExifInterface.
package com.android.ex.photo.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class Exif {
    private Exif() {
    }

    /**
     * Returns the image's rotation in degrees (0, 90, 180 or 270) from its EXIF orientation; 0 when
     * there is none. byteSize is the stream length, or -1 when unknown.
     */
    public static int getOrientation(InputStream in, long byteSize) {
        if (in == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
