/*
 * Relays plugin load results and progress from the plugin service's callback to an upgrade
 * callback, logging each event first. The callback field must be set before any event arrives,
 * because both methods call it directly.
 */
package com.huawei.hiai.translation;

import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.pdk.pluginservice.ILoadPluginCallback;
import com.huawei.hiai.translation2.IUpgradePluginCallback;

class PluginAITranslationEngineStub$1 extends ILoadPluginCallback.Stub {
    IUpgradePluginCallback callback;

    public void onResult(int resultCode) throws RemoteException {
        Log.d(PluginAITranslationEngineStub.TAG, "onResult: " + resultCode);
        callback.onResult(resultCode);
    }

    public void onProgress(int progress) throws RemoteException {
        Log.d(PluginAITranslationEngineStub.TAG, "onProgress, progress: " + progress);
        callback.onProgress(progress);
    }
}
