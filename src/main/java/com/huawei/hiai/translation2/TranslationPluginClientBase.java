/*
 * Holds the client-side state shared by translation plugin clients: the user's callbacks, a
 * Handler and a single-thread executor. Subclasses override the request methods, which do nothing
 * here, and post plugin replies to getHandler(). handleMessage passes each Message to
 * CallbackTypeEnum, which picks the constant whose type equals msg.what and calls the matching
 * private handle method. That method reads the current callback under mLock and invokes it.
 * Callbacks may be set or replaced from any thread, because every read and write of them goes
 * through mLock. Bundle results are parsed from JSON with Gson before delivery.
 */
package com.huawei.hiai.translation2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.huawei.hiai.pdk.utils.GsonUtil;
import com.huawei.hiai.translation.DetectCallback;
import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.IDetectResponse;
import com.huawei.hiai.translation.ISupportResponse;
import com.huawei.hiai.translation.ITTSResponse;
import com.huawei.hiai.translation.ITranslationRequest;
import com.huawei.hiai.translation.ITranslationResponse;
import com.huawei.hiai.translation.InitCallback;
import com.huawei.hiai.translation.StreamSplitUtil;
import com.huawei.hiai.translation.SupportCallback;
import com.huawei.hiai.translation.TTSCallback;
import com.huawei.hiai.translation.TextCallback;
import com.huawei.hiai.translation.VoiceCallback;
import com.huawei.hiai.translation.VoiceTranslationRequest;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插件客户端基类
 */
public abstract class TranslationPluginClientBase {
    private static final String TAG = "TranslationPluginClientBase";
    /**
     * 回调锁
     */
    private final Object mLock = new Object();
    /**
     * 自动音频翻译锁
     */
    private final Object mAudioLock = new Object();
    /**
     * Each callback field below is written by its setter and read by its getter only while holding
     * mLock; a null field means replies of that kind are dropped.
     */
    private TextCallback mTextCallback;
    private VoiceCallback mVoiceCallback;
    private DetectCallback mDetectCallback;
    private SupportCallback mSupportCallback;
    private TTSCallback mTTSCallback;
    private InitCallback mInitCallback;
    private TranslationCallback<TxtTranslationResponse> mTextTranslationCallback;
    private TranslationCallback<DeleteRespone> mDeleteCallback;
    /**
     * 线程池执行器
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * 消息处理器
     */
    private Handler mHandler = new Handler() {
        // The Handler is created with the no-arg constructor, so it is bound to the Looper of the
        // thread that constructs the client, and every user callback runs on that thread; that
        // thread must therefore have a Looper.
        @Override
        public void handleMessage(Message msg) {
            handlerCallback(msg);
        }
    };

    /**
     * 初始化
     *
     * @param initCallback 初始化回调
     */
    public void init(InitCallback initCallback) {
        // Only stores the callback; subclasses start the real plugin init after calling this.
        synchronized (mLock) {
            mInitCallback = initCallback;
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Shuts the executor down and drops the reference under mLock, so a second destroy finds
        // null and does nothing; callbacks and the Handler are kept.
        synchronized (mLock) {
            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService = null;
            }
        }
    }

    /**
     * set Detect callback
     *
     * @param detectCallback callback
     */
    public void setDetectCallback(DetectCallback detectCallback) {
        synchronized (mLock) {
            mDetectCallback = detectCallback;
        }
    }

    /**
     * set Support callback
     *
     * @param supportCallback callback
     */
    public void setSupportCallback(SupportCallback supportCallback) {
        synchronized (mLock) {
            mSupportCallback = supportCallback;
        }
    }

    /**
     * set text callback
     *
     * @param textCallback callback
     */
    public void setTextCallback(TextCallback textCallback) {
        synchronized (mLock) {
            mTextCallback = textCallback;
        }
    }

    /**
     * set voice callback
     *
     * @param voiceCallback callback
     */
    public void setVoiceCallback(VoiceCallback voiceCallback) {
        synchronized (mLock) {
            mVoiceCallback = voiceCallback;
        }
    }

    /**
     * set TTS callback
     *
     * @param ttsCallback callback
     */
    public void setTTSCallback(TTSCallback ttsCallback) {
        synchronized (mLock) {
            mTTSCallback = ttsCallback;
        }
    }

    /**
     * set text translation callback
     *
     * @param textTranslationCallback callback
     */
    public void setTextTranslationCallback(TranslationCallback<TxtTranslationResponse> textTranslationCallback) {
        synchronized (mLock) {
            mTextTranslationCallback = textTranslationCallback;
        }
    }

