// Stands in for the vendor's security SDK (UCS KMS): the context of an encrypt or decrypt request.
package com.huawei.wisesecurity.ucs.kms.request;

import android.text.TextUtils;

import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.utils.StringUtil;

public class KmsCryptoCtx extends BaseRequest {
    String alias;
    byte[] key;
    @KfsNotNull
    byte[] srcData;
    byte[] iv;
    byte[] aad;
    int tagLen;
    int cryptoAlg;

    @Override
    public void checkParam() throws UcsException {
        if (srcData.length <= 0) {
            throw new UcsException(4014L, "data are empty.");
        } else if (!TextUtils.isEmpty(alias) && !StringUtil.isLetterDigitHyphens(alias)) {
            throw new UcsException(4014L, "The alias contains special characters other than digits or letters or '-'.");
        }
    }

    public String getAlias() {
        return alias;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getSrcData() {
        return srcData;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getAad() {
        return aad;
    }

    public int getTagLen() {
        return tagLen;
    }

    public void setTagLen(int tagLen) {
        this.tagLen = tagLen;
    }

    public int getCryptoAlg() {
        return cryptoAlg;
    }
}
