/*
 * Supplies customized defaults for the basic account-setup screen. It picks the default sync
 * interval, decides whether a prefilled user name becomes a hint or real text, marks an account as
 * default by address suffix, and adjusts setup views for demo and hint settings. Most decisions
 * split a comma- or semicolon-separated setting read through HwUtility and match it against the
 * email address or the SIM operator code. The sync-interval path forks once on a system property
 * read at class load: domain matching when it is "true", otherwise an mcc/mnc table with
 * protocol-specific fallbacks.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.emailcommon.provider.Account;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustAccountSetupBasicsImpl extends HwCustAccountSetupBasics {
    private static final String TAG = "HwCustAccountSetupBasicsImpl";
    private static final String BOOLEAN_STRING_TRUE = "true";
    private static final String SPLIT_CHAR_COMMA = ",";
    /**
     * Read once when the class loads, so a later change to the property is not seen until the
     * process starts again.
     */
    private static final boolean IS_ALLOW_DOMAIN_SYNC_INTERVAL = BOOLEAN_STRING_TRUE.equals(
            HwUtility.operateSystemPropertiesString("ro.domainbased.sync.interval", "false", "get"));
    private static final int SYNC_INTERVAL_THIRTY = 30;
    private static final int SYNC_INTERVAL_VALUES_LENGTH = 3;

    @Override
    public int getCustBasedDefaultSyncInterval(Context context, String protocol, String emailAddress,
    int syncInterval) {
        // The two strategies exclude each other: with the domain property on, the protocol is
        // ignored and no mcc/mnc lookup happens.
        if (IS_ALLOW_DOMAIN_SYNC_INTERVAL) {
            return getDomainBasedSynchInterval(context, emailAddress, syncInterval);
        }
        return getCustomizedDefaultSyncInterval(context, protocol, syncInterval);
    }

    /*
     * Returns 30 minutes when the domain of the address (including "@") is listed
     * in the domain setting, otherwise the given interval.
     */
    private int getDomainBasedSynchInterval(Context context, String emailAddress, int syncInterval) {
        if (TextUtils.isEmpty(emailAddress)) {
            return syncInterval;
        }
        int atIndex = emailAddress.indexOf("@");
        if (atIndex < 0) {
            return syncInterval;
        }
        String domain = emailAddress.substring(atIndex, emailAddress.length());
        String settingDomainValues = HwUtility.settingExGetString(context,
                "domain_for_30min_check");
        if (!TextUtils.isEmpty(settingDomainValues)) {
            String[] valueArrays = settingDomainValues.split(SPLIT_CHAR_COMMA);
            for (String value : valueArrays) {
                if (domain.equals(value)) {
                    syncInterval = SYNC_INTERVAL_THIRTY;
                }
            }
        }
        return syncInterval;
    }

    /*
     * Customized default check interval according by Mcc/Mnc
     */
    private int getCustomizedDefaultSyncInterval(Context context, String protocol,
            int syncInterval) {
        // If mcc mnc settings is support,then use mcc mnc settings and ignore hwdefault_checkinterval
        // and eas_default_check_interval.Otherwise,if protocol is pop or imap,use  hwdefault_
        // CheckIntervalt; if protocol is eas, use eas_default_check_interval
        return getCustomizedDefaultSyncIntervalByMccMnc(context,
                                                "custSyncIntervalByMccMnc",
                                                protocol,
                                                "eas".equalsIgnoreCase(protocol) ?
                                                    HwUtility.settingExGetInt(context,
                                                    "eas_default_check_interval",
                                                    syncInterval) :
                                                    HwUtility.settingExGetInt(context,
                                                    "hwdefault_CheckIntervalt",
                                                    syncInterval));
    }

    /*
     * Customized default check interval according by Mcc/Mnc
     *
     * @param context
     * @param settingkey feature key
     * @param protocol eas is exchange type and other is pop/imap
     * @param syncInterval the default check interval
     *
     * @return the custom check interval
     */
    public int getCustomizedDefaultSyncIntervalByMccMnc(
            Context context, String settingkey, String protocol, int syncInterval) {
        // Every failed precondition returns the passed interval, which the caller has already
        // taken from the EAS or POP/IMAP setting.
        if (context == null || TextUtils.isEmpty(settingkey) || TextUtils.isEmpty(protocol)) {
            return syncInterval;
        }
        String feature = HwUtility.settingExGetString(context, settingkey);
        if (TextUtils.isEmpty(feature)) {
            return syncInterval;
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return syncInterval;
        }
        String mccMnc = telephonyManager.getSimOperator();
        if (TextUtils.isEmpty(mccMnc)) {
            return syncInterval;
        }
        // Entries are "mccmnc:easValue:otherValue" separated by ";". With SIM "46000" and
        // "46000::60", imap returns 60; eas sees an empty middle field and breaks to the fallback.
        // An entry such as "46000:15:" splits into two parts, because split drops trailing empty
        // strings, so it is ignored.
        String[] arrFeature = feature.split(";");
        for (String feat : arrFeature) {
            String[] everySetting = feat.split(":");
            if (everySetting.length == SYNC_INTERVAL_VALUES_LENGTH && mccMnc.equals(everySetting[0])) {
                if ("eas".equalsIgnoreCase(protocol) && !TextUtils.isEmpty(everySetting[1])) {
                    // The fallback interval is passed as parseInt's default value.
                    return HwUtils.parseInt(everySetting[1], syncInterval);
                }
                if (!"eas".equalsIgnoreCase(protocol) && !TextUtils.isEmpty(everySetting[2])) {
                    return HwUtils.parseInt(everySetting[2], syncInterval);
                }
                // Only the first entry for the matching operator is used; a later duplicate for
                // the same code is never reached.
                break;
            }
        }
        return syncInterval;
    }

    @Override
    public void modifyCustUserNameView(Context context, EditText usernameView, String userName) {
        if (TextUtils.isEmpty(userName)) { // string null or "" or null
            return;
        }
        // The name is matched by suffix against the "hw_email_hit_domain" list. On a hit it is
        // shown only as a hint and the field stays empty; otherwise it is filled in as text.
        boolean ishit = false;
        String settingDomainValues = HwUtility.settingExGetString(context,
                "hw_email_hit_domain");
        if (!TextUtils.isEmpty(settingDomainValues)) {
            String[] valueArrays = settingDomainValues.split(SPLIT_CHAR_COMMA);
            for (String value : valueArrays) {
                if (userName.endsWith(value)) {
                    ishit = true;
                    break;
                }
            }
        }
        if (ishit == true) {
            usernameView.setHint(userName);
        } else {
            usernameView.setText(userName);
        }
    }

    @Override
    public void modifyCustUserNameView(EditText usernameView, String userName) {
        if (TextUtils.isEmpty(userName)) { // string null or "" or null
            return;
        }
        // This overload has no context, so it tests a fixed substring anywhere in the name instead
        // of a settings list.
        if (userName.contains("claro")) {
            usernameView.setHint(userName);
        } else {
            usernameView.setText(userName);
        }
    }

    @Override
    public boolean getCustEmailConfig() {
        // The property is read on every call, unlike the static flags cached at class load.
        return BOOLEAN_STRING_TRUE.equals(
                HwUtility.operateSystemPropertiesString("ro.config.hw_show_email_hint",
                        "false", "get"));
    }

    @Override
    public void custDefaultsForProtocol(Context context, SetupDataFragment setupDataFragment) {
        // The account is marked default when its address ends with any listed suffix, stopping at
        // the first hit. With no hit or an empty setting, mIsDefault is left as it was, not set to
        // false.
        Account account = setupDataFragment.getAccount();
        String defaultDomainValue = HwUtility.settingExGetString(context,
                "hw_email_default_domain");

        if (!TextUtils.isEmpty(defaultDomainValue)) {
            String[] domainArray = defaultDomainValue.split(SPLIT_CHAR_COMMA);
            for (String value : domainArray) {
                if (account.getEmailAddress().endsWith(value)) {
                    account.mIsDefault = true;
                    return;
                }
            }
        } else {
            return;
        }
    }

    @Override
    public void custForEUDemoVersion(Context context, View inflate, boolean isExchange) {
        // For Exchange, only the email field is disabled, and only when the setting is 1.
        // Otherwise, a show_default_account of 1 makes the password-eye row unclickable and
        // prefills address and password from settings.
        if (isExchange) {
            int notshow = HwUtility.settingExGetInt(context,
                    "not_show_Exchange_account", 0);
            if (notshow == 1) {
                ((EditText) inflate.findViewById(R.id.account_email)).setEnabled(false);
            }
        } else {
            int showDefaultAccount = HwUtility.settingExGetInt(context,
                    "show_default_account", 0);
            if (showDefaultAccount == 1) {
                LinearLayout passwordEye = (LinearLayout) inflate.findViewById(R.id.password_eye);
                passwordEye.setClickable(false);

                EditText emailView = (EditText) inflate.findViewById(R.id.account_email);
                if (null != emailView) {
                    emailView.setText(HwUtility.settingExGetString(context,
                            "default_account_address"));
                }
                EditText passwodView = (EditText) inflate.findViewById(R.id.account_password);
                if (null != passwodView) {
                    passwodView.setText(HwUtility.settingExGetString(context,
                            "default_account_password"));
                }
            }
        }
    }

    private boolean isCustHint(Context context) {
        // Only the exact text "true" turns the custom hints on.
        String custHint = HwUtility.settingExGetString(context, "hw_szlTextView_hint");
        return BOOLEAN_STRING_TRUE.equals(custHint);
    }

    @Override
    public boolean isCustEnable() {
        return true;
    }

    @Override
    public void setHintdomainUsername(Context context, EditText domainView, EditText usernameView) {
        // Each view gets its hint only if it is present, so callers may pass either one as null.
        if (context != null && isCustHint(context)) {
            if (domainView != null) {
                domainView.setHint(context.getResources().getString(R.string.huawei_hint_domain));
            }
            if (usernameView != null) {
                usernameView.setHint(context.getResources().getString(R.string.huawei_hint_username));
            }
        }
    }
    @Override
    public void setEditTextViewEmpty(EditText passwordView, boolean isFinishCreate,
    boolean isUnCompleteFlow, boolean isUserNameOnly) {
        if (passwordView == null) {
            return;
        }

        // The app-wide context is used because no context is passed in. The password is cleared
        // only when the setting is "true", creation has not finished, the flow is incomplete, and
        // the screen is not username-only.
        String clearSettings = HwUtility.settingExGetString(HwUtils.getAppContext(),
        "hw_em_clearsettings");
        if (BOOLEAN_STRING_TRUE.equals(clearSettings) && !isFinishCreate && isUnCompleteFlow
        && !isUserNameOnly) {
            passwordView.setText("");
        }
    }
}
