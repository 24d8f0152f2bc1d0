/*
 * Receives a voice translation result, the start, frames and end of audio, and state changes.
 */
package com.huawei.hiai.translation;

public interface VoiceCallback {
    void onResult(ITranslationResponse response);

    void onTTSStart(int audioFormat);

    void onTTSFrame(byte[] audio);

    void onTTSEnd();

    void onTranslationState(int state);
}
