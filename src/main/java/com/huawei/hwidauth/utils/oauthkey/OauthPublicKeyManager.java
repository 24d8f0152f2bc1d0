/*
 * Keeps the OAuth public key and its key id in two tiers: a Bundle in memory and PreferenceStorage
 * on disk. insertOrUpdateOauthPublicKey writes both tiers, storage first. The getters check memory
 * first, fall back to storage, and copy what they read back into memory, so later reads skip
 * storage. Key and id are checked and cached separately, so memory can hold one without the other.
 * Failures go to a caller's callback and can be reported as events under a per-instance trace id.
 */
package com.huawei.hwidauth.utils.oauthkey;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hwidauth.callback.RequestCallback;
import com.huawei.hwidauth.storage.PreferenceStorage;
import com.huawei.hwidauth.utils.AuthLogger;
import com.huawei.hwidauth.utils.report.EventReporter;

import java.util.Date;

public class OauthPublicKeyManager {

    private static final String TAG = "HwIDOauthPublicKeyManager";

    private static final String SPLIT_REGEX = "\\n";

    private static final String KEY_ALIAS_PUBLIC_KEY = "oauth-public-key";

    private static final String KEY_ALIAS_KEY_ID = "oauth-key-id";

    /**
     * getInstance creates the singleton lazily. The public constructor can still create separate
     * instances, each with its own memory cache.
     */
    private static OauthPublicKeyManager instance;

    private final Object lock = new Object();

    private String traceId = "";

    Context context;

    /**
     * The first tier. It is filled both by saves and by reads from storage.
     */
    private Bundle memoryCache = new Bundle();

    public OauthPublicKeyManager(Context context) {
        this.context = context;
    }

    public void insertOrUpdateOauthPublicKey(String publicKey, String keyId) {
        AuthLogger.info(TAG, "enter insertOrUpdateOauthPublicKey.", true);
        if (TextUtils.isEmpty(publicKey)) {
            AuthLogger.error(TAG, "public key is empty", true);
            return;
        }
        Bundle oauthPublicKeyBundle = new Bundle();
        oauthPublicKeyBundle.putString(KEY_ALIAS_PUBLIC_KEY, publicKey);
        oauthPublicKeyBundle.putString(KEY_ALIAS_KEY_ID, keyId);
        saveOauthPublicKeyBundle(oauthPublicKeyBundle);
    }

    private void saveOauthPublicKeyBundle(Bundle bundle) {
        AuthLogger.info(TAG, "enter insertOrUpdateOauthPublicKeyToSP.", true);

        // Only the public key must be present for a save; the key id may be empty.
        if (!isPublicKeyBundleValid(bundle)) {
            AuthLogger.error(TAG, "There is no valid key or value.", true);
            return;
        }

        AuthLogger.info(TAG, "save to sp.", true);

        String oauthPublicKey = bundle.getString(KEY_ALIAS_PUBLIC_KEY, "");
        // keyId is not checked before saving. A null id is read back here as "" through the
        // default argument, so it is stored as an empty string.
        String oauthKeyID = bundle.getString(KEY_ALIAS_KEY_ID, "");

        // lock guards the three persisted writes as a group. Only this block uses lock, and the
        // memory update below is outside it.
        synchronized (lock) {
            PreferenceStorage.getInstance(context)
                .putString(KEY_ALIAS_PUBLIC_KEY, oauthPublicKey);
            PreferenceStorage.getInstance(context)
                .putString(KEY_ALIAS_KEY_ID, oauthKeyID);
            // Records the save time in milliseconds since the epoch.
            PreferenceStorage.getInstance(context)
                .putLong("public-key-date",
                    new Date().getTime());
        }

        AuthLogger.info(TAG, "update status to mem.", true);

        if (memoryCache == null) {
            memoryCache = new Bundle();
        }
        memoryCache.putString(KEY_ALIAS_PUBLIC_KEY, oauthPublicKey);
        memoryCache.putString(KEY_ALIAS_KEY_ID, oauthKeyID);
    }

    public static OauthPublicKeyManager getInstance(Context context) {
        synchronized (OauthPublicKeyManager.class) {
            if (instance == null) {
                instance = new OauthPublicKeyManager(context);
            }
            return instance;
        }
    }

    /**
     * Asks the singleton rather than this instance, so on a separately constructed instance the
     * answer comes from the singleton's memory cache.
     */
    public boolean hasOauthPublicKey() {
        return !TextUtils.isEmpty(OauthPublicKeyManager.getInstance(context).getOauthPublicKey());
    }

    public boolean hasOauthKeyId() {
        return !TextUtils.isEmpty(OauthPublicKeyManager.getInstance(context).getOauthKeyId());
    }

