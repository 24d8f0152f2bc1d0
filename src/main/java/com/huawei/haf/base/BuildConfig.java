package com.huawei.haf.base;

public final class BuildConfig {

}
