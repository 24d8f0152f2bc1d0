// Stands in for the vendor UI kit's HwOverScrollCheckListener: asked whether content sits at an edge.
package com.huawei.uikit.hwoverscrolllayout.widget;

public interface HwOverScrollCheckListener {
    boolean isTopEdgeReached();

    boolean isBottomEdgeReached();

    boolean isLeftEdgeReached();

    boolean isRightEdgeReached();

    /** The direction the body child scrolls in: 1 vertical. */
    int setChildViewScrollDirection();
}
