/*
 * Carries a three-method listener across a binder. Stub turns incoming transactions into calls on
 * onShowProgress, onHideProgress and basicTypes. Proxy turns those calls into synchronous
 * transactions on a remote binder. asInterface returns the local Stub for an in-process binder and
 * a Proxy otherwise. Apart from basicTypes, the calls carry nothing but the interface token, so
 * each transaction code alone determines which method runs.
 */
package com.huawei.hiai.visionkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShowProgressListener extends IInterface {
    void onShowProgress() throws RemoteException;

    void onHideProgress() throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;


    public abstract static class Stub extends Binder implements IShowProgressListener {
        /**
         * Transaction codes 1 to 3 must be the same in Stub's switch and Proxy's calls, or show
         * and hide would be swapped or lost.
         */
        private static final int BASIC_TYPES_INX = 1;
        private static final int SHOW_PROGRESS_INX = 2;
        private static final int HIDE_PROGRESS_INX = 3;

        /**
         * Returns null for a null binder, the local Stub when it is registered in this process,
         * and otherwise a Proxy.
         */
        public static IShowProgressListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.huawei.hiai.visionkit.IShowProgressListener");
            if ((iInterface != null) && (iInterface instanceof IShowProgressListener)) {
                return (IShowProgressListener) iInterface;
            }
            return new Proxy(iBinder);
        }

        public Stub() {
            // Attaching under the descriptor lets asInterface return this object directly
            // in-process.
            attachInterface(this, "com.huawei.hiai.visionkit.IShowProgressListener");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Standard Binder descriptor query, answered with the interface name.
                case INTERFACE_TRANSACTION: { // 1598968902
                    reply.writeString("com.huawei.hiai.visionkit.IShowProgressListener");
                    return true;
                }
                case BASIC_TYPES_INX: {
                    // Rejects parcels whose token names another interface.
                    data.enforceInterface("com.huawei.hiai.visionkit.IShowProgressListener");
                    int anInt = data.readInt();
                    long aLong = data.readLong();
                    boolean aBoolean = false;
                    // Nonzero reads as true, matching Proxy's 1 or 0.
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
                case SHOW_PROGRESS_INX: {
                    // Show and hide carry no arguments; after the token check they simply invoke
                    // the method.
                    data.enforceInterface("com.huawei.hiai.visionkit.IShowProgressListener");
                    onShowProgress();
                    reply.writeNoException();
                    return true;
                }
                case HIDE_PROGRESS_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IShowProgressListener");
                    onHideProgress();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, including unknown ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShowProgressListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Must match the Stub's descriptor for enforceInterface to accept the calls.
             */
            private static final String DESCRIPTOR = "com.huawei.hiai.visionkit.IShowProgressListener";

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                // Every request starts with this token.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends data (consumed) and returns the reply, already checked for a remote exception.
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call block until the listener has run.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the listener side recorded before the reply is
                    // returned.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is freed here; on success the caller recycles it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is freed on every path.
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

            public void onShowProgress() throws RemoteException {
                Parcel data = start();
                // Neither show nor hide returns a value, so the reply is recycled at once.
                call(SHOW_PROGRESS_INX, data).recycle();
            }

            public void onHideProgress() throws RemoteException {
                Parcel data = start();
                call(HIDE_PROGRESS_INX, data).recycle();
            }
        }
    }
}
