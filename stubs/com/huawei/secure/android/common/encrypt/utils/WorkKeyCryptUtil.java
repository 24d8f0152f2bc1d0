// Stands in for the vendor's secure-coding SDK: wraps and unwraps a work key with the root key (AES-GCM).
package com.huawei.secure.android.common.encrypt.utils;

import com.huawei.secure.android.common.encrypt.aes.AesGcm;

public final class WorkKeyCryptUtil {
    private WorkKeyCryptUtil() {
    }

    public static String encryptWorkKeyGcm(String workKey, RootKeyUtil rootKeyUtil) {
        return AesGcm.encrypt(workKey, rootKeyUtil.getRootKeyHex());
    }

    public static String decryptWorkKeyGcm(String cipherText, RootKeyUtil rootKeyUtil) {
        return AesGcm.decrypt(cipherText, rootKeyUtil.getRootKeyHex());
    }
}
