// Stands in for the vendor's security SDK (KFS): digest algorithms, by JCA name.
package com.huawei.wisesecurity.kfs.crypto.digest;

public enum DigestAlg {
    SHA256("SHA-256");

    private final String name;

    DigestAlg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
