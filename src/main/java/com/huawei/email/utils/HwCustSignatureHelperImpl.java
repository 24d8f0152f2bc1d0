/*
 * Builds account email signatures from customisation strings in device settings. Placeholders are
 * filled with the marketing-name system property and with Build model, product and brand. A global
 * custom string that starts with "$STR$" is parsed by getSignatureWithGlobalCustom and wrapped in
 * a localised resource string. A per-account flag in SharedPreferences records whether the
 * account's signature equalled that global text at the last update, and updateGlobalSignature uses
 * the flag to decide whether to overwrite the stored signature.
 */
package com.huawei.email.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustSignatureHelperImpl extends HwCustSignatureHelper {
    private static final String TAG = "HwCustSignatureHelperImpl";

    private static final String EMAIL_SIGNATURE_CUST_STRING = "email_signature_cust_string";
    private static final String MK = "#mk";

    /**
     * Prefix that marks a global custom signature; parsing also skips the one character that
     * follows it.
     */
    private static final String SIGNATURE_FLAG_FOLLOW_LANGUAGE = "$STR$";

    /**
     * Optional marker after the prefix. It introduces a marketing-name prefix that is dropped when
     * the device's marketing name begins with it.
     */
    private static final String SIGNATURE_FLAG_LOGO = "$LOGO$";
    private static final String ACCOUNT_SIGNATURE_FLAG_CONFIG = "AccountSignatureFlagConfig";

    /**
     * The property read passes "" as its default. An empty value disables every #mk substitution,
     * because each replacement first checks that the name is non-empty.
     */
    private String mMarketingName = "";
    private Context mContext;

    public HwCustSignatureHelperImpl(Context context) {
        super(context);
        mContext = context;
        mMarketingName = (String) HwUtility.operateSystemPropertiesString(
                "ro.config.marketing_name", "", "get");
    }

    @Override
    public boolean isCustSignatureByMccMnc() {
        String defaultSignature = HwUtility.settingExGetString(mContext, "email_cust_signature");
        return !TextUtils.isEmpty(defaultSignature);
    }


    @Override
    public boolean isCustSignatureWithProductName() {
        return "true".equals(HwUtility.settingExGetString(mContext, "email_signature_with_productname"));
    }

    @Override
    public void setSignatureWithProductName(Account account) {
        // #mk, #mn, #pn and #bn become the marketing name, Build.MODEL, Build.PRODUCT and
        // Build.BRAND. #mk stays literal when the marketing name is empty, and an empty setting
        // leaves the account's signature as it is.
        String countryCodeSig = HwUtility.settingExGetString(mContext, EMAIL_SIGNATURE_CUST_STRING);
        if (!TextUtils.isEmpty(countryCodeSig)) {
            if (!TextUtils.isEmpty(mMarketingName)) {
                countryCodeSig = countryCodeSig.replaceAll("#mk", mMarketingName);
            }

            countryCodeSig = countryCodeSig.replaceAll("#mn", Build.MODEL);
            countryCodeSig = countryCodeSig.replaceAll("#pn", Build.PRODUCT);
            countryCodeSig = countryCodeSig.replaceAll("#bn", Build.BRAND);
            account.setSignature(countryCodeSig);
        }
    }


    @Override
    public void setSignatureWithCanada(Account account) {
        if (account != null) {
            LogUtils.info(TAG, "custSignature- setting bell customized signature");
            // A null account is ignored; otherwise the signature is replaced with a fixed resource
            // string.
            account.setSignature(mContext.getResources().getString(R.string.huawei_default_email_signature_bell));
        }
    }

    @Override
    public boolean isSignatureWithGlobalCustom() {
        String countryCodeSig = HwUtility.settingExGetString(mContext, EMAIL_SIGNATURE_CUST_STRING);
        // Same test that getSignatureWithGlobalCustom applies before it builds a signature, minus
        // the account check.
        return !TextUtils.isEmpty(countryCodeSig) && countryCodeSig.startsWith(SIGNATURE_FLAG_FOLLOW_LANGUAGE);
    }

    @Override
    public void setSignatureWithGlobalCustom(Account account) {
        String  countryCodeSig = getSignatureWithGlobalCustom(account);
        // An empty result, meaning no global custom signature is configured, leaves the account's
        // signature unchanged.
        if (account != null && !TextUtils.isEmpty(countryCodeSig)) {
            account.setSignature(countryCodeSig);
        }
    }

    private String getSignatureWithGlobalCustom(Account account) {
        String countryCodeSig = HwUtility.settingExGetString(mContext, EMAIL_SIGNATURE_CUST_STRING);
        if (account != null && !TextUtils.isEmpty(countryCodeSig)
                && countryCodeSig.startsWith(SIGNATURE_FLAG_FOLLOW_LANGUAGE)) {
            // skip the flag and the character that follows it
            countryCodeSig = countryCodeSig.substring(SIGNATURE_FLAG_FOLLOW_LANGUAGE.length() + 1);
            if (countryCodeSig.startsWith(SIGNATURE_FLAG_LOGO)) {
                countryCodeSig = countryCodeSig.substring(SIGNATURE_FLAG_LOGO.length());
                // Example: the remainder "$LOGO$Mate #mk phone" becomes "Mate #mk phone", where
                // the first '#' is at 5, so logoIndex is 4 and markingName is "Mate". With the
                // marketing name "Mate 40" the text is cut to "#mk phone", and the #mk replacement
                // below turns it into "Mate 40 phone". If the name does not match, the "Mate "
                // prefix stays.
                int logoIndex = countryCodeSig.indexOf("#") - 1;
                String markingName = countryCodeSig.substring(0, logoIndex);
                if (countryCodeSig.contains(MK)
                        && !TextUtils.isEmpty(mMarketingName)
                        && mMarketingName.startsWith(markingName)) {
                    countryCodeSig = countryCodeSig.substring(logoIndex + 1);
                }
            }
            if (countryCodeSig.contains(MK) && !TextUtils.isEmpty(mMarketingName)) {
                countryCodeSig = countryCodeSig.replaceAll("#mk", mMarketingName);
            }
            // The resolved text is inserted into a localised format string, so the stored
            // signature is the full resource text, not the raw setting.
            countryCodeSig = mContext.getResources().getString(R.string.email_global_signature_custom,
                    countryCodeSig);
        } else {
            // An empty string tells both callers that there is no global custom signature to
            // apply.
            countryCodeSig = "";
        }
        return countryCodeSig;
    }

    private String constructSignatureGlobalFlagKey(long accountId, String emailAddress) {
        // Account 3 with address A gives the key "3*A", so the same address under different
        // account ids keeps separate flags.
        return accountId + "*" + emailAddress;
    }

    private boolean getGlobalSignatureFlag(Context context, long accountId, String emailAddress) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(ACCOUNT_SIGNATURE_FLAG_CONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(constructSignatureGlobalFlagKey(accountId, emailAddress),
                false);
    }

    private void setGlobalSignatureFlag(Context context, long accountId, String emailAddress, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ACCOUNT_SIGNATURE_FLAG_CONFIG,
                Context.MODE_PRIVATE).edit();
        // commit writes synchronously before returning.
        editor.putBoolean(constructSignatureGlobalFlagKey(accountId, emailAddress), value).commit();
    }

    @Override
    public void removeSignatureFlag(Context context, long accountId, String emailAddress) {
        if (context == null) {
            LogUtils.warn(TAG, "removeSignatureFlag->context is null");
            return;
        }
        if (TextUtils.isEmpty(emailAddress)) {
            LogUtils.warn(TAG, "removeSignatureFlag->emailAddress isEmpty");
            return;
        }
        LogUtils.debug(TAG, "removeSignatureFlag->removeSignatureFlag ,accountId : " + accountId);
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(ACCOUNT_SIGNATURE_FLAG_CONFIG, Context.MODE_PRIVATE);
        String key = constructSignatureGlobalFlagKey(accountId, emailAddress);
        // Only an existing key is removed; nothing is written otherwise.
        if (sharedPreferences.contains(key)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key).commit();
        }
    }

    @Override
    public void updateGlobalSignature(Context context, Account account,
            String currentSignature, boolean syncSignature) {
        String countryCodeSig = getSignatureWithGlobalCustom(account);
        if (account != null && !TextUtils.isEmpty(countryCodeSig)) {
            boolean isLocalSignatureFlag = getGlobalSignatureFlag(context,
                    account.getId(), account.getEmailAddress());
            // The stored signature is overwritten only when syncing is requested, the account's
            // signature differs from currentSignature, and the previous call found the signature
            // equal to the global text. The new value is also persisted through the provider's
            // signature column.
            if (syncSignature && !TextUtils.equals(account.getSignature(), currentSignature)
                    && isLocalSignatureFlag) {
                ContentValues cv = new ContentValues();
                account.setSignature(countryCodeSig);
                cv.put("signature", countryCodeSig);
                account.update(context, cv);
            }
            // Recomputed on every call: true only when the account's signature now equals the
            // global text, which gates the overwrite on the next call.
            setGlobalSignatureFlag(context, account.getId(), account.getEmailAddress(),
                    TextUtils.equals(account.getSignature(), countryCodeSig));
        }
    }

    @Override
    public int isEmailSignatureWithLanguage() {
        // Read as an int with a default of 0 when the setting is absent.
        return HwUtility.settingExGetInt(mContext, "email_signature_with_language", 0);
    }
}
