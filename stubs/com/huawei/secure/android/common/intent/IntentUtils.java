// Stands in for the vendor's secure-coding SDK: starts an activity without letting a missing
// target or a bad intent crash the caller.
package com.huawei.secure.android.common.intent;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class IntentUtils {
    private IntentUtils() {
    }

    public static boolean safeStartActivityForResultStatic(Activity activity, Intent intent, int requestCode) {
        if (activity == null || intent == null) {
            return false;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (RuntimeException e) {
            Log.e("IntentUtils", "safeStartActivityForResult exception: " + e.getMessage());
            return false;
        }
    }
}
