// Stands in for the vendor UI kit's HwPagerAdapter: androidx's PagerAdapter.
package com.huawei.uikit.hwviewpager.widget;

import androidx.viewpager.widget.PagerAdapter;

public abstract class HwPagerAdapter extends PagerAdapter {
}
