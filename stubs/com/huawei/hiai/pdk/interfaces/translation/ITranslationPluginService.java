// Stands in for the vendor's AI service kit (HiAI) binder interface: the translation plugin service. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.pdk.interfaces.translation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITranslationPluginService extends IInterface {
    ITranslationPluginInterface getInterface(String key) throws RemoteException;

    void releaseInterface(String key) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationPluginService {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationPluginService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationPluginService ? (ITranslationPluginService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
