/*
 * Hand-written Binder stub and proxy for a device-policy service with seven calls. Every Proxy
 * method goes through call(). It writes the interface token, lets a lambda write the arguments,
 * transacts synchronously, and rethrows any exception the service reported. For the three boolean
 * methods it also reads one int result. Stub.onTransact reads the arguments in the same order,
 * dispatches the call, and writes the no-exception header, followed by 1 or 0 only for those
 * boolean methods. Nullable Parcelables travel as an int marker followed by their contents
 * (writeTyped/readTyped).
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.android.emailcommon.provider.Policy;

/** The device-policy service: whether policies are met, and applying them. */
public interface IPolicyService extends IInterface {
    boolean isActive(Policy policy) throws RemoteException;

    boolean isActiveEx(Bundle options) throws RemoteException;

    void setAccountHoldFlag(long accountId, boolean newState) throws RemoteException;

    void remoteWipe() throws RemoteException;

    void setAccountPolicy(long accountId, Policy policy, String password) throws RemoteException;

    void setAccountPolicyEx(long accountId, String password, Bundle policyBundle)
            throws RemoteException;

    boolean canDisableCamera() throws RemoteException;

    public abstract static class Stub extends Binder implements IPolicyService {
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IPolicyService";
        static final int TRANSACTION_isActive = 1;
        static final int TRANSACTION_isActiveEx = 2;
        static final int TRANSACTION_setAccountHoldFlag = 3;
        static final int TRANSACTION_remoteWipe = 4;
        static final int TRANSACTION_setAccountPolicy = 5;
        static final int TRANSACTION_setAccountPolicyEx = 6;
        /**
         * The range check in onTransact and its default branch rely on these codes running 1 to 7
         * without gaps, with canDisableCamera last.
         */
        static final int TRANSACTION_canDisableCamera = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPolicyService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPolicyService) {
                return (IPolicyService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static <T extends Parcelable> T readTyped(Parcel p, Parcelable.Creator<T> creator) {
            // A 0 marker means null, and the reader consumes nothing more. For example,
            // writeTyped(d, null) writes only 0, so readTyped returns null and the next read
            // starts right after the marker.
            return p.readInt() != 0 ? creator.createFromParcel(p) : null;
        }

        private static void writeTyped(Parcel p, Parcelable value) {
            if (value == null) {
                p.writeInt(0);
            } else {
                p.writeInt(1);
                // Flags of 0 request a plain write, with no return-value flag.
                value.writeToParcel(p, 0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside 1 to 7 is passed to Binder's default handling before the interface
            // token is checked.
            if (code < TRANSACTION_isActive || code > TRANSACTION_canDisableCamera) {
                return super.onTransact(code, data, reply, flags);
            }
            // This throws if the parcel does not start with the token that Proxy.call writes via
            // writeInterfaceToken.
            data.enforceInterface(DESCRIPTOR);
            // A result left null marks a void call, so nothing is written after the exception
            // header. For example, remoteWipe replies with the header alone.
            Boolean result = null;
            switch (code) {
                case TRANSACTION_isActive:
                    result = isActive(readTyped(data, Policy.CREATOR));
                    break;
                case TRANSACTION_isActiveEx:
                    result = isActiveEx(readTyped(data, Bundle.CREATOR));
                    break;
                case TRANSACTION_setAccountHoldFlag:
                    // A nonzero int means true, which matches the 1 or 0 the proxy writes.
                    setAccountHoldFlag(data.readLong(), data.readInt() != 0);
                    break;
                case TRANSACTION_remoteWipe:
                    remoteWipe();
                    break;
                case TRANSACTION_setAccountPolicy:
                    // The reads run as long, Policy, String, matching the proxy's write order for
                    // setAccountPolicy.
                    setAccountPolicy(data.readLong(), readTyped(data, Policy.CREATOR), data.readString());
                    break;
                case TRANSACTION_setAccountPolicyEx:
                    // Here the order is long, String, Bundle, which differs from setAccountPolicy
                    // but matches setAccountPolicyEx's proxy writes.
                    setAccountPolicyEx(data.readLong(), data.readString(), readTyped(data, Bundle.CREATOR));
                    break;
                default:
                    // Only code 7 (canDisableCamera) can reach this branch, because the range
                    // check already filtered out other codes.
                    result = canDisableCamera();
                    break;
            }
            // The header must come before the result, because the proxy calls readException before
            // it calls readInt.
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(result ? 1 : 0);
            }
            return true;
        }

        private static class Proxy implements IPolicyService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** A synchronous call; returns the int result when there is one, else 0. */
            private int call(int code, boolean hasResult, java.util.function.Consumer<Parcel> args)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.accept(data);
                    mRemote.transact(code, data, reply, 0);
                    // This consumes the exception header and rethrows any exception the service
                    // wrote in it.
                    reply.readException();
                    // hasResult must be true exactly when the stub writes a result int, which is
                    // the case for isActive, isActiveEx and canDisableCamera. A mismatch would
                    // read past the reply or leave data unread.
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    // Both parcels are recycled in the finally block, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isActive(Policy policy) throws RemoteException {
                // The stub writes 1 for true, so any nonzero reply counts as true.
                return call(TRANSACTION_isActive, true, d -> writeTyped(d, policy)) != 0;
            }

            @Override
            public boolean isActiveEx(Bundle options) throws RemoteException {
                return call(TRANSACTION_isActiveEx, true, d -> writeTyped(d, options)) != 0;
            }

            @Override
            public void setAccountHoldFlag(long accountId, boolean newState) throws RemoteException {
                call(TRANSACTION_setAccountHoldFlag, false, d -> {
                    d.writeLong(accountId);
                    d.writeInt(newState ? 1 : 0);
                });
            }

            @Override
            public void remoteWipe() throws RemoteException {
                // The empty lambda means only the interface token is sent.
                call(TRANSACTION_remoteWipe, false, d -> { });
            }

            @Override
            public void setAccountPolicy(long accountId, Policy policy, String password)
                    throws RemoteException {
                call(TRANSACTION_setAccountPolicy, false, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, policy);
                    d.writeString(password);
                });
            }

            @Override
            public void setAccountPolicyEx(long accountId, String password, Bundle policyBundle)
                    throws RemoteException {
                call(TRANSACTION_setAccountPolicyEx, false, d -> {
                    d.writeLong(accountId);
                    d.writeString(password);
                    writeTyped(d, policyBundle);
                });
            }

            @Override
            public boolean canDisableCamera() throws RemoteException {
                return call(TRANSACTION_canDisableCamera, true, d -> { }) != 0;
            }
        }
    }
}
