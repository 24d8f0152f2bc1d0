// Stands in for the vendor UI kit's HwOverScrollProxy: lets a scroll bar follow a view's over-scroll.
package com.huawei.uikit.hwscrollbarview.widget;

public interface HwOverScrollProxy {
    boolean isOverScroll();

    int getOverScrollOffset();
}
