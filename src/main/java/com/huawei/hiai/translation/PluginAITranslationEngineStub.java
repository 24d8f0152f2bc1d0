/*
 * Binds to a plugin service in another app, obtains a translation client from it and forwards
 * translation calls to that client. When the connection arrives, PluginServiceConnection tries the
 * V2 split-binder path first and falls back to the legacy one. It stores the client in
 * mTranslationInterface and initializes it with the caller's InitCallback; until then, support,
 * detect, translate and the setters do nothing. Shared fields are guarded by mLock. destroy
 * releases the client and both service interfaces before unbinding and dropping the context, and
 * after that init returns without calling back.
 */
package com.huawei.hiai.translation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginInterface;
import com.huawei.hiai.pdk.interfaces.translation.ITranslationPluginService;
import com.huawei.hiai.pdk.pluginservice.IPluginService;
import com.huawei.hiai.translation2.ITranslationPluginInterfaceV2;
import com.huawei.hiai.translation2.ITranslationPluginServiceV2;
import com.huawei.hiai.translation2.TranslationPluginClient;
import com.huawei.hiai.translation2.TranslationPluginClientBase;
import com.huawei.hiai.translation2.TranslationPluginClientV2;

public class PluginAITranslationEngineStub extends BaseAITranslationEngineStub {
    static final String TAG = PluginAITranslationEngineStub.class.getSimpleName();

    /**
     * Guards the connection state shared between caller threads and PluginServiceConnection
     * callbacks.
     */
    private final Object mLock = new Object();

    private Context mContext;

    private TranslationPluginClientBase mTranslationInterface;

    private String mKey;

    /**
     * Appended to mKey to form the interface key; it is set only to an empty string, so the key
     * equals mKey.
     */
    private String mLink;

    private PluginServiceConnection mPluginServiceConnection;

    private IPluginService mPluginService;

    private ITranslationPluginService mService;

    private ITranslationPluginServiceV2 mServiceV2;

    PluginAITranslationEngineStub(Context context, String key) {
        mContext = context;
        mKey = key;
        mLink = "";
    }

    /**
     * Reports success at once when a client already exists; otherwise it binds and lets the
     * connection callback report the outcome.
     */
    @Override
    public void init(InitCallback initCallback) {
        Log.d(TAG, "init");
        if (initCallback == null) {
            Log.e(TAG, "init error for callback is null.");
            return;
        }
        if (getTranslationInterface() != null) {
            initCallback.onInit();
            return;
        }
        boolean result = false;
        synchronized (mLock) {
            if (mContext == null) {
                Log.e(TAG, "init error for context is null.");
                return;
            }
            Intent intent = new Intent();
            intent.setComponent(
                new ComponentName("com.huawei.hiai", "com.huawei.hiai.plugin.PluginService"));
            // Drops any earlier binding first, so that repeated init calls keep a single
            // connection.
            unbindConnection();
            // mKey goes in as the connection's package name and, joined with mLink, becomes the
            // key sent to the plugin service.
            mPluginServiceConnection = new PluginServiceConnection(mKey, mLink, initCallback);
            result = mContext.bindService(
                intent, mPluginServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "init bindService: " + result);
        }
        // A failed bind is reported with 107; after a successful bind, the outcome is reported
        // later through PluginServiceConnection.
        if (!result) {
            initCallback.onUnInit(107);
        }
    }

    @Override
    public void destroy() {
        synchronized (mLock) {
            if (mTranslationInterface != null) {
                mTranslationInterface.destroy();
                mTranslationInterface = null;
            }
            // The release key must match the one used when the interface was obtained, which is
            // mKey plus mLink. On a RemoteException the failure is only logged, the field stays
            // set and teardown continues.
            if (mServiceV2 != null) {
                try {
                    mServiceV2.releaseInterfaceV2(mKey + mLink);
                    mServiceV2 = null;
                } catch (RemoteException e) {
                    Log.e(TAG, "destroy service: " + e.getMessage());
                }
            } else {
                Log.i(TAG, "mServiceV2 is null");
            }

            if (mService != null) {
                try {
                    mService.releaseInterface(mKey + mLink);
                    mService = null;
                } catch (RemoteException e) {
                    Log.e(TAG, "destroy mService: " + e.getMessage());
                }
            } else {
                Log.i(TAG, "mService is null");
            }
            // Unbinding needs the context, so it happens before mContext is cleared; later init
            // calls then stop at the null-context check.
            if (mContext != null) {
                unbindConnection();
                mContext = null;
            }
            mPluginService = null;
        }
    }

    @Override
    public void support(int type) {
        synchronized (mLock) {
            // Calls made before the connection has produced a client are dropped without any
            // error.
            if (mTranslationInterface != null) {
                mTranslationInterface.support(type);
            }
        }
    }

    @Override
    public void setDetectCallback(DetectCallback detectCallback) {
        synchronized (mLock) {
            if (mTranslationInterface != null) {
                mTranslationInterface.setDetectCallback(detectCallback);
            }
        }
    }

    @Override
    public void setSupportCallback(SupportCallback supportCallback) {
        synchronized (mLock) {
            if (mTranslationInterface != null) {
                mTranslationInterface.setSupportCallback(supportCallback);
            }
        }
    }

