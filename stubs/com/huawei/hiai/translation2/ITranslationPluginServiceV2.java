// Stands in for the vendor's AI service kit (HiAI) binder interface: the translation plugin service (version 2). The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.translation2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITranslationPluginServiceV2 extends IInterface {
    IBinder getInterfaceV2(String key) throws RemoteException;

    void releaseInterfaceV2(String key) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationPluginServiceV2 {
        private static final String DESCRIPTOR = "com.huawei.hiai.translation2.ITranslationPluginServiceV2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationPluginServiceV2 asInterfaceV2(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationPluginServiceV2 ? (ITranslationPluginServiceV2) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
