package com.huawei.panshi.foundation.network.base;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.StringsUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

/**
 * 面向业务侧的父类，约定业务实现请求回调函数
 */
public abstract class RequestCallback {

    private static final String TAG = "RequestCallback";

    private static final String BUNDLE_IS_NULL_INFO = "The bundle is null!";

    /**
     * Context 存储 mContext
     */
    protected Context mContext;

    // Construct Method.
    public RequestCallback(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 解析请求结果数据
     *
     * @param bundle 对象
     */
    public void disposeRequestMessage(Bundle bundle) {

        // A null bundle is only logged, and neither onSuccess nor onFail is called.
        if (bundle == null) {
            NetworkLogger.logError(TAG, BUNDLE_IS_NULL_INFO, true);
            return;
        }
        // Missing int keys read as 0. So a bundle without retCode counts as retCode 0, which means
        // success when responseCode is 200.
        try {
            int responseCode = bundle.getInt("responseCode");
            int retCode = bundle.getInt("retCode");
            String requestName = StringsUtil.tail(bundle.getString("requestNameForLog", ""));
            int oldErrorCode = bundle.getInt("errorCode");
            // Only the mapped code is used for the HTTP 200 failure path. The raw errorCode is not
            // used after mapping.
            int errorCode = ErrorCodeMapper.mapErrorCode(bundle, oldErrorCode);
            String errorDesc = bundle.getString("errorDesc");
            // token/session invalid ( session expire )
            if (3000 == responseCode
                    || 3050 == responseCode) {
                // Both 3000 and 3050 are reported as token invalid with error 4099.
                dealTokenInvalidResponseCode(bundle, requestName);
            } else if (3601 == responseCode) {
                // 3601 fails with error 70002016 but still sets isRequestSuccess to true.
                dealInhibitionResponseCode(bundle, requestName);
            } else if (200 == responseCode) {
                // Each business logic resides in its own entry function.
                dealHttpOkResponseCode(bundle, retCode, requestName, errorCode, errorDesc);
            } else {
                dealOtherResponseCode(responseCode, retCode, requestName, errorDesc, bundle);
            }
        } catch (final Throwable e) {
            // Any Throwable, including one raised inside onSuccess or onFail, ends in onFail with
            // error 1000. In that case onFail can run after onSuccess for the same bundle.
            NetworkLogger.logError(TAG, e.getClass().getSimpleName(), true);
            bundle.putParcelable("requestError", new ErrorStatus(1000,
                    e.getClass().getSimpleName() + "," + e.getMessage()));
            onFail(bundle);
        }
    }

    /**
     * Subclasses implement requests that fail and supplement callbacks.
     * 
     * @param bundle - Request feedback result
     */
    public abstract void onFail(Bundle bundle);

    /**
     * Subclasses implement requests that succeed and supplement callbacks.
     * 
     * @param bundle - Request feedback result
     */
    public abstract void onSuccess(Bundle bundle);

    /**
     * Request access is handled abnormally
     * 
     * @param bundle - Request feedback
     * @param requestName - 请求
     */
    private void dealTokenInvalidResponseCode(final Bundle bundle, final String requestName) {
        ErrorStatus errorStatus = new ErrorStatus(4099,
                "token invalid");
        bundle.putParcelable("requestError", errorStatus);
        NetworkLogger.logInfo(TAG, "requestName:" + requestName + " error: " + errorStatus.getErrorCode(), true);
        onFail(bundle);
    }

    /**
     * Process the inhibition response code.
     * 
     * @param bundle - Request feedback result
     * @param requestName - 请求
     */
    private void dealInhibitionResponseCode(final Bundle bundle, final String requestName) {
        ErrorStatus errorStatus = new ErrorStatus(70002016,
                "token invalid");
        bundle.putParcelable("requestError", errorStatus);
        // isRequestSuccess set to true marks that the exchange itself completed, even though
        // onFail is invoked.
        bundle.putBoolean("isRequestSuccess", true);
        bundle.putString("requestHostUrlForOperLog",
                bundle.getString("requestHostUrlForOperLog"));
        bundle.putString("requestNameForLog", bundle.getString("requestNameForLog"));
        onFail(bundle);
    }

    /**
     * Process the http 200 response code, namely, server request response
     * successfully requests and the transaction data interception is
     * successful.
     * 
     * @param bundle - Request feedback result
     */
    private void dealHttpOkResponseCode(final Bundle bundle, final int retCode, final String requestName,
            final int errorCode, final String errorDesc) {
        if (retCode == 0) {
            onSuccess(bundle);
        } else {
            bundle.putParcelable("requestError", new ErrorStatus(errorCode, errorDesc));
            // The HTTP call succeeded but the service returned a nonzero retCode. The error uses
            // the mapped code and the bundle's description.
            bundle.putBoolean("isRequestSuccess", true);
            NetworkLogger.logError(TAG, "requestName:" + requestName + " errorCode: " + errorCode, true);
            onFail(bundle);
        }
    }

    /**
     * Other response codes are processed.
     * 
     * @param responseCode - responseCode
     * @param retCode - retCode
     * @param requestName - 请求
     * @param errorDesc - Error description
     * @param bundle - Request feedback result
     */
    private void dealOtherResponseCode(final int responseCode, final int retCode, final String requestName,
            final String errorDesc, final Bundle bundle) {
        ErrorStatus errorStatus = new ErrorStatus(responseCode, errorDesc);
        bundle.putParcelable("requestError", errorStatus);

        // The timestamp is used only in the log line below.
        String errorTime = BaseUtil.formatDate("yyyy/MM/dd HH:mm:ss:SSS");
        bundle.putString("errorDesc", errorDesc);
        bundle.putInt("retCode", retCode);

        NetworkLogger.logInfo(TAG, "requestName:" + requestName + " responseCode : " + responseCode + " error: "
                + errorStatus.toString() + " time: " + errorTime, true);
        onFail(bundle);
    }
}
