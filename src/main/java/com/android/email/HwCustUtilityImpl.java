/*
 * Overrides the customization defaults. Each feature is switched on by a system property read once
 * at class load, or by a setting read on each call. It produces SQL fragments and flag checks for
 * canceled meetings, account-creation intents, port checks, and display-picture defaults. For
 * message bodies, customLinkBody wraps one detected street address in a map link. customLinkDate
 * asks TMRManagerProxy for date spans, then rebuilds the body with calendar links, skipping spans
 * that look like phone numbers.
 */
package com.android.email;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.Utility;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.HyperLinker;
import com.huawei.tmr.util.TMRManagerProxy;

import java.util.Locale;

public class HwCustUtilityImpl extends HwCustUtility {

    private static final String KEY_USER_SELECT_FLAG = "user_select_flag";

    private static final String METHOD_NAME_GET = "get";

    private static final String RO_CONFIG_HW_OPTA = "ro.config.hw_opta";

    private static final String BOOLEAN_FALSE_STRING = "false";

    private static final String BOOLEAN_TRUE_STRING = "true";

    private static final String ATT_OPTA = "07";

    private static final String CRICKET_OPTA = "153";

    private static final String ATT_CRICKET_OPTB = "840";

    /**
     * Mirrors the base class constants so the mark values passed to getMailFlags match.
     */
    private static final int MESSAGE_FLAG = 1;

    private static final int CONVERSATION_FLAG = 2;

    /**
     * Inclusive length bounds, after stripping separators, for phone-number checks: 7 through 20
     * characters.
     */
    public static final int SHORT_PHONE_NO = 7;

    public static final int LONG_PHONE_NO = 20;

    private static final String TAG = "HwCustUtilityImpl";

    /**
     * Reads ro.config.hw_opta twice. True when it equals either of the two listed values and
     * ro.config.hw_optb matches as well.
     */
    public static final boolean IS_ATT_OR_CRICKET
            = (ATT_OPTA.equals(HwUtility.operateSystemPropertiesString(
                    RO_CONFIG_HW_OPTA, "", METHOD_NAME_GET)) || CRICKET_OPTA
                    .equals(HwUtility.operateSystemPropertiesString(RO_CONFIG_HW_OPTA, "",
                            METHOD_NAME_GET)))
                    && ATT_CRICKET_OPTB.equals(HwUtility.operateSystemPropertiesString(
                            "ro.config.hw_optb", "", METHOD_NAME_GET));

    /**
     * Same test as IS_ATT_OR_CRICKET but accepts only the first opta value.
     */
    public static final boolean IS_ATT =
            ATT_OPTA.equals(HwUtility.operateSystemPropertiesString(
                    RO_CONFIG_HW_OPTA, "", METHOD_NAME_GET))
                    && ATT_CRICKET_OPTB.equals(HwUtility.operateSystemPropertiesString(
                            "ro.config.hw_optb", "", METHOD_NAME_GET));

