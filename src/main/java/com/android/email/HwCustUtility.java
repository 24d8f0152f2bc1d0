/*
 * Supplies default customization behavior through a lazily created singleton, with no-op methods
 * and pass-through returns. getInstance obtains the object from HwCustUtils.createObj, so callers
 * may receive a subclass that overrides these defaults. Callers pass MESSAGE_FLAG or
 * CONVERSATION_FLAG as the mark for getMailFlags.
 */
package com.android.email;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.cust.HwCustUtils;

public class HwCustUtility {

    public static final int MESSAGE_FLAG = 1;

    public static final int CONVERSATION_FLAG = 2;

    /**
     * volatile makes a fully built instance visible to other threads under the double-checked
     * locking in getInstance.
     */
    private static volatile HwCustUtility mUtility;

    public static HwCustUtility getInstance() {
        final Class<HwCustUtility> clazz = HwCustUtility.class;
        // First check without the lock keeps later calls cheap. The second check inside the lock
        // stops two threads from both creating an instance.
        if (mUtility == null) {
            synchronized (clazz) {
                if (mUtility == null) {
                    mUtility = (HwCustUtility) HwCustUtils.createObj(HwCustUtility.class, new Object[]{});
                }
            }
        }
        // If createObj returned null, this returns null and the next call tries again.
        return mUtility;
    }

    public void checkIfneedDoInitialSync(final Context context, final boolean firstFlag,
            final boolean secondFlag, final Account account) {
    }

    public String getMailFlags(final int mark) {
        // No SQL fragment by default, so callers add nothing to their query.
        return "";
    }

    public boolean isCancelRespond(final int selctItem) {
        return false;
    }

    public boolean isMsgFlagConvert(final EmailContent.Message mail) {
        return false;
    }

    public void setAuthSecureFlags(final HostAuth authRecv, final int secureFlags) {
    }

    public boolean checkRichFormatTextFlagSupported() {
        return false;
    }

    public Intent getCustCreateAccountIntent(final Context context, final String action,
            final Intent intent) {
        return intent;
    }

    public boolean isActionContainsEmlString(final String action, final String emlString) {
        return false;
    }

    /**
     * Default returns the action unchanged regardless of the flag.
     */
    public String getActualActionString(final String action, final String emlString, final boolean flag) {
        return action;
    }

    public boolean needForceCreatAccout(final Context context, final String address) {
        return false;
    }

    public Intent forceCreateAccount(final Intent intent, final Context context,
            final String emailAddress) {
        return intent;
    }

    public String getForceAccountAddress(Context context) {
        return "";
    }

    public String getForceAccountPassword(Context context) {
        return "";
    }

    public boolean isClearMenu(Resources res) {
        return false;
    }

    public boolean showInlineAsAtt(boolean supportInlineAttach) {
        // Default keeps the caller's choice.
        return supportInlineAttach;
    }

    /**
     * Set the "display pictures" default from the em_display_pictures setting
     * unless the user has chosen a value.
     */
    public void setDefaultValueToFalse(SharedPreferences sharedPreferences) {
    }

    /**
     * Set USER_SELECT_FLAG to true when user set "display pictures" value.
     */
    public void setUserSelectFlag(SharedPreferences sharedPreferences) {
    }

    /**
     * Add map links for physical addresses in the email's body.
     */
    public String customLinkBody(String body) {
        return body;
    }

    /**
     * Add calendar links for dates in the email's body.
     */
    public String customLinkDate(String body) {
        return body;
    }

    /**
     * check string is phone number or not
     *
     */
    public boolean isPhoneNumber(String text) {
        // Default treats any text as a phone number, including empty or null text.
        return true;
    }
}
