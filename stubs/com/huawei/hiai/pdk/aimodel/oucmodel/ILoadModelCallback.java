// Stands in for the vendor's AI service kit (HiAI) binder interface: the model load callback. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.pdk.aimodel.oucmodel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILoadModelCallback extends IInterface {
    /** Local implementation base. */
    abstract class Stub extends Binder implements ILoadModelCallback {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.aimodel.oucmodel.ILoadModelCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILoadModelCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILoadModelCallback ? (ILoadModelCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
