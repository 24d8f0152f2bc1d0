/*
 * Holds the inputs for generating a key: alias, public algorithm number, store type, and optional
 * key length and property bytes; checkParam adds a character check on the alias.
 */
package com.huawei.wisesecurity.ucs.kms.request;

import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotBlank;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsStringRange;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.utils.StringUtil;

/**
 * key generation context of kms
 */
public class KmsKeyCtx extends BaseRequest {
    /**
     * The annotations declare the alias non-blank and at most 32 characters; checkParam checks
     * only its characters.
     */
    @KfsNotBlank
    @KfsNotNull
    @KfsStringRange(max = 32)
    String alias;
    @KfsNotNull int keyAlg;
    byte[] keyProperty;
    @KfsNotNull int storeType;
    int keyLen;

    @Override
    public void checkParam() throws UcsException {
        // Only letters, digits and hyphens pass; keyAlg, storeType and keyLen are not
        // range-checked here.
        if (!StringUtil.isLetterDigitHyphens(this.alias)) {
            throw new UcsException(4014L, "The alias contains special characters other than digits or letters or '-'.");
        }
    }

    public String getAlias() {
        return this.alias;
    }

    public int getKeyAlg() {
        return this.keyAlg;
    }

    public int getKeyLen() {
        return this.keyLen;
    }

    public byte[] getKeyProperty() {
        return this.keyProperty;
    }

    public int getStoreType() {
        return this.storeType;
    }

    public int innerGetKeyAlg() {
        int keyAlg = this.keyAlg;
        // Maps public numbers 1, 2 and 3 to inner indices 2, 5 and 6 (EC_NIST_P, AES,
        // HMAC_SHA256); any other value, such as 0 when unset, gives -1.
        return keyAlg == 1 ? KeyAlgorithm.EC_NIST_P.innerIndex : keyAlg == 2 ? KeyAlgorithm.AES.innerIndex : keyAlg == 3 ? KeyAlgorithm.HMAC_SHA256.innerIndex : -1;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKeyAlg(int keyAlg) {
        this.keyAlg = keyAlg;
    }

    public void setKeyLen(int keyLen) {
        this.keyLen = keyLen;
    }

    public void setKeyProperty(byte[] keyProperty) {
        this.keyProperty = keyProperty;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }
}
