// Stands in for the vendor UI kit's HwOverSwipeRefreshListener: told how far the content is pulled for a refresh.
package com.huawei.uikit.hwswiperefreshlayout.widget;

public interface HwOverSwipeRefreshListener {
    void onTopOverSwipeRefresh(int offset);
}
