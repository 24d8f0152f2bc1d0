/*
 * Defines the Binder interface for resource packages. One call lists every package load result,
 * and another asks the service to load a list of packages for a business domain and report through
 * a callback. The Stub maps transaction code 19 to the query and 18 to the load. For each, it
 * checks the interface token first and writes a no-exception marker before any result.
 */
package com.huawei.hiai.pdk.aimodel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hiai.pdk.respackage.ILoadResPackageCallback;
import com.huawei.hiai.pdk.respackage.ResPackageLoadRequest;
import com.huawei.hiai.pdk.respackage.ResPackageLoadResult;

import java.util.List;

public interface IResPackageCore extends IInterface {
    List<ResPackageLoadResult> queryAllResPackage() throws RemoteException;

    void loadResPackage(List<ResPackageLoadRequest> resPackageList, String businessDomain, ILoadResPackageCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IResPackageCore {
        public Stub() {
            attachInterface(this, "com.huawei.hiai.pdk.aimodel.IResPackageCore");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 19) {
                data.enforceInterface("com.huawei.hiai.pdk.aimodel.IResPackageCore");
                List<ResPackageLoadResult> _result = queryAllResPackage();
                reply.writeNoException();
                // Results go back with writeTypedList, each ResPackageLoadResult written by its
                // own writeToParcel; a null list is sent as count -1.
                reply.writeTypedList(_result);
                return true;
            } else if (code == 18) {
                data.enforceInterface("com.huawei.hiai.pdk.aimodel.IResPackageCore");
                // Reads, in order, a typed list rebuilt through ResPackageLoadRequest.CREATOR, the
                // domain string and the callback binder; the sender must write them in the same
                // order.
                loadResPackage(data.createTypedArrayList(ResPackageLoadRequest.CREATOR), data.readString(), ILoadResPackageCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("com.huawei.hiai.pdk.aimodel.IResPackageCore");
                return true;
            }
        }

        private static class Proxy implements IResPackageCore {
            private IBinder mRemote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // com.huawei.hiai.pdk.aimodel.IResPackageCore
            public List<ResPackageLoadResult> queryAllResPackage() throws RemoteException {
                return null;
            }

            @Override // com.huawei.hiai.pdk.aimodel.IResPackageCore
            public void loadResPackage(List<ResPackageLoadRequest> resPackageList, String businessDomain, ILoadResPackageCallback cb) throws RemoteException {
            }
        }
    }
}
