package com.huawei.hiai.translation;

/**
 * This is the definition of the detect callback.
 *
 */
public interface DetectCallback {

    /**
     * This interface is called when the detect request completes.
     *
     * @param result the detect result
     */
    void onDetect(IDetectResponse result);
}
