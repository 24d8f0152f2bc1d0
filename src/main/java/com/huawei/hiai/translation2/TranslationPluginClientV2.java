/*
 * Forwards translation, language-detection, language-support and streaming voice-translation
 * requests to a plugin interface, and turns the plugin's replies into messages for the base
 * class's handler. Each request method does nothing once the plugin interface is null, and it logs
 * and swallows any RemoteException. All requests pass the same callback stub. Each method on that
 * stub posts a fixed message code carrying the reply, so the plugin can answer any request through
 * one object. After destroy, both fields are null and every request becomes a no-op.
 */
package com.huawei.hiai.translation2;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.IDetectResponse;
import com.huawei.hiai.translation.ISupportResponse;
import com.huawei.hiai.translation.ITTSResponse;
import com.huawei.hiai.translation.ITranslationRequest;
import com.huawei.hiai.translation.ITranslationResponse;
import com.huawei.hiai.translation.InitCallback;

public class TranslationPluginClientV2 extends TranslationPluginClientBase {
    private static final String TAG = TranslationPluginClientV2.class.getSimpleName();
    /**
     * Target of every request. It is null after destroy, or if the constructor received null, and
     * then each request method skips the plugin entirely.
     */
    private ITranslationPluginInterfaceV2 mTranslationPluginInterface;

    /**
     * One callback stub is handed to the plugin with every request, so replies from all operations
     * arrive here and are told apart only by message code.
     */
    private ITranslationPluginCallbackV2 mCallback = new TranslationPluginCallback();

    public TranslationPluginClientV2(ITranslationPluginInterfaceV2 iTranslationPluginInterface) {
        mTranslationPluginInterface = iTranslationPluginInterface;
    }

    /**
     * 引擎初始化
     */
    @Override
    public void init(InitCallback initCallback) {
        // Base setup finishes before the plugin is asked to initialize, so it is already done when
        // any onInit reply is posted as message code 5.
        super.init(initCallback);
        Log.d(TAG, "init.");
        if (mTranslationPluginInterface != null) {
            try {
                mTranslationPluginInterface.init(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "init remote exception.");
            }
        }
    }

    /**
     * 引擎反初始化
     */
    @Override
    public void destroy() {
        super.destroy();
        // Clearing both fields makes later requests skip the plugin. It also lets the
        // oversized-buffer branch in writeAudio skip its local error report instead of calling
        // through null.
        mCallback = null;
        mTranslationPluginInterface = null;
    }

    /**
     * 查询语言支持情况
     */
    @Override
    public void support(int type) {
        Log.d(TAG, "support.");
        if (mTranslationPluginInterface != null) {
            try {
                // type is passed through unchanged. The answer is not returned here; it arrives
                // later through onSupport and is posted as message code 3.
                mTranslationPluginInterface.support(type, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "support remote exception.");
            }
        }
    }

    /**
     * 检测语种
     * @param iDetectRequest 包含检测请求信息，IDetectRequest请看该类定义
     */
    @Override
    public void detect(IDetectRequest iDetectRequest) {
        Log.d(TAG, "detect.");
        if (mTranslationPluginInterface != null) {
            try {
                // The detection result comes back asynchronously through onDetect, posted as
                // message code 2, not as a return value.
                mTranslationPluginInterface.detect(iDetectRequest, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "detect remote exception.");
            }
        }
    }

    /**
     * 文本翻译
     * @param iTranslationRequest 包含文本翻译请求信息，ITranslationRequest请看该类定义
     */
    @Override
    public void translate(ITranslationRequest iTranslationRequest) {
        Log.d(TAG, "translate ITranslationRequest.");
        if (mTranslationPluginInterface != null) {
            try {
                // The plugin answers through onTextTranslationResult, which posts message code 0
                // with the response as obj.
                mTranslationPluginInterface.translationText(iTranslationRequest, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "detect remote exception.");
            }
        }
    }


    /**
     * 启动实时语音翻译
     * @param source 源语言
     * @param target 目标语言
     * @param isAcceptTTS 是否接受tts
     */
    @Override
    public void startTranslation(String source, String target, boolean isAcceptTTS) {
        Log.d(TAG, "startTranslation");
        if (mTranslationPluginInterface != null) {
            try {
                // The plugin gets the same callback object that writeAudio and stopTranslation
                // pass. Voice results come back as message code 1, and the TTS callbacks post
                // codes 7 to 9.
                mTranslationPluginInterface.startVoiceTranslation(source, target, isAcceptTTS, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "startTranslation remote exceptino.");
            }
        }
    }

    /**
     * 停止实时语音翻译
     */
    @Override
    public void stopTranslation() {
        Log.d(TAG, "stopTranslation");
        if (mTranslationPluginInterface != null) {
            try {
                // The callback is passed again so the plugin can report the end of the session
                // through the same stub.
                mTranslationPluginInterface.stopTranslation(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "stopTranslation remote exception.");
            }
        }
    }

