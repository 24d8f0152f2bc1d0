package com.huawei.hiai.translation;

public final class BuildConfig {
}
