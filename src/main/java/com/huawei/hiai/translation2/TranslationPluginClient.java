/*
 * Adapts a remote translation plugin to the TranslationPluginClientBase API. Each request method
 * forwards to the ITranslationPluginInterface given to the constructor and always passes the
 * single TranslationPluginCallback binder this client owns. Replies come back on that binder,
 * whose methods post a Message whose what code the base class's CallbackTypeEnum maps to a handle
 * method, so user callbacks run on the base Handler's thread rather than the binder thread. A
 * RemoteException from the plugin is logged and swallowed, so callers learn of failures only
 * through callbacks. After destroy both the plugin reference and the callback are null, which
 * turns every later request into a no-op.
 */
package com.huawei.hiai.translation2;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginCallback;
import com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginInterface;
import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.IDetectResponse;
import com.huawei.hiai.translation.ISupportResponse;
import com.huawei.hiai.translation.ITTSResponse;
import com.huawei.hiai.translation.ITranslationRequest;
import com.huawei.hiai.translation.ITranslationResponse;
import com.huawei.hiai.translation.InitCallback;

/**
 * 提供一个操作TranslationPluginInterface的实例的代理
 */
public class TranslationPluginClient extends TranslationPluginClientBase {
    private static final String TAG = "TranslationPluginClient";
    /**
     * Null after destroy, or from the start when the constructor is given null; every request
     * method checks it first and does nothing when it is null.
     */
    private ITranslationPluginInterface mTranslationPluginInterface;
    /**
     * One binder stub per client, reused for every plugin call so that all replies for this client
     * take the same message path.
     */
    private ITranslationPluginCallback mCallback = new TranslationPluginCallback();

    /**
     * constructor
     *
     * @param translationPluginInterface 插件
     */
    public TranslationPluginClient(ITranslationPluginInterface translationPluginInterface) {
        this.mTranslationPluginInterface = translationPluginInterface;
    }

    @Override
    public void init(InitCallback callback) {
        // The base stores the InitCallback before the plugin is asked to init, so the onInit reply
        // (message 5) already finds the callback set when it is handled.
        super.init(callback);
        Log.d(TAG, "init.");
        if (mTranslationPluginInterface != null) {
            try {
                mTranslationPluginInterface.init(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "init remote exception.");
            }
        }
    }

    @Override
    public void destroy() {
        // Base shutdown runs first, then both fields are cleared so later requests fall through
        // their null checks; messages already posted to the handler are still delivered, because
        // the callbacks and the Handler stay in place.
        super.destroy();
        mCallback = null;
        mTranslationPluginInterface = null;
    }

    @Override
    public void support(int type) {
        Log.d(TAG, "support.");
        if (mTranslationPluginInterface != null) {
            try {
                // The int type is passed through unchanged; the answer comes back later as
                // onSupport, which becomes message 3 and reaches SupportCallback.
                mTranslationPluginInterface.support(type, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "support remote exception.");
            }
        }
    }

    @Override
    public void detect(IDetectRequest request) {
        Log.d(TAG, "detect.");
        if (mTranslationPluginInterface != null) {
            try {
                // The result arrives asynchronously through onDetect, posted as message 2 and
                // delivered to DetectCallback.
                mTranslationPluginInterface.detect(request, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "detect remote exception.");
            }
        }
    }

    @Override
    public void translate(ITranslationRequest request) {
        Log.d(TAG, "translate ITranslationRequest.");
        if (mTranslationPluginInterface != null) {
            try {
                // Text requests go to translationText; the response returns through
                // onTextTranslationResult as message 0 and reaches TextCallback.
                mTranslationPluginInterface.translationText(request, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "detect remote exception.");
            }
        }
    }

    @Override
    public void startTranslation(String oriLanguage, String desLanguage, boolean isNeedAudio) {
        Log.d(TAG, "startTranslation");
        if (mTranslationPluginInterface != null) {
            try {
                // Opens a voice session: state changes come back as onTranslationState (message
                // 10, with the state in arg1) and results as onVoiceTranslationResult (message 1).
                mTranslationPluginInterface.startVoiceTranslation(oriLanguage, desLanguage, isNeedAudio, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "startTranslation remote exceptino.");
            }
        }
    }

    @Override
    public void stopTranslation() {
        Log.d(TAG, "stopTranslation");
        if (mTranslationPluginInterface != null) {
            try {
                // The same callback is handed over here, so the last results of the session still
                // come back through this client.
                mTranslationPluginInterface.stopTranslation(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "stopTranslation remote exception.");
            }
        }
    }

