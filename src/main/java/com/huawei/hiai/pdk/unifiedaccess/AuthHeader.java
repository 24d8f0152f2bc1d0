/*
 * Holds the headers of the token request, with messageName fixed to generateToken, and converts
 * them to the map that AuthUtil.post adds to the request.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthHeader {
    private String mMessageName;

    private String mSender;

    private String mReceiver;

    private String mDeviceId;

    private String mSessionId;

    private String mInteractionId;

    private String mLocate;

    private String mAppVersion;

    private String mContentType;

    public AuthHeader() {
        mMessageName = "generateToken";
        mSender = "APP";
        // A new random session id per instance, so each token request built from a fresh
        // AuthHeader gets its own.
        mSessionId = UUID.randomUUID().toString();
        mInteractionId = "1";
        mLocate = "CN";
        mAppVersion = "11-0";
        mContentType = "multipart/form-data; boundary=hivoice-boundary";
    }

    /**
     * All nine keys are put even when their value is null, such as receiver and deviceId, which
     * the constructor leaves unset.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("messageName", mMessageName);
        map.put("sender", mSender);
        map.put("receiver", mReceiver);
        map.put("deviceId", mDeviceId);
        map.put("sessionId", mSessionId);
        map.put("interactionId", mInteractionId);
        map.put("locate", mLocate);
        map.put("appVersion", mAppVersion);
        map.put("content-type", mContentType);
        return map;
    }
}
