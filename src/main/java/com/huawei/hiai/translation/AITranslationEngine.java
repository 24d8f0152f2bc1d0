/*
 * A static entry point that holds one shared engine stub, chosen at init by the installed service
 * version, and forwards translate, detect, support and callback setup to it. Every method
 * serialises on M_LOCK, so no call can run while another thread is replacing or clearing the stub.
 * init must run first; until it does, and again after destroy clears the stub, the forwarding
 * methods throw IllegalStateException.
 */
package com.huawei.hiai.translation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class AITranslationEngine {
    /**
     * Guards both static fields; VoiceAPI.destroy also takes it.
     */
    private static final Object M_LOCK = new Object();
    private static VoiceAPI sVoiceAPI;
    private static BaseAITranslationEngineStub sEngineStub;

    private AITranslationEngine() {
    }

    public static void init(Context context, InitCallback initCallback) {
        synchronized(M_LOCK) {
            if (context == null) {
                throw new IllegalArgumentException("context can't be null");
            }

            // Only the first init builds and starts a stub; a later init keeps it and neither
            // restarts it nor uses the new callback until destroy resets it to null.
            if (sEngineStub == null) {
                if (isPluginSupported(context)) {
                    sEngineStub = new PluginAITranslationEngineStub(context, context.getPackageName());
                } else {
                    sEngineStub = new AITranslationEngineStub(context, context.getPackageName());
                }

                // The stub's init runs while M_LOCK is still held, so other engine calls wait
                // until it returns.
                sEngineStub.init(initCallback);
            }

            // Like the stub, VoiceAPI is created only when missing, and it wraps the current stub.
            if (sVoiceAPI == null) {
                sVoiceAPI = new VoiceAPI(sEngineStub);
            }

        }
    }

    /**
     * Decides the stub type from the version code of the package looked up below. It returns false
     * when the package manager, the package info or the package itself is missing, and false in
     * the two unsupported ranges. For example, 1500000000 and 2100000000 give true, while
     * 999999999 and 1900000000 give false.
     */
    public static boolean isPluginSupported(Context context) {
        Log.d("AITranslationEngine", "getHiaiVersion");
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Log.d("AITranslationEngine", "packageManager is null");
            return false;
        } else {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.huawei.hiai", 0);
                if (packageInfo == null) {
                    Log.d("AITranslationEngine", "packageInfo is null");
                    return false;
                } else {
                    // getLongVersionCode joins the major and base version codes into one long, so
                    // the range checks below compare that whole value.
                    long translationVersion = packageInfo.getLongVersionCode() & ~0L;
                    Log.d("AITranslationEngine", "hiai version: " + translationVersion);

                    // Versions below 1000000000 and in [1800000000, 2000000000) have no plugin support
                    if (translationVersion < 1000000000L) {
                        Log.d("AITranslationEngine", "china plugin unsupported");
                        return false;
                    } else if (translationVersion >= 1800000000L && translationVersion < 2000000000L) {
                        Log.d("AITranslationEngine", "oversea plugin unsupported");
                        return false;
                    } else {
                        Log.d("AITranslationEngine", "plugin supported");
                        return true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("AITranslationEngine", "NameNotFoundException: " + e.getMessage());
                return false;
            }
        }
    }

    public static void translation(ITranslationRequest translationRequest) {
        synchronized(M_LOCK) {
            // The argument is checked before the init state, so a null request throws
            // IllegalArgumentException even before init.
            if (translationRequest == null) {
                throw new IllegalArgumentException("text request can't be null");
            }

            if (sEngineStub == null) {
                throw new IllegalStateException("You must call it after successfully called init");
            }

            sEngineStub.translate(translationRequest);
        }
    }

    public static void detect(IDetectRequest detectRequest) {
        synchronized(M_LOCK) {
            if (detectRequest == null) {
                throw new IllegalArgumentException("detect request can't be null");
            }

            if (sEngineStub == null) {
                throw new IllegalStateException("You must call it after successfully called init");
            }

            sEngineStub.detect(detectRequest);
        }
    }

    public static void support(int type) {
        synchronized(M_LOCK) {
            if (sEngineStub == null) {
                throw new IllegalStateException("You must call it after successfully called init");
            }

            sEngineStub.support(type);
        }
    }

    public static void setTextCallback(TextCallback callback) {
        synchronized(M_LOCK) {
            if (sEngineStub == null) {
                throw new IllegalStateException("You must call it after successfully called init");
            }

            sEngineStub.setTextCallback(callback);
        }
    }

    public static void setDetectCallback(DetectCallback callback) {
        synchronized(M_LOCK) {
            if (sEngineStub == null) {
                throw new IllegalStateException("You must call it after successfully called init");
            }

            sEngineStub.setDetectCallback(callback);
        }
    }

    public static void setSupportCallback(SupportCallback callback) {
        synchronized(M_LOCK) {
            if (sEngineStub == null) {
                throw new IllegalStateException("You must call it after successfully called init");
            }

            sEngineStub.setSupportCallback(callback);
        }
    }

    /**
     * Can be called repeatedly or before init: each field is destroyed and nulled only when
     * present, and that lets a later init build a fresh stub.
     */
    public static void destroy() {
        Log.i("AITranslationEngine", "destroy");
        synchronized(M_LOCK) {
            if (sEngineStub != null) {
                sEngineStub.destroy();
                sEngineStub = null;
            } else {
                Log.i("AITranslationEngine", "sEngineStub is null");
            }

            if (sVoiceAPI != null) {
                sVoiceAPI.destroy();
                sVoiceAPI = null;
            }

        }
    }

    /**
     * Holds no state; it is created and destroyed together with the stub.
     */
    public static final class VoiceAPI {
        private VoiceAPI(BaseAITranslationEngineStub baseAITranslationEngineStub) {
        }

        private void destroy() {
            synchronized(AITranslationEngine.M_LOCK) {
            }

        }
    }
}
