package com.android.email.activity.setup;

/**
 * The settings of one account, shown in AccountSettingsDetailsActivity. The carrier hooks
 * (HwCustAccountSettingsFragment) add their preferences to it.
 */
public class AccountSettingsFragment extends PreferenceFragmentEx {
}
