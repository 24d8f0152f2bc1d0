// Stands in for the vendor's AI service kit (HiAI) binder interface: the plugin load callback. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.pdk.pluginservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILoadPluginCallback extends IInterface {
    void onResult(int resultCode) throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ILoadPluginCallback {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.pluginservice.ILoadPluginCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILoadPluginCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILoadPluginCallback ? (ILoadPluginCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
