/*
 * Default hooks for the list display type setting, with the feature off: it reports disabled and
 * both setup methods leave the preference untouched.
 */
package com.android.email.activity.setup;

import android.preference.ListPreference;
import android.preference.PreferenceScreen;

public class HwCustGeneralPreferences {
    public boolean isListDisplayTypeEnabled() {
        return false;
    }
    public void initDisplayTypePreference(PreferenceScreen root,
            ListPreference displayTypePreference) {
    }
    public void setDisplayTypePreferenceEntries(ListPreference displayTypePreference) {
    }
}
