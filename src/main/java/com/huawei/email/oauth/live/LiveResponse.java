/*
 * Common type for parsed server replies: createFromJson picks the concrete class from a type code,
 * and each subclass's notifyResult reports the outcome to a Receiver callback.
 */
package com.huawei.email.oauth.live;

import com.android.baseutils.LogUtils;

import org.json.JSONObject;

public abstract class LiveResponse {
    static final int RESPONSE_TOKEN_TYPE = 1;
    static final int RESPONSE_USER_TYPE = 2;

    /**
     * Implemented by LiveAuthClient, which forwards each callback to its listener.
     */
    public interface Receiver {
        void onAuthSuccess(TokenMessage response);

        void onConnected(JSONObject result);

        void onError(String responseError);
    }

    /**
     * Type 1 gives a TokenResponse and type 2 a UserInfoResponse; any other code, or null JSON,
     * throws LiveAuthException. TokenResponse's constructor may also throw for JSON that is
     * neither an error nor a token.
     */
    public static LiveResponse createFromJson(JSONObject json, int type) throws LiveAuthException {
        if (json == null) {
            LogUtils.warn("LiveResponse", "The data is null, could not get response");
            throw new LiveAuthException("The parameter is invalid");
        }
        if (type == RESPONSE_TOKEN_TYPE) {
            return new TokenResponse(json);
        } else if (type == RESPONSE_USER_TYPE) {
            return new UserInfoResponse(json);
        } else {
            LogUtils.warn("LiveResponse", "unknown response type %d", type);
            throw new LiveAuthException("The data from server is invalid");
        }
    }

    abstract void notifyResult(Receiver receiver);
}
