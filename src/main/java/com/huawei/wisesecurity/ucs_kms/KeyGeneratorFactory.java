/*
 * Maps key type strings to shared generator instances: "2" to EC, "5" to AES and "6" to HMAC.
 */
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

import java.util.HashMap;
import java.util.Map;

public class KeyGeneratorFactory {

    private static final Map<String, KeyGenStrategy> generators;

    static {
        generators = new HashMap<>();
        generators.put("2", new EcKeyGenerator());
        generators.put("5", new AesKeyGenerator());
        generators.put("6", new HmacKeyGenerator());
    }

    public static KeyGenStrategy getGenerator(String keyType) throws UcsException {
        // An unknown or null type finds no entry, since HashMap.get returns null for it, and fails
        // with 4014.
        if (generators.get(keyType) == null) {
            throw new UcsException(4014L, "Unknown generateKeyType.");
        }
        return generators.get(keyType);
    }

}
