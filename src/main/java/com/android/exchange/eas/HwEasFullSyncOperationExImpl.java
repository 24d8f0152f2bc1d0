/*
 * Adjusts the EAS protocol version used for a full sync and pushes drafts up to the server, both
 * gated on the draft-sync feature flag. updateProtocolVersion may raise the version stored on the
 * operation, and upSyncDraft then needs a version of 16 or later before it acts on a drafts
 * mailbox.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.Eas;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.exchange.ExchangePreferences;

public class HwEasFullSyncOperationExImpl extends HwEasFullSyncOperationEx {

    @Override
    public String updateProtocolVersion(Context context, EasFullSyncOperation easFullSyncOperation, String strVersion) {
        if (!HwUtility.isEnableSyncDraft() || TextUtils.isEmpty(strVersion)) {
            return strVersion;
        }

        String strCurrentVersion = null;
        long accountId = easFullSyncOperation.getAccountId();
        String strAcceptVersions = ExchangePreferences.getPreferences(context)
                .getProtocolVersions(accountId);
        // With no stored list, the server's version string is used only when
        // getProtocolVersionFromServer returns 1; any other result leaves no candidate, so
        // strVersion is kept.
        if (TextUtils.isEmpty(strAcceptVersions)) {
            // no stored versions: ask the server
            EasOptions options = new EasOptions(easFullSyncOperation);
            int version = options.getProtocolVersionFromServer();
            if (version == 1) {
                strCurrentVersion = options.getProtocolVersionString();
            }
        } else if (strAcceptVersions.contains("16.0")) {
            strCurrentVersion = "16.0";
        }
        if (!TextUtils.isEmpty(strCurrentVersion) && !TextUtils.isEmpty(strVersion)
                && strCurrentVersion.compareTo(strVersion) > 0) {
            easFullSyncOperation.setProtocolVersion(strCurrentVersion);
            return strCurrentVersion;
        }

        return strVersion;
    }

    @Override
    public void upSyncDraft(Context context, Account account, Mailbox mailbox, String protocolVersion) {
        // If any condition fails, including a null mailbox, nothing is uploaded.
        if (HwUtility.isEnableSyncDraft() && mailbox != null &&
                mailbox.mType == Mailbox.TYPE_DRAFTS &&
                Eas.isProtocolEas16OrLater(protocolVersion)) {
            LogUtils.info("HwEasFullSyncOperationEx", "IEmailService.syncMailbox sync draft start");
            EasUpSyncDraft upSyncDraft = new EasUpSyncDraft(context, account, mailbox);
            upSyncDraft.upsync();
        }
    }
}
