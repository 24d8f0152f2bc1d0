/*
 * Converts a server reply or a bare error code into a VersionResponseBean, then routes it to a
 * PrivacyVersionCallback. A reply counts as successful only when it has both errorCode and
 * versionInfo keys and errorCode equals SUCCESS_CODE. In that case the whole JSON is mapped
 * through GsonUtil. Otherwise the bean is built from errorCode and errorMessage, with defaults for
 * missing keys. notifyResult later picks onSuccess or onError only from the bean's error code.
 */
package com.huawei.aitranslation.privacy;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.GsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyResponse {
    private static final String TAG = "PrivacyResponse";
    private static final String VERSION_INFO = "versionInfo";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String ERROR_CODE = "errorCode";
    /**
     * Assigned on every constructor path; notifyResult reads it.
     */
    private VersionResponseBean mPrivacyVersionInfo;

    public PrivacyResponse(int errorCode) {
        mPrivacyVersionInfo = new VersionResponseBean(errorCode);
    }

    /**
     * Example: {"errorCode":7,"errorMessage":"x"} gives bean(7,"x"). {} gives bean(-1,"").
     * {"errorCode":0} without versionInfo gives bean(0,"") with no version list, which
     * notifyResult still routes to onSuccess.
     */
    public PrivacyResponse(JSONObject response) {
        try {
            if (isSuccessfulResponse(response)) {
                mPrivacyVersionInfo =
                        GsonUtil.fromJson(response.toString(), VersionResponseBean.class);
                return;
            }
            // A non-numeric errorCode makes getInt throw; the catch below then stores ERR_CODE.
            int errorCode =
                    response.has(ERROR_CODE) ? response.getInt(ERROR_CODE) : PrivacyHelper.ERR_CODE;
            String errorMessage =
                    response.has(ERROR_MESSAGE) ? response.getString(ERROR_MESSAGE) : "";
            mPrivacyVersionInfo = new VersionResponseBean(errorCode, errorMessage);
        } catch (JSONException e) {
            LogUtils.error(TAG, "PrivacyResponse -> get JSONException");
            mPrivacyVersionInfo = new VersionResponseBean(PrivacyHelper.ERR_CODE);
        }
    }

    /**
     * Missing either key, a null object, or an unreadable code all count as failure.
     */
    private boolean isSuccessfulResponse(JSONObject response) {
        if (response == null || !response.has(ERROR_CODE) || !response.has(VERSION_INFO)) {
            LogUtils.error(TAG, "isSuccessfulResponse -> response data error");
            return false;
        }
        try {
            return response.getInt(ERROR_CODE) == PrivacyHelper.SUCCESS_CODE;
        } catch (JSONException e) {
            LogUtils.error(TAG, "isSuccessfulResponse -> get JSONException");
            return false;
        }
    }

    public void notifyResult(PrivacyVersionCallback callback) {
        // Only the stored code decides the branch, so a zero code reaches onSuccess even if the
        // version list is absent.
        if (mPrivacyVersionInfo.getErrorCode() == PrivacyHelper.SUCCESS_CODE) {
            callback.onSuccess(mPrivacyVersionInfo);
        } else {
            LogUtils.error(TAG, "notifyResult -> errorCode:"
                    + mPrivacyVersionInfo.getErrorCode()
                    + ", errorMsg:" + mPrivacyVersionInfo.getErrorMsg());
            callback.onError();
        }
    }

    /**
     * get agreement privacy callback.
     */
    public interface PrivacyVersionCallback {
        /**
         * success callback
         *
         * @param info version bean info
         */
        void onSuccess(VersionResponseBean info);

        /**
         * error callback
         */
        void onError();
    }
}