    /**
     * set delete callback
     *
     * @param deleteCallback callback
     */
    public void setDeleteCallback(TranslationCallback<DeleteRespone> deleteCallback) {
        synchronized (mLock) {
            mDeleteCallback = deleteCallback;
        }
    }

    /**
     * 查询支持语言
     *
     * @param method 查询类型
     */
    public void support(int method) {
    }

    /**
     * 语言识别
     *
     * @param request 语言识别请求
     */
    public void detect(IDetectRequest request) {
    }

    /**
     * 文本翻译
     *
     * @param request 翻译请求信息
     */
    public void translate(ITranslationRequest request) {
    }

    /**
     * 启动语音翻译
     *
     * @param oriLanuage 源语言
     * @param desLanguage 目标语言
     * @param needVoice 是否需要音频
     */
    public void startTranslation(String oriLanuage, String desLanguage, boolean needVoice) {
    }

    /**
     * 写入音频流
     *
     * @param data 音频流数据
     */
    public void writeAudio(byte[] data) {
    }

    /**
     * 停止语音翻译
     */
    public void stopTranslation() {

    }

    /**
     * Subclasses post plugin replies here: the message what code selects the CallbackTypeEnum
     * constant, and obj or arg1 carries the payload.
     */
    public Handler getHandler() {
        return mHandler;
    }

    private void handleTextCallback(ITranslationResponse resultResponse) {
        Log.d(TAG, "handleTextCallback");
        // The callback is copied out under mLock and called after the lock is released, so a slow
        // user callback never blocks setters on other threads.
        TextCallback textCallback = getTextCallback();
        if (textCallback != null) {
            textCallback.onResult(resultResponse);
        }
    }

    private void handleVoiceCallback(ITranslationResponse resultResponse) {
        Log.d(TAG, "handleVoiceCallback");
        VoiceCallback voiceCallback = getVoiceCallback();
        if (voiceCallback != null) {
            voiceCallback.onResult(resultResponse);
        }
    }

    private void handleDetectCallback(IDetectResponse detectResponse) {
        Log.d(TAG, "handleDetectCallback");
        DetectCallback detectCallback = getDetectCallback();
        if (detectCallback != null) {
            detectCallback.onDetect(detectResponse);
        }
    }

    private void handleSupportCallback(ISupportResponse supportResponse) {
        Log.d(TAG, "handleSupportCallback");
        SupportCallback supportCallback = getSupportCallback();
        if (supportCallback != null) {
            supportCallback.onSupport(supportResponse);
        }
    }

    /**
     * Message 4 delivers the ITTSResponse to TTSCallback.onVoiceGet.
     */
    private void handleTTSCallback(ITTSResponse ttsResponse) {
        Log.d(TAG, "handleTTSCallback");
        TTSCallback ttsCallback = getTTSCallback();
        if (ttsCallback != null) {
            ttsCallback.onVoiceGet(ttsResponse);
        }
    }

    private void handleInitCallback() {
        Log.d(TAG, "handleInitCallback");
        // Both onInit (message 5) and onUnInit (message 6) go to the single InitCallback set by
        // init.
        InitCallback initCallback = getInitCallback();
        if (initCallback != null) {
            initCallback.onInit();
        }
    }

    private void handleUnInitCallback(int errCode) {
        Log.d(TAG, "handleUnInitCallback");
        InitCallback initCallback = getInitCallback();
        if (initCallback != null) {
            initCallback.onUnInit(errCode);
        }
    }

    private void handleTTSStart(int sampleRate) {
        Log.d(TAG, "handleTTSStart " + sampleRate);
        // TTS start, frame, end and state events all go to VoiceCallback rather than TTSCallback,
        // which only receives ITTSResponse objects from message 4.
        VoiceCallback voiceCallback = getVoiceCallback();
        if (voiceCallback != null) {
            voiceCallback.onTTSStart(sampleRate);
        }
    }

    private void handleTTSFrame(byte[] data) {
        Log.d(TAG, "handleTTSFrame");
        VoiceCallback voiceCallback = getVoiceCallback();
        if (voiceCallback != null) {
            voiceCallback.onTTSFrame(data);
        }
    }

    private void handleTTSEnd() {
        Log.d(TAG, "handleTTSEnd");
        VoiceCallback voiceCallback = getVoiceCallback();
        if (voiceCallback != null) {
            voiceCallback.onTTSEnd();
        }
    }

    private void handleVoiceTranslateState(int state) {
        Log.d(TAG, "handleVoiceTranslateState " + state);
        VoiceCallback voiceCallback = getVoiceCallback();
        if (voiceCallback != null) {
            voiceCallback.onTranslationState(state);
        }
    }

