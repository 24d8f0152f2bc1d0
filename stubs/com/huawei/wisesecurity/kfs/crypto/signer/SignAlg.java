// Stands in for the vendor's security SDK (KFS): signature and MAC algorithms, by JCA name.
package com.huawei.wisesecurity.kfs.crypto.signer;

public enum SignAlg {
    ECDSA("SHA256withECDSA", false),
    HMAC_SHA256("HmacSHA256", true);

    private final String name;
    private final boolean mac;

    SignAlg(String name, boolean mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public boolean isMac() {
        return mac;
    }
}
