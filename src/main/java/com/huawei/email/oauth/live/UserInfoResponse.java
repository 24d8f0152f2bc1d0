/*
 * Holds a JSON result and passes it to the receiver's onConnected callback when notified.
 */
package com.huawei.email.oauth.live;

import org.json.JSONObject;

public class UserInfoResponse extends LiveResponse {
    private JSONObject mResult;

    UserInfoResponse(JSONObject result) {
        mResult = result;
    }

    @Override
    void notifyResult(com.huawei.email.oauth.live.LiveResponse.Receiver receiver) {
        receiver.onConnected(mResult);
    }
}