    private void handleResult(Bundle data) {
        // Rejects a null Bundle, one without a request_type key, or one whose request_body is null
        // or empty; such results are logged and dropped without any callback.
        if (data == null || !data.containsKey("request_type")
                || TextUtils.isEmpty(data.getString("request_body"))) {
            Log.e(TAG, "handleResult is illegal.");
            return;
        }
        String responseStr = data.getString("request_body");
        Log.d(TAG, "handleResult type:" + data.getInt("request_type"));
        // Type 0 is parsed as TxtTranslationResponse for the text translation callback and type 4
        // as DeleteRespone for the delete callback; any other type is only logged. For example, a
        // Bundle with request_type 4 and a JSON request_body reaches the listener given to
        // setDeleteCallback.
        switch (data.getInt("request_type")) {
            case 0:
                TranslationCallback<TxtTranslationResponse> callback = getTextTranslationCallback();
                // When no callback is set, the JSON is not parsed at all.
                if (callback != null) {
                    try {
                        // Malformed JSON raises JsonSyntaxException, which is logged, and the
                        // callback is then not called.
                        TxtTranslationResponse response = GsonUtil.getGson().fromJson(responseStr,
                            TxtTranslationResponse.class);
                        callback.onResult(response);
                    } catch (JsonSyntaxException e) {
                        Log.e(TAG, "handleResult fromJson err.");
                    }
                }
                break;
            case 4:
                TranslationCallback<DeleteRespone> deleteCallback = getDeleteCallback();
                if (deleteCallback != null) {
                    try {
                        DeleteRespone response = GsonUtil.getGson().fromJson(responseStr, DeleteRespone.class);
                        deleteCallback.onResult(response);
                    } catch (JsonSyntaxException e) {
                        Log.e(TAG, "handleResult fromJson err.");
                    }

                }
                break;
            default:
                Log.e(TAG, "error. unknown type: " + data.getInt("request_type"));
        }
    }

    /**
     * Every getter reads under mLock, so a value set on another thread is visible here on the
     * Handler thread.
     */
    private InitCallback getInitCallback() {
        synchronized (mLock) {
            return mInitCallback;
        }
    }

    private TextCallback getTextCallback() {
        synchronized (mLock) {
            return mTextCallback;
        }
    }

    private VoiceCallback getVoiceCallback() {
        synchronized (mLock) {
            return mVoiceCallback;
        }
    }

    private DetectCallback getDetectCallback() {
        synchronized (mLock) {
            return mDetectCallback;
        }
    }

    private SupportCallback getSupportCallback() {
        synchronized (mLock) {
            return mSupportCallback;
        }
    }


    private TTSCallback getTTSCallback() {
        synchronized (mLock) {
            return mTTSCallback;
        }
    }

    private TranslationCallback<TxtTranslationResponse> getTextTranslationCallback() {
        synchronized (mLock) {
            return mTextTranslationCallback;
        }
    }

    private TranslationCallback<DeleteRespone> getDeleteCallback() {
        synchronized (mLock) {
            return mDeleteCallback;
        }
    }

    /**
     * A null Message is ignored; otherwise what, obj and arg1 are passed on unchanged for
     * CallbackTypeEnum to interpret.
     */
    private void handlerCallback(Message msg) {
        if (msg != null) {
            CallbackTypeEnum.callback(msg.what, this, msg.obj, msg.arg1);
        }
    }

