/*
 * Defines the Binder interface for a model service: connecting, looking up model paths or bytes by
 * origin id, listing models by business domain, querying and loading models by name, subscribing
 * to updates and reading resource versions. The Stub subclass receives transactions and dispatches
 * each numeric code to the matching abstract method. It reads arguments from the data parcel in a
 * fixed order and writes a no-exception marker followed by any result to the reply. Codes,
 * argument order and result encoding form a wire contract that a calling side must match exactly.
 */
package com.huawei.hiai.pdk.aimodel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hiai.pdk.aimodel.oucmodel.ILoadModelCallback;
import com.huawei.hiai.pdk.aimodel.oucmodel.ModelQueryResult;

import java.util.List;

public interface IModelCore extends IInterface {
    boolean isConnect() throws RemoteException;

    void connect() throws RemoteException;

    String requestModelPath(long originId) throws RemoteException;

    byte[] requestModelBytes(long originId) throws RemoteException;

    List<AiModelBean> requestModelsByBusiDomain(String busiDomain) throws RemoteException;

    List<AiModelBean> requestEncryptedModelsByBusiDomain(String busiDomain) throws RemoteException;

    boolean isSupportModelManagement() throws RemoteException;

    String requestEncryptedModelPath(long originId) throws RemoteException;

    List<ModelQueryResult> queryModel(List<String> modelNames) throws RemoteException;

    void loadModel(List<String> modelNames, String businessDomain, ILoadModelCallback cb) throws RemoteException;

    boolean subscribeModel(String busiDomain) throws RemoteException;

    boolean unSubscribeModel(String busiDomain) throws RemoteException;

    boolean insertResourceInformation(String resourcesName) throws RemoteException;

    void subscribeModel(ModelUpInfo modelUpInfo, IRecordObserverCallback recordObserverCallback) throws RemoteException;

    void unsubscribeModel(ModelUpInfo modelUpInfo) throws RemoteException;

    long getResourceVersionCode(String resourcesName) throws RemoteException;

    boolean syncModel(String componentId, long sysVersion) throws RemoteException;

    /**
     * Server-side base: a service subclasses Stub and implements the methods; the constructor
     * registers this object under the interface descriptor so a same-process queryLocalInterface
     * lookup finds it.
     */
    abstract class Stub extends Binder implements IModelCore {
        public Stub() {
            attachInterface(this, "com.huawei.hiai.pdk.aimodel.IModelCore");
        }

