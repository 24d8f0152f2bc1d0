/*
 * Base for account-service requests that answer in JSON. It holds token, country, user, session
 * and domain fields, picks the host from those fields, and puts a transaction id into the
 * parameter map it builds. Subclasses must override buildRequestBody and parseResponse, because
 * the versions here throw AbstractMethodError. The two logging methods report the state a request
 * leaves behind: retCode2 and resultMessage from here, and transId, retCode and responseCode from
 * BaseRequest2.
 */
package com.huawei.panshi.foundation.network.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.hms.network.networkkit.api.GrsUtil;
import com.huawei.hms.network.networkkit.api.AppSpPreferences;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class AccountBaseRequest extends BaseRequest2 {
    /**
     * Account-level result code, separate from the inherited retCode. It starts at 1000 and is
     * read here only by logResult.
     */
    protected int retCode2 = 1000;
    protected String resultMessage;
    protected String userAccessToken = "";
    protected String countryCode = "";
    protected String userId = "";
    protected String sessionId = "";
    /**
     * Takes priority over countryCode when getHostUrl chooses the host.
     */
    protected String siteDomain = "";
    /**
     * Must stay above clientVersion: field initializers run in declaration order and it reads
     * appContext.
     */
    protected Context appContext = AppContextHolder.getInstance().getContext();
    protected String deviceId = AppSpPreferences.getInstance().getUuid();
    protected String apiVersion = "40410";

    protected String clientVersion = BaseUtil.getPetalMailVersion(appContext);
    protected String authToken;

    protected AccountBaseRequest() {
    }

    @Override
    protected String buildRequestBody() throws IOException {
        throw new AbstractMethodError();
    }

    @Override
    protected Map<String, String> buildParams(Context context) {
        Map<String, String> map = new HashMap<>();
        // The transaction id is created only when none is stored, so repeated calls on the same
        // object put the same id into each map.
        if (TextUtils.isEmpty(transId)) {
            transId = BaseUtil.randomUuid();
        }

        if (!TextUtils.isEmpty(transId)) {
            NetworkLogger.logInfo("AccountBaseRequest", "pack transId = " + transId, true);
            map.put("transId", transId);
        }

        return map;
    }

    @Override
    protected void parseResponse(String responseStr) throws XmlPullParserException, IOException {
        throw new AbstractMethodError();
    }

    @Override
    public String getHostUrl() {
        if (!TextUtils.isEmpty(siteDomain)) {
            StringBuilder sb = new StringBuilder(64);
            sb.append("https://");
            sb.append(siteDomain);
            String accountDomainUrl = sb.toString();
            NetworkLogger.logInfo("AccountBaseRequest", "getHostUrl accountDomainUrl siteDomain", true);
            return accountDomainUrl;
        } else if (!TextUtils.isEmpty(countryCode)) {
            String accountDomainUrl = GrsUtil.getInstance().getAccountDomainUrl(countryCode);
            NetworkLogger.logInfo("AccountBaseRequest", "getHostUrl accountDomainUrl countryCode", true);
            return accountDomainUrl;
        } else {
            NetworkLogger.logError("AccountBaseRequest", "getHostUrl accountDomainUrl is Empty", true);
            return "";
        }

    }

    @Override
    public ResponseType getResponseType() {
        return BaseRequest2.ResponseType.JSONType;
    }

    @Override
    public Bundle getRequestBundle() {
        Bundle bundle = super.getRequestBundle();
        return bundle;
    }

    /**
     * Only countryCode is logged as a value; the token, user id, session id and site domain appear
     * only as "empty" or "no empty". The sections are joined without separators.
     */
    public void logRequestParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("pack userAT : ").append(StringUtil.isEmpty(this.userAccessToken) ? "empty" : "no empty");
        sb.append("pack countryCode : ").append(this.countryCode);
        sb.append("pack userId : ").append(StringUtil.isEmpty(this.userId) ? "empty" : "no empty");
        sb.append("pack sessionId : ").append(StringUtil.isEmpty(this.sessionId) ? "empty" : "no empty");
        sb.append("pack siteDomain : ").append(!StringUtil.isEmpty(this.siteDomain) ? "no empty" : "empty");
        NetworkLogger.logInfo("AccountBaseRequest", sb.toString(), true);
    }

    /**
     * Puts this class's retCode2 and resultMessage together with the inherited retCode and HTTP
     * responseCode in one log line, keyed by transId.
     */
    public void logResult() {
        String id = "transId = " + this.transId;
        String retCodeBuffer = ", retCode =" + this.retCode2;
        String retMsgBuffer = ", retMsg =" + this.resultMessage;
        String mResultCodeBuffer = ", mResultCode =" + this.retCode;
        String mResponseCodeBuffer = ", mResponseCode =" + this.responseCode;
        NetworkLogger.logInfo("AccountBaseRequest",
                id + retCodeBuffer + retMsgBuffer + mResultCodeBuffer + mResponseCodeBuffer, true);
    }
}
