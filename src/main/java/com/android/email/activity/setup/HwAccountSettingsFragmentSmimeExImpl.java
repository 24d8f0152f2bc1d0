/*
 * Enabled S/MIME variant of the settings hook. When S/MIME is on, it adds an encryption entry to
 * an account's settings category and, on click, opens the secure settings screen for that account.
 * The enabled state is read once in the constructor, so both methods keep that value for the
 * object's lifetime.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.security.SmimeUtilities;
import com.android.mail.utils.Utils;
import com.huawei.android.preference.PreferenceEx;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.EmuiPreference;

import java.util.Locale;
import java.util.Optional;

/**
 * For S/MIME.
 */
public class HwAccountSettingsFragmentSmimeExImpl extends HwAccountSettingsFragmentSmimeEx {
    /**
     * Address suffixes matched with endsWith against the lowercased address of EAS accounts; a
     * matching account gets no S/MIME entry.
     */
    private static final String[] UNSUPPORTED_MIME_ARRAY = new String[]{"maker.example"};

    private boolean mIsSmimeEnabled;

    public HwAccountSettingsFragmentSmimeExImpl() {
        super();
        mIsSmimeEnabled = SmimeUtilities.isSmimeEnabled();
    }

    /**
     * Add S/MIME Settings Preference.
     * @param context Context.
     * @param category PreferenceCategory.
     * @param accountSetting Account.
     * @param listener listener.
     */
    @Override
    public void addSmimeSettingsPreference(Context context, PreferenceCategory category,
            Account accountSetting, Preference.OnPreferenceClickListener listener) {
        if (!mIsSmimeEnabled || category == null || accountSetting == null) {
            return;
        }
        // get protocol
        String protocol = accountSetting.getProtocol(context);
        // Only EAS accounts are checked against the suffix list; any other protocol gets the entry
        // once the checks above pass.
        if (HwUtils.isEasAccount(protocol)) {
            String email = accountSetting.getEmailAddress().toLowerCase(Locale.ENGLISH);
            for (int i = 0; i < UNSUPPORTED_MIME_ARRAY.length; i++) {
                if(email.endsWith(UNSUPPORTED_MIME_ARRAY[i])) {
                    return;
                }
            }
        }
        // Adding the entry also retitles the category to the advanced-settings label in upper
        // case.
        category.setTitle(context.getResources().getString(
                R.string.account_advanced_settings).toUpperCase(Locale.ENGLISH));
        // CHECKSTYLE:OFF
        Preference smimeSettings = new EmuiPreference(context);
        PreferenceEx.setPreferenceId(smimeSettings, R.id.smime_security);
        smimeSettings.setTitle(R.string.encrypt_eamil);
        smimeSettings.setSummary(R.string.outgoing_mail_smime_settings);
        smimeSettings.setWidgetLayoutResource(R.layout.preference_widget_arrow);
        // Large font scale switches to the large-font row layout; the arrow widget is set either
        // way.
        if (Utils.isBigFontScale()) {
            smimeSettings.setLayoutResource(R.layout.custom_signature_preference_layout_large_font);
        } else {
            smimeSettings.setLayoutResource(R.layout.custom_signature_preference_layout);
        }
        smimeSettings.setOnPreferenceClickListener(listener);
        smimeSettings.setOrder(1);
        category.addPreference(smimeSettings);
    }

    /**
     * Process Preference Click.
     * @param context Context.
     * @param accountSetting Account.
     * @return When return true, it indicates the original processing logic does not need to be
     *     executed.
     */
    @Override
    public boolean onPreferenceClick(Context context, final Account accountSetting) {
        // Returns true only after starting the secure settings activity, telling the caller to
        // skip its own click handling; a disabled feature, a null account or an empty Optional all
        // return false.
        if (!mIsSmimeEnabled) {
            return false;
        }
        if (accountSetting == null) {
            return false;
        }
        Optional<Intent> intent = SecureSettingsActivity.getIntentForSecure(context,
                accountSetting.mId);
        if (!intent.isPresent()) {
            return false;
        }
        Utils.safeStartActivity(context, intent.get(), "HwAccountSettingsFragmentSmimeExImpl");
        EmailBigDataReport.reportData(1109,
                "{OPEN_EMAIL_ENCRYPT:%d}",1);
        return true;
    }
}
