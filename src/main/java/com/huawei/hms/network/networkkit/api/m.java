package com.huawei.hms.network.networkkit.api;

import android.content.Context;

/**
 * Gives the application context kept in AppContextHolder.
 */
public final class m {
    private static final m INSTANCE = new m();

    private m() {
    }

    public static m b() {
        return INSTANCE;
    }

    public Context a() {
        return AppContextHolder.getInstance().getContext();
    }
}
