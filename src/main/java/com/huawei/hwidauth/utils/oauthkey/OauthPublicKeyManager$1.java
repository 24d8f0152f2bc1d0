/*
 * Parses the body of a public key request into a key id and a key, saves them through the shared
 * OauthPublicKeyManager instance, then passes the raw body to the wrapped callback. An empty body,
 * a parse error or a missing value ends in notifyFailure instead. A failure delivered to onFailure
 * is also reported as an event before the callback hears of it.
 */
package com.huawei.hwidauth.utils.oauthkey;

import android.text.TextUtils;

import com.huawei.hwidauth.callback.RequestCallback;
import com.huawei.hwidauth.utils.AuthLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the public key response and stores the key and its id.
 */
class OauthPublicKeyManager$1 implements RequestCallback
{

    private static final String TAG = "HwIDOauthPublicKeyManager";

    RequestCallback callback;
    OauthPublicKeyManager manager;



    @Override
    public void onSuccess(String result) {

        AuthLogger.info(TAG, "gwX509HttpRequest onSuccess.", true);

        String keyId = "";
        String publicKey = "";
        if (TextUtils.isEmpty(result)) {
            AuthLogger.info(TAG, "response is null.", true);
            manager.notifyFailure(callback, -1, "response is null.");
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(result);
            Iterator<String> keyIter = resultObj.keys();
            // Only the last entry of the response is used.
            while (true){
                if (keyIter.hasNext()) {
                    // continue skips the extraction while more keys remain, so extraction runs
                    // once, for the last key, and the next pass breaks. With keys a and b, keyId
                    // becomes a and the loop continues, then b is extracted, then the loop exits.
                    keyId = keyIter.next();
                    if (keyIter.hasNext()) {
                        continue;
                    }
                } else{
                    break;
                }
                String keyValue = resultObj.get(keyId).toString();
                publicKey = OauthPublicKeyManager.extractPublicKey(keyValue);
                AuthLogger.info(TAG, "keyId is " + keyId, false);
                AuthLogger.info(TAG, "publicKey is " + publicKey, false);
            }
        } catch (JSONException e) {
            AuthLogger.error(TAG, "parse response to json error", true);
        } catch (Exception e) {
            AuthLogger.error(TAG, "Exception:" + e.getClass().getSimpleName(), true);
        }

        // trim makes a key or id made only of whitespace count as missing. An empty JSON object
        // leaves both values empty and fails here too.
        if (TextUtils.isEmpty(publicKey.trim()) || TextUtils.isEmpty(keyId.trim())) {
            AuthLogger.info(TAG, "there is no valid public key or key id in response", true);
            manager.notifyFailure(callback, -1, "publicKey is null.");
            return;
        }

        OauthPublicKeyManager.getInstance(manager.context)
            .insertOrUpdateOauthPublicKey(publicKey, keyId);

        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onFailure(int errCode, String errMsg) {

        AuthLogger.info(TAG, "gwX509HttpRequest onFailure.", true);
        manager.reportGetPublicKeyResult(errCode, errMsg);
        manager.notifyFailure(callback, errCode, errMsg);
    }
}
