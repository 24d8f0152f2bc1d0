// Stands in for the vendor's AI service kit (HiAI) binder interface: the plugin host service. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.pdk.pluginservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPluginService extends IInterface {
    IBinder getSplitBinder(int type) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements IPluginService {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.pluginservice.IPluginService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPluginService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPluginService ? (IPluginService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
