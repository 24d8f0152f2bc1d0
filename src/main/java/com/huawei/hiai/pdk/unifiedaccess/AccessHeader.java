/*
 * Holds the header values of an access request and turns them into the name-to-value map that
 * AuthUtil.post adds to the HTTP request. The constructor fills in defaults, including a content
 * type whose boundary is the same hivoice-boundary string that AuthUtil.post builds the multipart
 * body with.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This is AccessHeader Class.
 *
 */
public class AccessHeader {
    private String mMessageName;

    private String mSender;

    private String mReceiver;

    private String mDeviceId;

    private String mToken;

    private String mSessionId;

    private String mInteractionId;

    private String mMessageId;

    private String mLocate;

    private String mAppVersion;

    private String mEmuiVersion;

    private String mContentType;

    private Integer mDeviceType;

    private String mLanguage;

    private Integer mPerson;

    public AccessHeader() {
        mSender = "APP";
        mDeviceId = "demo";
        mToken = "Bearer ";
        // Session and message ids are fresh random UUIDs per instance, so reusing one instance
        // repeats them across requests.
        mSessionId = UUID.randomUUID().toString();
        mInteractionId = "1";
        mMessageId = UUID.randomUUID().toString();
        mLocate = "CN";
        mAppVersion = "10-0";
        mEmuiVersion = "11-0";
        mContentType = "multipart/form-data; boundary=hivoice-boundary";
    }

    /**
     * The first twelve keys are always put, even when their value is null; deviceType, language
     * and person are added only when set, with numbers rendered by toString, so a deviceType of 2
     * is sent as "2". Key spellings such as app-version and EMUI-version go out exactly as
     * written.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("messageName", mMessageName);
        map.put("sender", mSender);
        map.put("receiver", mReceiver);
        map.put("deviceId", mDeviceId);
        map.put("token", mToken);
        map.put("sessionId", mSessionId);
        map.put("interactionId", mInteractionId);
        map.put("messageId", mMessageId);
        map.put("locate", mLocate);
        map.put("app-version", mAppVersion);
        map.put("EMUI-version", mEmuiVersion);
        map.put("content-type", mContentType);

        if (mDeviceType != null) {
            map.put("deviceType", mDeviceType.toString());
        }

        if (mLanguage != null) {
            map.put("language", mLanguage);
        }

        if (mPerson != null) {
            map.put("person", mPerson.toString());
        }

        return map;
    }

    @Override
    public String toString() {
        return "AccessHeader{" + "mSessionId='" + mSessionId + '\'' + '}';
    }
}
