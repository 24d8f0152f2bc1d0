/*
 * Handles S/MIME policy broadcasts: handleSmimePolicy stores a forced certificate alias and force
 * flag per email address and type through MdmPolicyManager, and addSmimeToExchangeAccount reads
 * both types back into an ExchangeAccount. Both return early when S/MIME is disabled.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.security.SmimeUtilities;

public class HwEmailMdmBroadcastServiceExImpl extends HwEmailMdmBroadcastServiceEx {
    private static final String LOG_TAG = "HwEmailMdmBroadcastServiceExImpl";

    @Override
    public void handleSmimePolicy(Context context, Bundle bundle, String action) {
        if (!SmimeUtilities.isSmimeEnabled()) {
            return;
        }

        LogUtils.info(LOG_TAG, "handleSmimePolicy ");
        // 1: sign, 2: encryption
        int type;
        if ("exchange_force_smime_sign".equals(action)) {
            type = 1;
        } else if ("exchange_force_smime_encryption".equals(action)) {
            type = 2;
        } else {
            return;
        }
        if (bundle != null) {
            String address = bundle.getString("email_address");
            // A missing alias is stored as an empty string.
            String alias = bundle.getString("force_alias", "");
            // A missing key reads as 0, which stores forceSmime false; a negative value skips the
            // force update and leaves the earlier setting in place.
            int force = bundle.getInt("force_required");
            if (TextUtils.isEmpty(address)) {
                return;
            }
            MdmPolicyManager.getInstance().setForceCertificateAlias(context, address, alias, type);
            boolean forceSmime = false;
            if (force >= 0) {
                if (force == 1) {
                    forceSmime = true;
                }
                MdmPolicyManager.getInstance().setForceSmime(context, address, forceSmime, type);
            }
        }
    }

    @Override
    public void addSmimeToExchangeAccount(Context context, ExchangeAccount account) {
        if (!SmimeUtilities.isSmimeEnabled() || account == null) {
            return;
        }
        // Types 1 and 2 match the sign and encryption types used by handleSmimePolicy; the force
        // flags are stored on the account as the strings "1" or "0".
        account.setSignAlias(MdmPolicyManager.getInstance().getForceCertificateAlias(
                                 context, account.getEmailAddress(), 1));
        account.setEncAlias(MdmPolicyManager.getInstance().getForceCertificateAlias(
                                context, account.getEmailAddress(), 2));
        boolean forceSign = MdmPolicyManager.getInstance().isForceSmime(context,
                                account.getEmailAddress(), 1);
        boolean forceEnc = MdmPolicyManager.getInstance().isForceSmime(context,
                                account.getEmailAddress(), 2);
        account.setForceSign(forceSign ? "1" : "0");
        account.setForceEnc(forceEnc ? "1" : "0");
    }

}
