/*
 * Base of a fallback chain of key strategies. A subclass that fails calls fallbackGenerateKey or
 * fallbackGetKey, which repeat the same request on the next strategy set through setFallback. When
 * no strategy is set, they throw instead, carrying only the first error's message.
 */
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsKeyCtx;

/**
 * 密钥生成器抽象类.
 *
 */
public abstract class GenerateKeyStrategy {
    /**
     * Null until setFallback is called; a null value ends the chain.
     */
    private GenerateKeyStrategy fallback;

    public abstract void generateKey(KmsKeyCtx ctx, String keyStoreType) throws UcsException;

    void fallbackGenerateKey(KmsKeyCtx ctx, String keyStoreType, Exception e) throws UcsException {
        if (fallback == null) {
            throw new UcsException(4002L, e.getMessage());
        }
        fallback.generateKey(ctx, keyStoreType);
    }

    public abstract KeyInfo getKey(String alias, String keyStoreType) throws UcsException;

    KeyInfo fallbackGetKey(String alias, String keyStoreType, Exception e) throws UcsException {
        if (fallback == null) {
            throw new UcsException(300024L, e.getMessage());
        }
        return fallback.getKey(alias, keyStoreType);
    }

    public void setFallback(GenerateKeyStrategy fallback) {
        this.fallback = fallback;
    }
}
