/*
 * Binder callback through which a resource package load reports progress and a list of load
 * results across processes. Stub is the receiving side: onTransact checks the interface token,
 * reads the arguments in the order they were written and calls the abstract onResult or
 * onProgress. Proxy is the sending side: it writes the token and arguments into a Parcel and
 * transacts with the remote binder. asInterface returns the local object when it lives in the same
 * process and wraps any other binder in a Proxy, so both sides must share DESCRIPTOR and the
 * transaction codes.
 */
package com.huawei.hiai.pdk.respackage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 加载资源包的回调.
 */
public interface ILoadResPackageCallback extends IInterface {
    /**
     * 返回调用结果.
     *
     * @param resultCode 返回码
     * @param result 资源包加载结果
     * @throws RemoteException 远端异常
     */
    void onResult(int resultCode, List<ResPackageLoadResult> result) throws RemoteException;

    /**
     * 返回调用进度.
     *
     * @param progress 进度
     * @throws RemoteException 远端异常
     */
    void onProgress(int progress) throws RemoteException;

    /**
     * ResPackageCallback的stub类，用来Server在接收到Client的请求后，返回结果处理的类.
     */
    abstract class Stub extends Binder implements ILoadResPackageCallback {
        /**
         * Interface token that Proxy writes first and enforceInterface checks in onTransact; a
         * token that differs makes the receiving call throw instead of dispatching.
         */
        private static final String DESCRIPTOR = "com.example.pdkdemo.ILoadResPackageCallback";

        /**
         * Transaction codes shared by Proxy and Stub: onResult is FIRST_CALL_TRANSACTION and
         * onProgress the next code, so both sides must number them the same way.
         */
        static final int TRANSACTION_onResult = Binder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_onProgress = Binder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Construct the stub at attach it to the interface.
         * Construct a Stub object.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so callers in the same process call it directly without parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an  callback interface,
         * generating a proxy if needed.
         * 将服务端的binder对象转换成客户端所需的类型（AIDL接口类型），提供了判断是否为同一个进程的逻辑
         *
         * @param obj obj
         * @return ILoadResPackageCallback interface.
         */
        public static ILoadResPackageCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj lives in this process and was attached with the same
            // descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILoadResPackageCallback))) {
                return ((ILoadResPackageCallback) iin);
            }
            return new ILoadResPackageCallback.Stub.Proxy(obj);
        }

        /**
         * For binder casting.
         *
         * @return IBinder
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // The token must be read before the arguments because Proxy writes it first.
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    // Reads the list written by writeTypedList; a null list sent by the proxy
                    // arrives as null.
                    List<ResPackageLoadResult> results = data.createTypedArrayList(ResPackageLoadResult.CREATOR);
                    this.onResult(resultCode, results);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int progress = data.readInt();
                    this.onProgress(progress);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILoadResPackageCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(int resultCode, List<ResPackageLoadResult> result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeTypedList(result);
                    // Flags 0 make this a blocking two-way call; readException then rethrows any
                    // exception the remote side wrote in place of writeNoException.
                    mRemote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(progress);
                    mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
