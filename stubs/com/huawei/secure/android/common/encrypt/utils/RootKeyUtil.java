// Stands in for the vendor's secure-coding SDK: a root key derived with PBKDF2 from three key
// parts and a salt, used to wrap work keys.
package com.huawei.secure.android.common.encrypt.utils;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class RootKeyUtil {
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 128;

    private byte[] rootKey = new byte[0];

    private RootKeyUtil() {
    }

    public static RootKeyUtil newInstance(String first, String second, String third, String salt) {
        RootKeyUtil util = new RootKeyUtil();
        try {
            PBEKeySpec spec = new PBEKeySpec((first + second + third).toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            util.rootKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.e("RootKeyUtil", "derive root key failed: " + e.getMessage());
        }
        return util;
    }

    public String getRootKeyHex() {
        return EncryptUtil.toHex(rootKey);
    }
}
