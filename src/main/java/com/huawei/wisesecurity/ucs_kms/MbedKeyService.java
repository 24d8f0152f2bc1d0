/*
 * Carries out each KeyService operation by calling the native library. Each call passes the key's
 * alias, the store type received as rootPath and the canonical path of the app's files directory.
 * Every method checks the native library before its try block, so that check's exception reaches
 * the caller unchanged. An IOException raised inside the try is turned into a UcsException, with a
 * code that depends on the operation.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.kms.nativelib.KmsLib;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsCryptoCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsEcdhCtx;
import com.huawei.wisesecurity.ucs.kms.request.KmsSignCtx;
import com.huawei.wisesecurity.ucs.kms.util.CacheJsonUtil;

import java.io.IOException;

/**
 * mbed 强度密钥管理器.
 *
 */
public class MbedKeyService implements KeyService {
    @Override
    public byte[] encrypt(KmsCryptoCtx ctx, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        try {
            // The tag length is divided by 8 before the native call, so 128 becomes 16. Decrypt
            // makes the same call with 2 in place of 1 as the first argument.
            return KmsLib.mbedCrypt(1, ctx.getSrcData(), ctx.getIv(), ctx.getTagLen() / 8, ctx.getAad(), ctx.getAlias(),
                rootPath, context.getFilesDir().getCanonicalPath());
        } catch (IOException e) {
            throw new UcsException(4104L,
                "Get path io exception, " + e.getMessage());
        }
    }

    @Override
    public byte[] ecdh(KmsEcdhCtx ctx, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        // Without a new alias, the derived result is not kept, and flag 0 and key length 0 are
        // passed. With a new alias, flag 1 and the context's inner key algorithm value are passed
        // along with that alias.
        int keyLen = 0;
        boolean saveTheKeyFlag = false;
        if (!TextUtils.isEmpty(ctx.getNewAlias())) {
            keyLen = ctx.innerGetKeyAlgorithm();
            saveTheKeyFlag = true;
        }
        try {
            return KmsLib.ecdh(ctx.getPeerKey(), saveTheKeyFlag ? 1 : 0, keyLen,
                ctx.getNewAlias(), context.getFilesDir().getCanonicalPath(),
                rootPath, ctx.getAlias());
        } catch (IOException e) {
            throw new UcsException(4104L,
                "Get path io exception, " + e.getMessage());
        }
    }

    @Override
    public byte[] sign2(KmsSignCtx ctx, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        try {
            return KmsLib.signData(ctx.getSignAlg(), ctx.getData(), ctx.getAlias(),
                rootPath, context.getFilesDir().getCanonicalPath());
        } catch (IOException e) {
            throw new UcsException(4004L,
                "Get path io exception, " + e.getMessage());
        }
    }

    @Override
    public byte[] getPublicKey(String alias, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        try {
            return KmsLib.getPublicKey(alias, rootPath, context.getFilesDir().getCanonicalPath());
        } catch (IOException e) {
            throw new UcsException(4104L,
                "Get path io exception, " + e.getMessage());
        }
    }

    @Override
    public void removeKey(String alias, Context context, String keyStoreType) throws UcsException {
        KmsLib.checkNativeLibrary();
        // This is the cache entry written by the generate strategies. Without it, the key's
        // algorithm is unknown and removal fails.
        String keyAlgStr = SpUtil.getString(keyStoreType + "_" + alias, "", context);
        if (TextUtils.isEmpty(keyAlgStr)) {
            throw new UcsException(4007L,
                "Remove key error. Can not find alias.");
        }
        try {
            // The entry's keyType field must parse as an integer; otherwise removal fails with the
            // same code as a missing alias.
            int innerKeyAlgorithm = Integer.parseInt(CacheJsonUtil.getJsonValue(keyAlgStr, "keyType"));
            KmsLib.remove(innerKeyAlgorithm, context.getFilesDir().getCanonicalPath(), keyStoreType, alias);
            // The entry is dropped only after the native removal returns, so a failed native call
            // leaves it in place.
            SpUtil.remove(keyStoreType + "_" + alias, context);
        } catch (NumberFormatException | IOException e) {
            throw new UcsException(4007L,
                "Remove key error. keyType format error.");
        }
    }

    @Override
    public byte[] decrypt(KmsCryptoCtx ctx, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        try {
            return KmsLib.mbedCrypt(2, ctx.getSrcData(), ctx.getIv(), ctx.getTagLen() / 8, ctx.getAad(), ctx.getAlias(),
                rootPath, context.getFilesDir().getCanonicalPath());
        } catch (IOException e) {
            throw new UcsException(4010L,
                "Get path io exception, " + e.getMessage());
        }
    }

    @Override
    public byte[] hmac(KmsSignCtx ctx, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        try {
            return KmsLib.doHmac(ctx.getData(), ctx.getAlias(), rootPath, context.getFilesDir().getCanonicalPath());
        } catch (IOException e) {
            throw new UcsException(4012L,
                "Get path io exception, " + e.getMessage());
        }
    }

    @Override
    public KeyInfo getKeyInfo(String alias, Context context, String rootPath) throws UcsException {
        KmsLib.checkNativeLibrary();
        try {
            // Returns whatever key info the native library reports for this alias under this store
            // type.
            return KmsLib.getKeyInfo(context.getFilesDir().getCanonicalPath(), rootPath, alias);
        } catch (IOException e) {
            throw new UcsException(4104L,
                "Get path io exception, " + e.getMessage());
        }
    }
}