    public static final boolean IS_SUPPORT_PHYSICAL_ADDRESS =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "suport_physical_address", BOOLEAN_FALSE_STRING, METHOD_NAME_GET));

    private static final boolean IS_SUPPORT_DELETE_CANCELED_MEETING =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.calendar_cancel", BOOLEAN_FALSE_STRING,METHOD_NAME_GET));

    private static final boolean IS_SUPPORT_FORCE_CREATE_ACCOUNT =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "ro.email.force_create_on", BOOLEAN_FALSE_STRING,METHOD_NAME_GET));

    private static final boolean IS_SUPPORT_CUST_CREATE_ACCOUNT_INTENT =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "ro.email.cust_create_intent", BOOLEAN_FALSE_STRING,METHOD_NAME_GET));

    private static final boolean IS_UNENCRYPTED_PORT_CHECK_FLAG =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.chkEmailEncryptPort", BOOLEAN_FALSE_STRING,
                    METHOD_NAME_GET));

    private static final boolean IS_RICH_FORMAT_TEXT =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.richFormatTxt", BOOLEAN_FALSE_STRING, METHOD_NAME_GET));

    private static final boolean IS_SUPPORT_DATE_LINKIFY =
            BOOLEAN_TRUE_STRING.equals(HwUtility.operateSystemPropertiesString(
                    "ro.config.email_date_linkify", BOOLEAN_FALSE_STRING,
                    METHOD_NAME_GET));

    @Override
    public String getMailFlags(final int mark) {
        // Message fragment starts with WHEN, so it must be spliced into a CASE the caller already
        // opened.
        if (mark == MESSAGE_FLAG && IS_SUPPORT_DELETE_CANCELED_MEETING) {
            return " WHEN (flags&8) !=0 THEN 32";
        } else if (mark == CONVERSATION_FLAG && IS_SUPPORT_DELETE_CANCELED_MEETING) {
            // Conversation fragment is a complete CASE expression ending in "+ ", so it must be
            // placed in front of another term. A row with bit 8 set in flags contributes 32,
            // otherwise 0.
            return "CASE WHEN (flags&8) !=0 THEN 32 ELSE 0 END + ";
        }
        return "";
    }

    @Override
    public boolean isCancelRespond(final int selectItem) {
        return IS_SUPPORT_DELETE_CANCELED_MEETING && selectItem == 4;
    }

    @Override
    public boolean isMsgFlagConvert(final EmailContent.Message mail) {
        // mail must be non-null when the feature is on; with the feature off it is never
        // dereferenced.
        return IS_SUPPORT_DELETE_CANCELED_MEETING && (mail.mFlags & 0x00000008) != 0;
    }

    @Override
    public void setAuthSecureFlags(final HostAuth authRecv, final int secureFlags) {
        if (BOOLEAN_TRUE_STRING.equals(HwUtility.settingExGetString(HwUtils
                .getAppContext(), "email_ssl_default"))) {
            // Adds the given bits to the receive HostAuth without clearing any it already has;
            // authRecv must be non-null when the setting is "true".
            authRecv.mFlags |= secureFlags;
        }
    }

    public static boolean isUnencryptedPortCheckSupported() {
        return IS_UNENCRYPTED_PORT_CHECK_FLAG;
    }

    public static boolean isUnencryptedPort(final int port, final boolean secure) {
        // Port 587 counts only when secure is true. The other listed ports count regardless of
        // secure, and any other port returns false.
        return port == 110 || port == 25 || port == 143 || (port == 587 && secure) || port == 80;
    }

    public boolean checkRichFormatTextFlagSupported() {
        return IS_RICH_FORMAT_TEXT;
    }

    public Intent getCustCreateAccountIntent(final Context context, final String action,
            final Intent intent) {
        // Replaces the caller's intent only when the action equals the app's package name. The new
        // intent opens account setup without the home-as-up button.
        if (IS_SUPPORT_CUST_CREATE_ACCOUNT_INTENT
                && TextUtils.equals(HwUtils.getEmailPackageName(), action)) {
            Intent setupIntent = new Intent(context, AccountSetupFinal.class);
            setupIntent.putExtra("display_home_as_up", false);
            return setupIntent;
        }
        return intent;
    }

    public boolean isActionContainsEmlString(final String action, final String emlString) {
        return !TextUtils.isEmpty(action) && !TextUtils.isEmpty(emlString)
                && action.contains(emlString);
    }

    public String getActualActionString(final String action, final String emlString, final boolean result) {
        if (result && !TextUtils.isEmpty(action) && !TextUtils.isEmpty(emlString)
                && action.contains(emlString)) {
            // Drops the last emlString.length() characters. contains() is the only check, so the
            // result equals action minus emlString only when emlString ends action; e.g. "VIEWeml"
            // with "eml" gives "VIEW".
            return action.substring(0, action.length() - emlString.length());
        }
        return action;
    }

    public boolean needForceCreatAccout(final Context context, final String address) {
        // Checks run left to right and stop at the first false. The database lookup for an
        // existing account therefore runs only when the address matches the configured one.
        return IS_SUPPORT_FORCE_CREATE_ACCOUNT && !TextUtils.isEmpty(address)
                && address.equals(HwUtility.settingExGetString(context,
                        "farceCreateEmailAddr"))
                && null == Utility
                        .findExistingAccount(context, address, false);
    }

    public Intent forceCreateAccount(final Intent intent, final Context context,
            final String address) {
        if (!needForceCreatAccout(context, address)) {
            return intent;
        }
        // The caller's intent is dropped, not modified, when creation is forced.
        Intent createIntent = new Intent(context, AccountSetupFinal.class);
        createIntent.setAction("com.android.email.FORCE_CREATE_ACCOUNT");
        return createIntent;
    }

    public String getForceAccountAddress(Context context) {
        if (context != null && IS_SUPPORT_FORCE_CREATE_ACCOUNT) {
            return HwUtility.settingExGetString(context,
                    "farceCreateEmailAddr");
        }
        return "";
    }

    public String getForceAccountPassword(Context context) {
        if (context != null && IS_SUPPORT_FORCE_CREATE_ACCOUNT) {
            return HwUtility.settingExGetString(context,
                    "farceCreateEmailPwd");
        }
        return "";
    }

    public boolean isClearMenu(Resources res) {
        // Unlike the other checks, this comes from a bundled resource value, not a setting or
        // property.
        return res.getBoolean(com.huawei.email.R.bool.add_account_for_pad);
    }

    public boolean showInlineAsAtt(boolean supportInlineAttach) {
        if (BOOLEAN_TRUE_STRING
                .equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                        "inline_as_att"))) {
            // The setting can only turn inline-as-attachment on; a missing or other value leaves
            // the caller's value.
            supportInlineAttach = true;
        }
        return supportInlineAttach;
    }

    public void setDefaultValueToFalse(SharedPreferences sharedPreferences) {
        String supportAutoDisplayPictures = HwUtility.settingExGetString(HwUtils
                .getAppContext(), "em_display_pictures");
        // nothing to do without preferences or a configured value
        if (null == sharedPreferences || TextUtils.isEmpty(supportAutoDisplayPictures)) {
            return;
        }

        // Does nothing once the user has chosen, so a user choice is never overwritten.
        if (!sharedPreferences.getBoolean(KEY_USER_SELECT_FLAG, false)) {
            // Inverted mapping: the setting "true" stores display_pictures as false, and "false"
            // stores it as true.
            if (BOOLEAN_TRUE_STRING.equals(supportAutoDisplayPictures)) {
                sharedPreferences.edit()
                        .putBoolean("display_pictures", false)
                        .apply();
            } else if (BOOLEAN_FALSE_STRING.equals(supportAutoDisplayPictures)) {
                sharedPreferences.edit()
                        .putBoolean("display_pictures", true)
                        .apply();
            } else {
                LogUtils.warn(TAG, "setDefaultValueToFalse->supportAutoDisplayPictures is "
                        + "not true or false");
            }
        }
    }

    public void setUserSelectFlag(SharedPreferences sharedPreferences) {
        if (null == sharedPreferences) {
            return;
        }
        if (!sharedPreferences.getBoolean(KEY_USER_SELECT_FLAG, false)) {
            // Written only on the first selection; later calls find the flag already true and skip
            // the write.
            sharedPreferences.edit().putBoolean(KEY_USER_SELECT_FLAG, true)
                    .apply();
        }
    }

    /**
     * Add map links for physical addresses in the email's body.
     */
    public String customLinkBody(String body) {
        if (IS_SUPPORT_PHYSICAL_ADDRESS && !TextUtils.isEmpty(body)) {
            // When the feature is on, at most one address is linked.
            return gatherMapLinks(body);
        }
        return body;
    }

    /**
     * Add calendar links for dates in the email's body.
     */
    public String customLinkDate(String body) {
        if (IS_SUPPORT_DATE_LINKIFY && !TextUtils.isEmpty(body)) {
            // results is null if the time library fails, and dateLinkString then returns the body
            // unchanged.
            int[] results = getTimePosition(body);
            return dateLinkString(body, results);
        }
        return body;
    }

    /**
     * check string is phone number or not
     *
     */
    public boolean isPhoneNumber(String text) {
        if (IS_SUPPORT_DATE_LINKIFY && !TextUtils.isEmpty(text)) {
            // Strips whitespace, dots and hyphens before the length check; e.g. "555-123 4567"
            // leaves 10 characters, within 7..20, so true. Returns true when the feature is off or
            // text is empty.
            String phoneNumStr = text.replaceAll("\\s+", "");
            phoneNumStr = phoneNumStr.replace(".", "");
            phoneNumStr = phoneNumStr.replace("-", "");
            if (phoneNumStr.length() <= LONG_PHONE_NO
                    && phoneNumStr.length() >= SHORT_PHONE_NO) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private String gatherMapLinks(String body) {
        // Angle brackets become spaces so HTML tags do not merge with address text. Only the found
        // address is then replaced in the original body.
        String clearBody = body.replace('>', ' ');
        clearBody = clearBody.replace('<', ' ');

        try {
            String address = WebView.findAddress(clearBody);
            if (address != null) {
                int start = clearBody.indexOf(address);
                if (start >= 0) {
                    // String.replace links every occurrence of the found address, not just the
                    // first. If the address text differs in the original body, nothing changes.
                    body = body.replace(address, String.format(Locale.ENGLISH,
                            "<a href=\"geo:0,0?q=%s\">%s</a>", address, address));
                    return body;

                }
            }
        } catch (UnsupportedOperationException ex) {
            // findAddress may throw; in this case the body is returned without map links
        }
        return body;
    }

    private String formatString(String formatStr) {
        String tempStr = formatStr;
        // Turns each "/" into a single backslash; for example, "a/b" becomes "a\b".
        if (formatStr.contains("/")) {
            tempStr = tempStr.replace("/", "\\");
        }
        return tempStr;
    }

    private String dateLinkString(String body, int[] result) {
        // results holds a count at index 0 followed by one triple per span. Each triple is an
        // unused value, a start index and an inclusive end index.
        if (result == null || result.length < 3) {
            return body;
        }
        // A count of n needs at least 3n+1 entries; otherwise the body is returned unchanged.
        int resultSize = (result[0]) * 3 + 1;
        int MAX_LENGTH = body.length();
        if(resultSize > result.length){
            return body;
        }
        // Copies the text before the first span. For a body of length 20 with results {1, 0, 5,
        // 9}, it takes [0,5), then span [5,10), and since index 5 is past the array, the tail
        // [10,20).
        StringBuffer linkString = new StringBuffer(body.substring(0, result[2]));
        for (int i = 0; i < result[0]; i++) {
            int startIndex = result[i * 3 + 2];
            // End index in results is inclusive, so 1 is added for substring's exclusive end.
            int endIndex = result[i * 3 + 3] + 1;
            if (startIndex >= MAX_LENGTH || endIndex > MAX_LENGTH || startIndex > endIndex) {
                continue;
            }
            String subStr = body.substring(startIndex, endIndex);

            // Phone-like spans are copied as plain text without a calendar link.
            boolean isPhoneNum = isStrPhoneNumber(subStr);
            if (isPhoneNum) {
                linkString.append(subStr);
            } else {
                String uri = "content://com.android.calendar/time/" + formatString(subStr);
                linkString.append(String.format(Locale.ENGLISH, "<a href=\"%s\">%s</a>", uri, subStr));
            }

            // The gap text runs up to the next triple's start index; after the last span it runs
            // to the end of the body.
            if (i * 3 + 5 < result.length) {
                subStr = body.substring(endIndex, result[i * 3 + 5]);
                linkString.append(subStr);
            } else {
                subStr = body.substring(endIndex, MAX_LENGTH);
                linkString.append(subStr);
            }
        }
        return linkString.toString();
    }

    private boolean isStrPhoneNumber(String text) {
        if (!TextUtils.isEmpty(text)) {
            // A date-pattern match rules out a phone number before the length and pattern checks.
            if (HyperLinker.DATE_PATTERN.matcher(text).find()) {
                return false;
            }
            String phoneNumStr = text.replaceAll("\\s+", "");
            phoneNumStr = phoneNumStr.replace(".", "");
            phoneNumStr = phoneNumStr.replace("-", "");
            if (phoneNumStr.length() > LONG_PHONE_NO || phoneNumStr.length() < SHORT_PHONE_NO) {
                return false;
            }
            // The length check uses the stripped string, but the pattern is matched against the
            // original text.
            return HyperLinker.WEB_PHONE.matcher(text).matches();
        } else {
            // Empty text counts as a phone number, so such a span would be copied without a link.
            return true;
        }
    }

    private int[] getTimePosition(String body) {
        int[] results = null;
        try {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch for a
            // time library that lacks getTime. Either failure leaves results null.
            results = TMRManagerProxy.getTime(body);
        } catch (NoSuchMethodError e) {
            LogUtils.error(TAG, "library error >>>");
        } catch (Exception e) {
            LogUtils.error(TAG, "Exception in getTime>>> " );
        }
        return results;
    }

}
