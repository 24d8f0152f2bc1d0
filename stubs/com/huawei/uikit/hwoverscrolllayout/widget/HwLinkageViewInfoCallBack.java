// Stands in for the vendor UI kit's over-scroll HwLinkageViewInfoCallBack: whether a linked view is pulled.
package com.huawei.uikit.hwoverscrolllayout.widget;

public interface HwLinkageViewInfoCallBack {
    boolean isLinkageViewOverScrolled();
}
