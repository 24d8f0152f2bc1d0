/*
 * Holds the inputs for a PBKDF request: source data, salt, iteration count, digest type and output
 * length; checkParam rejects empty data, short salt and iteration counts below 1.
 */
package com.huawei.wisesecurity.ucs.kms.request;

import com.huawei.wisesecurity.kfs.validation.constrains.KfsNotNull;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;

/**
 * PBKDF context of kms
 */
public class KmsPbkdfCtx extends BaseRequest {
    /**
     * Minimum salt length in bytes: a 15-byte salt fails checkParam and a 16-byte one passes.
     */
    private static final int SALT_LENGTH = 16;
    int iterationCount;
    int keyLength;
    @KfsNotNull
    int pbkdfMdType;
    @KfsNotNull
    byte[] salt;
    @KfsNotNull
    byte[] srcData;

    @Override
    public void checkParam() throws UcsException {
        // Checks run in order, so with both empty data and a short salt only the empty-data error
        // is raised; srcData and salt are read directly and must be non-null. keyLength and
        // pbkdfMdType are not checked here.
        if (this.srcData.length <= 0) {
            throw new UcsException(4014L, "data are empty.");
        } else if (this.salt.length < SALT_LENGTH) {
            throw new UcsException(4014L, "salt length less than 16.");
        } else if (this.iterationCount < 1) {
            throw new UcsException(4014L, "iterationCount less than 1.");
        }
    }

    public int getIterationCount() {
        return this.iterationCount;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public int getPbkdfMdType() {
        return this.pbkdfMdType;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public byte[] getSrcData() {
        return this.srcData;
    }

    public void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public void setPbkdfMdType(int pbkdfMdType) {
        this.pbkdfMdType = pbkdfMdType;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }
}