    public String getOauthPublicKey() {
        AuthLogger.info(TAG, "enter getOauthPublicKey.", true);

        Bundle bundle;

        // A memory hit returns without touching storage.
        if (isPublicKeyBundleValid(memoryCache)) {
            AuthLogger.info(TAG, "get oauth public key from mem.", true);
            return memoryCache.getString(KEY_ALIAS_PUBLIC_KEY);
        }

        // On a storage hit this call also fills memoryCache, so the next call is served from
        // memory.
        bundle = readPublicKeyBundleFromSP();
        if (!isPublicKeyBundleValid(bundle)) {
            AuthLogger.error(TAG, "There is no valid key or value.", true);
            // An empty result means neither tier holds a key; hasOauthPublicKey relies on this
            // emptiness.
            return "";
        }

        AuthLogger.info(TAG, "get oauth public key from sp.", true);

        return bundle.getString(KEY_ALIAS_PUBLIC_KEY);
    }

    public String getOauthKeyId() {
        AuthLogger.info(TAG, "enter getOauthKeyId.", true);

        Bundle bundle;

        // The id is checked on its own. A cache that holds only the public key still falls through
        // to storage for the id.
        if (isKeyIdBundleValid(memoryCache)) {
            AuthLogger.info(TAG, "get oauth key id from mem.", true);
            return memoryCache.getString(KEY_ALIAS_KEY_ID);
        }

        bundle = readKeyIdBundleFromSP();
        if (!isKeyIdBundleValid(bundle)) {
            AuthLogger.error(TAG, "There is no valid key or value.", true);
            return "";
        }

        AuthLogger.info(TAG, "get oauth key id from sp.", true);

        return bundle.getString(KEY_ALIAS_KEY_ID);
    }

    private boolean isPublicKeyBundleValid(Bundle publicKeyBundle) {
        return publicKeyBundle != null
            && publicKeyBundle.containsKey(KEY_ALIAS_PUBLIC_KEY)
            && !TextUtils.isEmpty(publicKeyBundle.getString(KEY_ALIAS_PUBLIC_KEY));
    }

    private boolean isKeyIdBundleValid(Bundle keyIdBundle) {
        return keyIdBundle != null
            && keyIdBundle.containsKey(KEY_ALIAS_KEY_ID)
            && !TextUtils.isEmpty(keyIdBundle.getString(KEY_ALIAS_KEY_ID));
    }

    private Bundle readPublicKeyBundleFromSP() {
        AuthLogger.info(TAG, "enter readPublicKeyBundleFromSP.", true);

        Bundle bundle = new Bundle();

        String publicKey = PreferenceStorage.getInstance(context)
            .getString(KEY_ALIAS_PUBLIC_KEY, "");

        // An empty stored value returns an empty Bundle, which the caller's validity check
        // rejects, and leaves memoryCache untouched.
        if (TextUtils.isEmpty(publicKey)) {
            AuthLogger.error(TAG, "There is no valid key or value.", true);
            return bundle;
        }

        AuthLogger.info(TAG, "read from sp.", true);

        bundle.putString(KEY_ALIAS_PUBLIC_KEY, publicKey);

        AuthLogger.info(TAG, "update status to mem.", true);

        if (memoryCache == null) {
            memoryCache = new Bundle();
        }
        memoryCache.putString(KEY_ALIAS_PUBLIC_KEY, publicKey);

        return bundle;
    }

    private Bundle readKeyIdBundleFromSP() {
        AuthLogger.info(TAG, "enter readOauthKeiIdBundleFromSP.", true);

        Bundle bundle = new Bundle();

        String keyId = PreferenceStorage.getInstance(context)
            .getString(KEY_ALIAS_KEY_ID, "");
        if (TextUtils.isEmpty(keyId)) {
            AuthLogger.error(TAG, "There is no valid key or value.", true);
            return bundle;
        }

        AuthLogger.info(TAG, "read from sp.", true);

        bundle.putString(KEY_ALIAS_KEY_ID, keyId);

        AuthLogger.info(TAG, "update status to mem.", true);

        if (memoryCache == null) {
            memoryCache = new Bundle();
        }
        memoryCache.putString(KEY_ALIAS_KEY_ID, keyId);

        return bundle;
    }

    /**
     * Returns the second line of the response value, which holds the key itself.
     */
    static String extractPublicKey(String publicKeyResponse) {
        if (TextUtils.isEmpty(publicKeyResponse)) {
            return "";
        }
        // SPLIT_REGEX matches a newline, so 'header\nKEY\nfooter' splits into three parts and
        // 'KEY' is returned.
        String[] keyResponse = publicKeyResponse.split(SPLIT_REGEX);
        return keyResponse[1];
    }

    /**
     * A null callback means nobody is waiting, so the failure is dropped without notice.
     */
    final void notifyFailure(RequestCallback callback1, int errCode, String errMsg) {
        if (callback1 == null) {
            return;
        }
        callback1.onFailure(errCode, errMsg);
    }

    void reportGetPublicKeyResult(int errCode, String errMsg) {
        // The trace id is created on the first report and then reused, so all reports from this
        // instance share it.
        if (TextUtils.isEmpty(traceId)) {
            traceId = EventReporter.createTraceId();
        }
        EventReporter.report(context, 907114866, errCode, errMsg, traceId, "reportForGetPublicKey", "");
    }
}
