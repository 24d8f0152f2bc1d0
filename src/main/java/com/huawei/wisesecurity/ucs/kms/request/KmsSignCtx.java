/*
 * Holds the inputs for a signature request: the data, an algorithm number, an optional key alias,
 * raw key bytes and a signature; checkParam validates the data and the alias.
 */
package com.huawei.wisesecurity.ucs.kms.request;

import android.text.TextUtils;

import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.utils.StringUtil;

/**
 * signature calculation context of kms
 */
public class KmsSignCtx extends BaseRequest {
    String alias;
    @KfsNotNull
    byte[] data;
    /**
     * key and signature are passed through with no check in checkParam.
     */
    byte[] key;
    @KfsNotNull
    int signAlg;
    byte[] signature;

    @Override
    public void checkParam() throws UcsException {
        // data is read directly, so it must be non-null, and an empty array is rejected. alias is
        // optional: null or empty skips the character check, otherwise only letters, digits and
        // hyphens pass, with no length limit here.
        if (this.data.length <= 0) {
            throw new UcsException(4014L, "data are empty.");
        } else if (!TextUtils.isEmpty(this.alias) && !StringUtil.isLetterDigitHyphens(this.alias)) {
            throw new UcsException(4014L, "The alias contains special characters other than digits or letters or '-'.");
        }
    }

    public String getAlias() {
        return this.alias;
    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] getKey() {
        return this.key;
    }

    public int getSignAlg() {
        return this.signAlg;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setSignAlg(int signAlg) {
        this.signAlg = signAlg;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
