/*
 * Callback for a start notice and integer progress updates.
 */
package com.huawei.panshi.foundation.network.base;

public interface StatusListener {
    void onStart();

    void onProgress(int progress);
}
