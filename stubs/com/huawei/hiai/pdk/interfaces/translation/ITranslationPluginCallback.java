// Stands in for the vendor's AI service kit (HiAI) binder interface: the translation plugin callback. The AI service is not on
// this device, so there is no remote proxy: asInterface answers only a local object, else null.
package com.huawei.hiai.pdk.interfaces.translation;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hiai.translation.IDetectResponse;
import com.huawei.hiai.translation.ISupportResponse;
import com.huawei.hiai.translation.ITTSResponse;
import com.huawei.hiai.translation.ITranslationResponse;

public interface ITranslationPluginCallback extends IInterface {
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

    void onResult(Bundle data) throws RemoteException;

    /** Local implementation base. */
    abstract class Stub extends Binder implements ITranslationPluginCallback {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITranslationPluginCallback asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITranslationPluginCallback ? (ITranslationPluginCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
