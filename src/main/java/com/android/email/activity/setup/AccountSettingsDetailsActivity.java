package com.android.email.activity.setup;

import android.preference.PreferenceActivity;

/**
 * Hosts the settings of one account (AccountSettingsFragment) and the screens they open, such as
 * the attachment download size limit.
 */
public class AccountSettingsDetailsActivity extends PreferenceActivity {
}
