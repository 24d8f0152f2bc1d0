/*
 * Single callback that receives a text translation response.
 */
package com.huawei.hiai.translation;

public interface TextCallback {
    void onResult(ITranslationResponse response);
}
