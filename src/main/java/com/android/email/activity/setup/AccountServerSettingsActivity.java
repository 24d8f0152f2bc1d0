/*
 * Loads the account for the id into the shared setup data and shows the server settings fragment
 * under a fixed tag. On next, the fragment copies its form into that account and returns which
 * checks to run, and a check fragment and its progress dialog are then added together. Success or
 * a security-required result makes the fragment save in the background, and a finished save closes
 * the screen. Errors, cancels, relogin and autodiscover results remove both check fragments
 * instead.
 */
package com.android.email.activity.setup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.R;
import com.huawei.email.activity.setup.ReLoginHelper;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Edits the incoming and outgoing server settings of an existing account: the changes are
 * checked against the servers, then saved. Started with the account's id in the "account_id" extra.
 */
public class AccountServerSettingsActivity extends AccountSetupV4Activity implements AccountServerBaseFragment.Callback,
        AccountCheckSettingsFragment.Callback, CheckSettingsErrorDialogFragment.Callback,
        CheckSettingsProgressDialogFragment.Callback {
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final String SERVER_TAG = "AccountServerSettings";
    private static final String CHECK_TAG = "AccountCheckSettingsFragment";
    private static final String PROGRESS_TAG = "CheckProgressDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the server fragment, so it is not added a
        // second time.
        if (savedInstanceState != null) {
            return;
        }
        final Account account = ReLoginHelper.buildAccount(this, getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1L));
        // Without an account there is nothing to edit, so the screen closes before any fragment is
        // added.
        if (account == null) {
            finish();
            return;
        }
        mSetupData.setAccount(account);
        mSetupData.setEmail(account.mEmailAddress);
        // The password and receive address come from the incoming host auth, so the account must
        // come back with mHostAuthRecv set.
        mSetupData.setPassword(account.mHostAuthRecv.mPassword);
        mSetupData.setHostAuthRecvAddr(account.mHostAuthRecv.mAddress);
        getFragmentManager().beginTransaction()
                .add(R.id.settings_container, AccountSetupInOutSettingFragment.newInstance(true), SERVER_TAG)
                .commit();
    }

    /** The server settings screen shown. */
    public AccountServerBaseFragment getAccountServerFragment() {
        return (AccountServerBaseFragment) getFragmentManager().findFragmentByTag(SERVER_TAG);
    }

    @Override
    public void onNextButton() {
        final AccountServerBaseFragment fragment = getAccountServerFragment();
        if (fragment == null) {
            return;
        }
        final int checkMode = fragment.collectUserInputInternal();
        // Zero means nothing changed, so the screen closes with no check and no save.
        if (checkMode == 0) {
            finish();
        } else {
            startCheck(checkMode);
        }
    }

    /** Checks the settings for checkMode (1 incoming, 2 outgoing) against the servers. */
    void startCheck(int checkMode) {
        final FragmentManager fm = getFragmentManager();
        // A check already under way is left alone, so a repeated tap cannot start a second one.
        if (fm.findFragmentByTag(CHECK_TAG) == null) {
            // commitAllowingStateLoss lets this run even after the activity saved its state, where
            // commit would throw; the transaction is then lost if the activity is recreated.
            fm.beginTransaction()
                    .add(AccountCheckSettingsFragment.newInstance(checkMode), CHECK_TAG)
                    .add(CheckSettingsProgressDialogFragment.newInstance(checkMode), PROGRESS_TAG)
                    .commitAllowingStateLoss();
        }
    }

    private void dismissCheck() {
        final FragmentManager fm = getFragmentManager();
        final android.app.FragmentTransaction transaction = fm.beginTransaction();
        for (String tag : new String[] {CHECK_TAG, PROGRESS_TAG}) {
            final Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCheckSettingsComplete() {
        // The check fragments go first, then the save runs; onAccountServerSaveComplete closes the
        // screen when it succeeds.
        dismissCheck();
        final AccountServerBaseFragment fragment = getAccountServerFragment();
        if (fragment != null) {
            fragment.saveSettings();
        }
    }

    @Override
    public void onAccountServerSaveComplete() {
        finish();
    }

    @Override
    public void onCheckSettingsError(int errorCode, String message, String helpUrl, String emailAddress) {
        dismissCheck();
        if (!isFinishing()) {
            HwUtils.showFragment(getFragmentManager(),
                    CheckSettingsErrorDialogFragment.newInstance(errorCode, message, helpUrl, emailAddress),
                    "CheckSettingsErrorDialog");
        }
    }

    @Override
    public void onCheckSettingsSecurityRequired(String cause) {
        // A security-required result still saves the settings, exactly as a passed check does.
        onCheckSettingsComplete();
    }

    @Override
    public void onCheckSettingsReloginComplete(int loginFlag) {
        dismissCheck();
    }

    @Override
    public void onCheckSettingsAutoDiscoverComplete(int resultCode) {
        dismissCheck();
    }

    @Override
    public void onCheckSettingsProgressDialogCancel() {
        dismissCheck();
    }

    @Override
    public void onCheckSettingsErrorDialogEditSettings() {
        // The server settings stay on screen to be corrected.
    }

    @Override
    public void onCheckSettingsErrorDialogEditCertificate() {
        // The certificate row is on the server settings screen shown.
    }

    @Override
    public void onCheckAcceptAllCertificates() {
        final Account account = mSetupData.getAccount();
        // Both host auths are marked to trust all certificates before the check runs again with
        // mode 3; startCheck does nothing if a check fragment is still present.
        account.getOrCreateHostAuthRecv(this).mFlags |= HostAuth.FLAG_TRUST_ALL;
        account.getOrCreateHostAuthSend(this).mFlags |= HostAuth.FLAG_TRUST_ALL;
        startCheck(3);
    }

    @Override
    public void onCheckSettingNoHWPermissionError() {
        finish();
    }
}
