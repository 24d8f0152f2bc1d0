/*
 * Generates and looks up keys in the Android keystore after checking that the device runs API
 * level N or later. On success, each method records the key's algorithm in a cache entry named
 * store type, underscore, alias. Any failure in either method, the level check included, is caught
 * and handed to the fallback chain inherited from GenerateKeyStrategy, so a caller sees an
 * exception only when no fallback remains.
 */
package com.huawei.wisesecurity.ucs_kms;

import android.content.Context;
import android.os.Build;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.log.LogUcs;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;
import com.huawei.wisesecurity.ucs.kms.request.KmsKeyCtx;
import com.huawei.wisesecurity.ucs.kms.util.CacheJsonUtil;

/**
 * 生成密钥器，android keystore.
 *
 */
public class AndroidGenerateKeyStrategy extends GenerateKeyStrategy {
    /**
     * Used only to write the cache entry and to pass to the keystore service lookup.
     */
    private Context context;

    /***
     * 构造器.
     * @param context 上下文
     */
    public AndroidGenerateKeyStrategy(Context context) {
        this.context = context;
    }

    @Override
    public void generateKey(KmsKeyCtx ctx, String keyStoreType) throws UcsException {
        LogUcs.i("AndroidGenerateKeyStrategy", "Start to generate key use android key store.");
        try {
            // Throwing inside the try sends an older device to the fallback strategy rather than
            // straight to the caller.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                throw new UcsException(4102L,
                        "Android keystore can not use in current version.");
            }
            // The keystore alias is prefixed with the store type, so type "x" and alias "k" give
            // "x_k"; the same string names the cache entry written next.
            KeyGeneratorFactory.getGenerator(String.valueOf(ctx.innerGetKeyAlg()))
                    .generate(keyStoreType + "_" + ctx.getAlias(), ctx.getKeyLen());

            SpUtil.putString(keyStoreType + "_" + ctx.getAlias(),
                    CacheJsonUtil.buildCacheJson("android", ctx.innerGetKeyAlg()),
                    context);
        } catch (Exception e) {
            LogUcs.e("AndroidGenerateKeyStrategy", "Android generate key error. Msg is {0}", e.getMessage());
            fallbackGenerateKey(ctx, keyStoreType, e);
        }
    }

    @Override
    public KeyInfo getKey(String alias, String keyStoreType) throws UcsException {
        LogUcs.i("AndroidGenerateKeyStrategy", "Start to get key use android key store.");
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                throw new UcsException(4102L,
                        "Android keystore can not use in current version.");
            }
            // The key is read through the factory's "android" service, and the cache entry is then
            // rewritten from the algorithm of the key that was found.
            KeyInfo keyInfo = KeyServiceFactory.getStore("android")
                    .getKeyInfo(alias, this.context, keyStoreType);
            SpUtil.putString(keyStoreType + "_" + alias,
                    CacheJsonUtil.buildCacheJson("android",
                            keyInfo.getKeyAlgorithm().getInnerIndex()), context);
            return keyInfo;
        } catch (Exception e) {
            LogUcs.e("AndroidGenerateKeyStrategy", "Android get key error. Msg is {0}", e.getMessage());
            return fallbackGetKey(alias, keyStoreType, e);
        }
    }
}
