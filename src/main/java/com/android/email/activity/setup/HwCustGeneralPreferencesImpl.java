/*
 * Sets up the list display type preference, which chooses between showing the subject or the
 * sender, when a read-only system property turns it on. initDisplayTypePreference fills in the
 * title and entries, falls back to the subject value when none is stored, and sets the summary. A
 * change listener then keeps the summary in step. Whenever the picked value differs from the one
 * present at setup, it also marks the change in MailPrefs.
 */
package com.android.email.activity.setup;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.preferences.MailPrefs;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustGeneralPreferencesImpl extends HwCustGeneralPreferences {
    private static final String TAG = "HwCustGeneralPreferencesImpl";
    public static final String SUBJECT_ENTRY = "0";
    public static final String SENDER_ENTRY = "1";
    /**
     * Read once when the class loads; only the exact text "true" enables it, and an unset property
     * yields "false".
     */
    public static final boolean IS_ENABLED_LIST_DISPLAY_TYPE = "true".equals(HwUtility
            .operateSystemPropertiesString("ro.config.list_display_type", "false",
                    "get"));

    @Override
    public boolean isListDisplayTypeEnabled() {
        return IS_ENABLED_LIST_DISPLAY_TYPE;
    }

    @Override
    public void initDisplayTypePreference(PreferenceScreen root,
            final ListPreference displayTypePreference) {
        if (root == null || displayTypePreference == null) {
            return;
        }
        setDisplayTypePreferenceEntries(displayTypePreference);
        String oldDisplayType = displayTypePreference.getValue();
        if (TextUtils.isEmpty(oldDisplayType)) {
            // An empty stored value counts as subject, so the summary and later comparisons start
            // from a known value.
            oldDisplayType = SUBJECT_ENTRY;
        }
        displayTypePreference.setValue(oldDisplayType);
        // Snapshot taken at setup, and each later change is compared with it rather than with the
        // previous choice. Example: setup at "0", then picking "1" sets the changed flag; picking
        // "0" again sets nothing and leaves the flag as it was.
        final String listDisplayType = oldDisplayType;
        // Old and new are equal here, so this call only sets the summary and never flags a change.
        setDisplayTypeSummary(displayTypePreference, oldDisplayType, listDisplayType);
        displayTypePreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        setDisplayTypeSummary(displayTypePreference, (String) newValue,
                                listDisplayType);
                        // Returning true lets the preference store the new value.
                        return true;
                    }
                });
        LogUtils.info(TAG, "Display type enabled");
    }

    @Override
    public void setDisplayTypePreferenceEntries(ListPreference displayTypePreference) {
        displayTypePreference.setTitle(R.string.general_preference_display_type_label);
        displayTypePreference.setDialogTitle(R.string.general_preference_display_type_label);
        displayTypePreference.setEntries(R.array.general_preference_display_type_summary_entries);
        displayTypePreference.setEntryValues(R.array.general_preference_display_type_value);
    }

    private void setDisplayTypeSummary(ListPreference displayTypePreference,
            String newListDisplayType, String oldListDisplayType) {
        // Any value other than the sender entry, null included, shows the subject summary.
        if (SENDER_ENTRY.equals(newListDisplayType)) {
            displayTypePreference.setSummary(R.string.general_preference_display_type_sender);
        } else {
            displayTypePreference.setSummary(R.string.general_preference_display_type_subject);
        }
        // This only ever sets the flag to true; nothing in this class clears it.
        if (!TextUtils.equals(newListDisplayType, oldListDisplayType) && displayTypePreference.getContext() != null) {
            MailPrefs mailPrefs = MailPrefs.get(displayTypePreference.getContext());
            mailPrefs.setListDisplayTypeChanged(true);
        }
    }

}