    @Override
    public void writeAudio(byte[] data) {
        // Chunks larger than 1280 bytes are rejected locally. For example, a 1281-byte buffer
        // never reaches the plugin; instead an error response created with code 104 is delivered
        // through the callback as if it were a voice result, and ends up at VoiceCallback via
        // message 1. Null or short buffers pass this check and are forwarded as they are.
        if (data != null && data.length > 1280) {
            try {
                // mCallback is null after destroy, in which case an oversized chunk is dropped
                // with no notification.
                if (mCallback != null) {
                    // Calling the local stub directly still goes through getHandler, so the error
                    // is delivered asynchronously and not before writeAudio returns.
                    mCallback.onVoiceTranslationResult(ITranslationResponse.createError(104));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "writeAudio onViocetranslationResult remote excepiton.");
            }
            return;
        }
        if (mTranslationPluginInterface != null) {
            try {
                mTranslationPluginInterface.writeAudio(data, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "writeAudio remote exception.");
            }
        }
    }

    /**
     * Binder-side receiver: each method only logs and posts a Message to the base Handler, with
     * the payload in obj or an int in arg1, so nothing user-facing runs on the binder thread. The
     * what codes must stay in step with the mType values in CallbackTypeEnum; a code with no
     * matching constant is dropped there.
     */
    private class TranslationPluginCallback extends ITranslationPluginCallback.Stub {
        @Override
        public void onTextTranslationResult(ITranslationResponse resultResponse) throws RemoteException {
            Log.d(TAG, "onTextTranslationResult");
            getHandler().obtainMessage(0, resultResponse).sendToTarget();
        }

        @Override
        public void onVoiceTranslationResult(ITranslationResponse resultResponse) throws RemoteException {
            Log.d(TAG, "onVoiceTranslationResult");
            getHandler().obtainMessage(1, resultResponse).sendToTarget();
        }

        @Override
        public void onDetect(IDetectResponse detectResponse) throws RemoteException {
            Log.d(TAG, "onDetect");
            getHandler().obtainMessage(2, detectResponse).sendToTarget();
        }

        @Override
        public void onSupport(ISupportResponse supportResponse) throws RemoteException {
            Log.d(TAG, "onSupport");
            getHandler().obtainMessage(3, supportResponse).sendToTarget();
        }

        @Override
        public void onVoiceGet(ITTSResponse ttsResponse) throws RemoteException {
            Log.d(TAG, "onVoiceGet");
            getHandler().obtainMessage(4, ttsResponse).sendToTarget();
        }

        @Override
        public void onTTSStart(int sampleRate) throws RemoteException {
            Log.d(TAG, "onTTSStart");
            // The sample rate travels in arg1 because TTS_START reads the int result argument, not
            // obj.
            getHandler().obtainMessage(7, sampleRate, 0).sendToTarget();
        }

        @Override
        public void onTTSFrame(byte[] data) throws RemoteException {
            Log.d(TAG, "onTTSFrame");
            getHandler().obtainMessage(8, data).sendToTarget();
        }

        @Override
        public void onTTSEnd() throws RemoteException {
            Log.d(TAG, "onTTSEnd");
            // No payload is sent; TTS_END ignores both obj and arg1.
            getHandler().obtainMessage(9).sendToTarget();
        }

        @Override
        public void onTranslationState(int state) throws RemoteException {
            Log.d(TAG, "onTranslationState");
            getHandler().obtainMessage(10, state, 0).sendToTarget();
        }

        @Override
        public void onInit() throws RemoteException {
            Log.d(TAG, "onInit");
            getHandler().obtainMessage(5).sendToTarget();
        }

        @Override
        public void onUnInit(int errCode) throws RemoteException {
            Log.d(TAG, "onUnInit");
            // errCode goes in arg1, which UN_INIT_BACK hands to InitCallback.onUnInit.
            getHandler().obtainMessage(6, errCode, 0).sendToTarget();
        }

        @Override
        public void onResult(Bundle data) throws RemoteException {
            Log.d(TAG, "onResult.");
            // Generic Bundle result: handleResult in the base reads its request_type entry to
            // decide which callback gets the parsed JSON.
            getHandler().obtainMessage(11, data).sendToTarget();
        }
    }

}
