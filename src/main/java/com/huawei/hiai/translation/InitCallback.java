/*
 * Callback pair reporting that initialization succeeded or ended with an error number.
 */
package com.huawei.hiai.translation;

public interface InitCallback {
    void onInit();

    void onUnInit(int errorNum);
}