    @Override
    public void setTextCallback(TextCallback textCallback) {
        synchronized (mLock) {
            if (mTranslationInterface != null) {
                mTranslationInterface.setTextCallback(textCallback);
            }
        }
    }

    @Override
    public void detect(IDetectRequest request) {
        synchronized (mLock) {
            if (mTranslationInterface != null) {
                mTranslationInterface.detect(request);
            }
        }
    }

    @Override
    public void translate(ITranslationRequest request) {
        synchronized (mLock) {
            if (mTranslationInterface != null) {
                mTranslationInterface.translate(request);
            }
        }
    }

    /**
     * Callers hold mLock, and mContext is non-null whenever a connection exists. An
     * IllegalArgumentException from unbinding is logged, and the field is cleared anyway.
     */
    private void unbindConnection() {
        if (mPluginServiceConnection == null) {
            return;
        }
        try {
            mContext.unbindService(mPluginServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unbindService: " + e.getMessage());
        }
        mPluginServiceConnection = null;
    }

    /**
     * Reads under mLock so that init sees a client published by the connection callback.
     */
    private TranslationPluginClientBase getTranslationInterface() {
        synchronized (mLock) {
            return mTranslationInterface;
        }
    }

    /**
     * One instance per init call, holding that call's InitCallback for the life of the binding.
     */
    private class PluginServiceConnection implements ServiceConnection {
        private String mPackageName;

        private String mLink;

        private InitCallback mInitCallback;

        /**
         * packageName receives mKey and componentName receives mLink; the two are joined to form
         * the interface key.
         */
        PluginServiceConnection(String packageName, String componentName, InitCallback callback) {
            mPackageName = packageName;
            mLink = componentName;
            mInitCallback = callback;
        }

        /**
         * Runs on the main thread after a successful bind. If the V2 path returns anything but
         * 200, the legacy path is tried; if both fail, the legacy path's code reaches the
         * callback.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            synchronized (mLock) {
                mPluginService = IPluginService.Stub.asInterface(service);
                if (mPluginService == null) {
                    Log.e(TAG, "onServiceConnected get plugin service is null.");
                    callOnError(103);
                    return;
                }
                int result = initServiceNew(mPluginService);
                // 200 means a client was stored and has already been given the InitCallback.
                if (result == 200) {
                    Log.i(TAG, "get new plugin interface success.");
                    return;
                }
                result = initServiceLegacy(mPluginService);
                if (result == 200) {
                    Log.i(TAG, "get legacy plugin interface success.");
                    return;
                }
                Log.e(TAG, "get plugin interface error.");
                callOnError(result);
            }
        }

        /**
         * Reports 108 and leaves the stored client and service fields unchanged.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected");
            synchronized (mLock) {
                if (mInitCallback != null) {
                    mInitCallback.onUnInit(108);
                }
            }
        }

        /**
         * Requests split binder 393216, the same number the legacy path uses. Returns 103 if the
         * service or interface cannot be obtained or a RemoteException occurs, 105 if the service
         * returns no interface binder, and 200 after storing and initializing a V2 client.
         */
        private int initServiceNew(IPluginService pluginService) {
            try {
                IBinder serviceBinder = pluginService.getSplitBinder(393216);
                mServiceV2 = ITranslationPluginServiceV2.Stub.asInterfaceV2(serviceBinder);
                if (mServiceV2 == null) {
                    Log.e(TAG, "ITranslationPluginService2 is null");
                    return 103;
                }
                IBinder interBinder = mServiceV2.getInterfaceV2(mPackageName + mLink);
                if (interBinder == null) {
                    Log.e(TAG, "get ITranslationPluginInterface2 binder return null.");
                    return 105;
                }
                ITranslationPluginInterfaceV2 pluginInterface =
                    ITranslationPluginInterfaceV2.Stub.asInterface(interBinder);
                if (pluginInterface == null) {
                    Log.e(TAG, "get ITranslationPluginInterfaceV2 return null.");
                    return 103;
                }
                mTranslationInterface = new TranslationPluginClientV2(pluginInterface);
                mTranslationInterface.init(mInitCallback);
                return 200;
            } catch (RemoteException e) {
                Log.e(TAG, "initServiceNew onServiceConnected: " + e.getMessage());
            }
            return 103;
        }

        /**
         * Uses the same codes as initServiceNew, but the legacy service hands back the interface
         * object directly instead of a binder.
         */
        private int initServiceLegacy(IPluginService pluginService) {
            try {
                IBinder serviceBinder = pluginService.getSplitBinder(393216);
                mService = ITranslationPluginService.Stub.asInterface(serviceBinder);
                if (mService == null) {
                    Log.e(TAG, "service legacy is null");
                    return 103;
                }
                ITranslationPluginInterface pluginInterface =
                    mService.getInterface(mPackageName + mLink);
                if (pluginInterface == null) {
                    Log.e(TAG, "get ITranslationPluginInterface legacy return null.");
                    return 105;
                }
                mTranslationInterface = new TranslationPluginClient(pluginInterface);
                mTranslationInterface.init(mInitCallback);
                return 200;
            } catch (RemoteException e) {
                Log.e(TAG, "initServiceLegacy onServiceConnected: " + e.getMessage());
                return 103;
            }
        }

        private void callOnError(int errorCode) {
            if (mInitCallback != null) {
                mInitCallback.onUnInit(errorCode);
            }
        }
    }
}
