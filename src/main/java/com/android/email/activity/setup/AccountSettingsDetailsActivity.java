package com.android.email.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Hosts the settings of one account (AccountSettingsFragment) and the screens they open, such as
 * the attachment download size limit.
 */
public class AccountSettingsDetailsActivity extends PreferenceActivity {
    private static final String EXTRA_ACCOUNT_ID = "account_id";

    /** The intent that opens the settings of the account with this id. */
    public static Intent createIntent(Context context, long accountId) {
        return new Intent(context, AccountSettingsDetailsActivity.class).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            AccountSettingsFragment fragment = new AccountSettingsFragment();
            fragment.setArguments(AccountSettingsFragment.buildArguments(
                    getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1L)));
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return AccountSettingsFragment.class.getName().equals(fragmentName)
                || AccountSettingsSizeLimitFragment.class.getName().equals(fragmentName);
    }
}
