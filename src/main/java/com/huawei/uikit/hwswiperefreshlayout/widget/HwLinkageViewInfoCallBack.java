package com.huawei.uikit.hwswiperefreshlayout.widget;

/**
 * Define interface to transfer status between HwSwipeRefreshLayout and HwLinkageScrollLayout.
 */
public interface HwLinkageViewInfoCallBack {
    /**
     * Indicate whether there is linkage view in HwLinkageScrollLayout.
     *
     * @return true: there is linkage view
     */
    boolean hasLinkageView();

    /**
     * get state of HwLinkageScrollLayout.
     *
     * @return HwLinkageScrollLayout.LinkageViewState state of HwLinkageScrollLayout
     */
    int getLinkageViewState();
}
