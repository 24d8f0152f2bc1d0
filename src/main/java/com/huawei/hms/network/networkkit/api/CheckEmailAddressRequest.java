/*
 * Checks a mail address with the account service, using the chkMailAddr path on the account domain
 * that GrsUtil gives for the country code. parseResponse turns the reply's retCode into an
 * internal code, mapping 20000000 to 0, and records the description. For code 20000001 it also
 * records the strings in retResult. getRequestBundle then exposes that code under three keys, and
 * adds the list only for 20000001.
 */
package com.huawei.hms.network.networkkit.api;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmailAddressRequest extends CheckEmailAddressUseCase2 {
    private int retCode3;
    private String retDesc;
    private String[] retResultList;
    private String transId2 = "";

    public CheckEmailAddressRequest(String transId, long userId, String ckMlAddress, String deviceId, String userType) {
        super(transId, userId, ckMlAddress, deviceId, userType);
    }

    @Override
    public String getHostUrl() {
        String url = GrsUtil.getInstance().getAccountDomainUrl(countryCode)
                + "/mail-account/v1/hwid/chkMailAddr";
        return url;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        bundle.putInt("code", retCode3);
        bundle.putInt("retCode", retCode3);
        bundle.putInt("errorCode", retCode3);
        bundle.putString("errorDesc", retDesc);
        bundle.putString("transId", transId2);
        if (retCode3 == 20000001) {
            bundle.putStringArray("retResult", retResultList);
        }
        return bundle;
    }

    @Override
    public void parseResponse(String response) {
        // -1 remains when the reply is not JSON or has no integer retCode.
        retCode3 = -1;
        try {
            JSONObject jsonObject = new JSONObject(response);
            retCode3 = jsonObject.getInt("retCode");
            // Only 20000000 is normalized to 0; any other code, including 20000001, is kept as
            // sent.
            if (retCode3 != 20000000) {
                setRetCode(retCode3);
                NetworkLogger.logWarn("CheckEmailAddressRequest", "upPack response error code, errCode=" + retCode3, true);
            } else {
                retCode3 = 0;
                setRetCode(retCode3);
            }
            retDesc = jsonObject.getString("retDesc");
            // Example: retCode 20000001 with retResult ["ab","cd"] gives a two-element
            // retResultList that getRequestBundle passes on.
            if (retCode3 == 20000001) {
                JSONArray jsonArray = jsonObject.getJSONArray("retResult");
                retResultList = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    retResultList[i] = jsonArray.getString(i);
                }
            }
            NetworkLogger.logInfo("CheckEmailAddressRequest", "resp body is:" + jsonObject.toString(), false);
        } catch (JSONException e) {
            NetworkLogger.logError("CheckEmailAddressRequest", "JSONException occurred during unPack.", true);
            setRetCode(retCode3);
        }
        // Runs both after a successful parse and after a JSONException.
        isUIAllErrCode();
    }
}
