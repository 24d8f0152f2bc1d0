package com.huawei.mail.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which kind of network the mail would go over.
 */
public final class EmailConnectivityManager {
    /** No active network. */
    private static final int TYPE_NONE = -1;

    private EmailConnectivityManager() {
    }

    /** The active network's ConnectivityManager type (1 is Wi-Fi), or TYPE_NONE when offline. */
    public static int getActiveNetworkType(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : TYPE_NONE;
    }
}
