// Stands in for the vendor's security SDK (UCS KMS): the key-management client interface.
package com.huawei.wisesecurity.ucs.kms;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsCryptoCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsEcdhCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsKeyCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsPbkdfCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;

public interface KmsManageClient {
    byte[] decrypt(KmsCryptoCtx kmsCryptoCtx, String transId) throws UcsException;

    byte[] ecdh(KmsEcdhCtx kmsEcdhCtx, String transId) throws UcsException;

    byte[] encrypt(KmsCryptoCtx kmsCryptoCtx, String transId) throws UcsException;

    byte[] genSecureRandom(int length, String transId) throws UcsException;

    void generateKey(KmsKeyCtx kmsKeyCtx, String transId) throws UcsException;

    KeyInfo getKeyInfo(String alias, String transId) throws UcsException;

    byte[] getPublicKey(String alias, String transId) throws UcsException;

    boolean hasKey(String alias, String transId);

    byte[] hmac(KmsSignCtx kmsSignCtx, String transId) throws UcsException;

    byte[] pbkdf(KmsPbkdfCtx kmsPbkdfCtx, String transId) throws UcsException;

    void removeKey(String alias, String transId) throws UcsException;

    byte[] sign(KmsSignCtx kmsSignCtx, String transId) throws UcsException;

    boolean verify(KmsSignCtx kmsSignCtx, String transId) throws UcsException;
}
