/*
 * Holds the inputs for an ECDH request: the alias of the local key, the peer's public key, and
 * optionally an alias and algorithm for a new key; checkParam adds content checks on top of the
 * field annotations.
 */
package com.huawei.wisesecurity.ucs.kms.request;

import android.text.TextUtils;

import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotBlank;
import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.utils.StringUtil;

/**
 * ECDH module of kms
 */
public class KmsEcdhCtx extends BaseRequest {
    @KfsNotBlank
    @KfsNotNull String alias;
    /**
     * Public algorithm number, 2 for AES or 3 for HMAC-SHA256; 0 means unset.
     */
    int newKeyAlg;
    String newKeyAlias;
    @KfsNotNull byte[] peerKey;

    @Override
    public void checkParam() throws UcsException {
        // Checks run in order and only the first failure is reported; peerKey is read directly, so
        // it must be set before this call. newKeyAlias is optional, but once non-empty it must use
        // only letters, digits and hyphens, be at most 32 characters, and come with a non-zero
        // newKeyAlg.
        if (this.peerKey.length <= 0) {
            throw new UcsException(4014L, "publicKey are empty.");
        } else if (!StringUtil.isLetterDigitHyphens(this.alias)) {
            throw new UcsException(4014L,
                    "The alias contains special characters other than digits or letters.");
        } else if (!TextUtils.isEmpty(this.newKeyAlias) && !StringUtil.isLetterDigitHyphens(this.newKeyAlias)) {
            throw new UcsException(4014L,
                    "The newAlias contains special characters other than digits or letters or '-'.");
        } else if (!TextUtils.isEmpty(this.newKeyAlias) && this.newKeyAlias.length() > 32) {
            throw new UcsException(4014L, "The newAlias's length more than 32");
        } else if (!TextUtils.isEmpty(this.newKeyAlias) && this.newKeyAlg == 0) {
            throw new UcsException(4014L, "Both newAlias and keyAlgorithm must have values.");
        }
    }

    public String getAlias() {
        return this.alias;
    }

    public int getKeyAlgorithm() {
        return this.newKeyAlg;
    }

    public String getNewAlias() {
        return this.newKeyAlias;
    }

    public byte[] getPeerKey() {
        return this.peerKey;
    }

    public int innerGetKeyAlgorithm() {
        int newKeyAlg = this.newKeyAlg;
        // Maps the public number to the inner index: 2 gives 5 (AES) and 3 gives 6 (HMAC_SHA256);
        // anything else, including 1 for EC, gives -1.
        if (newKeyAlg == 2) {
            return KeyAlgorithm.AES.innerIndex;
        }
        if (newKeyAlg != 3) {
            return -1;
        }
        return KeyAlgorithm.HMAC_SHA256.innerIndex;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setKeyAlgorithm(int newKeyAlg) {
        this.newKeyAlg = newKeyAlg;
    }

    public void setNewAlias(String newKeyAlias) {
        this.newKeyAlias = newKeyAlias;
    }

    public void setPeerKey(byte[] peerKey) {
        this.peerKey = peerKey;
    }
}
