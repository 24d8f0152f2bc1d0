/*
 * Manages one process-wide binding to the browser's custom-tabs service and builds intents that
 * open pages in that browser. bindCustomTabsService first checks that the browser offers the
 * service and declares a high enough extension version in its manifest meta-data, then binds. The
 * connection callback stores the client and warms it up, and unbindCustomTabsService releases
 * both. A null mConnection means unbound; a connection without a client means the bind is pending
 * or the service has disconnected. getDefaultCustomTabsIntent does not depend on the binding.
 */
package com.huawei.email.cct;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.android.baseutils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The initialization method of hwbrowser and the method of setting ua
 */
public class HwCustomTabsHelper {
    private static final String TAG = "HwCustomTabsHelper";
    private static final String HW_BROWSER_PACKAGE_NAME = "com.huawei.browser";
    // The UA selection parameters provided by this browser. Key, value
    private static final String HW_BROWSER_EXTRA_USER_AGENT = "com.huawei.browser.user_agent";
    // Version information used to determine whether the hwbrowser supports CCT UA
    private static final int HW_BROWSER_SUPPORT_UA_VERSION_CODE = 2;
    // Version information key
    private static final String HW_BROWSER_SUPPORT_UA_VERSION_KEY = "cct_extension_version";
    // Default UA
    private static final int HW_BROWSER_ANDROID_MODE_UA = 1;

    /**
     * Eagerly created singleton; the binding fields below are shared by every caller of
     * getInstance.
     */
    private static final HwCustomTabsHelper INSTANCE =
        new HwCustomTabsHelper();
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    /**
     * Kept as a field because the connection holds this callback only weakly; this strong
     * reference keeps it alive while bound.
     */
    private HwBrowserCustomTabsServiceConnection.ServiceConnectionCallback mCallback;

    private HwCustomTabsHelper() {

    }

    public static HwCustomTabsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Provide pre-request service
     * @param context Context
     * @return bind result
     */
    public boolean bindCustomTabsService(@NonNull Context context) {
        // mClient is only set once the service connects, so mConnection also blocks rebinding while
        // a bind is still pending.
        if (mClient != null || mConnection != null) {
            LogUtils.info(TAG, "CustomTabsService has init!");
            return false;
        }
        if (!HwCustomTabsHelper.supportHwCustomTab(context)) {
            LogUtils.info(TAG, "HwBrowser not support CCT!");
            return false;
        }
        // A new callback is made on each bind attempt, and it writes mClient from the connection
        // events.
        mCallback =
                new HwBrowserCustomTabsServiceConnection.ServiceConnectionCallback() {
                    @Override
                    public void onServiceConnected(CustomTabsClient client) {
                        mClient = client;
                        boolean isWarmup = mClient.warmup(0);
                        LogUtils.info(TAG, "warmUp result " + isWarmup);
                    }

                    @Override
                    public void onServiceDisconnected() {
                        // Only the client is cleared, so mConnection stays set and later bind
                        // calls are refused until unbindCustomTabsService runs.
                        mClient = null;
                        LogUtils.info(TAG, "onServiceDisconnected");
                    }
                };
        mConnection = new HwBrowserCustomTabsServiceConnection(mCallback);
        boolean isBind = CustomTabsClient.bindCustomTabsService(
                context, HW_BROWSER_PACKAGE_NAME, mConnection);
        // Clearing mConnection on failure lets a later call try again; mCallback stays as it is
        // and is replaced on the next attempt.
        if(!isBind){
            LogUtils.info(TAG, "bindCustomTabsService failed!");
            mConnection = null;
        }
        return isBind;
    }

    /**
     * Remove the browser reference
     * @param context Context
     */
    public void unbindCustomTabsService(@NonNull Context context) {
        // Calling this without a successful bind only logs, because unbindService needs a
        // connection that was actually bound.
        if (mConnection == null) {
            LogUtils.info(TAG, "mConnection is null");
            return;
        }
        context.unbindService(mConnection);
        // Resetting both fields lets bindCustomTabsService bind again.
        mClient = null;
        mConnection = null;
    }

    /**
     * Whether the hwbrowser is available for CCT and supports setting the UA
     * @param context context
     * @return true or false
     */
    public static boolean supportHwCustomTab(@NonNull Context context) {
        List<String> packages = new ArrayList<String>();
        packages.add(HW_BROWSER_PACKAGE_NAME);
        // getPackageName returns a listed package that provides the custom-tabs service, or null,
        // so only an exact match with the browser package passes; the meta-data version check must
        // pass as well.
        String topAvailablePackage = CustomTabsClient.getPackageName(context, packages, true);
        boolean supportCustomUA = supportCustomizedCustom(context);
        return HW_BROWSER_PACKAGE_NAME.equals(topAvailablePackage)&&supportCustomUA;
    }

    /**
     * Acquire default CCT parameters
     *
     * @return CCT parameters
     */
    public CustomTabsIntent getDefaultCustomTabsIntent() {
        // Each call builds a fresh intent with the builder's default options and pins it to the
        // browser package with setPackage. It also sets the user-agent extra to
        // HW_BROWSER_ANDROID_MODE_UA.
        CustomTabsIntent customTabsIntent =
            new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setPackage(HW_BROWSER_PACKAGE_NAME);
        customTabsIntent.intent.putExtra(HW_BROWSER_EXTRA_USER_AGENT, HW_BROWSER_ANDROID_MODE_UA);
        return customTabsIntent;
    }

    private static boolean supportCustomizedCustom(@NonNull Context context) {
        // These null checks cover callers that ignore the @NonNull hint.
        if (context == null || context.getPackageManager() == null) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo =
                context.getPackageManager().getApplicationInfo(HW_BROWSER_PACKAGE_NAME, PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                return false;
            }
            // A missing key reads as 0. Version 1 gives false, and version 2 or higher gives true.
            int supportCctVersion =
                applicationInfo.metaData.getInt(HW_BROWSER_SUPPORT_UA_VERSION_KEY,0);
            return supportCctVersion >= HW_BROWSER_SUPPORT_UA_VERSION_CODE;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, "getTargetApkInfo failed due to name not found hw browser");
            return false;
        }
    }
}
