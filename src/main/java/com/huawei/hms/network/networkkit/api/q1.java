package com.huawei.hms.network.networkkit.api;

/**
 * Shortens a request name for the log (its last 20 characters, StringsUtil.tail).
 */
public final class q1 {
    private q1() {
    }

    public static String a(String name) {
        return StringsUtil.tail(name);
    }
}
