/*
 * Hosts the out-of-office settings screens for an Exchange account. It is opened with
 * getIntentForOutOfOffice, which puts the account in an extra. On first creation the account is
 * stored in mSetupData and the main settings fragment is shown. showEditMessageFragment swaps in
 * the edit-message fragment on the back stack. mOofSettings is shared state: child fragments read
 * and write it directly. It is kept in the saved-instance bundle so edits survive recreation. The
 * card-mode window background is turned off while the edit-message fragment shows, and back on
 * with each Back press.
 */
package com.android.email.activity.eas;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSetupV4Activity;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.provider.Account;
import com.android.mail.utils.NotchAdapterUtils;
import com.huawei.email.R;
import com.huawei.email.activity.AndroidBug5497Workaround;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.pluginresources.LanguageInstallHelper;

public class AccountSettingOutOfOfficeActivity extends AccountSetupV4Activity
        implements AccountSettingOutOfOfficeFragment.Callback {
    private static final String TAG = "AccountSettingOutOfOfficeActivity";
    private static final String OOF_SETTINGS = "oof_settings";
    private static final String EXTRA_ACCOUNT = "account";
    /**
     * Package-private so the fragments can reach it; the is* helpers below treat null as every
     * option disabled.
     */
    ExchangeContent.OofSettings mOofSettings;
    private View mSettingsContainer;

    public AccountSettingOutOfOfficeActivity() {
    }

    @Override
    public void onComplete(int state) {
        // The state value is ignored; any completion closes the activity.
        finish();
    }

    public static Intent getIntentForOutOfOffice(Context context, Account account) {
        Intent i = new Intent(context, AccountSettingOutOfOfficeActivity.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsContainer = findViewById(R.id.settings_container);
        NotchAdapterUtils.initNotchScreenListener(this, mSettingsContainer);
        mSetupData.setFlowMode(3);
        // Only on first creation are the account read and the fragment added. On recreation the
        // fragment manager restores fragments, so only mOofSettings is read back.
        if (savedInstanceState == null) {
            try {
                Account intentAccount = (Account) getIntent().getParcelableExtra(EXTRA_ACCOUNT);
                // Without an account extra there is nothing to configure, so the activity closes
                // at once.
                if (intentAccount == null) {
                    finish();
                    return;
                }
                mSetupData.setAccount(intentAccount);
            } catch (BadParcelableException e) {
                LogUtils.error(TAG, "onCreate->getParcelableExtra, BadParcelableException "
                        + e.toString());
                finish();
                return;
            } catch (RuntimeException e) {
                LogUtils.error(TAG, "onCreate->RuntimeException: " + e.toString());
                finish();
                return;
            } catch (Exception e) {
                LogUtils.error(TAG, "onCreate Unkown exception");
                finish();
                return;
            }
            AccountSettingOutOfOfficeFragment fragment = new AccountSettingOutOfOfficeFragment();
            // Not added to the back stack, so the main settings fragment is the bottom of the
            // fragment stack.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, fragment)
                    .commit();
            // prohibit appears in the input box when the software keyboard
            HwUtils.hideSoftInput(this, mSettingsContainer);
        } else {
            mOofSettings = savedInstanceState.getParcelable(OOF_SETTINGS);
        }
        initActionBar();
        //Initialize the notch screen display
        NotchAdapterUtils.initNotchScreenListener(this, mSettingsContainer);
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(), mSettingsContainer, true);
        AndroidBug5497Workaround.assistActivity(this);
    }

    /**
     * A null activity or a res of -1 is ignored, so callers can pass -1 to leave the title
     * unchanged.
     */
    static void setSettingsActivityTitle(Activity activity, int res) {
        if (null != activity && -1 != res) {
            activity.setTitle(res);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // This runs for fragments restored after recreation as well, so they get their callback
        // back without a fresh instance.
        if (fragment instanceof AccountSettingOutOfOfficeFragment) {
            ((AccountSettingOutOfOfficeFragment)fragment).setCallback(this);
        }
    }

    void showEditMessageFragment() {
        AccountSettingOutOfOfficeEditMessageFragment fragment =
                new AccountSettingOutOfOfficeEditMessageFragment();
        // addToBackStack lets Back pop this fragment and return to the main settings fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(), mSettingsContainer, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Card-mode background is turned back on after every Back press, reversing the false set
        // by showEditMessageFragment.
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(), mSettingsContainer, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null; onCreate then restores null.
        outState.putParcelable(OOF_SETTINGS, mOofSettings);
    }

    void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                             Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    boolean isExternalKnownEnable() {
        // True only when settings exist and the flag equals 1; a value such as 0 or 2 gives false.
        return mOofSettings != null
                && mOofSettings.mExternalEnabled == 1;
    }

    boolean isExternalUnknownEnable() {
        return mOofSettings != null
                && mOofSettings.mExternalUnknownEnabled == 1;
    }

    boolean isTimeBased() {
        // True only for mOofState equal to 2; any other state, or null settings, gives false.
        return mOofSettings != null
                && mOofSettings.mOofState == 2;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // The mask equals the option, so only home-as-up is turned on and the other display
        // options stay as they were.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    }
    /**
     * Callback allows back click to finish the activity.
     *
     * @param item menu item
     * @return true for finish activity, false for normal process.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is consumed here; other items go to the superclass.
        if (handleCommand(item.getItemId())) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean handleCommand(int itemId) {
        switch (itemId) {
            case android.R.id.home:
                // Up acts like Back. It pops the edit-message fragment if it is shown, and also
                // restores the card background.
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Updates the new language resources
        LanguageInstallHelper.updateResources(this);
        // Resources refresh before the superclass processes the new configuration.
        super.onConfigurationChanged(newConfig);
    }
}
