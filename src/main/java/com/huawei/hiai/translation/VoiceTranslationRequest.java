/*
 * Read-only holder for voice translation input: an audio-wanted flag, source and target languages,
 * and raw audio. getAudio returns the stored array itself, not a copy.
 */
package com.huawei.hiai.translation;

public class VoiceTranslationRequest {
    private boolean mIsNeedAudio;

    private String mOriLanguage;

    private String mDesLanguage;

    private byte[] mAudio;

    public boolean getIsNeedAudio() {
        return mIsNeedAudio;
    }

    public String getOriLanguage() {
        return mOriLanguage;
    }

    public String getDesLanguage() {
        return mDesLanguage;
    }

    public byte[] getAudio() {
        return mAudio;
    }
}
