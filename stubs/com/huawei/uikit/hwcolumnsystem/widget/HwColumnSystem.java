// Stands in for the vendor UI kit's HwColumnSystem: the width a widget should take on the screen's column
// grid (4 columns under 600dp, 8 under 840dp, else 12; 24dp margins and gutters).
package com.huawei.uikit.hwcolumnsystem.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class HwColumnSystem {
    private final int mColumnType;
    private int mWidth;
    private float mDensity;

    public HwColumnSystem(Context context, int columnType) {
        mColumnType = columnType;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mDensity = dm.density;
    }

    public void updateConfigation(Context context, int width, int height, float density) {
        mWidth = width;
        mDensity = density;
    }

    public int getMargin() {
        return (int) (24 * mDensity);
    }

    public int getSuggestWidth() {
        float widthDp = mWidth / mDensity;
        int columns = widthDp < 600 ? 4 : widthDp < 840 ? 8 : 12;
        int span = columns == 4 ? 4 : columns == 8 ? 6 : 8;
        float gutter = 24 * mDensity;
        float column = (mWidth - 2 * getMargin() - (columns - 1) * gutter) / columns;
        return (int) (span * column + (span - 1) * gutter);
    }
}
