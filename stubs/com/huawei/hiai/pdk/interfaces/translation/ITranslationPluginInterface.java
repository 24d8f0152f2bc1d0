// Stands in for the vendor's AI service kit (HiAI) binder interface: one translation plugin session. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.pdk.interfaces.translation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.ITranslationRequest;

public interface ITranslationPluginInterface extends IInterface {
    void init(ITranslationPluginCallback callback) throws RemoteException;

    void support(int type, ITranslationPluginCallback callback) throws RemoteException;

    void detect(IDetectRequest request, ITranslationPluginCallback callback) throws RemoteException;

    void translationText(ITranslationRequest request, ITranslationPluginCallback callback) throws RemoteException;

    void startVoiceTranslation(String oriLanguage, String desLanguage, boolean isNeedAudio, ITranslationPluginCallback callback) throws RemoteException;

    void writeAudio(byte[] data, ITranslationPluginCallback callback) throws RemoteException;

    void stopTranslation(ITranslationPluginCallback callback) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationPluginInterface {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationPluginInterface asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationPluginInterface ? (ITranslationPluginInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
