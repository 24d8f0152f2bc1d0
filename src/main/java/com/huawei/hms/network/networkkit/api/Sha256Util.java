package com.huawei.hms.network.networkkit.api;

import com.huawei.secure.android.common.encrypt.hash.SHA;

/**
 * 提供SHA256摘要计算的工具类
 */
public class Sha256Util {
    /**
     * 计算字符串sha256的值
     *
     * @param text 待计算字符串
     * @return sha256之后的值
     */
    public static String sha256(String text) {
        // Output format and null handling come entirely from SHA.sha256Encrypt.
        return SHA.sha256Encrypt(text);
    }
}
