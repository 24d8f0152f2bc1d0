// Stands in for the vendor's account picker SDK. signIn() gives the picker's intent, which the
// picker screen's stand-in (AccountPickerActivity) answers as a user who signs in with a test
// identity; a result without its authorization code (cancelled, no picker) parses as a failure with
// status NOT_SIGNED_IN.
package com.huawei.hms.support.picker;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.picker.request.AccountPickerParams;
import com.huawei.hms.support.picker.result.AuthAccountPicker;

public final class AccountPickerManager {
    /** Sign-in did not happen: treated by callers like a cancelled sign-in. */
    public static final int NOT_SIGNED_IN = 2012;

    private static final String ACTION_PICKER = "com.huawei.hms.support.picker.action.SIGN_IN";

    private AccountPickerManager() {
    }

    public static Service getService(Context context, AccountPickerParams params, int pickerMode) {
        return new Service();
    }

    static final String EXTRA_AUTHORIZATION_CODE = "authorizationCode";
    static final String EXTRA_ACCOUNT_ATTR = "accountAttr";
    private static final String CODE_PREFIX = "picker-code:";

    public static Task<AuthAccountPicker> parseAuthResultFromIntent(Intent data) {
        TaskCompletionSource<AuthAccountPicker> source = new TaskCompletionSource<>();
        String code = data == null ? null : data.getStringExtra(EXTRA_AUTHORIZATION_CODE);
        if (code == null || code.isEmpty()) {
            source.setException(new ApiException(NOT_SIGNED_IN, "no account is signed in"));
        } else {
            source.setResult(new AuthAccountPicker(code, data.getIntExtra(EXTRA_ACCOUNT_ATTR, 0)));
        }
        return source.getTask();
    }

    /** The authorization code the picker (and the web sign-in's stand-in) gives for an identity. */
    public static String codeFor(String identity) {
        return CODE_PREFIX + android.util.Base64.encodeToString(
                identity.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
    }

    /** The picker sign-in service. */
    public static final class Service {
        private Service() {
        }

        public Intent signIn() {
            return new Intent(ACTION_PICKER);
        }
    }
}
