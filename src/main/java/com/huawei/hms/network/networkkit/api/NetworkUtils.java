/*
 * Reports whether the device has a usable network, using ConnectivityManager. On API 29 and later
 * it scans all networks for one with the internet capability; on earlier versions it asks whether
 * the active network is connected. A missing manager, no matching network or any exception gives
 * false.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public abstract class NetworkUtils {
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                NetworkLogger.logInfo("NetUtils", "connectivityManager is null", true);
                return false;
            } else {
                // getActiveNetworkInfo is deprecated from API 29, which is why newer versions use
                // the capability scan.
                if (Build.VERSION.SDK_INT >= 29) {
                    Network[] networks = cm.getAllNetworks();
                    if (networks == null) {
                        NetworkLogger.logInfo("NetUtils", "networks is null", true);
                        return false;
                    }
                    for (Network network : networks) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                        // any network offering internet capability counts as connected
                        if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            return true;
                        }
                    }
                } else {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        NetworkLogger.logInfo("NetUtils", "Network is available : true", true);
                        return true;
                    } else {
                        NetworkLogger.logInfo("NetUtils", "activeNetworkInfo not connected", true);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            NetworkLogger.logError("NetUtils", "Exception " + e.getMessage(), true);
        }
        // Reached on API 29 and later when no network has the internet capability, or after an
        // exception.
        NetworkLogger.logInfo("NetUtils", "networks is not connected", true);
        return false;
    }
}