        /**
         * Called by the Binder framework for each incoming call. Every handled case first runs
         * enforceInterface, which throws SecurityException when the caller's interface token
         * differs from the descriptor, then calls the method and returns true.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            String descriptor = "com.huawei.hiai.pdk.aimodel.IModelCore";
            // 1598968902 is the platform's interface-descriptor query
            // (IBinder.INTERFACE_TRANSACTION); the else branch answers it with the descriptor
            // string and no token check.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        data.enforceInterface(descriptor);
                        _result = isConnect();
                        reply.writeNoException();
                        // Booleans go out as an int, 1 for true and 0 for false, after the
                        // no-exception marker that the caller reads first.
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 2:
                        data.enforceInterface(descriptor);
                        connect();
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(descriptor);
                        _result = insertResourceInformation(data.readString());
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 4:
                        data.enforceInterface(descriptor);
                        // A leading int flags presence: 0 yields a null ModelUpInfo, any other
                        // value makes the CREATOR read the object that follows. The callback
                        // binder comes after the object, so the sender must write them in that
                        // order.
                        ModelUpInfo modelUpInfo = data.readInt() != 0 ? ModelUpInfo.CREATOR.createFromParcel(data) : null;
                        // asInterface returns null when no binder was sent, so the implementation
                        // may receive a null observer.
                        subscribeModel(modelUpInfo, IRecordObserverCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(descriptor);
                        // Same presence flag as code 4; this void overload unsubscribes by
                        // ModelUpInfo, unlike code 17, which takes a domain string.
                        unsubscribeModel(data.readInt() != 0 ? ModelUpInfo.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(descriptor);
                        long versionCode = getResourceVersionCode(data.readString());
                        reply.writeNoException();
                        reply.writeLong(versionCode);
                        return true;
                    case 7:
                        data.enforceInterface(descriptor);
                        // The origin id arrives as a primitive long; a null path from the
                        // implementation is written as a null string.
                        String modelPath = requestModelPath(data.readLong());
                        reply.writeNoException();
                        reply.writeString(modelPath);
                        return true;
                    case 8:
                        data.enforceInterface(descriptor);
                        byte[] modelBytes = requestModelBytes(data.readLong());
                        reply.writeNoException();
                        // writeByteArray records the length before the bytes and marks a null
                        // array with -1, so a missing result can travel as null.
                        reply.writeByteArray(modelBytes);
                        return true;
                    case 9:
                        data.enforceInterface(descriptor);
                        List<AiModelBean> models = requestModelsByBusiDomain(data.readString());
                        reply.writeNoException();
                        // writeTypedList writes the count, then each AiModelBean through its own
                        // writeToParcel without class names, so the reader must rebuild them with
                        // AiModelBean.CREATOR; a null list is sent as count -1.
                        reply.writeTypedList(models);
                        return true;
                    case 10:
                        data.enforceInterface(descriptor);
                        // Arguments are read in declaration order: the component id string, then
                        // the system version long.
                        _result = syncModel(data.readString(), data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 11:
                        data.enforceInterface(descriptor);
                        _result = isSupportModelManagement();
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 12:
                        data.enforceInterface(descriptor);
                        String encryptedModelPath = requestEncryptedModelPath(data.readLong());
                        reply.writeNoException();
                        reply.writeString(encryptedModelPath);
                        return true;
                    case 13:
                        data.enforceInterface(descriptor);
                        // Returns the same AiModelBean layout as code 9, so readers of either list
                        // use one CREATOR.
                        List<AiModelBean> encryptedModels = requestEncryptedModelsByBusiDomain(data.readString());
                        reply.writeNoException();
                        reply.writeTypedList(encryptedModels);
                        return true;
                    case 14:
                        data.enforceInterface(descriptor);
                        // createStringArrayList builds a new list from the parcel and gives null
                        // when the sender wrote a null list.
                        List<ModelQueryResult> queryResults = queryModel(data.createStringArrayList());
                        reply.writeNoException();
                        reply.writeTypedList(queryResults);
                        return true;
                    case 15:
                        data.enforceInterface(descriptor);
                        // Three arguments are read in order: the model name list, the business
                        // domain string and the callback binder. The reply holds only the
                        // no-exception marker.
                        loadModel(data.createStringArrayList(), data.readString(), ILoadModelCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 16:
                        data.enforceInterface(descriptor);
                        // Code 16 selects the string overload of subscribeModel, which returns a
                        // success flag, while code 4 selects the void overload taking a
                        // ModelUpInfo and an observer.
                        _result = subscribeModel(data.readString());
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    case 17:
                        data.enforceInterface(descriptor);
                        _result = unSubscribeModel(data.readString());
                        reply.writeNoException();
                        reply.writeInt(_result ? 1 : 0);
                        return true;
                    default:
                        // Unknown codes go to Binder.onTransact, which handles framework codes and
                        // returns false for the rest.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(descriptor);
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IModelCore {
            private IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            public boolean isConnect() throws RemoteException {
                return false;
            }

            public void connect() throws RemoteException {
            }

            public String requestModelPath(long originId) throws RemoteException {
                return null;
            }

            public byte[] requestModelBytes(long originId) throws RemoteException {
                return null;
            }

            public List<AiModelBean> requestModelsByBusiDomain(String busiDomain) throws RemoteException {
                return null;
            }

            public List<AiModelBean> requestEncryptedModelsByBusiDomain(String busiDomain) throws RemoteException {
                return null;
            }

            public boolean isSupportModelManagement() throws RemoteException {
                return false;
            }

            public String requestEncryptedModelPath(long originId) throws RemoteException {
                return null;
            }

            public List<ModelQueryResult> queryModel(List<String> modelNames) throws RemoteException {
                return null;
            }

            public void loadModel(List<String> modelNames, String businessDomain, ILoadModelCallback cb) throws RemoteException {
            }

            public boolean subscribeModel(String busiDomain) throws RemoteException {
                return false;
            }

            public boolean unSubscribeModel(String busiDomain) throws RemoteException {
                return false;
            }

            public boolean insertResourceInformation(String resourcesName) throws RemoteException {
                return false;
            }

            public void subscribeModel(ModelUpInfo modelUpInfo, IRecordObserverCallback recordObserverCallback) throws RemoteException {
            }

            public void unsubscribeModel(ModelUpInfo modelUpInfo) throws RemoteException {
            }

            public long getResourceVersionCode(String resourcesName) throws RemoteException {
                return 0;
            }

            public boolean syncModel(String componentId, long sysVersion) throws RemoteException {
                return false;
            }
        }
    }
}
