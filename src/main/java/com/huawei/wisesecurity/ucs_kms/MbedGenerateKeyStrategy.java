/*
 * Generates and looks up keys through the native library, which keeps them under the app's files
 * directory. On success, each method records the key's algorithm in a cache entry named store
 * type, underscore, alias. Failures in either method, a missing native library included, are
 * caught and passed to the fallback chain.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.kms.nativelib.KmsLib;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsKeyCtx;
import com.huawei.wisesecurity.ucs.kms.util.CacheJsonUtil;

/**
 * 密钥生成器, mbed强度加解密.
 *
 */
public class MbedGenerateKeyStrategy extends GenerateKeyStrategy {
    private Context context;

    /***
     * 构造器.
     * @param context 上下文
     */
    public MbedGenerateKeyStrategy(Context context) {
        this.context = context;
    }

    @Override
    public void generateKey(KmsKeyCtx ctx, String keyStoreType) throws UcsException {
        try {
            LogUcs.i("q", "Start to generate key use ucs key store.");
            // This check sits inside the try, so an unavailable native library also leads to the
            // fallback.
            KmsLib.checkNativeLibrary();
            // Resolving the canonical files path can throw IOException, which is handled like any
            // other failure.
            KmsLib.mbedGenerateKey(ctx.innerGetKeyAlg(), ctx.getKeyLen(),
                    context.getFilesDir().getCanonicalPath(), keyStoreType, ctx.getAlias());

            SpUtil.putString(keyStoreType + "_" + ctx.getAlias(),
                    CacheJsonUtil.buildCacheJson("mbed", ctx.innerGetKeyAlg()),
                    context);
        } catch (Exception e) {
            LogUcs.e("q", "Mbed generate key error.Msg is {0}", e.getMessage());
            fallbackGenerateKey(ctx, keyStoreType, e);
        }
    }

    @Override
    public KeyInfo getKey(String alias, String keyStoreType) throws UcsException {
        try {
            LogUcs.i("q", "Start to get key use ucs key store.");
            // Reads the key through the factory's "mbed" service with the same type and alias,
            // then refreshes the cache entry from the algorithm that service reports.
            KeyInfo keyInfo = KeyServiceFactory.getStore("mbed")
                    .getKeyInfo(alias, this.context, keyStoreType);
            SpUtil.putString(keyStoreType + "_" + alias,
                    CacheJsonUtil.buildCacheJson("mbed",
                            keyInfo.getKeyAlgorithm().getInnerIndex()), context);
            return keyInfo;
        } catch (Exception e) {
            LogUcs.e("q", "Mbed get key error.Msg is {0}", e.getMessage());
            return fallbackGetKey(alias, keyStoreType, e);
        }
    }
}
