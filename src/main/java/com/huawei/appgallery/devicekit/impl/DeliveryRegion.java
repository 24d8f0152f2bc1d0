/*
 * Determines the device's delivery country, preferring local signals and falling back to a store
 * request. getDeliveryRegion runs the lookup as a background task. The synchronized implementation
 * first checks the cache, then looks for "CN" in the default locale's country, the region property
 * and the locale property. Only if none of these resolves the country does it query the store
 * through the invoker given to setStoreInvoker. Only successful outcomes are cached, so failures
 * such as a missing invoker or no network are retried on the next call.
 */
package com.huawei.appgallery.devicekit.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.appgallery.base.os.HwSystemProperties;
import com.huawei.appgallery.base.sim.HwSim;
import com.huawei.appgallery.devicekit.DeviceKitLog;
import com.huawei.appgallery.devicekit.api.IDeliveryRegion;
import com.huawei.appgallery.devicekit.api.IInvokerParams;
import com.huawei.appgallery.devicekit.api.IStoreInvoker;
import com.huawei.appgallery.devicekit.api.InvokerResult;
import com.huawei.appgallery.devicekit.api.Region;
import com.huawei.hmf.annotation.ApiDefine;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.secure.android.common.util.SafeString;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

@ApiDefine(uri = IDeliveryRegion.class)
public class DeliveryRegion implements IDeliveryRegion {
    private static final String TAG = "DeliveryRegion";
    /**
     * Null until setStoreInvoker runs; while null, store lookups return NULL_INVOKER.
     */
    private IStoreInvoker mInvoker;
    /**
     * First successful result, written only on paths reached from the synchronized
     * getDeliveryRegionImpl. Once set, every later call returns it without re-checking any source.
     */
    private Region mCacheRegion;

    private static final String COUNTRY_CN = "CN";
    private static final String DEFAULT_COUNTRY = "US";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_SCRIPT = "";
    private static final String VERSION_2 = "9.0.1";

    @Override
    public void setStoreInvoker(IStoreInvoker invoker) {
        if (invoker == null) {
            throw new NullPointerException("invoker must not be null.");
        }
        this.mInvoker = invoker;
    }

