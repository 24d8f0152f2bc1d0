/*
 * Holds one mutable flag saying whether self-signed certificates are accepted for signatures, on
 * by default.
 */
package com.android.smime;

public class SmimeSignatureConfig {
    private boolean isEnable;

    public SmimeSignatureConfig() {
        this.isEnable = true;
    }

    public boolean getEnableSelfSignedCerts() {
        return this.isEnable;
    }

    public void enableSelfSignedCerts(boolean isEnable) {
        this.isEnable = isEnable;
    }
}
