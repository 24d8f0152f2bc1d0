/*
 * Centers an empty-state icon: half the height left after the view, minus the action bar height,
 * e.g. (1920-200)/2-100 = 760.
 */
package com.android.mail.utils;

import android.content.res.Resources;

/**
 * Customizations for utils
 */
public class HwCustUtil{
    public int setEmptyIconMarginTop(int screemHeight, int myHeight, float actionBarHeight,
                                     Resources res) {
        return (int) ((screemHeight - myHeight) / 2F - actionBarHeight);
    }
}
