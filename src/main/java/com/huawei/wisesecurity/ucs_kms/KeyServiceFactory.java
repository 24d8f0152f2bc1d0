/*
 * Maps the store type names "android" and "mbed" to one shared service instance each, built once
 * when the class loads.
 */
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;

import java.util.HashMap;
import java.util.Map;

/**
 * key service 工厂.
 *
 */
public class KeyServiceFactory {
    private static final Map<String, KeyService> stores;

    static {
        stores = new HashMap<>();
        stores.put("android", new KmsAndroidService());
        stores.put("mbed", new MbedKeyService());
    }

    public static KeyService getStore(String keyStoreType) throws UcsException {
        // An unknown or null type finds no entry and throws rather than returning null.
        if (stores.get(keyStoreType) == null) {
            throw new UcsException(4014L, "Unknown storeType.");
        }
        return stores.get(keyStoreType);
    }
}
