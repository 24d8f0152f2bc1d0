package com.huawei.hwidauth.api;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hwidauth.utils.AuthLogger;

import org.json.JSONException;

/**
 * Login Manager Class
 *
 */
public class HuaweiIdAuthManager {
    /**
     * Get authorization or accounts object
     *
     * @param activity  Running activity
     * @param authParams  Api1.0 Sign-in Parameters
     * @return login api object
     */
    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams authParams) {
        // Builds a new service object on every call.
        return new HuaweiIdAuthServiceImpl(activity, authParams);
    }

    /**
     * Analyze save data from activities onActivityResult()
     *
     * @param intent data
     * @return task holding the signed-in account or the failure
     */
    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent intent) {
        TaskCompletionSource<AuthHuaweiId> taskCompletion = new TaskCompletionSource<>();
        HuaweiIdAuthResult result = getSignInResultFromIntent(intent);
        // A missing extra and an unparseable extra both surface here as an ApiStatusResult with
        // code 404.
        if (result == null) {
            AuthLogger.i("HuaweiIdAuthManager", "parseAuthResultFromIntent result null", true);
            taskCompletion.setException(new ApiStatusResult(404, "result null"));
        } else {
            // A success status alone is not enough: a null account also completes the task with
            // the result's exception.
            if (result.isSuccess() && result.getHuaweiId() != null) {
                AuthLogger.i("HuaweiIdAuthManager", "parseAuthResultFromIntent success", true);
                taskCompletion.setResult(result.getHuaweiId());
            } else {
                AuthLogger.i("HuaweiIdAuthManager", "parseAuthResultFromIntent fail", true);
                taskCompletion.setException(result.getException());
            }
        }
        return taskCompletion.getTask();
    }

    /**
     * Parse signin result
     *
     * @param intent intent carrying the sign-in result
     * @return HuaweiIdAuthResult
     */
    public static HuaweiIdAuthResult getSignInResultFromIntent(Intent intent) {
        // Returns null when the intent is null, lacks the extra, or its JSON fails to parse.
        if (intent != null && intent.hasExtra("HUAWEIID_SIGNIN_RESULT")) {
            String resultJson = intent.getStringExtra("HUAWEIID_SIGNIN_RESULT");
            AuthLogger.i("HuaweiIdAuthManager", "getSignInResultFromIntent resultJson ==" + resultJson, false);
            try {
                return new HuaweiIdAuthResult().fromJson(resultJson);
            } catch (JSONException e) {
                AuthLogger.e("HuaweiIdAuthManager", "getSignInResultFromIntent JSONException", true);
                return null;
            }
        }
        AuthLogger.i("HuaweiIdAuthManager", "getSignInResultFromIntent null", true);
        return null;
    }

}
