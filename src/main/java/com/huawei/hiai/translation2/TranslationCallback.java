package com.huawei.hiai.translation2;

/**
 * A single-result callback. The base client uses it for text translation and delete responses
 * parsed from JSON.
 */
public interface TranslationCallback<T> {

    /**
     * onResult
     *
     * @param t 结果
     */
    void onResult(T t);

}
