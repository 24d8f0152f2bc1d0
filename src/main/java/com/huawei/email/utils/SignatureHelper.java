/*
 * Decides which default email signature an account gets, and keeps one boolean per account in
 * shared preferences recording whether the account still holds that default. makeDefaultSignature
 * fills the signature from a settings string first, then from string resources, then lets the
 * optional customization helper override it. updateSignatureFlag reads the stored flag, may
 * rewrite the signature to the current resource default, then stores a recomputed flag.
 * updateAllAccountSignatureFlag applies this to every account, and initSignature runs it on a new
 * thread. Flags are keyed by account id plus address, so removal must use the same pair as
 * storage.
 */
package com.huawei.email.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.mail.utils.Utils;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.FoldableScreenHelper;
import com.huawei.emailcommon.utility.HwUtility;

import java.util.ArrayList;

public class SignatureHelper {
    /**
     * Preference file with one boolean per account, stored under the key built by
     * constructSignatureFlagKey.
     */
    private static final String SHARED_PREFERENCES_NAME = "AccountSignatureFlagConfig";

    /**
     * Only static members are used, so no instances are created.
     */
    private SignatureHelper() {
    }

    /**
     * Whether support get the default signature from HW customization
     *
     * @param context context
     * @return boolean
     */
    private static boolean isHwCustomDefaultSignatureEnabled(Context context) {
        if (context == null) {
            return false;
        }
        // Only the exact string "false" disables the custom default; any other value, including an
        // unset one, leaves it enabled.
        return !"false".equals(HwUtility.settingExGetString(context, "default_signature_enable"));
    }

    /**
     * Returns the customized default signature, or an empty string if none is set.
     *
     * @param context context
     * @return default signature
     */
    private static String getHwCustomDefaultSignature(Context context) {
        String signature = "";
        // An empty or absent setting leaves the empty string, which makeDefaultSignature treats as
        // having no custom signature.
        if (context != null && !TextUtils.isEmpty(HwUtility.settingExGetString(context, "email_signature_cust_string"))) {
            signature = HwUtility.settingExGetString(context, "email_signature_cust_string");
        }
        return signature;
    }

    private static boolean isEmailDefaultSignatureEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.default_signature_enable);
    }

    public static String getEmailDefaultSignature(Context context) {
        String emailSignature = "";
        // Returns the empty string when there is no context or resources, or when the useBrandCust
        // system property is true; callers then compare account signatures against "".
        if (context == null || context.getResources() == null || SystemPropertiesEx.getBoolean("hw_sc.product.useBrandCust", false)) {
            return emailSignature;
        }
        boolean isPad = Utils.isPadFromProperty(context.getResources());
        boolean isDisplayOnSelf = Utils.isDisplayOnSelf(context);
        boolean is18V9 = Utils.is18V9(context);
        boolean isFoldableScreen = FoldableScreenHelper.isFoldableScreen();
        boolean isHonorDevices = "HONOR".equalsIgnoreCase(SystemPropertiesEx.get("ro.product.brand"));
        // Starts from the device type: a pad gets a tablet string and anything else a phone
        // string, each with a brand variant. Example: pad, other brand, displayed on self, not
        // 18V9, not foldable gives huawei_default_email_signature_tablet.
        int signatureId = isPad ? (isHonorDevices ? R.string.huawei_default_email_signature_honor_tablet : R.string.huawei_default_email_signature_tablet) : (isHonorDevices ? R.string.huawei_default_email_signature_honor_iphone : R.string.huawei_default_email_signature_phone);
        // 18V9 devices, foldable screens and non-pad devices not displayed on self all fall back
        // to the phone string. A pad that is not displayed on self keeps its tablet string.
        if (is18V9 || (!isDisplayOnSelf && !Utils.isPadFromProperty(context.getResources())) || isFoldableScreen) {
            signatureId = isHonorDevices ? R.string.huawei_default_email_signature_honor_iphone : R.string.huawei_default_email_signature_phone;
        }
        emailSignature = context.getResources().getString(signatureId);
        return emailSignature;
    }

    /**
     * Sets the default signature of the account.
     *
     * @param account account
     * @param context context
     */
    public static void makeDefaultSignature(Account account, Context context) {
        if (context == null) {
            LogUtils.warn("SignatureHelper", "makeDefaultSignature-> context is null!!!");
            return;
        }
        // When the custom default is disabled, the account signature is left unchanged and the
        // customization helper is never consulted.
        if (isHwCustomDefaultSignatureEnabled(context)) {
            String hwDefaultSignature = getHwCustomDefaultSignature(context);
            // Fallback order: a non-empty settings string wins; otherwise the resource default is
            // used only if its resource flag is on. If neither applies, the signature is
            // unchanged.
            if ("".equals(hwDefaultSignature)) {
                if (isEmailDefaultSignatureEnabled(context)) {
                    account.setSignature(getEmailDefaultSignature(context));
                }
            } else {
                account.setSignature(hwDefaultSignature);
            }
            // The customization object may be absent, in which case only the base signature
            // applies. Otherwise the checks below run in order, so a later match replaces an
            // earlier signature.
            HwCustSignatureHelper hwCustSignatureHelper = (HwCustSignatureHelper) HwCustUtils.createObj(HwCustSignatureHelper.class, new Object[]{context});
            if (hwCustSignatureHelper == null) {
                return;
            }
            if (hwCustSignatureHelper.isCustSignatureWithProductName()) {
                hwCustSignatureHelper.setSignatureWithProductName(account);
            }
            // The global custom signature needs both its flag and language code 1; codes 2 and 3
            // are handled by the separate checks below.
            if (hwCustSignatureHelper.isSignatureWithGlobalCustom() && hwCustSignatureHelper.isEmailSignatureWithLanguage() == 1) {
                hwCustSignatureHelper.setSignatureWithGlobalCustom(account);
            }
            if (hwCustSignatureHelper.isEmailSignatureWithLanguage() == 2) {
                hwCustSignatureHelper.setSignatureWithCanada(account);
            }
            if (hwCustSignatureHelper.isEmailSignatureWithLanguage() == 3) {
                String emailAddr = account.mEmailAddress;
                // A null address skips the replacement; only addresses ending in the given domain
                // suffix get the domain-specific resource signature.
                if (emailAddr != null && emailAddr.endsWith("189.cn")) {
                    account.setSignature(context.getResources().getString(R.string.default_189_email_signature));
                }
            }
        }
    }

    /**
     * update signature flag of the account
     *
     * @param context context
     * @param account account
     * @param isHwSystem is hw system
     */
    public static void updateSignatureFlag(Context context, Account account, boolean isHwSystem) {
        if (context == null) {
            LogUtils.warn("SignatureHelper", "updateSignatureFlag->context is null");
            return;
        }
        if (account == null) {
            LogUtils.warn("SignatureHelper", "updateSignatureFlag->account = null");
            return;
        }
        long id = account.getId();
        String address = account.getEmailAddress();
        String defaultSignatureStr = getEmailDefaultSignature(context);
        // Accounts that never had a flag stored read as false, so their signature is never
        // rewritten here.
        boolean oldSignatureFlag = getSignatureFlag(context, account.getId(), address);
        // The signature is rewritten only when it was default before, the caller passes
        // isHwSystem, and the resource default has since changed. Example: flag true, stored "Sent
        // from A", resources now give "Sent from B", so the account and its database row both
        // become "Sent from B".
        if (oldSignatureFlag && isHwSystem && !TextUtils.equals(account.getSignature(), defaultSignatureStr)) {
            ContentValues cv = new ContentValues();
            account.setSignature(defaultSignatureStr);
            cv.put("signature", defaultSignatureStr);
            account.update(context, cv);
        }
        // True only if the signature equals the resource default and
        // isEqualsHwCustomDefaultSignatureStr is true. A signature matching a non-empty custom
        // string therefore stores false.
        boolean newSignatureFlag = TextUtils.equals(account.getSignature(), defaultSignatureStr) && isEqualsHwCustomDefaultSignatureStr(account, context);
        // The new flag is written even when nothing changed, so every processed account ends up
        // with a stored key.
        setSignatureFlag(context, id, address, newSignatureFlag);
        HwCustSignatureHelper hwCustSignatureHelper = (HwCustSignatureHelper) HwCustUtils.createObj(HwCustSignatureHelper.class, new Object[]{context});
        if (hwCustSignatureHelper == null) {
            return;
        }
        if (hwCustSignatureHelper.isSignatureWithGlobalCustom()) {
            hwCustSignatureHelper.updateGlobalSignature(context, account, defaultSignatureStr, isHwSystem);
        }
    }

    private static boolean isEqualsHwCustomDefaultSignatureStr(Account account, Context context) {
        if (account == null) {
            return false;
        }
        String hwDefaultSignatureStr = getHwCustomDefaultSignature(context);
        // Returns true when no custom string is configured, or when the account signature differs
        // from it; false only when they are equal.
        if (TextUtils.isEmpty(hwDefaultSignatureStr) || !TextUtils.equals(account.getSignature(), hwDefaultSignatureStr)) {
            return true;
        }
        return false;
    }

    /**
     * update all account's signature flag
     *
     * @param context context
     * @param isHwSystem is hw system
     */
    public static void updateAllAccountSignatureFlag(Context context, boolean isHwSystem) {
        if (context == null) {
            LogUtils.warn("SignatureHelper", "updateAllAccountSignatureFlag->context is null");
            return;
        }
        // Each account triggers a preference commit and possibly a database update, which is why
        // initSignature runs this off the calling thread.
        ArrayList<Account> accountList = Account.getAllAccounts(context);
        int accountCount = accountList.size();
        int i = 0;
        while (i < accountCount) {
            updateSignatureFlag(context, accountList.get(i), isHwSystem);
            i++;
        }
    }

    private static String constructSignatureFlagKey(long accountId, String address) {
        return accountId + "_" + address;
    }

    private static boolean getSignatureFlag(Context context, long accountId, String address) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).getBoolean(constructSignatureFlagKey(accountId, address), false);
    }

    private static void setSignatureFlag(Context context, long accountId, String address, boolean flag) {
        // commit writes synchronously before returning, so the flag is on disk when
        // updateSignatureFlag continues.
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().putBoolean(constructSignatureFlagKey(accountId, address), flag).commit();
    }

    /**
     * remove signature flag of an account
     *
     * @param context context
     * @param accountId account id
     * @param emailAddress email address
     */
    public static void removeSignatureFlag(Context context, long accountId, String emailAddress) {
        if (context == null) {
            LogUtils.warn("SignatureHelper", "removeSignatureFlag->context is null");
            return;
        }
        // An empty address returns before any removal, and the customization helper is not called
        // either.
        if (TextUtils.isEmpty(emailAddress)) {
            LogUtils.warn("SignatureHelper", "removeSignatureFlag->emailAddress isEmpty");
            return;
        }
        LogUtils.debug("SignatureHelper", "removeSignatureFlag->removeSignatureFlag ,accountId : " + accountId);
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        String signatureFlagKey = constructSignatureFlagKey(accountId, emailAddress);
        // Only an existing key triggers an edit, so removing a missing flag writes nothing.
        if (preferences.contains(signatureFlagKey)) {
            preferences.edit().remove(signatureFlagKey).commit();
        }
        HwCustSignatureHelper hwCustSignatureHelper = (HwCustSignatureHelper) HwCustUtils.createObj(HwCustSignatureHelper.class, new Object[]{context});
        if (hwCustSignatureHelper == null) {
            return;
        }
        if (hwCustSignatureHelper.isSignatureWithGlobalCustom()) {
            hwCustSignatureHelper.removeSignatureFlag(context, accountId, emailAddress);
        }
    }

    public static void initSignature(Context context) {
        if (context == null) {
            LogUtils.warn("SignatureHelper", "initSignatureFlag->context is null");
        } else {
            // Runs every account with isHwSystem set to true on a background thread; the caller
            // does not wait for it and gets no result.
            new Thread(() -> updateAllAccountSignatureFlag(context, true)).start();
        }
    }
}
