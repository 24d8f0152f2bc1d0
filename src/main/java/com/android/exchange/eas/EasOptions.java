/*
 * Sends an OPTIONS request with no command and no body, and handleResponse reads the
 * MS-ASProtocolVersions header from a 200 reply. It stores the raw header in the account's
 * preferences, then walks SUPPORTED_VERSIONS and keeps the first one the header contains.
 * getProtocolVersionString stays null until a call to getProtocolVersionFromServer has returned
 * RESULT_OK.
 */
package com.android.exchange.eas;

import com.android.baseutils.LogUtils;
import com.android.exchange.EasResponse;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.exchange.ExchangePreferences;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Asks the server (HTTP OPTIONS) which ActiveSync versions it speaks and picks the highest one
 * that this client supports.
 */
public class EasOptions extends EasOperation {
    /**
     * Ordered highest first, so the loop below stops at the highest match; a header of
     * "2.5,12.0,12.1,14.0,14.1" yields "14.1".
     */
    private static final String[] SUPPORTED_VERSIONS = {"16.0", "14.1", "14.0", "12.1", "12.0", "2.5"};
    private static final int RESULT_OK = 1;

    private String mProtocolVersion;

    public EasOptions(EasOperation parent) {
        super(parent);
    }

    /** 1 when the server named a version we support (see getProtocolVersionString), else a failure. */
    public int getProtocolVersionFromServer() {
        return performOperation();
    }

    public String getProtocolVersionString() {
        return mProtocolVersion;
    }

    @Override
    protected String getCommand() {
        // An OPTIONS request carries no ActiveSync command.
        return null;
    }

    @Override
    protected String getRequestMethod() {
        return "OPTIONS";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        return null;
    }

    @Override
    protected int handleResponse(EasResponse response) {
        Header header = response.getHeader("MS-ASProtocolVersions");
        if (response.getStatus() != 200 || header == null) {
            LogUtils.warn("EasOptions", "No protocol versions, status %d", response.getStatus());
            return RESULT_PROTOCOL_VERSION_UNSUPPORTED;
        }
        String versions = header.getValue();
        // The header is saved before the match, so it is stored even when no version is usable.
        ExchangePreferences.getPreferences(mContext).setProtocolVersions(getAccountId(), versions);
        for (String version : SUPPORTED_VERSIONS) {
            // "16.0" is passed over unless isEnableSyncDraft is true, so "14.1,16.0" gives "14.1"
            // then.
            if (versions.contains(version) && (!"16.0".equals(version) || HwUtility.isEnableSyncDraft())) {
                mProtocolVersion = version;
                return RESULT_OK;
            }
        }
        return RESULT_PROTOCOL_VERSION_UNSUPPORTED;
    }
}
