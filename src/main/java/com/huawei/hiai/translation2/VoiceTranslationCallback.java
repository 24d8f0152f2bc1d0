/*
 * Declares an empty generic interface with one type parameter.
 */
package com.huawei.hiai.translation2;

public interface VoiceTranslationCallback<T> {
}
