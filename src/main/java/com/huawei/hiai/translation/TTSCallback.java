/*
 * Single callback that receives a text-to-speech response object.
 */
package com.huawei.hiai.translation;

public interface TTSCallback {
    void onVoiceGet(ITTSResponse response);
}
