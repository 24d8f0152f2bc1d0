package com.huawei.hms.network.networkkit.api;

import android.content.Context;

public final class h1 {
    private h1() {
    }

    /**
     * True when a network is connected.
     */
    public static boolean a(Context context) {
        return BaseUtil.isNetworkAvailable(context);
    }
}
