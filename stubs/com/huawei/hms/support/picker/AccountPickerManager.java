// Stands in for the vendor's account picker SDK. The system account service is not on this device,
// so it answers as a user who has not signed in: signIn() gives an intent that no app serves, and
// every picker result parses as a failure with status NOT_SIGNED_IN.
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

    public static Task<AuthAccountPicker> parseAuthResultFromIntent(Intent data) {
        TaskCompletionSource<AuthAccountPicker> source = new TaskCompletionSource<>();
        source.setException(new ApiException(NOT_SIGNED_IN, "no account is signed in"));
        return source.getTask();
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
