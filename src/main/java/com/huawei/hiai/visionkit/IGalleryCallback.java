/*
 * Carries a three-method callback across a binder in both directions. Stub decodes incoming
 * transactions and dispatches them to the abstract methods an implementer supplies. Proxy encodes
 * calls into parcels for a remote binder. asInterface chooses between them, handing back the local
 * object directly when the binder is in the same process. For every method, Stub must read fields
 * in the same order and under the same transaction code that Proxy writes them, or arguments are
 * misread.
 */
package com.huawei.hiai.visionkit;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGalleryCallback extends IInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
            throws RemoteException;

    void onOtherAction(String ss) throws RemoteException;

    void onSuccessAction(Intent intent) throws RemoteException;

    public abstract static class Stub extends Binder implements IGalleryCallback {
        /**
         * Transaction codes shared by Stub and Proxy. Changing a value on one side only would
         * dispatch calls to the wrong method.
         */
        private static final int BASIC_TYPES_INX = 1;
        private static final int MESSAGE_SUCCESS_INX = 2;
        private static final int MESSAGE_OTHER_INX = 3;

        /**
         * Returns null for a null binder. Returns the Stub itself when the binder was registered
         * locally under this descriptor, so calls skip parceling. Otherwise returns a Proxy that
         * marshals every call.
         */
        public static IGalleryCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hiai.visionkit.IGalleryCallback");
            if ((iInterface != null) && (iInterface instanceof IGalleryCallback)) {
                return (IGalleryCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // find this object.
            attachInterface(this, "com.huawei.hiai.visionkit.IGalleryCallback");
        }

        public IBinder asBinder() {
            return this;
        }


        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Standard Binder code for descriptor queries, answered with the interface name
                // and no token check.
                case INTERFACE_TRANSACTION: { // 1598968902
                    reply.writeString("com.huawei.hiai.visionkit.IGalleryCallback");
                    return true;
                }
                case BASIC_TYPES_INX: {
                    // Checks the token Proxy wrote with writeInterfaceToken and throws if it names
                    // a different interface, before any argument is read.
                    data.enforceInterface("com.huawei.hiai.visionkit.IGalleryCallback");
                    int anInt = data.readInt();
                    long aLong = data.readLong();
                    boolean aBoolean;
                    // Booleans travel as ints. Any nonzero value reads as true, which matches the
                    // 1 or 0 that Proxy writes.
                    if (data.readInt() != 0) {
                        aBoolean = true;
                    } else {
                        aBoolean = false;
                    }

                    float aFloat = data.readFloat();
                    double aDouble = data.readDouble();
                    String name = data.readString();
                    basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, name);
                    reply.writeNoException();
                    return true;
                }
                case MESSAGE_SUCCESS_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IGalleryCallback");
                    Intent intent;
                    // A leading flag int of 0 means a null Intent. A nonzero flag means an Intent
                    // follows in the parcel.
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }

                    onSuccessAction(intent);
                    reply.writeNoException();
                    return true;
                }
                case MESSAGE_OTHER_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IGalleryCallback");
                    // The string is read directly; a null written by Proxy arrives as null.
                    onOtherAction(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unrecognised codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);

            }


        }

        private static class Proxy
                implements IGalleryCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Must equal the descriptor the Stub attaches and enforces, or every call is rejected
             * by enforceInterface.
             */
            private static final String DESCRIPTOR = "com.huawei.hiai.visionkit.IGalleryCallback";

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                // Every outgoing parcel starts with this token so the Stub's enforceInterface
                // check passes.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends data (consumed) and returns the reply, already checked for a remote exception.
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the transaction synchronous, so this blocks until the remote
                    // side has run the method and filled reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows any exception the remote side wrote instead of writeNoException,
                    // before the caller reads anything from reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never receives reply, so it is recycled here. On
                    // success the caller owns it and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // data is recycled on every path, so callers must not use it after call
                    // returns.
                    data.recycle();
                }
            }

            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
                    throws RemoteException {
                Parcel data = start();
                data.writeInt(anInt);
                data.writeLong(aLong);
                data.writeInt(aBoolean ? 1 : 0);
                data.writeFloat(aFloat);
                data.writeDouble(aDouble);
                data.writeString(aString);
                // None of these methods return a value, so the reply is recycled as soon as the
                // call succeeds.
                call(BASIC_TYPES_INX, data).recycle();
            }

            public void onSuccessAction(Intent intent) throws RemoteException {
                Parcel data = start();
                if (intent != null) {
                    data.writeInt(1);
                    // Written after a flag of 1 so the Stub knows to read an Intent. A null Intent
                    // sends only the 0 flag.
                    intent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(MESSAGE_SUCCESS_INX, data).recycle();
            }

            public void onOtherAction(String ss) throws RemoteException {
                Parcel data = start();
                data.writeString(ss);
                call(MESSAGE_OTHER_INX, data).recycle();
            }
        }
    }
}
