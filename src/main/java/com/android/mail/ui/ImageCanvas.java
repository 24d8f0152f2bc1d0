package com.android.mail.ui;

import java.util.Locale;

/**
 * Specifies the interface for an image that has preferred dimensions on the canvas.
 */
public interface ImageCanvas {
    /**
     * A simple class that holds the dimensions of a given image: width, height, position and size.
     */
    public static class Dimensions {
        public int width;
        public int height;
        public int position;
        public int size;

        @Override
        public String toString() {
            // Locale.ROOT keeps the digits the same in every default locale. Only width and height
            // are printed; position and size are left out.
            return String.format(Locale.ROOT, "Dimens [%d x %d]", width, height);
        }
    }

    /**
     * Given an image, specify which dimensions the host "canvas" would like the image to be.
     * @param image the image.
     * @param dimensions a mutable object that will hold the dimensions to be returned.
     */
    void getDesiredDimensions(Object image, Dimensions dimensions);
}
