/*
 * Declares a Binder service with two calls: one asks whether a named package has an update, and
 * one applies an update in a given mode. The Stub decodes transactions into these calls.
 * Transaction 1 carries an indicator binder and then a package name, which lets the service answer
 * later through the IUpgradeIndicator callback. Transaction 2 carries an int mode and then a
 * package name.
 */
package com.huawei.hiai.pdk.upgradestrategy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpgradeStrategy extends IInterface {
    void updateApp(int updateMode, String packageName) throws RemoteException;

    void checkAppUpdate(IUpgradeIndicator upgradeIndicator, String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IUpgradeStrategy {
        public Stub() {
            attachInterface(this, "com.huawei.hiai.pdk.upgradestrategy.IUpgradeStrategy");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    // Rejects a parcel written for another interface before any field is read.
                    data.enforceInterface("com.huawei.hiai.pdk.upgradestrategy.IUpgradeStrategy");
                    // Fields must be read in the order the sender wrote them, binder first and
                    // then the package name; asInterface yields null when no binder was sent.
                    IUpgradeIndicator indicator = IUpgradeIndicator.Stub.asInterface(data.readStrongBinder());
                    String pkgName = data.readString();
                    this.checkAppUpdate(indicator, pkgName);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.huawei.hiai.pdk.upgradestrategy.IUpgradeStrategy");
                    int updateMode = data.readInt();
                    String pkgName1 = data.readString();
                    this.updateApp(updateMode, pkgName1);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString("com.huawei.hiai.pdk.upgradestrategy.IUpgradeStrategy");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IUpgradeStrategy {
            private IBinder mRemote;

            public void updateApp(int updateMode, String packageName) throws RemoteException {
            }

            public void checkAppUpdate(IUpgradeIndicator indicator, String packageName) throws RemoteException {
            }

            public IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}
