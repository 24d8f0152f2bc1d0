/*
 * Carries a four-method recognition callback across a binder. Stub turns incoming transactions
 * into calls on the abstract methods, and Proxy turns calls into synchronous transactions on a
 * remote binder. asInterface returns the local Stub when the binder belongs to this process and a
 * Proxy otherwise. onMessage and onError each carry one int code. onSuccess and the transaction
 * for basicTypes carry the rest. Stub and Proxy must agree on every code and field order.
 */
package com.huawei.hiai.visionkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecognitionCallback extends IInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    void onSuccess() throws RemoteException;

    void onMessage(int code) throws RemoteException;

    void onError(int code) throws RemoteException;

    public abstract static class Stub extends Binder implements IRecognitionCallback {
        /**
         * Transaction codes used by both halves: onMessage is sent as code 2, onSuccess as 3 and
         * onError as 4. Any change must be made on both sides.
         */
        private static final int BASIC_TYPES_INX = 1;
        private static final int MESSAGE_WARNING_INX = 2;
        private static final int MESSAGE_SUCCESS_INX = 3;
        private static final int MESSAGE_ERROR_INX = 4;

        /**
         * A null binder yields null. A binder holding a local IRecognitionCallback is returned as
         * is. Any other binder is wrapped in a Proxy.
         */
        public static IRecognitionCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hiai.visionkit.IRecognitionCallback");
            if ((iInterface != null) && (iInterface instanceof IRecognitionCallback)) {
                return (IRecognitionCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public Stub() {
            // Attaching under the descriptor lets asInterface recognise this object in-process.
            attachInterface(this, "com.huawei.hiai.visionkit.IRecognitionCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Standard Binder descriptor query, answered with the interface name.
                case INTERFACE_TRANSACTION: { // 1598968902
                    reply.writeString("com.huawei.hiai.visionkit.IRecognitionCallback");
                    return true;
                }
                case BASIC_TYPES_INX: {
                    // Rejects the call if the token at the head of data names another interface.
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionCallback");
                    int anInt = data.readInt();
                    long aLong = data.readLong();
                    boolean aBoolean = false;
                    // Any nonzero int is true, matching Proxy's 1 or 0 encoding.
                    if (data.readInt() != 0) {
                        aBoolean = true;
                    }
                    float aFloat = data.readFloat();
                    double aDouble = data.readDouble();
                    String aString = data.readString();
                    basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
                    reply.writeNoException();
                    return true;
                }
                case MESSAGE_SUCCESS_INX: {
                    // onSuccess carries no arguments; only the token is checked.
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionCallback");
                    onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case MESSAGE_WARNING_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionCallback");
                    // The code int is read after the token and passed through unchanged, for
                    // example a 7 written by Proxy reaches onMessage as 7.
                    int code2 = data.readInt();
                    onMessage(code2);
                    reply.writeNoException();
                    return true;
                }
                case MESSAGE_ERROR_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionCallback");
                    int code3 = data.readInt();
                    onError(code3);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the switch, including unknown ones, reach Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRecognitionCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Must match the Stub's descriptor, or enforceInterface rejects every call.
             */
            private static final String DESCRIPTOR = "com.huawei.hiai.visionkit.IRecognitionCallback";

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                // Each request parcel begins with the interface token that the Stub checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends data (consumed) and returns the reply, already checked for a remote exception.
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a blocking call that returns only after the remote method
                    // has finished.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the remote side recorded, before the reply is handed
                    // to the caller.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // The reply is recycled here only on failure, because on success ownership
                    // passes to the caller.
                    reply.recycle();
                    throw e;
                } finally {
                    // data is released on every path, including failures.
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
                call(BASIC_TYPES_INX, data).recycle();
            }

            public void onSuccess() throws RemoteException {
                Parcel data = start();
                // No value comes back, so the reply is discarded immediately.
                call(MESSAGE_SUCCESS_INX, data).recycle();
            }

            public void onMessage(int code) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                call(MESSAGE_WARNING_INX, data).recycle();
            }

            public void onError(int code) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                // Same one-int layout as onMessage; only the transaction code differs.
                call(MESSAGE_ERROR_INX, data).recycle();
            }
        }
    }
}
