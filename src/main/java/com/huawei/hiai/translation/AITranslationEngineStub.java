/*
 * Connects a client to a remote translation service through Android service binding and forwards
 * text, detect, support and streamed voice requests to it. init binds the service, and
 * AIServiceConnection then fetches a per-key interface and asks it to initialise using the shared
 * MyCallback. MyCallback turns every reply from the service into a numbered message for mHandler.
 * mHandler hands each message to whichever client callback is currently set. Request methods do
 * nothing while mITranslationInterface is null: before the connection completes, after a
 * disconnect, or after destroy. destroy releases the interface, unbinds the service and clears the
 * references.
 */
package com.huawei.hiai.translation;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AITranslation engine stub.
 *
 */
public final class AITranslationEngineStub extends BaseAITranslationEngineStub {

    private static final String TAG = "AITranslationEngineStub";
     /** context */
    private Context mContext;
     /** text callback */
    private TextCallback mTextCallback;
     /** detect callback */
    private DetectCallback mDetectCallback;
     /** support callback */
    private SupportCallback mSupportCallback;
     /** voice callback */
    private VoiceCallback mVoiceCallback;
     /** init callback */
    private InitCallback mInitCallback;
     /** tts callback */
    private TTSCallback mTTSCallback;

    /**
     * Interface obtained from the service for the key plus link. While it is null, each request
     * method silently skips its call.
     */
    private ITranslationInterface mITranslationInterface;
     /** executor service */
    private ExecutorService mExecutorService;
     /** lock */
    private final Object mLock = new Object();
     /** package name */
    private String mKey;
     /** link, appended to the key */
    private String mLink;

    /**
     * Connection of the most recent bind. init replaces it on each bind, so destroy and the next
     * init unbind the matching connection.
     */
    private AIServiceConnection mConnection;
    /**
     * Binder proxy of the bound service. It is set in onServiceConnected and cleared on disconnect
     * or after a successful release in destroy.
     */
    private ITranslationService mService;
    /**
     * One callback object is passed to every IPC call, so all replies, including init, funnel
     * through the same handler.
     */
    private ITranslationCallback mCallback;

    /**
     * The constructor of AITranslationEngineStub
     *
     * @param context context
     * @param key key
     */
    AITranslationEngineStub(Context context, String key) {
        mContext = context;
        // Created before any binding, so the init call in onServiceConnected always has a callback
        // to hand to the service.
        mCallback = new MyCallback();
        // init ExecutorService
        mExecutorService = Executors.newSingleThreadExecutor();
        // init key and link
        mKey = key;
        // The link starts empty, so the interface key built as mKey + mLink equals the key alone
        // until the link is given another value.
        mLink = "";
    }

