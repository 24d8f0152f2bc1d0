/*
 * Defines a one-method Binder callback that delivers a CallbackBean change set to an observer.
 * asInterface turns a received binder into either the local Stub or a Proxy. The Proxy marshals
 * onRecordChanged into transaction 1, which the Stub's onTransact unpacks and dispatches to the
 * implementation.
 */
package com.huawei.hiai.pdk.aimodel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecordObserverCallback extends IInterface {
    void onRecordChanged(CallbackBean callbackBean) throws RemoteException;

    abstract class Stub extends Binder implements IRecordObserverCallback {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.aimodel.IRecordObserverCallback";
        static final int TRANSACTION_onRecordChanged = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRecordObserverCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of this type means the binder lives in this process, so calls go
            // straight to the object; otherwise a Proxy sends them as transactions.
            if (iin == null || !(iin instanceof IRecordObserverCallback)) {
                return new Proxy(obj);
            }
            return (IRecordObserverCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onRecordChanged) {
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads the presence int the Proxy wrote: 0 gives a null bean, and anything else
            // rebuilds it through CallbackBean.CREATOR.
            onRecordChanged(data.readInt() != 0 ? CallbackBean.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IRecordObserverCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onRecordChanged(CallbackBean callbackBean) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (callbackBean != null) {
                        data.writeInt(1);
                        callbackBean.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous, so it blocks until the observer returns;
                    // readException then rethrows any exception the remote side recorded.
                    mRemote.transact(TRANSACTION_onRecordChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels came from Parcel.obtain's pool and are recycled even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