    /**
     * Sends one chunk of audio to the plugin, but rejects chunks longer than 1280 bytes locally. A
     * 1281-byte buffer never reaches the plugin and instead produces an error response with code
     * 104. A buffer of exactly 1280 bytes, or a null buffer, is forwarded as is.
     */
    @Override
    public void writeAudio(byte[] buffer) {
        if (buffer != null && buffer.length > 1280) {
            try {
                if (mCallback != null) {
                    // The error goes straight to the local stub rather than to the plugin. The
                    // caller sees it as message code 1, exactly like a voice result the plugin
                    // sent. The null check covers calls made after destroy.
                    mCallback.onVoiceTranslationResult(ITranslationResponse.createError(104));
                }
            } catch (RemoteException e){
                Log.e(TAG, "writeAudio onViocetranslationResult remote excepiton.");
            }
            // Returning here keeps the oversized buffer from also being forwarded to the plugin.
            return;
        }

        if (mTranslationPluginInterface != null) {
            try {
                mTranslationPluginInterface.writeAudio(buffer, mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "writeAudio remote exception.");
            }
        }
    }

    /**
     * Receives every plugin reply and only posts it to the handler from getHandler(), using a
     * distinct message code from 0 to 11 per method. Object payloads travel in obj and int
     * payloads in arg1. onInit and onTTSEnd carry no payload. No processing happens here, so the
     * handler's code decides what each reply does.
     */
    private class TranslationPluginCallback extends ITranslationPluginCallbackV2.Stub {
        /**
         * 翻译结果回调
         * @param response ITranslationResponse中包含了返回的翻译结果
         */
        @Override
        public void onTextTranslationResult(ITranslationResponse response) throws RemoteException {
            Log.d(TAG, "onTextTranslationResult");
            getHandler().obtainMessage(0, response).sendToTarget();
        }

        /**
         * 语音结果回调
         */
        @Override
        public void onVoiceTranslationResult(ITranslationResponse response) throws RemoteException {
            Log.d(TAG, "onVoiceTranslationResult");
            getHandler().obtainMessage(1, response).sendToTarget();
        }

        /**
         * 检测语种结果回调
         * @param response 检测结果，详见IDetectResponse
         */
        @Override
        public void onDetect(IDetectResponse response) throws RemoteException {
            Log.d(TAG, "onDetect");
            getHandler().obtainMessage(2, response).sendToTarget();
        }

        /**
         * 语言支持结果回调
         * @param response 语言支持结果，详见ISupportResponse
         */
        @Override
        public void onSupport(ISupportResponse response) throws RemoteException {
            Log.d(TAG, "onSupport");
            getHandler().obtainMessage(3, response).sendToTarget();
        }

        /**
         * 语音合成的结果回调
         * @param ttsResults 语音合成的结果信息
         */
        @Override
        public void onVoiceGet(ITTSResponse ttsResults) throws RemoteException {
            Log.d(TAG, "onVoiceGet");
            getHandler().obtainMessage(4, ttsResults).sendToTarget();
        }

        /**
         * 启动语音播放的回调
         */
        @Override
        public void onTTSStart(int sample) throws RemoteException {
            Log.d(TAG, "onTTSStart");
            // sample travels in arg1 with arg2 set to 0, so the handler must read arg1 for message
            // code 7, not obj.
            getHandler().obtainMessage(7, sample, 0).sendToTarget();
        }

        /**
         * 开始合成后回调
         */
        @Override
        public void onTTSFrame(byte[] audioBuffer) throws RemoteException {
            Log.d(TAG, "onTTSFrame");
            // Each audio frame is posted as its own message with code 8. The array is placed in
            // obj as received.
            getHandler().obtainMessage(8, audioBuffer).sendToTarget();
        }

        /**
         * 合成结束的回调
         */
        @Override
        public void onTTSEnd() throws RemoteException {
            Log.d(TAG, "onTTSEnd");
            getHandler().obtainMessage(9).sendToTarget();
        }

        /**
         * 初始化回调
         */
        @Override
        public void onInit() throws RemoteException {
            Log.d(TAG, "onInit");
            getHandler().obtainMessage(5).sendToTarget();
        }

        /**
         * 反初始化回调
         * @param errorCode 错误码
         */
        @Override
        public void onUnInit(int errorCode) throws RemoteException {
            Log.d(TAG, "onUnInit");
            // The error code is carried in arg1 of message code 6, not boxed into obj.
            getHandler().obtainMessage(6, errorCode, 0).sendToTarget();
        }

        /**
         * Posts message code 10 with the state in arg1. The handler reads it the same way as codes
         * 6 and 7.
         */
        @Override
        public void onTranslationState(int state) throws RemoteException {
            Log.d(TAG, "onTranslationState");
            getHandler().obtainMessage(10, state, 0).sendToTarget();
        }

        @Override
        public void onResult(Bundle bundle) throws RemoteException {
            Log.d(TAG, "onResult.");
            // The Bundle is posted as obj of message code 11 with no inspection here.
            getHandler().obtainMessage(11, bundle).sendToTarget();
        }
    }
}
