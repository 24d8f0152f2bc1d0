/*
 * Holds a key's alias, store type and algorithm with no validation; each field stays null or 0
 * until its setter is called.
 */
package com.huawei.wisesecurity.ucs.kms.request;

/**
 * Information about generating a Kms Key
 */

public class KeyInfo {
    String alias;
    int storeType;
    KeyAlgorithm keyAlgorithm;

    public String getAlias() {
        return alias;
    }

    public KeyAlgorithm getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public int getStoreType() {
        return storeType;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKeyAlgorithm(KeyAlgorithm keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }
}
