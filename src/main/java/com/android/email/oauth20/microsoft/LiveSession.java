/*
 * Holds one Microsoft account's OAuth session (expiry text, access and refresh tokens, error and
 * error description) and converts it to and from JSON for storage. jsonSerialize writes only
 * non-null fields, while jsonDeserialize passes an empty string as the fallback for every key. A
 * round trip can therefore turn null fields into empty ones, and callers check them with
 * TextUtils.isEmpty, which treats both alike.
 */
package com.android.email.oauth20.microsoft;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.email.oauth20.JsonParserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveSession {
    /**
     * Expiry as text: LiveSessionManager stores it with Date.toString() and parses it back to
     * decide whether to refresh.
     */
    @Nullable
    private String mExpiresInStr;
    @Nullable
    private String mErrorStr;
    @Nullable
    private String mErrorDescription;
    @Nullable
    private String mAccessToken;
    @Nullable
    private String mRefreshToken;

    public LiveSession(String expiresIn, String accessToken, String refreshToken) {
        mExpiresInStr = expiresIn;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    /**
     * Leaves every field null; LiveSessionManager returns such a session when nothing is stored or
     * a refresh gets no token response.
     */
    public LiveSession() {
    }

    @Nullable
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    @Nullable
    public void setExpiresInStr(String expiresInStr) {
        mExpiresInStr = expiresInStr;
    }

    @Nullable
    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    @Nullable
    public void setErrorStr(String errorStr) {
        mErrorStr = errorStr;
    }

    @Nullable
    public void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    @Nullable
    public String getRefreshToken() {
        return mRefreshToken;
    }

    @Nullable
    public String getAccessToken() {
        return mAccessToken;
    }

    @Nullable
    public String getExpiresInStr() {
        return mExpiresInStr;
    }

    @Nullable
    public String getErrorStr() {
        return mErrorStr;
    }

    /**
     * These keys must match those read in jsonDeserialize, or stored sessions lose fields when
     * read back.
     */
    public JSONObject jsonSerialize() {
        JSONObject jsonObject = new JSONObject();
        JsonParserUtils.putIfNotNull(jsonObject, "expiresIn", mExpiresInStr);
        JsonParserUtils.putIfNotNull(jsonObject, "accessToken", mAccessToken);
        JsonParserUtils.putIfNotNull(jsonObject, "refreshToken", mRefreshToken);
        JsonParserUtils.putIfNotNull(jsonObject, "error", mErrorStr);
        JsonParserUtils.putIfNotNull(jsonObject, "errorDescription", mErrorDescription);
        return jsonObject;
    }

    @NonNull
    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    /**
     * Throws JSONException when the text is not a JSON object; readSession turns that into an
     * empty session.
     */
    public static LiveSession jsonDeserialize(@NonNull String jsonString) throws JSONException {
        return jsonDeserialize(new JSONObject(jsonString));
    }

    public static LiveSession jsonDeserialize(@NonNull JSONObject json) throws JSONException {
        LiveSession session = new LiveSession();
        session.mRefreshToken = JsonParserUtils.getValue(json, "refreshToken", "");
        session.mExpiresInStr = JsonParserUtils.getValue(json, "expiresIn", "");
        session.mAccessToken = JsonParserUtils.getValue(json, "accessToken", "");
        session.mErrorStr = JsonParserUtils.getValue(json, "error", "");
        session.mErrorDescription = JsonParserUtils.getValue(json, "errorDescription", "");
        return session;
    }
}