    /**
     * Maps each message code to one handle method. Constants that need an object check its type
     * with instanceof, so a null or wrongly typed obj is dropped silently. The constants for codes
     * 5, 6, 7, 9 and 10 ignore obj and use only arg1 or nothing.
     */
    private enum CallbackTypeEnum {
        /**
         * 文字回调
         */
        TEXT_BACK(0) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null && arg0 instanceof ITranslationResponse) {
                    client.handleTextCallback((ITranslationResponse)arg0);
                }
            }
        },
        /**
         * 音频回调
         */
        VOICE_BACK(1) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null && arg0 instanceof ITranslationResponse) {
                    client.handleVoiceCallback((ITranslationResponse)arg0);
                }
            }
        },
        /**
         * 探测回调
         */
        DETECT_BACK(2) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null && arg0 instanceof IDetectResponse) {
                    client.handleDetectCallback((IDetectResponse)arg0);
                }
            }
        },
        /**
         * 支持回调
         */
        SUPPORT_BACK(3) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null && arg0 instanceof ISupportResponse) {
                    client.handleSupportCallback((ISupportResponse)arg0);
                }
            }
        },
        /**
         * 语音回调
         */
        TTS_BACK(4) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null && arg0 instanceof ITTSResponse) {
                    client.handleTTSCallback((ITTSResponse)arg0);
                }
            }
        },
        /**
         * 初始化回调
         */
        NIT_BACK(5) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null) {
                    client.handleInitCallback();
                }
            }
        },
        /**
         * 反初始化回调
         */
        UN_INIT_BACK(6) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null) {
                    // The error code comes from arg1, which TranslationPluginClient fills from
                    // onUnInit.
                    client.handleUnInitCallback(result);
                }
            }
        },
        /**
         * 语音回调开始
         */
        TTS_START(7) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null) {
                    client.handleTTSStart(result);
                }
            }
        },
        /**
         * 语音回调内容
         */
        TTS_FRAME(8) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                // TTS audio frames arrive as a raw byte array in obj; anything else, including
                // null, is ignored.
                if (client != null && arg0 instanceof byte[]) {
                    client.handleTTSFrame((byte[])arg0);
                }
            }
        },
        /**
         * 语音回调结束
         */
        TTS_END(9) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null) {
                    client.handleTTSEnd();
                }
            }
        },
        /**
         * 语言翻译状态回调
         */
        STATE_BACK(10) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                if (client != null) {
                    client.handleVoiceTranslateState(result);
                }
            }
        },
        /**
         * 结果回调
         */
        ON_RESULT(11) {
            @Override
            public void handlerCallback(TranslationPluginClientBase client, Object arg0, int result) {
                // Only Bundle payloads go on to handleResult, which does its own key checks.
                if (client != null && arg0 instanceof Bundle) {
                    client.handleResult((Bundle)arg0);
                }
            }
        };
        /**
         * Must match the what codes posted by subclasses; the values run from 0 through 11, one
         * per constant.
         */
        private int mType;

        /**
         * 构造函数
         *
         * @param type 类型
         */
        CallbackTypeEnum(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }

        /**
         * 回调
         *
         * @param typeInt 类型
         * @param client 客户端
         * @param arg0 参数
         * @param result 结果
         */
        public static void callback(int typeInt, TranslationPluginClientBase client, Object arg0, int result) {
            // Linear scan over all constants: a code such as 3 stops at SUPPORT_BACK after four
            // comparisons, while a code outside 0 to 11 matches nothing and the message is
            // discarded without logging.
            for (CallbackTypeEnum typeEnum : CallbackTypeEnum.values()) {
                if (typeInt == typeEnum.getType()) {
                    typeEnum.handlerCallback(client, arg0, result);
                    break;
                }
            }
        }

        /**
         * 处理回调
         *
         * @param client 客户端
         * @param arg0 参数
         * @param result 结果
         */
        public abstract void handlerCallback(TranslationPluginClientBase client, Object arg0, int result);
    }

    /**
     * 自动音频翻译
     */
    private class AutoVoiceTranslationRunnable implements Runnable {
        /**
         * 请求
         */
        private VoiceTranslationRequest mRequest;
        /**
         * 是否取消
         */
        private volatile boolean mIsCanceled;

        /**
         * Replays a whole recorded clip as a live voice session in four steps: split, start, write
         * each piece, stop. Holding mAudioLock for the whole run makes a second runnable wait
         * until the first has finished or been cancelled, so two sessions never interleave their
         * writes.
         */
        @Override
        public void run() {
            synchronized (mAudioLock) {
                // prepare
                Log.d(TAG, "start split frame");
                // StreamSplitUtil cuts the request audio with 800 as its size argument, which is
                // below the 1280-byte cap that TranslationPluginClient.writeAudio enforces.
                List<byte[]> data = StreamSplitUtil.getListByteArray(mRequest.getAudio(), 800);
                Log.d(TAG, "end split frame");
                // startTranslation, writeAudio and stopTranslation here resolve to the subclass
                // overrides, so the runnable drives whichever plugin the client wraps.
                startTranslation(mRequest.getOriLanguage(), mRequest.getDesLanguage(), mRequest.getIsNeedAudio());

                int count = data.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked before each chunk, and returning here skips
                    // stopTranslation below. The flag is volatile, so a write from another thread
                    // is seen on the executor thread.
                    if (mIsCanceled) {
                        return;
                    }
                    writeAudio(data.get(i));
                    try {
                        // A 5 ms pause follows every chunk, so with ten chunks the loop sleeps at
                        // least 50 ms in total. An interrupt is logged and the loop goes on with
                        // the next chunk.
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "AutoVoiceTranslationRunnable: " + e.getMessage());
                    }
                }
                // Reached only when every chunk was written without cancellation.
                stopTranslation();
            }
        }
    }

}
