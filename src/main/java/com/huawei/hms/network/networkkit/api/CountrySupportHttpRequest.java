/*
 * Fetches per-country client configuration and turns it into a "|"-separated list of countries
 * where mail is supported. buildRequestBody sends the data version the caller already holds, a
 * commonRequestInfo block and the config name "support_petalmail". getHostUrlWithParams adds
 * client id and versions to the global-domain URL. parseResponse reads retCode, msg, data and
 * dataVer, and stores the list and new data version both in a CountrySupportResult and in
 * AppSpPreferences. getRequestBundle copies the result into the bundle.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.panshi.foundation.network.base.AccountBaseRequest;

public class CountrySupportHttpRequest extends AccountBaseRequest {
    /**
     * Created in the constructor, so getRequestBundle works before any parse and then reports code
     * 1000.
     */
    private CountrySupportResult result;
    private long dataVersion;

    public CountrySupportHttpRequest(String transId, long dataVersion, String countryCode, String regionCode) {
        super();
        this.transId = transId;
        this.dataVersion = dataVersion;
        this.countryCode = countryCode;
        this.siteDomain = regionCode;
        this.result = new CountrySupportResult();
    }

    /**
     * Drops the last character, which parseResponse always fills with "|". For example, "CN|DE|"
     * becomes "CN|DE", and an empty builder gives "".
     */
    private String trimTrailingSeparator(StringBuilder stringBuilder) {
        String result = "";
        if(stringBuilder.length() > 0) {
            result = stringBuilder.substring(0, stringBuilder.length()-1);
        }
        return result;
    }

    /**
     * A JSONException is logged, and the object is returned with the keys put before it.
     */
    private JSONObject buildCommonRequestInfo(Context context) {
        JSONObject commonRequestInfoObj = new JSONObject();
        try {
            commonRequestInfoObj.put("sourceApp", BaseUtil.getPackageName());
            commonRequestInfoObj.put("lang", BaseUtil.getRequestId(context));
            commonRequestInfoObj.put("uuid", AppSpPreferences.getInstance().getUuid());
        } catch (JSONException e) {
            NetworkLogger.logError("CountrySupportHttpRequest", "JSONException occurred", true);
        }
        return commonRequestInfoObj;
    }

    /**
     * An empty list is not written, so a list saved earlier stays in preferences when no country
     * qualifies.
     */
    private void saveCountryCodeList(String countryList) {
        if (StringUtil.isEmpty(countryList)) {
            NetworkLogger.logInfo("CountrySupportHttpRequest", "setCountryCodeList is empty", true);
            return;
        }
        AppSpPreferences.getInstance().setSupportCountryList(countryList);
        NetworkLogger.logInfo("CountrySupportHttpRequest", "setCountryCodeList " + countryList.length(), true);
    }

    @Override
    public String getHostUrlWithParams(Context context) {
        String url = getHostUrl()
                +"?clientId="
                + deviceId
                + "&version="
                + apiVersion
                + "&cVersion="
                + clientVersion;
        setHostUrl(url);
        NetworkLogger.logInfo("CountrySupportHttpRequest", "getGlobalHostUrl : " + url, false);
        return url;
    }

    @Override
    public String getHostUrl() {
        // An empty country code is replaced by "CN" in the field itself, so later readers of
        // countryCode also see "CN".
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "CN";
        }
        String accountDomain = GrsUtil.getInstance().getGlobalDomainUrl(countryCode)
                + "/mail-service/v1/open/getClientConfiguration";
        return accountDomain;
    }

    @Override
    public Bundle getRequestBundle() {
        NetworkLogger.logInfo("CountrySupportHttpRequest", "getResultBundle valiant retCode= " + result.getCode(), true);
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("code", result.getCode());
        bundle.putString("support_country_list", result.getSupportCountryList());
        bundle.putLong("dataVer", result.getDataVersion());
        bundle.putString("msg", result.getMessage());
        return bundle;
    }

    @Override
    public String buildRequestBody() throws IllegalArgumentException, IllegalStateException {
        try {
            JSONObject requestObject = new JSONObject();
            // Produces e.g. {"dataVer":5,"commonRequestInfo":{...},"config":"support_petalmail"};
            // on a JSONException an empty string is returned.
            requestObject.put("dataVer", dataVersion);
            requestObject.put("commonRequestInfo", buildCommonRequestInfo(appContext));
            requestObject.put("config", "support_petalmail");
            String postPackage = requestObject.toString();
            NetworkLogger.logInfo("CountrySupportHttpRequest", "pack packedString=" + postPackage, false);
            return postPackage;
        } catch (JSONException e) {
            NetworkLogger.logError("CountrySupportHttpRequest", "JSONException occurred during pack.", true);
        }
        return "";
    }

    @Override
    protected Map<String, String> buildParams(Context context) {
        // Adds nothing to the base class parameters.
        Map<String, String> params = super.buildParams(context);
        return params;
    }

    @Override
    public void parseResponse(String response) {
        // 1000 stays the code when the reply is not JSON or retCode cannot be read.
        int retCode = 1000;
        try {
            NetworkLogger.logInfo("CountrySupportHttpRequest", "unpack Country support PetalMailResponse.", true);
            JSONObject jsonObject = new JSONObject(response);
            retCode = jsonObject.getInt("retCode");
            resultMessage = jsonObject.getString("msg");
            result.setMessage(resultMessage);
            // Any code other than 20000000 is stored unchanged, and the early return skips the
            // list, dataVer and the final isUIAllErrCode call.
            if (retCode != 20000000) {
                setRetCode(retCode);
                result.setCode(retCode);
                NetworkLogger.logWarn("CountrySupportHttpRequest", "support country code response error, errCode=" + retCode, true);
                return;
            }
            // Success is normalized to 0 in the request and in the result before any data is read.
            retCode = 0;
            setRetCode(0);
            result.setCode(0);
            if (jsonObject.has("data")) {
                JSONObject all = jsonObject.getJSONObject("data");
                StringBuilder strBuilder = new StringBuilder();
                // Countries without their own flag inherit the DEFAULT entry's value, which is "0"
                // when DEFAULT is absent or has no flag.
                String defaultSupport = "0";
                JSONObject defaultCountry;
                if (all.has("DEFAULT")) {
                    defaultCountry = all.getJSONObject("DEFAULT");
                    if (defaultCountry.has("support_petalmail")) {
                        defaultSupport = defaultCountry.getString("support_petalmail");
                    }
                }
                // Example: data
                // {"DEFAULT":{"support_petalmail":"1"},"CN":{"support_petalmail":"0"},"DE":{}}
                // yields "DE", because CN is explicitly "0" and DE inherits "1". Order follows
                // JSONObject key iteration.
                Iterator it = all.keys();
                while (it.hasNext()) {
                    String countryCode = (String) it.next();
                    // The DEFAULT entry itself is never added to the list.
                    if (!"DEFAULT".equals(countryCode)) {
                        JSONObject countryConf = all.getJSONObject(countryCode);
                        if (countryConf.has("support_petalmail")) {
                            String support = countryConf.getString("support_petalmail");
                            if ("1".equals(support)) {
                                strBuilder.append(countryCode).append("|");
                            }
                        } else {
                            if ("1".equals(defaultSupport)) {
                                strBuilder.append(countryCode).append("|");
                            }
                        }
                    }
                }
                String countryCodeList = trimTrailingSeparator(strBuilder);
                result.setSupportCountryList(countryCodeList);
                saveCountryCodeList(countryCodeList);
            }
            // The new version is stored only when the reply carries dataVer; otherwise the result
            // keeps 0 and preferences keep the old value.
            if (jsonObject.has("dataVer")) {
                long newDataVer = jsonObject.getLong("dataVer");
                result.setDataVersion(newDataVer);
                AppSpPreferences.getInstance().setCountryCodeDataVer(newDataVer);
            }
        } catch (JSONException e) {
            NetworkLogger.logError("CountrySupportHttpRequest", "JSONException occurred during unPack.", true);
            setRetCode(retCode);
        } catch (Exception e) {
            NetworkLogger.logError("CountrySupportHttpRequest", "other exception occurred during unPack " + e.getMessage(), true);
            setRetCode(retCode);
        }
        // Reached after success and after a caught exception, but not after the early return for
        // an error code.
        isUIAllErrCode();
    }

    /**
     * Result holder: code is 1000 and dataVersion is 0 until parseResponse sets them.
     */
    public static class CountrySupportResult {
        private int code = 1000;
        private String message;
        private String supportCountryList;
        private long dataVersion;

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }

        public String getSupportCountryList() {
            return this.supportCountryList;
        }

        public long getDataVersion() {
            return this.dataVersion;
        }

        public void setSupportCountryList(String countryList) {
            this.supportCountryList = countryList;
        }

        public void setDataVersion(long version) {
            this.dataVersion = version;
        }
    }
}
