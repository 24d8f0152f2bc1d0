/*
 * Static helpers for the mail SDK. They deliver a response to an optional listener, check the
 * storage permissions, and write an error code and message onto a response while logging them.
 */
package com.huawei.mail.api.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.mail.api.PetalMailApi;
import com.huawei.mail.api.response.PetalMailResponse;

public class SdkUtils {

    private static final String TAG = "SdkUtils";

    public static void callBackResponse(PetalMailApi.OnResponseListener listener, PetalMailResponse response) {
        // A null listener or a null response is dropped without error, so callers can pass either
        // one without checking it first.
        if (listener != null && response != null) {
            listener.onResult(response);
        }
    }

    /**
     * Only checks permissions and never shows a request. It returns true only when both read and
     * write external storage are granted, and false for a null context.
     */
    public static boolean checkAndRequestStoragePermissions(Context context) {
        if (context == null) {
            return false;
        }
        boolean result = true;
        // Perform permission check
        if (checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        // The write check is skipped once the read check has already failed.
        if (result && checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        return result;
    }

    public static int checkSelfPermission(Context context, String name) {
        if (context == null) {
            // -1 is the value of PackageManager.PERMISSION_DENIED, so a null context counts as
            // denied.
            return -1;
        }
        // Below API 23 permissions are granted at install time, so grant is reported without
        // asking the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(name);
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    public static void setErrorMsg(PetalMailResponse response, int retCode, String errorMsg) {
        if (response == null) {
            return;
        }
        response.setRetCode(retCode);
        response.setErrorMsg(errorMsg);
        NetworkLogger.logError(TAG, "retCode = " + retCode + ", errorMsg = " + errorMsg, true);
    }
}
