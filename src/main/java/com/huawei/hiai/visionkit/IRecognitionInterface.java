/*
 * Marshals the seven calls of a remote service across a binder. Stub reads each call's fields from
 * the incoming parcel and invokes the abstract method. Proxy writes the same fields in the same
 * order and sends them synchronously. Callback and listener arguments travel as binders and are
 * rebuilt on the receiving side with the asInterface of IRecognitionCallback,
 * IShowProgressListener or IGalleryCallback. A null callback stays null. Nullable Parcelables are
 * preceded by a presence flag. checkServerVersion is the only call that returns a value, which is
 * written into the reply after the no-exception marker.
 */
package com.huawei.hiai.visionkit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface IRecognitionInterface extends IInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    void recognitionQrCodeFromBitmap(Bitmap bitmap, Rect rect, boolean bl, IRecognitionCallback callback) throws RemoteException;

    void recognitionQrCodeFromByte(byte[] bytes, int width, int height, Rect rect, IRecognitionCallback callback) throws RemoteException;

    void setShowProgressListener(IShowProgressListener listener) throws RemoteException;

    void setGalleryParameters(ResultReceiver receiver, int iReturnMode, int iMinSelects, int iMaxSelects,
                              boolean showVideo, boolean showCamera, IGalleryCallback callback) throws RemoteException;


    void showResult() throws RemoteException;

    boolean checkServerVersion(int version) throws RemoteException;

    public abstract static class Stub extends Binder implements IRecognitionInterface {
        /**
         * Codes 1 to 7 tie each method to its transaction. Stub's switch and Proxy's calls must
         * use the same value for each method.
         */
        private static final int BASIC_TYPES_INX = 1;
        private static final int RECOGNITION_QR_CODE_FROM_BITMAP_INX = 2;
        private static final int RECOGNITION_QR_CODE_FROM_BYTES_INX = 3;
        private static final int SET_SHOW_PROGRESSLISTENER_INX = 4;
        private static final int SET_GALLERY_PARAMETERS_INX = 5;
        private static final int SHOW_RESULT_INX = 6;
        private static final int CHECK_SERVER_VERSION_INX = 7;

        public Stub() {
            attachInterface(this, "com.huawei.hiai.visionkit.IRecognitionInterface");
        }

        /**
         * Unlike the callback interfaces, this checks only instanceof, which is also false for
         * null. A local implementation is returned directly and anything else becomes a Proxy.
         */
        public static IRecognitionInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
            if (iin instanceof IRecognitionInterface) {
                return (IRecognitionInterface) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            IRecognitionCallback callback;
            switch (code) {
                // Standard Binder descriptor query, answered with the interface name.
                case INTERFACE_TRANSACTION: { // 1598968902
                    reply.writeString("com.huawei.hiai.visionkit.IRecognitionInterface");
                    return true;
                }
                case BASIC_TYPES_INX: {
                    // Every case checks the interface token first, so a parcel written for another
                    // interface is rejected before any argument is read.
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
                    int anInt = data.readInt();
                    long aLong = data.readLong();
                    boolean aBoolean = false;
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
                case RECOGNITION_QR_CODE_FROM_BITMAP_INX: {
                    Bitmap bitmap;
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
                    // Layout: flag and Bitmap, flag and Rect, boolean as int, then callback
                    // binder. This is the exact order Proxy's recognitionQrCodeFromBitmap writes.
                    if (data.readInt() != 0) {
                        bitmap = Bitmap.CREATOR.createFromParcel(data);
                    } else {
                        bitmap = null;
                    }
                    Rect rect = null;
                    if (data.readInt() != 0) {
                        rect = Rect.CREATOR.createFromParcel(data);
                    }
                    boolean readBoolean = data.readInt() != 0;
                    // The callback binder is wrapped with IRecognitionCallback's asInterface, so
                    // replies from this method reach the caller through its Proxy or, in-process,
                    // directly.
                    callback = IRecognitionCallback.Stub.asInterface(data.readStrongBinder());
                    recognitionQrCodeFromBitmap(bitmap, rect, readBoolean, callback);

                    reply.writeNoException();
                    return true;
                }
                case RECOGNITION_QR_CODE_FROM_BYTES_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");

                    // Layout: byte array, width, height, flag and Rect, callback binder.
                    // createByteArray reads the length prefix that writeByteArray wrote and gives
                    // null for a null array.
                    byte[] byteArray = data.createByteArray();
                    int readInt = data.readInt();
                    int readInt2 = data.readInt();

                    Rect rect2;
                    if (data.readInt() != 0) {
                        rect2 = Rect.CREATOR.createFromParcel(data);
                    } else {
                        rect2 = null;
                    }
                    recognitionQrCodeFromByte(byteArray, readInt, readInt2, rect2, IRecognitionCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case SET_SHOW_PROGRESSLISTENER_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
                    // The listener binder is rebuilt as an IShowProgressListener. A null binder
                    // becomes a null listener.
                    IShowProgressListener localInterface = IShowProgressListener.Stub.asInterface(data.readStrongBinder());
                    setShowProgressListener(localInterface);
                    reply.writeNoException();
                    return true;
                }
                case SET_GALLERY_PARAMETERS_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
                    ResultReceiver receiver2 = null;
                    // Layout: flag and ResultReceiver, three ints, two booleans as ints, then the
                    // gallery callback binder. For example, a null receiver is sent as a single 0
                    // flag and read back as null.
                    if (data.readInt() != 0) {
                        receiver2 = ResultReceiver.CREATOR.createFromParcel(data);
                    }
                    int anInt2 = data.readInt();
                    int anInt3 = data.readInt();
                    int anInt4 = data.readInt();

                    boolean readBoolean2 = data.readInt() != 0;
                    boolean readBoolean3 = data.readInt() != 0;
                    IGalleryCallback localInterface4 = IGalleryCallback.Stub.asInterface(data.readStrongBinder());
                    setGalleryParameters(receiver2, anInt2, anInt3, anInt4, readBoolean2, readBoolean3, localInterface4);
                    reply.writeNoException();
                    return true;
                }
                case SHOW_RESULT_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
                    // No arguments beyond the token.
                    showResult();
                    reply.writeNoException();
                    return true;
                }
                case CHECK_SERVER_VERSION_INX: {
                    data.enforceInterface("com.huawei.hiai.visionkit.IRecognitionInterface");
                    // The boolean result is encoded as 1 or 0. writeNoException must precede it,
                    // because Proxy reads the exception header before the int.
                    int anInt5 = checkServerVersion(data.readInt()) ? 1 : 0;
                    reply.writeNoException();
                    reply.writeInt(anInt5);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRecognitionInterface {
            private IBinder mRemote;

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Written as the interface token on every request and must match the Stub's
             * descriptor.
             */
            private static final String DESCRIPTOR = "com.huawei.hiai.visionkit.IRecognitionInterface";

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                // Every request parcel starts with the token the Stub enforces.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends data (consumed) and returns the reply, already checked for a remote exception.
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make every method here block until the remote implementation
                    // returns.
                    mRemote.transact(code, data, reply, 0);
                    // Remote exceptions are rethrown before any result is read, so
                    // checkServerVersion only reads its int from a successful reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // Only a failed call recycles the reply here; a successful reply belongs to
                    // the caller.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is always released, whether or not the call succeeded.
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

            public void recognitionQrCodeFromBitmap(Bitmap bitmap, Rect rect, boolean bl, IRecognitionCallback callback) throws RemoteException {
                Parcel data = start();
                // Presence flag before each Parcelable. A null bitmap or rect writes only 0, which
                // the Stub turns back into null.
                if (bitmap != null) {
                    data.writeInt(1);
                    bitmap.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                if (rect != null) {
                    data.writeInt(1);
                    rect.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeInt(bl ? 1 : 0);
                // Sends the callback's binder so the remote side can call back into it. A null
                // callback is sent as a null binder.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(RECOGNITION_QR_CODE_FROM_BITMAP_INX, data).recycle();
            }

            public void recognitionQrCodeFromByte(byte[] bytes, int width, int height, Rect rect, IRecognitionCallback callback) throws RemoteException {
                Parcel data = start();
                // Writes the array with a length prefix, so the Stub's createByteArray can read it
                // without a separate size.
                data.writeByteArray(bytes);
                data.writeInt(width);
                data.writeInt(height);
                if (rect != null) {
                    data.writeInt(1);
                    rect.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(RECOGNITION_QR_CODE_FROM_BYTES_INX, data).recycle();
            }

            public void setShowProgressListener(IShowProgressListener listener) throws RemoteException {
                Parcel data = start();
                // A null listener is sent as a null binder and arrives as a null listener.
                data.writeStrongBinder(listener == null ? null : listener.asBinder());
                call(SET_SHOW_PROGRESSLISTENER_INX, data).recycle();
            }

            public void setGalleryParameters(ResultReceiver receiver, int iReturnMode, int iMinSelects, int iMaxSelects,
                    boolean showVideo, boolean showCamera, IGalleryCallback callback) throws RemoteException {
                Parcel data = start();
                // Flag 1 plus the receiver, or 0 alone for null. The ints and booleans follow in
                // the order the Stub reads them.
                if (receiver != null) {
                    data.writeInt(1);
                    receiver.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeInt(iReturnMode);
                data.writeInt(iMinSelects);
                data.writeInt(iMaxSelects);
                data.writeInt(showVideo ? 1 : 0);
                data.writeInt(showCamera ? 1 : 0);
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(SET_GALLERY_PARAMETERS_INX, data).recycle();
            }

            public void showResult() throws RemoteException {
                Parcel data = start();
                // The request carries only the interface token.
                call(SHOW_RESULT_INX, data).recycle();
            }

            public boolean checkServerVersion(int version) throws RemoteException {
                Parcel data = start();
                data.writeInt(version);
                // The reply is kept, not recycled, because the result int still has to be read
                // from it.
                Parcel reply = call(CHECK_SERVER_VERSION_INX, data);
                // Any nonzero int is true; the Stub writes 1 or 0.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }
        }
    }
}
