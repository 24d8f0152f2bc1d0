package com.huawei.hiai.translation;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
    }
}
