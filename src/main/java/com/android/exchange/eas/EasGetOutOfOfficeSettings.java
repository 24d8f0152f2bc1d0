/*
 * Fetches the account's out-of-office settings with an EAS Settings command. getRequestEntity
 * serializes a request for one body type, handleResponse reads an HTTP 200 reply through
 * SettingsParserOutOfOffice into a Bundle, and getOofParseResult returns that Bundle afterwards.
 * The method reports 1 for a parsed reply and -99 for every failure path it handles.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.SettingsParserOutOfOffice;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class EasGetOutOfOfficeSettings extends EasOperation {
    /**
     * Caller's body type code, converted to its request form by
     * EasSetOutOfOfficeSettings.getOofBodyType only when the request is built.
     */
    private int mBodyType;
    /**
     * Assigned only inside handleResponse after parse returns, so it stays null for a non-200
     * reply or when parse throws.
     */
    private Bundle mOofResult;

    public EasGetOutOfOfficeSettings(Context context, Account account, int bodyType) {
        super(context, account);
        this.mBodyType = bodyType;
    }

    protected String getCommand() {
        return "Settings";
    }

    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        Serializer s = new Serializer();
        // Three nested elements hold the single body-type data element; the three end() calls
        // below must match these starts before done() finishes the document.
        s.start(1157).start(1161).start(1159);
        s.data(1171, EasSetOutOfOfficeSettings.getOofBodyType(this.mBodyType));
        s.end().end().end().done();
        return makeEntity(s);
    }

    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        int reportResult;
        InputStream is;
        int responseStatus = response.getStatus();
        // Only HTTP 200 is parsed; any other status is logged and mapped to -99 without reading
        // the body.
        if (responseStatus == 200) {
            is = response.getInputStream();
            SettingsParserOutOfOffice oofParser = new SettingsParserOutOfOffice(is, true);
            try {
                boolean parsed = oofParser.parse();
                // The settings are kept even when parsing reports failure
                this.mOofResult = oofParser.getOofSettings();
                if (parsed) {
                    reportResult = 1;
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            LogUtils.error("EasGetOutOfOfficeSettings", "Failed to Close EasResponse in getOofSettings");
                        }
                    }
                } else {
                    LogUtils.error("EasGetOutOfOfficeSettings", "Failure to parse OOF Get Result");
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            LogUtils.error("EasGetOutOfOfficeSettings", "Failed to Close EasResponse in getOofSettings");
                        }
                    }
                    // Same -99 code as a non-200 reply, so callers cannot tell the two failures
                    // apart.
                    reportResult = -99;
                }
            } catch (IOException e) {
                LogUtils.error("EasGetOutOfOfficeSettings", "IOException while getting off setting");
                reportResult = -99;
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException closeException) {
                        LogUtils.error("EasGetOutOfOfficeSettings", "Failed to Close EasResponse in getOofSettings");
                        return reportResult;
                    }
                }
            } catch (Throwable th) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtils.error("EasGetOutOfOfficeSettings", "Failed to Close EasResponse in getOofSettings");
                    }
                }
                throw th;
            }
        } else {
            LogUtils.debug("EasGetOutOfOfficeSettings", "Failure to parse OOF Get Result %d", Integer.valueOf(responseStatus));
            reportResult = -99;
        }
        return reportResult;
    }

    /**
     * Holds null until handleResponse has stored the parser's settings, so read it only after the
     * operation has run.
     */
    public Bundle getOofParseResult() {
        return this.mOofResult;
    }
}
