package com.huawei.hms.network.networkkit.api;

import java.util.concurrent.Executor;

/**
 * The pool for short background work of the screens (PetalMailCorePool).
 */
public final class t0 {
    private t0() {
    }

    public static Executor a() {
        return PetalMailCorePool.getInstance();
    }
}
