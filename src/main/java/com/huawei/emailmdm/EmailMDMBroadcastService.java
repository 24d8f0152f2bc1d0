/*
 * Handles MDM policy intents handed over by EmailMDMBroadcastReceiver: onHandleIntent unwraps the
 * original policy intent, reads its PolicyName and MDMName extras and dispatches by policy name.
 * Email and Exchange account configs are built from the extras bundle and passed to their account
 * policy objects. Admin removal, the IMAP/POP3 flag and the forwarding flag go to
 * MdmPolicyManager, and any other name goes to the S/MIME handler. Exceptions are caught and
 * logged so a malformed intent does not escape the handler.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.huawei.mail.utils.IntentHandlerThread;

public class EmailMDMBroadcastService extends IntentHandlerThread{
    private static volatile EmailMDMBroadcastService sInstance;

    private EmailMDMBroadcastService () {

    }

    /**
     * Creates the single instance lazily on first call while holding the class lock, so concurrent
     * callers share one handler.
     */
    public static EmailMDMBroadcastService getInstance() {
        synchronized(EmailMDMBroadcastService.class) {
            if(null == sInstance) {
                synchronized(EmailMDMBroadcastService.class) {
                    if(null == sInstance) {
                        sInstance = new EmailMDMBroadcastService();
                    }
                }
            }
            return sInstance;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Intent mdmintent = null;
            if(null != intent){
                // Unwraps the policy intent stored by the receiver; a null wrapper or missing
                // extra ends handling without logging.
                mdmintent = intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (mdmintent == null) {
                return;
            }
            Bundle bundle = mdmintent.getExtras();
            String policyName = mdmintent.getStringExtra("PolicyName");
            String mdmName = mdmintent.getStringExtra("MDMName");
            LogUtils.info("HwEmailMDM->EmailMDMBroadcastService", "onHandleIntent->PolicyName: " + policyName
                + "MDMName: " + mdmName);
            EmailApplication emailApplication = EmailApplication.getActiveInstance();
            if ("email_account_config".equals(policyName)) {
                EmailAccount emailAccount = new EmailAccount(bundle);
                MdmPolicyManager.getInstance().getEmailAccountPolicy()
                    .configEmailAccount(emailAccount);
            } else if ("exchange_account_config".equals(policyName)) {
                ExchangeAccount easAccount = new ExchangeAccount(bundle);

                // S/MIME data is applied to easAccount before configExchangeAccount is called with
                // the same object.
                HwEmailMdmBroadcastServiceEx.getInstance().addSmimeToExchangeAccount(emailApplication,easAccount);
                MdmPolicyManager.getInstance().getEasAccountPolicy()
                    .configExchangeAccount(easAccount);
            } else if ("mdm_policy_removed".equals(policyName)) {
                MdmPolicyManager.getInstance().onActiveAdminRemoved(emailApplication, mdmName);
            } else if ("email-disable-imap-pop3".equals(policyName)) {
                if (bundle != null) {
                    // Uses the email_forward key as the disallow flag; when it is absent the
                    // default false leaves IMAP and POP3 allowed.
                    boolean isDisallowImapPop3 =
                        bundle.getBoolean("email_forward", false);
                    LogUtils.info("HwEmailMDM->EmailMDMBroadcastService",
                        "onHandleIntent->isDisallowImapPop3: " + isDisallowImapPop3);
                    // The allow flag is the inverse of isDisallowImapPop3
                    MdmPolicyManager.getInstance().setAllowPop3Imap(!isDisallowImapPop3);
                }
            } else if ("email-disable-forwarding".equals(policyName)) {
                handleDisableForWardingIntent(emailApplication, bundle, mdmName);
            } else {
                // Any other policy name, null included, goes to the S/MIME handler along with the
                // bundle.
                HwEmailMdmBroadcastServiceEx.getInstance().handleSmimePolicy(emailApplication, bundle, policyName);
            }
        } catch (BadParcelableException bPE) {
            LogUtils.error("HwEmailMDM->EmailMDMBroadcastService",
                "onHandleIntent-> BadParcelableException: " + bPE.toString());
        } catch (RuntimeException rE) {
            LogUtils.error("HwEmailMDM->EmailMDMBroadcastService",
                "onHandleIntent-> RuntimeException : " + rE.toString());
        } catch (Exception e) {
            LogUtils.error("HwEmailMDM->EmailMDMBroadcastService", "onHandleIntent Unkown exception");
        }
    }

    /**
     * Acts only when both email_address and email_forward are non-empty strings. The flag is
     * parsed with Boolean.parseBoolean, so only "true" in any letter case disables forwarding; a
     * value such as "yes" parses to false and allows it.
     */
    private void handleDisableForWardingIntent(Context emailApplication, Bundle bundle, String mdmName) {
        if (bundle != null) {
            String emailAddress = bundle.getString("email_address", "");
            String disableForwarding = bundle.getString("email_forward", "");
            if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(disableForwarding)) {
                LogUtils.warn("HwEmailMDM->EmailMDMBroadcastService",
                        "MDM6->onHandleIntent->emailAddress or disableForwarding is null");
                return;
            }
            LogUtils.info("HwEmailMDM->EmailMDMBroadcastService",
                    "MDM6->onHandleIntent-> disableForwarding:" + disableForwarding);
            boolean isDisableForward= Boolean.parseBoolean(disableForwarding);
            // The allow flag is the inverse of isDisableForward
            MdmPolicyManager.getInstance().setAllowForward(emailApplication, mdmName, emailAddress, !isDisableForward);
        }
    }
}
