/*
 * Declares a Binder interface for asking a service about recipient status. Its Stub unmarshals
 * incoming calls by hand, using the descriptor string literal. Transaction code 1 carries an email
 * id, a string array and two more strings, which onTransact passes to getRecipientStatus in that
 * order.
 */
package com.android.exchange.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResolveRecipientService extends IInterface {
    public void getRecipientStatus(String emailId, String[] params, String email, String value) throws RemoteException;

    public static abstract class Stub extends Binder implements IResolveRecipientService {
        public Stub() {
            attachInterface(this, "com.android.exchange.service.IResolveRecipientService");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                case INTERFACE_TRANSACTION:{
                    reply.writeString("com.android.exchange.service.IResolveRecipientService");
                    return true;
                }
                case 1:{
                    // A token mismatch throws SecurityException before any argument is read.
                    data.enforceInterface("com.android.exchange.service.IResolveRecipientService");
                    // Java evaluates arguments left to right, so the reads follow the sender's
                    // write order: string, string array, string, string.
                    this.getRecipientStatus(data.readString(), data.createStringArray(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IResolveRecipientService {
            private IBinder mRemote;

            public IBinder asBinder() {
                return mRemote;
            }

            public void getRecipientStatus(String emailId, String[] params, String dip,
                                           String email) throws android.os.RemoteException {

            }
        }
    }
}
