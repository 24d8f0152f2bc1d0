/*
 * Empty holder class whose only member is an empty nested class.
 */
package com.huawei.hiai.translation;

public class TranslationState {
    public static class VoiceTranslate {
    }
}
