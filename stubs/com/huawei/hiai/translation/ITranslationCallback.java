// Stands in for the vendor's AI service kit (HiAI) binder interface: the translation callback. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.translation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITranslationCallback extends IInterface {
    void onTextTranslationResult(ITranslationResponse response) throws RemoteException;

    void onVoiceTranslationResult(ITranslationResponse response) throws RemoteException;

    void onDetect(IDetectResponse response) throws RemoteException;

    void onSupport(ISupportResponse response) throws RemoteException;

    void onVoiceGet(ITTSResponse response) throws RemoteException;

    void onTTSStart(int sampleRate) throws RemoteException;

    void onTTSFrame(byte[] data) throws RemoteException;

    void onTTSEnd() throws RemoteException;

    void onTranslationState(int state) throws RemoteException;

    void onInit() throws RemoteException;

    void onUnInit(int errorCode) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationCallback {
        private static final String DESCRIPTOR = "com.huawei.hiai.translation.ITranslationCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationCallback ? (ITranslationCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
