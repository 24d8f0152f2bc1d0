/*
 * Hand-written Binder stub and proxy for a one-method callback that reports an attachment's status
 * code and progress. Stub.asInterface returns the local object when the binder lives in this
 * process, and otherwise wraps it in a Proxy. The Proxy writes the four arguments into a Parcel
 * and sends transaction 1 one-way. On the receiving side, Stub.onTransact reads them back in the
 * same order and calls loadAttachmentStatus, so the write and read orders must stay in step.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Attachment download progress and outcome, reported back to the caller (one-way). */
public interface IEmailServiceCallback extends IInterface {
    void loadAttachmentStatus(long messageId, long attachmentId, int statusCode, int progress)
            throws RemoteException;

    public abstract static class Stub extends Binder implements IEmailServiceCallback {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailServiceCallback";
        /**
         * Both sides use this code to identify the call, so the proxy and stub must agree on its
         * value.
         */
        static final int TRANSACTION_loadAttachmentStatus = 1;

        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface find this object
            // when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IEmailServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This returns non-null only when the Stub lives in this process, so in-process calls
            // skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailServiceCallback) {
                return (IEmailServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // This answers the standard descriptor query that Binder sends to learn which
                    // interface the object implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_loadAttachmentStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads run as messageId,
                    // attachmentId, statusCode, progress, matching the proxy's writes. No reply is
                    // written because the call is one-way.
                    loadAttachmentStatus(data.readLong(), data.readLong(), data.readInt(), data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEmailServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void loadAttachmentStatus(long messageId, long attachmentId, int statusCode,
                    int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(messageId);
                    data.writeLong(attachmentId);
                    data.writeInt(statusCode);
                    data.writeInt(progress);
                    // One-way: the caller does not wait for the service.
                    mRemote.transact(TRANSACTION_loadAttachmentStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The finally block recycles the parcel even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
