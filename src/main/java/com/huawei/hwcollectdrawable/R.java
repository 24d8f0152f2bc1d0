package com.huawei.hwcollectdrawable;

public final class R {
    private R() {
    }
}
