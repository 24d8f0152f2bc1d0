/*
 * Static helpers shared by the networking code: locale strings for requests, connectivity checks,
 * ROM detection through the EMUI build property, package name and manifest app id lookups, and
 * dialog display. The locale helpers read the context's current resources configuration on each
 * call, so their results follow a configuration change. The package name is cached in a static
 * field after the first lookup with a non-null context.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.android.os.BuildEx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BaseUtil {
    public static final boolean isSdkAtLeast11 = Build.VERSION.SDK_INT >= 11;

    /**
     * Empty until resolvePackageName sees a non-null context, and reset to empty whenever it is
     * called with null.
     */
    private static String cachedPackageName = "";

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Class.forName also loads and initializes the class; only ClassNotFoundException yields
     * false, and other linkage errors still propagate.
     */
    public static boolean isClassExisting(String className) {
        boolean ret = true;
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            NetworkLogger.logError("BaseUtil", "The class is not existing", true);
            ret = false;
        }
        return ret;
    }

    public static String getRegion(Context context) {
        // This is the country part of the configuration locale, lower-cased, so "US" becomes "us";
        // it is empty when the locale has no country.
        String regionStr = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.getDefault());
        NetworkLogger.logInfo("BaseUtil", "regionStr:" + regionStr, true);
        return regionStr;
    }

    public static String getCurrentTimestamp() {
        // Produces 17 digits from year down to milliseconds with no separators, in the device's
        // default time zone.
        return formatDate("yyyyMMddHHmmssSSS");
    }

    public static String getRequestId(Context context) {
        if (context == null) {
            return "";
        }
        // Builds a tag such as "zh-Hans-CN" when the locale carries a script, or "en-US"
        // otherwise; getScript returns null below API 21, and TextUtils.isEmpty treats null as
        // empty.
        if (TextUtils.isEmpty(getScript(context))) {
            return getLanguage(context) + "-" + getRegion(context).toUpperCase(Locale.getDefault());
        }
        return getLanguage(context) + "-" + getScript(context) + "-" + getRegion(context).toUpperCase(Locale.getDefault());
    }

    public static boolean isEmui() {
        // The && keeps BuildEx.VERSION from being read unless the class is present, so devices
        // without it get false instead of a class loading error.
        if (isClassExisting("com.huawei.android.os.BuildEx") && BuildEx.VERSION.EMUI_SDK_INT >= 9) {
            NetworkLogger.logInfo("BaseUtil", "BuildEx.VERSION.EMUI_SDK_INT = " + BuildEx.VERSION.EMUI_SDK_INT, true);
            return true;
        }
        return false;
    }

    private static String getScript(Context context) {
        String script = null;
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= 21) {
            script = config.locale.getScript();
        }
        return script;
    }

    public static String getLocaleTag(Context context) {
        return getLanguage(context) + "_" + getRegion(context).toLowerCase(Locale.getDefault());
    }

    public static boolean isPortrait(Context context) {
        // Returns true only when the configuration orientation equals 1; any other value gives
        // false.
        if (context.getResources().getConfiguration().orientation == 1) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkLogger.logInfo("BaseUtil", "enter networkIsAvaiable", true);
        if (context == null) {
            return false;
        }
        Object connectivity = context.getSystemService("connectivity");
        if (connectivity == null) {
            NetworkLogger.logWarn("BaseUtil", "connectivity is null,so networkIsAvaiable is unaviable", true);
            return false;
        }
        NetworkInfo[] info = ((ConnectivityManager) connectivity).getAllNetworkInfo();
        if (info == null || info.length == 0) {
            NetworkLogger.logWarn("BaseUtil", "NetworkInfo is null,so networkIsAvaiable is unaviable", true);
            return false;
        }
        // Returns true as soon as any listed network reports CONNECTED; null entries are skipped,
        // and a list with none connected gives false.
        for (NetworkInfo aNetWorkInfo : info) {
            if (aNetWorkInfo != null && aNetWorkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        NetworkLogger.logInfo("BaseUtil", "NetworkInfo  state is unaviable", true);
        return false;
    }

    public static String getLanguage(Context context) {
        String languageStr = context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.getDefault());
        NetworkLogger.logInfo("BaseUtil", "languageStr:" + languageStr, true);
        return languageStr;
    }

    public static String formatDate(String formatTemple) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; the English locale keeps month and day names fixed.
        return new SimpleDateFormat(formatTemple, Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
    }

    public static String getPackageName() {
        return resolvePackageName(AppContextHolder.getInstance().getContext());
    }

    private static String resolvePackageName(Context context) {
        if (context == null) {
            NetworkLogger.logError("BaseUtil", "getPackageNameEx failed ,context is null", true);
            cachedPackageName = "";
            return cachedPackageName;
        }
        // The package name is looked up once and reused; the null-context branch above clears it,
        // so the next call with a context looks it up again.
        if (TextUtils.isEmpty(cachedPackageName)) {
            cachedPackageName = context.getPackageName();
        }
        return cachedPackageName;
    }

    public static String getEmuiVersion() {
        String emuiVersion = "";
        try {
            // Calls SystemProperties.get(key, "") by reflection; a missing property, a null result
            // or any reflection failure leaves the result as "".
            Object objGetEmui = ReflectionUtils.invokeStaticMethod("android.os.SystemProperties", "get", new Class[]{String.class, String.class}, new Object[]{"ro.build.version.emui", ""});
            if (objGetEmui != null) {
                emuiVersion = (String) objGetEmui;
            }
        } catch (Exception e) {
            NetworkLogger.logWarn("BaseUtil", e.getClass().getSimpleName(), true);
        }
        return emuiVersion;
    }

    public static void showDialog(Dialog dialog) {
        if (dialog == null) {
            NetworkLogger.logInfo("BaseUtil", "dialog is null.", true);
            return;
        }
        // When DeviceUtils.isOobe() returns true, the dialog is shown with no window changes.
        // Otherwise window flag 8 is set before show and cleared after it, with system UI
        // visibility 5122 applied in between.
        if (DeviceUtils.isOobe()) {
            NetworkLogger.logInfo("BaseUtil", "it is not OOBE.", true);
            dialog.show();
            return;
        }
        dialog.getWindow().setFlags(8, 8);
        dialog.getWindow().getDecorView().setSystemUiVisibility(5122);
        dialog.show();
        dialog.getWindow().clearFlags(8);
    }

    public static boolean isHuawei() {
        // True when the EMUI version property is non-empty, so this check depends only on
        // getEmuiVersion.
        boolean isHMS = !TextUtils.isEmpty(getEmuiVersion());
        NetworkLogger.logInfo("BaseUtil", "isHuawei " + isHMS, true);
        return isHMS;
    }

    public static int parseIntSafe(String intStr) {
        int value;
        try {
            // Any failure, including a null or non-numeric string, gives -1, so an input of "-1"
            // cannot be told apart from a failure.
            value = Integer.parseInt(intStr);
        } catch (Exception e) {
            NetworkLogger.logError("BaseUtil", "paseInt error " + e.getClass().getSimpleName(), true);
            value = -1;
        }
        return value;
    }

    public static String getMetaDataAppId(Context context) {
        if (context == null) {
            NetworkLogger.logError("BaseUtil", "In getMetaDataAppId, context is null", true);
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            NetworkLogger.logError("BaseUtil", "In getMetaDataAppId, Failed to get 'PackageManager' instance.", true);
            return "";
        }
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
            if (!(appInfo == null || appInfo.metaData == null)) {
                Object appIdObject = appInfo.metaData.get("com.huawei.hms.client.appid");
                if (appIdObject != null) {
                    // String.valueOf lets a numeric meta-data value be read as text. A leading
                    // "appid=" is stripped, so "appid=12345" becomes "12345", and other values are
                    // returned whole.
                    String appId = String.valueOf(appIdObject);
                    if (appId.startsWith("appid=")) {
                        return appId.substring("appid=".length());
                    }
                    return appId;
                }
            }
            // Reached when the application info, its metadata or the app id key is missing; all of
            // these cases return "".
            NetworkLogger.logError("BaseUtil", "In getMetaDataAppId, Failed to read meta data for the AppID.", true);
            return "";
        } catch (Exception e) {
            NetworkLogger.logError("BaseUtil", "In getMetaDataAppId, Failed to read meta data for the AppID." + " Excetion: " + e.getMessage(), true);
            return "";
        }
    }

    public static String getPetalMailVersion(Context mContext) {
        return "PetalMail_1.0.6.301";
    }
}
