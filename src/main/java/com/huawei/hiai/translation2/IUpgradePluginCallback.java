/*
 * Callback for a plugin upgrade that reports progress updates and a final error code.
 */
package com.huawei.hiai.translation2;

public interface IUpgradePluginCallback {
    void onProgress(int progress);
    void onResult(int errCode);
}
