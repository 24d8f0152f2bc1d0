/*
 * Turns the agreement-status JSON array into a small status code, and builds agreement page URLs
 * from a type name, a code and the locale string from LocaleUtil.
 */
package com.huawei.panshi.page.agreement;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.GrsUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PetalMailAgreementUtils {
    /**
     * Returns -1 for null, empty, malformed or unmatched input, and 4 for exactly "[]". Otherwise
     * it returns 0 when both the type-430 and type-10195 entries have needSign and isAgree true, 1
     * when only the 430 entry does, and 2 when only the 10195 entry does. Example:
     * [{"agrType":430,"needSign":true,"isAgree":true}] gives 1.
     */
    public static int parseAgreementStatus(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            NetworkLogger.logInfo("PetalMailAgreementUtils", "input param is null", true);
            return -1;
        }
        if (jsonStr.equals("[]")) {
            NetworkLogger.logInfo("PetalMailAgreementUtils", "input param jsonArrayStr is []", true);
            return 4;
        }
        try {
            JSONArray ret = new JSONArray(jsonStr);

            boolean needSignUserAgree = false;
            boolean needSignPrivacy = false;

            if (ret.length() > 0) {
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject object = ret.getJSONObject(i);
                    // A missing agrType or needSign, or a missing isAgree when needSign is true,
                    // throws JSONException and yields -1. A later entry of the same type
                    // overwrites an earlier one, and other types are ignored.
                    int value = object.getInt("agrType");
                    if (value == 430) {
                        needSignUserAgree = (object.getBoolean("needSign") && object.getBoolean("isAgree"));
                    } else if (value == 10195) {
                        needSignPrivacy = (object.getBoolean("needSign") && object.getBoolean("isAgree"));
                    }
                }
                int status = -1;
                if (needSignUserAgree && needSignPrivacy) {
                    status = 0;
                } else if (needSignUserAgree) {
                    status = 1;
                } else if (needSignPrivacy) {
                    status = 2;
                }

                return status;
            }

        } catch (JSONException e) {
            NetworkLogger.logError("PetalMailAgreementUtils", "JSONException " + e.getMessage(), true);
        }

        return -1;
    }

    public static String buildAgreementUrl(Context context, String agreeType, String code) {
        // The query always carries code, the locale string and branchid=0. The host part comes
        // from GrsUtil.getInstance().getTermsDomainUrl(code).
        String params = "code=" + code + "&language=" + LocaleUtil.getLocaleString(context) + "&branchid=0";

        // Any agreeType other than the two known names returns an empty string.
        if ("userAgreement".equals(agreeType)) {
            return GrsUtil.getInstance().getTermsDomainUrl(code) + "/legal/petal-mail/terms.htm?" + params;
        } else if ("noticeAgreement".equals(agreeType)) {
            return GrsUtil.getInstance().getTermsDomainUrl(code) + "/legal/petal-mail/privacy-statement.htm?" + params;
        }
        return "";
    }
}
