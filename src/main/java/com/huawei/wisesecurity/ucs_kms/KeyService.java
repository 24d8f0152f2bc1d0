package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.kms.request.CipherAlgorithm;
import com.huawei.wisesecurity.ucs.kms.request.KeyAlgorithm;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsCryptoCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsEcdhCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;
import com.huawei.wisesecurity.ucs.kms.request.SignAlgorithm;

import java.util.Collections;
import java.util.List;

/**
 * 密钥管理接口.
 *
 */
public interface KeyService {
    /**
     * Entries are inner indexes, not algorithm names; EC_NIST_P is the only one listed.
     */
    List<Integer> supportedKeyAlgs = Collections.singletonList(KeyAlgorithm.EC_NIST_P.getInnerIndex());

    /**
     * Interface fields are implicitly static and final, and singletonList is immutable. Supporting
     * another algorithm means replacing the list, not adding to it.
     */
    List<Integer> supportedCipherAlgs = Collections.singletonList(CipherAlgorithm.AES_GCM.getIndex());

    /**
     * Compared against the sign algorithm index in SoftwareKeyService.hmac. MbedKeyService does
     * not consult this list.
     */
    List<Integer> supportedHmacAlgs = Collections.singletonList(SignAlgorithm.HMAC_SHA256.getAlgIndex());

    /**
     * 对数据加密.
     *
     * @param ctx kms加密上下文
     * @param context context
     * @param rootPath 密钥存储类型
     * @return 加密后的数据
     * @throws UcsException 异常
     */
    byte[] encrypt(KmsCryptoCtx ctx, Context context, String rootPath) throws UcsException;

    /**
     * ecdh密钥协商接口.
     *
     * @param ctx kms密钥协商上下文
     * @param context context
     * @param keyStoreType 保存的密钥类型
     * @return 协商结果
     * @throws UcsException 异常
     */
    byte[] ecdh(KmsEcdhCtx ctx, Context context, String keyStoreType) throws UcsException;

    /**
     * 签名接口.
     *
     * @param ctx kms签名上下文
     * @param context context
     * @param rootPath 密钥存储类型
     * @return 签名结果
     * @throws UcsException 异常
     */
    byte[] sign2(KmsSignCtx ctx, Context context, String rootPath) throws UcsException;

    /**
     * 获取公钥.
     *
     * @param alias 密钥别名
     * @param context context
     * @param rootPath 密钥存储类型
     * @return 公钥
     * @throws UcsException 异常
     */
    byte[] getPublicKey(String alias, Context context, String rootPath) throws UcsException;

    /**
     * 删除密钥请求.
     *
     * @param alias 密钥别名
     * @param context context
     * @param keyStoreType 保存的类型
     * @throws UcsException 异常
     */
    void removeKey(String alias, Context context, String keyStoreType) throws UcsException;

    /**
     * 对数据解密.
     *
     * @param ctx kms解密上下文
     * @param context context
     * @param rootPath 密钥存储类型
     * @return 解密数据
     * @throws UcsException 异常
     */
    byte[] decrypt(KmsCryptoCtx ctx, Context context, String rootPath) throws UcsException;

    /**
     * 对数据hmac.
     *
     * @param ctx kms签名上下文
     * @param context context
     * @param rootPath 密钥存储类型
     * @return hmac摘要
     * @throws UcsException 异常
     */
    byte[] hmac(KmsSignCtx ctx, Context context, String rootPath) throws UcsException;

    /**
     * 查询密钥.
     *
     * @param alias 密钥别名
     * @param context context
     * @param rootPath 密钥存储类型
     * @return 密钥信息
     * @throws UcsException 异常
     */
    KeyInfo getKeyInfo(String alias, Context context, String rootPath) throws UcsException;
}
