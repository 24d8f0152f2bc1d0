package com.huawei.email.oauth.live;

import org.json.JSONObject;

/**
 * This interface defines the contract that must be implemented to be notified
 * of login events.
 */
public interface LiveAuthListener {

    /**
     * Called when the login process completes successfully.
     */
    void onAuthSuccess(LiveAuthClient client);

    /**
     * Called when receive a failed auth response.
     */
    void onError(String tokenError);

    /**
     * Forwarded from LiveAuthClient.onConnected together with that client's session.
     */
    void onComplete(LiveConnectSession session, JSONObject response);
}
