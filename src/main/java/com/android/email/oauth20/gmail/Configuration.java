/*
 * Loads the OAuth client settings from a raw JSON resource once per process and serves them from a
 * lazily created singleton. The exact JSON text is compared with the copy saved in private
 * SharedPreferences: hasConfigurationChanged reports a difference, and acceptConfiguration saves
 * the current text so the next check passes. If reading fails, the fields stay null and isValid is
 * false. If only parsing fails, the raw text is still kept for change detection.
 */
package com.android.email.oauth20.gmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Gmail OAuth 2.0 client settings, read from res/raw/auth_config.json: client_id,
 * redirect_uri, authorization_scope and discovery_uri. Remembers the settings last used, so a
 * changed configuration drops the stored sign-in state.
 */
public final class Configuration {
    private static final String TAG = "Configuration";
    private static final String PREFS_NAME = "gmail_oauth_config";
    private static final String KEY_LAST_CONFIG = "lastConfig";

    private static Configuration sInstance;

    private final SharedPreferences mPrefs;
    private String mConfigJson;
    private String mClientId;
    private String mScope;
    private Uri mRedirectUri;
    private Uri mDiscoveryUri;

    private Configuration(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The resource stream is closed by try-with-resources. Errors are logged by class name
        // only and leave the unset fields null.
        try (InputStream in = context.getResources().openRawResource(R.raw.auth_config)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            mConfigJson = new String(out.toByteArray(), StandardCharsets.UTF_8);
            final JSONObject json = new JSONObject(mConfigJson);
            // With a null fallback, a missing key gives null, and parseUri turns null or empty
            // text into a null Uri; isValid checks for both.
            mClientId = json.optString("client_id", null);
            mScope = json.optString("authorization_scope", null);
            mRedirectUri = parseUri(json.optString("redirect_uri", null));
            mDiscoveryUri = parseUri(json.optString("discovery_uri", null));
        } catch (IOException | JSONException e) {
            LogUtils.warn(TAG, "Configuration->cannot read auth_config: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Synchronized so two threads cannot build two instances. The application context is used, so
     * the static field holds no caller's activity.
     */
    public static synchronized Configuration getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Configuration(context.getApplicationContext());
        }
        return sInstance;
    }

    private static Uri parseUri(String value) {
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }

    /** Whether the client settings are complete. */
    public boolean isValid() {
        return !TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mScope) && mRedirectUri != null
                && mDiscoveryUri != null;
    }

    public boolean hasConfigurationChanged() {
        // A missing saved value, as on first use, counts as a change whenever the JSON text was
        // read.
        return mConfigJson != null && !mConfigJson.equals(mPrefs.getString(KEY_LAST_CONFIG, null));
    }

    /** Records the current settings as the ones the stored sign-in state belongs to. */
    public void acceptConfiguration() {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        mPrefs.edit().putString(KEY_LAST_CONFIG, mConfigJson).apply();
    }

    public String getClientId() {
        return mClientId;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    public String getScope() {
        return mScope;
    }

    public Uri getDiscoveryUri() {
        return mDiscoveryUri;
    }

    public ConnectionBuilder getConnectionBuilder() {
        return DefaultConnectionBuilder.INSTANCE;
    }
}
