/*
 * Defines a two-call Binder interface for obtaining and releasing a translation interface by
 * string key. The service side extends Stub, and Proxy marshals calls on the client side.
 * asInterface returns the local object when caller and service share a process, and otherwise
 * wraps the remote binder in a Proxy. Proxy writes the interface token and key and transacts with
 * a numeric code. Stub.onTransact checks the token, reads the key, dispatches to the matching
 * abstract method and writes a no-exception header before any result.
 */
package com.huawei.hiai.translation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITranslationService extends IInterface {
    ITranslationInterface getInterface(String key)
            throws RemoteException;

    void releaseInterface(String key)
            throws RemoteException;

    public abstract static class Stub extends Binder implements ITranslationService{
        /**
         * Transaction codes shared by Proxy and onTransact; both sides of the process boundary
         * must agree on them.
         */
        static final int TRANSACTION_getInterface = 1;
        static final int TRANSACTION_releaseInterface = 2;

        /**
         * Registers this object under the descriptor so that queryLocalInterface in the same
         * process finds it and no Proxy is needed.
         */
        public Stub() {
            this.attachInterface(this, "com.huawei.hiai.translation.ITranslationService");
        }

        /**
         * A null binder yields null instead of a Proxy around nothing.
         */
        public static ITranslationService asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.huawei.hiai.translation.ITranslationService");
                return (ITranslationService)(iin != null && iin instanceof ITranslationService?(ITranslationService)iin:new Stub.Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch(code) {
                // Answers Binder's descriptor query with the same string used for tokens.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.huawei.hiai.translation.ITranslationService");
                    return true;
                case TRANSACTION_getInterface:
                    data.enforceInterface("com.huawei.hiai.translation.ITranslationService");
                    ITranslationInterface translationInterface = getInterface(data.readString());
                    reply.writeNoException();
                    // A null interface is sent as a null binder rather than failing the call.
                    reply.writeStrongBinder(translationInterface != null?translationInterface.asBinder():null);
                    return true;
                case TRANSACTION_releaseInterface:
                    data.enforceInterface("com.huawei.hiai.translation.ITranslationService");
                    releaseInterface(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unrecognized codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITranslationService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public ITranslationInterface getInterface(String key)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ITranslationInterface _result;
                try {
                    _data.writeInterfaceToken("com.huawei.hiai.translation.ITranslationService");
                    _data.writeString(key);
                    this.mRemote.transact(Stub.TRANSACTION_getInterface, _data, _reply, 0);
                    // Rethrows any exception the service side reported before the binder result is
                    // read.
                    _reply.readException();
                    _result = ITranslationInterface.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void releaseInterface(String key)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.huawei.hiai.translation.ITranslationService");
                    data.writeString(key);
                    this.mRemote.transact(Stub.TRANSACTION_releaseInterface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