    @Override
    public Task<Region> getDeliveryRegion(final Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null.");
        }
        // The lookup may hit the network, so it runs through Tasks.callInBackground. The null
        // check on context still throws on the calling thread.
        return Tasks.callInBackground(new Callable<Region>() {
            @Override
            public Region call() {
                Region region = getDeliveryRegionImpl(context);
                DeviceKitLog.LOG.i(TAG, "Delivery region, flag: "
                        + region.getFlag() + ", region: " + region.getCountry());
                return region;
            }
        });
    }

    /**
     * Synchronized so that concurrent tasks do not both query the store; the second task waits and
     * then returns the cached result. Cases: a settings country of CN gives SETTINGS_COUNTRY; a
     * region property of CN gives LOCALE_REGION; an empty region property with a locale property
     * containing CN gives LOCALE_COUNTRY. A non-empty, non-CN region property skips the locale
     * check.
     */
    private synchronized Region getDeliveryRegionImpl(Context context) {
        if (mCacheRegion != null) {
            return mCacheRegion;
        }
        if (isChina(getSettingsCountry())) {
            mCacheRegion = new Region(COUNTRY_CN, Region.SETTINGS_COUNTRY);
            return mCacheRegion;
        }
        String region = getRegion();
        if (isChina(region)) {
            mCacheRegion = new Region(COUNTRY_CN, Region.LOCALE_REGION);
            return mCacheRegion;
        }
        if (TextUtils.isEmpty(region)) {
            // The whole locale property is upper-cased before the substring test, so "zh-cn"
            // becomes "ZH-CN" and matches.
            if (toUpperCase(getLocale()).contains(COUNTRY_CN)) {
                mCacheRegion = new Region(COUNTRY_CN, Region.LOCALE_COUNTRY);
                return mCacheRegion;
            }
        }
        return getRegionFromStore(context);
    }

    /**
     * A store lookup requires both an invoker and a connected network. The country sent is the
     * region property or, when that is empty, the country parsed from the locale property.
     */
    private Region getRegionFromStore(Context context) { // NOSONAR
        if (mInvoker == null) {
            return new Region("", Region.NULL_INVOKER);
        }
        if (hasActiveNetwork(context) == false) {
            return new Region("", Region.NO_NETWORK);
        }
        String region = getRegion();
        if (TextUtils.isEmpty(region)) {
            region = getRegion(getLocale());
        }
        IInvokerParams params = new InvokerParams.Builder()
                .setDeliverCountry(region)
                .setLocale(getSettingsLocale(Locale.getDefault()))
                .setMcc(HwSim.getNetworkMcc())
                .setMnc(HwSim.getNetworkMnc())
                .setVersion(VERSION_2).build();
        return getRegionFromStore(params);
    }

    /**
     * Any exception from the invoker or from parsing becomes EXCEPTION_INVOKER. A null result from
     * parseResponse becomes NULL_RESULT. Success needs rtnCode 0 and a non-empty country, and only
     * that case is cached; anything else is STORE_FAILURE.
     */
    private Region getRegionFromStore(IInvokerParams params) {
        InvokerResult invokerResult;
        try {
            String responseStr = mInvoker.invoker(params);
            invokerResult = parseResponse(responseStr);
        } catch (Exception e) {
            DeviceKitLog.LOG.e(TAG, "Exception when calling 'invoker'.");
            return new Region("", Region.EXCEPTION_INVOKER);
        }
        if (invokerResult == null) {
            DeviceKitLog.LOG.e(TAG, "Null-result when calling 'invoker'.");
            return new Region("", Region.NULL_RESULT);
        } else {
            DeviceKitLog.LOG.i(TAG, "Response of 'client.https.getDeliverCountry', rtnCode: "
                    + invokerResult.getRtnCode() + ", : " + invokerResult.getDeliverCountry());
        }
        if (invokerResult.getRtnCode() == InvokerResult.RTNCODE_OK
                && (!TextUtils.isEmpty(invokerResult.getDeliverCountry()))) {
            mCacheRegion = new Region(invokerResult.getDeliverCountry(), Region.STORE_OK);
            return mCacheRegion;
        }
        return new Region("", Region.STORE_FAILURE);
    }

    /**
     * Null text or malformed JSON yields null. rtnCode is mandatory, because getInt throws when it
     * is missing or non-numeric. deliverCountry is optional and defaults to "".
     */
    private InvokerResult parseResponse(String responseStr) {
        if (responseStr == null) {
            return null;
        }
        try {
            JSONObject response = new JSONObject(responseStr);
            int rtnCode = response.getInt("rtnCode");
            String deliverCountry = response.optString("deliverCountry");
            return new InvokerResult(rtnCode, deliverCountry);
        } catch (JSONException e) {
            DeviceKitLog.LOG.e(TAG, "JSONException when parsing response.");
            return null;
        }
    }

    private static boolean isChina(String country) {
        return COUNTRY_CN.equalsIgnoreCase(country);
    }

    private static String toUpperCase(String s) {
        return (s == null) ? "" : s.toUpperCase(Locale.US);
    }

    private static String toNonNull(String data) {
        return (data == null) ? "" : data;
    }

    /**
     * Gives "" when there is no default locale or it has no country.
     */
    private static String getSettingsCountry() {
        String country = "";
        Locale locale = Locale.getDefault();
        if (locale != null) {
            return toNonNull(locale.getCountry());
        }
        return country;
    }

    /**
     * A SecurityException from the connectivity service is treated the same as having no connected
     * network.
     */
    private static boolean hasActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } catch (SecurityException e) {
                networkInfo = null;
            }
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    private static String getRegion() {
        String productLocaleRegion = HwSystemProperties.get(
                "ro.product.locale.region", DEFAULT_SCRIPT);
        return toNonNull(productLocaleRegion);
    }

    private static String getLocale() {
        String productLocale = HwSystemProperties.get(
                "ro.product.locale", DEFAULT_SCRIPT);
        return toNonNull(productLocale);
    }

    /**
     * A hyphen takes precedence over an underscore. Examples: "zh-CN" gives "CN", "en_US" gives
     * "US", and "zh" is returned unchanged.
     */
    private static String getRegion(String productLocale) {
        String productLocaleCountry = productLocale;
        int index = productLocale.lastIndexOf("-");
        if (index == -1) {
            index = productLocale.lastIndexOf("_");
        }
        if (index != -1) {
            productLocaleCountry = SafeString.substring(productLocale, index + 1);
        }
        return productLocaleCountry;
    }

    /**
     * Builds the locale string sent to the store. A missing language defaults to "en" and a
     * missing country to "US". The script is read only on API 21 and later.
     */
    private static String getSettingsLocale(Locale locale) {
        String language;
        String script = DEFAULT_SCRIPT;
        String country;

        if (locale != null) {
            language = locale.getLanguage();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                script = locale.getScript();
            }
            country = locale.getCountry();
        } else {
            language = DEFAULT_LANGUAGE;
            country = DEFAULT_COUNTRY;
        }
        language = TextUtils.isEmpty(language) ? DEFAULT_LANGUAGE : language;
        script = TextUtils.isEmpty(script) ? DEFAULT_SCRIPT : script;
        country = TextUtils.isEmpty(country) ? DEFAULT_COUNTRY : country;
        return assembleICULocale(language, script, country);
    }

    /**
     * Example: ("zh", "Hans", "CN") gives "zh_Hans_CN" and ("en", "", "US") gives "en_US". If the
     * language or the country is empty, the language alone is returned.
     */
    private static String assembleICULocale(String language, String script, String country) {
        String icuLocale = language;

        if (!TextUtils.isEmpty(icuLocale) && !TextUtils.isEmpty(country)) {
            if (!TextUtils.isEmpty(script)) {
                icuLocale += ("_" + script + "_" + country);
            } else {
                icuLocale += ("_" + country);
            }
        }
        return icuLocale;
    }
}
