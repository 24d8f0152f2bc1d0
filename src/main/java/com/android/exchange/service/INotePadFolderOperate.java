/*
 * Defines a one-method Binder interface that asks another process to delete a named folder of an
 * account. The Stub receives calls and the Proxy sends them. A caller turns an IBinder into the
 * interface through asInterface, which returns the local object when the binder lives in the same
 * process and a Proxy otherwise. The Proxy writes the interface token and two strings into a
 * parcel and transacts code 1. The Stub checks the token, reads the strings in the same order and
 * calls its own deleteAccountFolder.
 */
package com.android.exchange.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotePadFolderOperate extends IInterface {
    void deleteAccountFolder(String account, String folderName) throws RemoteException;

    public static abstract class Stub extends Binder implements INotePadFolderOperate {
        private static final java.lang.String DESCRIPTOR =
            "com.android.exchange.service.INotePadFolderOperate";

        /**
         * Must match on both sides, because the Proxy sends this code and onTransact dispatches on
         * it.
         */
        static final int TRANSACTION_deleteAccountFolder = 1;

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                case INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_deleteAccountFolder:{
                    // Throws SecurityException if the parcel's token is not this descriptor, so
                    // calls written for another interface are refused.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Strings are read in the order the Proxy wrote them: account first, then
                    // folder name.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.deleteAccountFolder(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * A null binder yields null rather than a Proxy.
         */
        public static INotePadFolderOperate asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof INotePadFolderOperate))) {
                return ((INotePadFolderOperate) iin);
            }
            return new Proxy(obj);
        }

        private static class Proxy implements INotePadFolderOperate {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public void deleteAccountFolder(java.lang.String emailId, java.lang.String folderName)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(emailId);
                    _data.writeString(folderName);
                    mRemote.transact(Stub.TRANSACTION_deleteAccountFolder, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    _reply.readException();
                }finally {
                    // Both pooled parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
