// Stands in for the vendor's AI service kit (HiAI) binder interface: one translation session. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.translation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITranslationInterface extends IInterface {
    void init(ITranslationCallback callback) throws RemoteException;

    void support(int type, ITranslationCallback callback) throws RemoteException;

    void detect(IDetectRequest request, ITranslationCallback callback) throws RemoteException;

    void translationText(ITranslationRequest request, ITranslationCallback callback) throws RemoteException;

    void startVoiceTranslation(String oriLanguage, String desLanguage, boolean isNeedAudio, ITranslationCallback callback) throws RemoteException;

    void writeAudio(byte[] data, ITranslationCallback callback) throws RemoteException;

    void stopTranslation(ITranslationCallback callback) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationInterface {
        private static final String DESCRIPTOR = "com.huawei.hiai.translation.ITranslationInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationInterface asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationInterface ? (ITranslationInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
