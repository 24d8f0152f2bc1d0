package com.huawei.hms.network.networkkit.api;

/**
 * Emptiness check used by the preferences.
 */
public class StringUtil extends StringUtil2 {
}
