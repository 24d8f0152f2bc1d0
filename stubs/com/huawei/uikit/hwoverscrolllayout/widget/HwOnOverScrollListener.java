// Stands in for the vendor UI kit's HwOnOverScrollListener: told how far content is pulled past an edge.
package com.huawei.uikit.hwoverscrolllayout.widget;

public interface HwOnOverScrollListener {
    void onTopOverScroll(int overScrollY);

    void onBottomOverScroll(int overScrollY);

    void onLeftOverScroll(int overScrollX);

    void onRightOverScroll(int overScrollX);
}
