package com.android.emailcommon.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Builds and reads the app's activity URLs: content://ui.email.android.com/... */
public final class IntentUtilities {
    private static final String ACTIVITY_INTENT_SCHEME = "content";
    private static final String ACTIVITY_INTENT_HOST = "ui.email.android.com";
    private static final String MAILBOX_ID = "MAILBOX_ID";

    private IntentUtilities() {
    }

    /** A builder of an activity URL with the given path. */
    public static Uri.Builder createActivityIntentUrlBuilder(String path) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(ACTIVITY_INTENT_SCHEME);
        b.authority(ACTIVITY_INTENT_HOST);
        b.path(path);
        return b;
    }

    /** The long query parameter name of uri, or defaultValue when it is missing or bad. */
    public static long getLongParamFromUri(Uri uri, String name, long defaultValue) {
        String value = uri.getQueryParameter(name);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // fall through to the default
            }
        }
        return defaultValue;
    }

    /** The mailbox id of a view/mailbox URL, or -1. */
    public static long getMailboxIdFromIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri == null ? -1 : getLongParamFromUri(uri, MAILBOX_ID, -1);
    }

    /** An intent that starts the app afresh at the given activity. */
    public static Intent createRestartAppIntent(Activity context, Class<? extends Activity> clazz) {
        Intent i = new Intent(context, clazz);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}