    /** Translation Handler */
    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes match those posted by MyCallback. Codes 0 to 4 carry a response or
                // frame in obj, and codes 6, 7 and 10 carry an int in arg1. The no-argument
                // Handler attaches to the Looper of the thread that constructed this stub, so
                // client callbacks run on that thread. Unknown codes are ignored.
                switch (msg.what) {
                    case 0:
                        handleTextCallback((ITranslationResponse) msg.obj);
                        break;
                    case 1:
                        handleVoiceCallback((ITranslationResponse) msg.obj);
                        break;
                    case 2:
                        handleDetectCallback((IDetectResponse) msg.obj);
                        break;
                    case 3:
                        handleSupportCallback((ISupportResponse) msg.obj);
                        break;
                    case 4:
                        handleTtsCallback((ITTSResponse) msg.obj);
                        break;
                    case 5:
                        handleInitCallback();
                        break;
                    case 6:
                        handleUnInitCallback(msg.arg1);
                        break;
                    case 7:
                        handleTTSStart(msg.arg1);
                        break;
                    case 8:
                        handleTTSFrame((byte[]) msg.obj);
                        break;
                    case 9:
                        handleTTSEnd();
                        break;
                    case 10:
                        handleVoiceTranslateState(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };

    @SuppressLint("NewApi")
    @Override
    public void init(InitCallback callback) {
        Log.d(TAG, "init");
        // Binding happens only when the service, the interface or the callback is missing.
        // Otherwise the engine is already ready and onInit is called synchronously on the caller's
        // thread.
        if (mService == null || mITranslationInterface == null || mCallback == null) {
            setInitCallback(callback);

            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_NAME);
            intent.setPackage(Constants.TRANSLATION_PACKAGE_NAME);
            // Each bind gets a new connection that keeps the key and link as they are at this
            // moment. A connection left from before the service died is unbound first.
            if (mConnection != null) {
                mContext.unbindService(mConnection);
            }
            mConnection = new AIServiceConnection(mKey, mLink);
            // BIND_AUTO_CREATE starts the service if needed. On success the rest of init continues
            // asynchronously in onServiceConnected.
            boolean isBind = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "init bindService: " + isBind);
            // A failed bind is reported at once with error 107, directly on the caller's thread
            // rather than through the handler.
            if (!isBind) {
                callback.onUnInit(107);
            }
        } else {
            setInitCallback(callback);
            callback.onInit();
        }
    }

    @Override
    void translate(ITranslationRequest request) {
        Log.d(TAG, "translate text");
        if (mITranslationInterface != null) {
            try {
                // The result arrives later through mCallback as message 0 and reaches
                // mTextCallback. A RemoteException is only logged, so the caller then receives no
                // result at all.
                mITranslationInterface.translationText(request, mCallback);
            } catch (RemoteException exception) {
                Log.e(TAG, "translate text: " + exception.getMessage());
            }
        }
    }

    @Override
    void detect(IDetectRequest request) {
        Log.d(TAG, "detect");
        if (mITranslationInterface != null) {
            try {
                // The detect result comes back as message 2 and reaches mDetectCallback.
                mITranslationInterface.detect(request, mCallback);
            } catch (RemoteException exception) {
                Log.e(TAG, "detect: " + exception.getMessage());
            }
        }
    }

    @Override
    public void support(int mode) {
        Log.d(TAG, "support");
        if (mITranslationInterface != null) {
            try {
                // The supported-languages answer comes back as message 3 and reaches
                // mSupportCallback.
                mITranslationInterface.support(mode, mCallback);
            } catch (RemoteException exception) {
                Log.e(TAG, "support: " + exception.getMessage());
            }
        }
    }

    public void startTranslation(String oriLanguage, String desLanguage, boolean isNeedAudio) {
        Log.d(TAG, "startTranslation");
        if (mITranslationInterface != null) {
            try {
                // Opens a voice session. Results return as message 1, and TTS start, frame, end
                // and state events return as messages 7 to 10, all delivered to mVoiceCallback.
                mITranslationInterface.startVoiceTranslation(
                        oriLanguage, desLanguage, isNeedAudio, mCallback);
            } catch (RemoteException exception) {
                Log.e(TAG, "startTranslation: " + exception.getMessage());
            }
        }
    }

    /**
     * Synchronized so that chunks written from several threads reach the service one at a time.
     */
    public synchronized void writeAudio(byte[] data) {
        // Chunks longer than MAX_TRANSMISSION_SIZE are not sent: 1001 bytes is rejected, 1000 is
        // sent. A null array passes this check and is forwarded.
        if (data != null && data.length > Constants.MAX_TRANSMISSION_SIZE) {
            try {
                if (mCallback != null) {
                    // The rejection is injected into the local callback as error 104, so it
                    // reaches mVoiceCallback through handler message 1 just like a reply from the
                    // service.
                    mCallback.onVoiceTranslationResult(
                            ITranslationResponse.createError(104));
                }
            } catch (RemoteException exception) {
                Log.e(TAG, "writeAudio: " + exception.getMessage());
            }
            return;
        }
        if (mITranslationInterface != null) {
            try {
                mITranslationInterface.writeAudio(data, mCallback);
            } catch (RemoteException exception) {
                Log.e(TAG, "writeAudio: " + exception.getMessage());
            }
        }
    }

    public void stopTranslation() {
        Log.d(TAG, "stopTranslation");
        if (mITranslationInterface != null) {
            try {
                mITranslationInterface.stopTranslation(mCallback);
            } catch (RemoteException exception) {
                Log.e(TAG, "stopTranslation: " + exception.getMessage());
            }
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy");
        if (mExecutorService != null) {
            // shutdown lets queued tasks run but accepts no new ones.
            mExecutorService.shutdown();
        }
        if (mService != null) {
            try {
                // Releases the interface using the same key plus link string that getInterface
                // used. mService is cleared only when this call succeeds.
                mService.releaseInterface(mKey + mLink);
                mService = null;
            } catch (RemoteException exception) {
                Log.e(TAG, "destroy: " + exception.getMessage());
            }
        }
        if (mContext != null) {
            if (mConnection != null) {
                try {
                    // unbindService throws IllegalArgumentException for a connection that is not
                    // registered. That case is logged and teardown continues.
                    mContext.unbindService(mConnection);
                } catch (IllegalArgumentException exception) {
                    Log.e(TAG, "destroy unbindService: " + exception.getMessage());
                }
            }
            mConnection = null;
            mContext = null;
        }
        // With these cleared, every request method becomes a no-op and a later init takes the
        // binding path again.
        mITranslationInterface = null;
        mCallback = null;
    }

    /** handle Text Callback */
    private void handleTextCallback(ITranslationResponse response) {
        Log.d(TAG, "handleTextCallback");
        // Each handle method drops the reply when no matching client callback is set.
        if (mTextCallback != null) {
            mTextCallback.onResult(response);
        }
    }

    /** handle Voice Callback */
    private void handleVoiceCallback(ITranslationResponse response) {
        Log.d(TAG, "handleVoiceCallback");
        if (mVoiceCallback != null) {
            mVoiceCallback.onResult(response);
        }
    }

    /** handle Detect Callback */
    private void handleDetectCallback(IDetectResponse response) {
        Log.d(TAG, "handleDetectCallback");
        if (mDetectCallback != null) {
            mDetectCallback.onDetect(response);
        }
    }

    /** handle Support Callback */
    private void handleSupportCallback(ISupportResponse response) {
        Log.d(TAG, "handleSupportCallback");
        if (mSupportCallback != null) {
            mSupportCallback.onSupport(response);
        }
    }

    /** handle Tts Callback */
    private void handleTtsCallback(ITTSResponse response) {
        Log.d(TAG, "handleTtsCallback");
        if (mTTSCallback != null) {
            mTTSCallback.onVoiceGet(response);
        }
    }

    /** handle Init Callback */
    private void handleInitCallback() {
        Log.d(TAG, "handleInitCallback");
        if (mInitCallback != null) {
            mInitCallback.onInit();
        }
    }

    /** handle UnInit Callback */
    private void handleUnInitCallback(int error) {
        Log.d(TAG, "handleUnInitCallback");
        if (mInitCallback != null) {
            // Both onUnInit results from the service and message 6 errors end up here.
            mInitCallback.onUnInit(error);

            // error 105: the translation interface is unavailable, release the engine
            if (error == 105) {
                AITranslationEngine.destroy();
            }
        }
    }

    /** handle TTS Start */
    private void handleTTSStart(int expectedLength) {
        Log.d(TAG, "handleTTSStart " + expectedLength);
        if (mVoiceCallback != null) {
            mVoiceCallback.onTTSStart(expectedLength);
        }
    }

    /** handle TTS Frame */
    private void handleTTSFrame(byte[] frame) {
        Log.d(TAG, "handleTTSFrame");
        if (mVoiceCallback != null) {
            mVoiceCallback.onTTSFrame(frame);
        }
    }

    /** handle TTS End */
    private void handleTTSEnd() {
        Log.d(TAG, "handleTTSEnd");
        if (mVoiceCallback != null) {
            mVoiceCallback.onTTSEnd();
        }
    }

    /** handle Voice Translate State */
    private void handleVoiceTranslateState(int state) {
        Log.d(TAG, "handleVoiceTranslateState " + state);
        if (mVoiceCallback != null) {
            mVoiceCallback.onTranslationState(state);
        }
    }

    /**
     * Set init callback
     *
     * @param callback init callback
     */
    private void setInitCallback(InitCallback callback) {
        mInitCallback = callback;
    }

    /**
     * Set text callback.
     *
     * @param callback Text Callback
     */
    @Override
    void setTextCallback(TextCallback callback) {
        mTextCallback = callback;
    }

    /**
     * Set detect callback.
     *
     * @param callback Detect Callback
     */
    @Override
    void setDetectCallback(DetectCallback callback) {
        mDetectCallback = callback;
    }

    /**
     * Set support callback.
     *
     * @param callback Support Callback
     */
    @Override
    public void setSupportCallback(SupportCallback callback) {
        mSupportCallback = callback;
    }

    /**
     * Set voice callback.
     *
     * @param callback Voice Callback
     */
    public void setVoiceCallback(VoiceCallback callback) {
        mVoiceCallback = callback;
    }

    /**
     * Set TTS callback.
     *
     * @param callback TTS Callback
     */
    public void setTTSCallback(TTSCallback callback) {
        mTTSCallback = callback;
    }

    /**
     * Captures the key and link at bind time, so the interface is requested for the values that
     * were current when init ran.
     */
    private class AIServiceConnection implements ServiceConnection {

        private String mPackageName;
        private String mLink;

        AIServiceConnection(String packageName, String link) {
            mPackageName = packageName;
            mLink = link;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // asInterface returns null for a null binder. In that case neither onInit nor onUnInit
            // reaches the client.
            mService = ITranslationService.Stub.asInterface(binder);
            if (mService == null) {
                Log.e(TAG, "service is null");
                return;
            }
            try {
                // The interface key is the package name concatenated with the link, for example
                // "pkg" + "" gives "pkg", matching what destroy later releases.
                mITranslationInterface = mService.getInterface(mPackageName + mLink);
                if (mITranslationInterface == null) {
                    if (mInitCallback != null) {
                        // Reported directly on the connection callback rather than through the
                        // handler. Unlike a 105 delivered by message 6, it does not call
                        // AITranslationEngine.destroy().
                        mInitCallback.onUnInit(105);
                    }
                    return;
                }
                // second IPC, the init result arrives through mCallback
                mITranslationInterface.init(mCallback);
            } catch (RemoteException exception) {
                // Only logged, so a failure in either IPC call leaves the client without an init
                // result.
                Log.e(TAG, "onServiceConnected: " + exception.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // The references of the dead service are dropped, so init() binds again afterwards.
            mService = null;
            mITranslationInterface = null;
            if (mInitCallback != null) {
                // Error 108 is reported directly. Because both references were nulled just before,
                // the next init binds again.
                mInitCallback.onUnInit(108);
            }
        }
    }

    /**
     * Binder calls arrive on binder threads. Each method only posts a message, so client code runs
     * on the handler's thread in the order the messages were posted.
     */
    private class MyCallback extends ITranslationCallback.Stub {

        @Override
        public void onTextTranslationResult(ITranslationResponse result) throws RemoteException {
            Log.d(TAG, "onTextTranslationResult");
            mHandler.obtainMessage(0, result).sendToTarget();
        }

        @Override
        public void onVoiceTranslationResult(ITranslationResponse result) throws RemoteException {
            Log.d(TAG, "onVoiceTranslationResult");
            mHandler.obtainMessage(1, result).sendToTarget();
        }

        @Override
        public void onDetect(IDetectResponse result) throws RemoteException {
            Log.d(TAG, "onDetect");
            mHandler.obtainMessage(2, result).sendToTarget();
        }

        @Override
        public void onSupport(ISupportResponse result) throws RemoteException {
            Log.d(TAG, "onSupport");
            mHandler.obtainMessage(3, result).sendToTarget();
        }

        @Override
        public void onVoiceGet(ITTSResponse result) throws RemoteException {
            Log.d(TAG, "onVoiceGet");
            mHandler.obtainMessage(4, result).sendToTarget();
        }

        @Override
        public void onTTSStart(int expectedLength) throws RemoteException {
            Log.d(TAG, "onTTSStart");
            // The int travels in arg1. arg2 is unused and set to 0.
            mHandler.obtainMessage(7, expectedLength, 0)
                    .sendToTarget();
        }

        @Override
        public void onTTSFrame(byte[] result) throws RemoteException {
            Log.d(TAG, "onTTSFrame");
            mHandler.obtainMessage(8, result).sendToTarget();
        }

        @Override
        public void onTTSEnd() throws RemoteException {
            Log.d(TAG, "onTTSEnd");
            mHandler.obtainMessage(9).sendToTarget();
        }

        @Override
        public void onTranslationState(int state) throws RemoteException {
            Log.d(TAG, "onTranslationState");
            mHandler.obtainMessage(10, state, 0)
                    .sendToTarget();
        }

        @Override
        public void onInit() throws RemoteException {
            Log.d(TAG, "onInit");
            mHandler.obtainMessage(5).sendToTarget();
        }

        @Override
        public void onUnInit(int error) throws RemoteException {
            Log.d(TAG, "onUnInit");
            // The error code travels in arg1 and is read back by handleUnInitCallback.
            mHandler.obtainMessage(6, error, 0).sendToTarget();
        }
    }

    /**
     * Replays one recorded request as a stream: it splits the audio, starts a session, writes each
     * frame with a short pause, and then stops the session.
     */
    private class AutoVoiceTranslationRunnable implements Runnable {
        private VoiceTranslationRequest mRequest;
        private volatile boolean mIsCanceled;

        @Override
        public void run() {
            // Holding mLock keeps two replays from interleaving their start, write and stop calls.
            synchronized (mLock) {
                Log.d(TAG, "start split frame");
                List<byte[]> list =
                        StreamSplitUtil.getListByteArray(mRequest.getAudio(), Constants.AUDIO_LENGTH);
                Log.d(TAG, "end split frame");
                startTranslation(
                        mRequest.getOriLanguage(),
                        mRequest.getDesLanguage(),
                        mRequest.getIsNeedAudio());
                for (byte[] bytes : list) {
                    // Cancellation is checked before each frame. Returning here skips
                    // stopTranslation, so a cancelled session is not stopped by this runnable.
                    if (mIsCanceled) {
                        return;
                    }
                    writeAudio(bytes);
                    try {
                        // Pauses AUDIO_SLEEP_TIME (5 ms) between frames to pace the stream.
                        Thread.sleep(Constants.AUDIO_SLEEP_TIME);
                    } catch (InterruptedException exception) {
                        // An interrupt is logged and the loop continues with the next frame.
                        Log.e(TAG,
                                "AutoVoiceTranslationRunnable: " + exception.getMessage());
                    }
                }

                stopTranslation();
            }
        }
    }
}
