// Stands in for the vendor's AI service kit (HiAI) binder interface: one translation plugin session (version 2). The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.translation2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.ITranslationRequest;

public interface ITranslationPluginInterfaceV2 extends IInterface {
    void init(ITranslationPluginCallbackV2 callback) throws RemoteException;

    void support(int type, ITranslationPluginCallbackV2 callback) throws RemoteException;

    void detect(IDetectRequest request, ITranslationPluginCallbackV2 callback) throws RemoteException;

    void translationText(ITranslationRequest request, ITranslationPluginCallbackV2 callback) throws RemoteException;

    void startVoiceTranslation(String oriLanguage, String desLanguage, boolean isNeedAudio, ITranslationPluginCallbackV2 callback) throws RemoteException;

    void writeAudio(byte[] data, ITranslationPluginCallbackV2 callback) throws RemoteException;

    void stopTranslation(ITranslationPluginCallbackV2 callback) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationPluginInterfaceV2 {
        private static final String DESCRIPTOR = "com.huawei.hiai.translation2.ITranslationPluginInterfaceV2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationPluginInterfaceV2 asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationPluginInterfaceV2 ? (ITranslationPluginInterfaceV2) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
