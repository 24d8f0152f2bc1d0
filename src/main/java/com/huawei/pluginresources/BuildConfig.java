package com.huawei.pluginresources;

public final class BuildConfig {
}
