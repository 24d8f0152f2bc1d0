package com.huawei.hwidauth.grs;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

/**
 * Get url of the service from GRS
 */
public class GrsUrlProvider {
    /**
     * get url of the service
     *
     * @param context    context
     * @param serCountry service country
     * @param service    service name
     * @param key        key name
     * @param romVersion rom version
     * @param appVersion app version
     * @return url of the given service
     */
    public String getGrsUrl(Context context, String serCountry, String service, String key, String romVersion,
        String appVersion) {
        // Uses app name "hms", the same default that getGrsUrlByInfo applies when the app name is
        // empty.
        return getGrsUrlWithAppName(context, "hms", serCountry, service, key, romVersion, appVersion);
    }

    /**
     * get url of the service
     *
     * @param context    context
     * @param appName    app name
     * @param serCountry service country
     * @param service    service name
     * @param key        key name
     * @param romVersion rom version
     * @param appVersion app version
     * @return url of the given service
     */
    public String getGrsUrlWithAppName(Context context, String appName, String serCountry, String service, String key,
        String romVersion, String appVersion) {
        // Must run on a worker thread: the lookup goes through the synchronous synGetGrsUrl, so
        // main-thread calls are rejected here.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("must not be called on the UI thread");
        }

        // Only service and key must be non-null; null version strings become "" when
        // copyInfoWithoutSpaces runs.
        if (service == null || key == null) {
            throw new IllegalArgumentException("service, key must not be null");
        }
        GrsBaseInfo baseInfo = new GrsBaseInfo();
        baseInfo.setAndroidVersion(Build.VERSION.RELEASE);
        baseInfo.setDeviceModel(Build.MODEL);
        baseInfo.setRomVersion(romVersion);

        baseInfo.setAppName(appName);
        // A null or empty serCountry falls back to "CN".
        if (!TextUtils.isEmpty(serCountry)) {
            baseInfo.setSerCountry(serCountry);
        } else {
            baseInfo.setSerCountry("CN");
        }

        baseInfo.setVersionName(appVersion);
        return getGrsUrlByInfo(context, baseInfo, service, key);
    }

    /**
     * get url of the service
     *
     * @param context  context
     * @param baseInfo base info
     * @param service  service name
     * @param key      key name
     * @return url of the given service
     */
    public String getGrsUrlByInfo(Context context, GrsBaseInfo baseInfo, String service, String key) {
        // Checked again because callers can reach this public method without going through
        // getGrsUrlWithAppName.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("must not be called on the UI thread");
        }

        if (baseInfo == null || service == null || key == null) {
            throw new IllegalArgumentException("params, service, key must not be null");
        }

        // This writes to the caller's baseInfo before it is copied, so the caller sees "hms"
        // afterwards.
        if (TextUtils.isEmpty(baseInfo.getAppName())) {
            baseInfo.setAppName("hms");
        }
        GrsBaseInfo info = copyInfoWithoutSpaces(baseInfo);
        return requestGrsUrl(context, info, service, key);
    }

    private static String requestGrsUrl(Context context, GrsBaseInfo baseInfo, String service, String key) {
        // The SDK is initialised with this call's info before every lookup.
        GrsApi.grsSdkInit(context, baseInfo);

        String url = GrsApi.synGetGrsUrl(service, key);
        // A null or empty result becomes "", so this never returns null.
        return TextUtils.isEmpty(url) ? "" : url;
    }

    /**
     * Only the nine fields below are carried into the copy.
     */
    private static GrsBaseInfo copyInfoWithoutSpaces(GrsBaseInfo baseInfo) {
        // get a new GrsBaseInfo without spaces
        GrsBaseInfo info = new GrsBaseInfo();
        info.setAndroidVersion(stripWhitespace(baseInfo.getAndroidVersion()));
        info.setAppName(stripWhitespace(baseInfo.getAppName()));
        info.setDeviceModel(stripWhitespace(baseInfo.getDeviceModel()));
        info.setIssueCountry(stripWhitespace(baseInfo.getIssueCountry()));
        info.setRegCountry(stripWhitespace(baseInfo.getRegCountry()));
        info.setRomVersion(stripWhitespace(baseInfo.getRomVersion()));
        info.setSerCountry(stripWhitespace(baseInfo.getSerCountry()));
        info.setUid(stripWhitespace(baseInfo.getUid()));
        info.setVersionName(stripWhitespace(baseInfo.getVersionName()));
        return info;
    }

    private static String stripWhitespace(String text) {
        // Removes every whitespace character, e.g. "a b\tc" becomes "abc"; null becomes "".
        return text != null ? text.replaceAll("\\s", "") : "";
    }
}
