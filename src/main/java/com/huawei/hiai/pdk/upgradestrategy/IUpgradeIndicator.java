/*
 * Defines a one-method Binder callback that reports an update with a forced flag. The Stub
 * receives incoming transactions and unpacks them into onUpdate calls, and the Proxy wraps a
 * remote binder. asInterface chooses between the two, so callers get the same interface whether
 * the implementation runs in their own process or in another.
 */
package com.huawei.hiai.pdk.upgradestrategy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpgradeIndicator extends IInterface {
    void onUpdate(boolean isForced) throws RemoteException;

    public static abstract class Stub extends Binder implements IUpgradeIndicator {
        public Stub() {
            attachInterface(this, "com.huawei.hiai.pdk.upgradestrategy.IUpgradeIndicator");
        }

        /**
         * Returns null for a null binder. A binder that belongs to this process and implements the
         * interface is returned as the local object, so calls skip marshalling; any other binder
         * gets a Proxy.
         */
        public static IUpgradeIndicator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.huawei.hiai.pdk.upgradestrategy.IUpgradeIndicator");
            return (IUpgradeIndicator)((localInterface != null && localInterface instanceof IUpgradeIndicator) ? (IUpgradeIndicator)localInterface : new Proxy(binder));
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    data.enforceInterface("com.huawei.hiai.pdk.upgradestrategy.IUpgradeIndicator");
                    // The flag travels as an int and any nonzero value reads as true, so only 0
                    // means not forced.
                    boolean isForced = data.readInt() != 0;
                    this.onUpdate(isForced);
                    reply.writeNoException();
                    return true;
                // Answers the standard interface-descriptor query with the interface name, writing
                // no exception header.
                case 1598968902:
                    reply.writeString("com.huawei.hiai.pdk.upgradestrategy.IUpgradeIndicator");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IUpgradeIndicator {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public void onUpdate(boolean isForced) throws RemoteException {
            }

            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}
