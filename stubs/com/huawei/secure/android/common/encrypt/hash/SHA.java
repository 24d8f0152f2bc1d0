// Stands in for the vendor's secure-coding SDK: SHA-256 of a string as lower-case hex ("" for empty input).
package com.huawei.secure.android.common.encrypt.hash;

import android.text.TextUtils;

import com.huawei.secure.android.common.encrypt.utils.EncryptUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA {
    private SHA() {
    }

    public static String sha256Encrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return EncryptUtil.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
