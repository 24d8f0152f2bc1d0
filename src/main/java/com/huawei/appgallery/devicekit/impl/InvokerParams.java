/*
 * Holds the parameters for the delivery-country store request and renders them as a request URL
 * and a form-encoded body. The constructor fixes the API path, the method name and a millisecond
 * timestamp. The package-private Builder fills the per-device fields. The store URL is set
 * afterwards through setStoreUrl, and it must be non-empty before getRequestUrl returns anything
 * but "".
 */
package com.huawei.appgallery.devicekit.impl;

import android.text.TextUtils;

import com.huawei.appgallery.devicekit.DeviceKitLog;
import com.huawei.appgallery.devicekit.api.IInvokerParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InvokerParams implements IInvokerParams {
    private final static String TAG = "InvokerParams";
    private String mDeliverCountry;
    private String mLocale;
    private String mMcc;
    private String mMnc;
    private String mVersion;
    private String mStoreUrl;
    private String mStoreApi;
    private String mMethod;
    private String mTs;

    /**
     * The timestamp is taken at construction, so it reflects when the Builder was created, not
     * when the request is sent.
     */
    public InvokerParams() {
        mStoreApi = "tlsApis";
        mMethod = "client.https.getDeliverCountry";
        mTs = String.valueOf(System.currentTimeMillis());
    }

    @Override
    public String getRequestUrl() {
        if (TextUtils.isEmpty(mStoreUrl)) {
            DeviceKitLog.LOG.w(TAG, "mInvoker is empty, must call 'setStoreInvoker' first.");
            return "";
        }

        // A base URL ending in "/" gets "tlsApis" appended directly; any other base gets
        // "/tlsApis", so the result never has a doubled or missing slash.
        if (mStoreUrl.endsWith("/")) {
            return mStoreUrl + mStoreApi;
        } else {
            return mStoreUrl + "/" + mStoreApi;
        }
    }

    @Override
    public String getRequestBody() {
        // Fields always appear in this fixed order, and a null field becomes an empty value, so an
        // unset MNC still emits "&mnc=".
        StringBuilder postData = new StringBuilder();
        postData.append("method=").append(doURLEncode(mMethod))
                .append("&ts=").append(doURLEncode(mTs))
                .append("&deliverCountry=").append(doURLEncode(mDeliverCountry))
                .append("&locale=").append(doURLEncode(mLocale))
                .append("&mcc=").append(doURLEncode(mMcc))
                .append("&mnc=").append(doURLEncode(mMnc))
                .append("&version=").append(doURLEncode(mVersion));
        return postData.toString();
    }

    @Override
    public String getDeliverCountry() {
        return mDeliverCountry;
    }

    @Override
    public String getLocale() {
        return mLocale;
    }

    @Override
    public String getMcc() {
        return mMcc;
    }

    @Override
    public String getMnc() {
        return mMnc;
    }

    @Override
    public String getVersion() {
        return mVersion;
    }

    @Override
    public String getStoreUrl() {
        if (TextUtils.isEmpty(mStoreUrl)) {
            DeviceKitLog.LOG.w(TAG, "mInvoker is empty, must call 'setStoreInvoker' first.");
            return "";
        } else {
            return mStoreUrl;
        }
    }

    @Override
    public String getStoreApi() {
        return mStoreApi;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getTs() {
        return mTs;
    }

    @Override
    public void setStoreUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url must not be null or empty.");
        }
        mStoreUrl = url;
    }

    /**
     * Null input or an encoding failure yields "". URLEncoder produces form encoding, and the
     * replacements turn it into percent-encoding; for example, "a b" becomes "a+b" and then
     * "a%20b".
     */
    private static String doURLEncode(String data) {
        if (data == null) {
            return "";
        }
        try {
            return URLEncoder.encode(data, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("~", "%7E");
        } catch (UnsupportedEncodingException e) {
            DeviceKitLog.LOG.w(TAG, "Exception when URL-encoding the request data.");
        }
        return "";
    }

    /**
     * Every setter writes into one shared InvokerParams, and build returns that same instance.
     * Calling a setter after build therefore changes the object already returned.
     */
    static class Builder {
        private InvokerParams params = new InvokerParams();

        Builder setDeliverCountry(String deliverCountry) {
            params.mDeliverCountry = deliverCountry;
            return this;
        }

        Builder setLocale(String locale) {
            params.mLocale = locale;
            return this;
        }

        Builder setMcc(String mcc) {
            params.mMcc = mcc;
            return this;
        }

        Builder setMnc(String mnc) {
            params.mMnc = mnc;
            return this;
        }

        public Builder setVersion(String version) {
            params.mVersion = version;
            return this;
        }

        public IInvokerParams build() {
            return params;
        }
    }
}
