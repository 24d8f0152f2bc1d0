/*
 * Hosts the MDM account settings screen and drives it through the shared AccountSettingPresenter
 * singleton, which it binds to itself in onCreate. On create, and when reopened from a
 * notification, it makes sure exactly one base list fragment tagged "basefragment" is attached.
 * Back and Up are blocked with a toast while the presenter reports a login in progress. Otherwise
 * they first close a visible "passwordfragment" and, if there is none, hand leaving the screen to
 * the presenter. Hosted fragments call addFragment, removePasswordFrag and reLogin, and onDestroy
 * resets the presenter's login state.
 */
package com.huawei.emailmdm;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.android.baseutils.LogUtils;
import com.android.email.provider.EmailProvider;
import com.android.mail.ui.BaseActionbarActivity;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

@SuppressWarnings("deprecation")
public class MdmAccountSettingActivity extends BaseActionbarActivity {
    /**
     * Shared singleton presenter, fetched and bound in onCreate; every later callback relies on it
     * being set.
     */
    private AccountSettingPresenter mAccountSettingPresenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.warn("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", "; onCreate");
        // Runs before super.onCreate, so the provider flag is already cleared when the rest of the
        // setup happens.
        EmailProvider.setIsNeedKillSelf(false);
        super.onCreate(savedInstanceState);
        mAccountSettingPresenter = AccountSettingPresenter.getInstance();
        // Gives the presenter this activity so its actions, such as backToConversationList, can
        // act on the screen.
        mAccountSettingPresenter.setActivity(this);
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.mdm_account_seting_activity);
        // Created on every call but only used when one of the first two branches adds it.
        MdmAccountSettingBaseFragment baseFragment = new MdmAccountSettingBaseFragment();
        // After the activity is recreated, the fragment manager restores tagged fragments, so this
        // lookup finds the old base fragment and prevents a second copy from being stacked.
        Fragment fragment = getFragmentManager().findFragmentByTag("basefragment");
        // if there is no fragment in the screen: we need add Base fragment only
        if (fragment == null) {
            addFragment(baseFragment, "basefragment");
        } else if (!fragment.isAdded()) {
            // we needn't replace BaseFragmentAgain
            addFragment(baseFragment, "basefragment");
        } else {
            //we needn't do anything
            LogUtils.info("HwEmailMDM->" +
                    "MdmAccountSettingActivity ->", "onCreate->addFragment other situations");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Routes the Up arrow through onBackPressed so the login guard and password-fragment
            // handling apply to it too.
            if (id == android.R.id.home) {
                onBackPressed();
            }
            return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        LogUtils.warn("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", "; onBackPressed ");
        // While any account is logging in, back only shows a toast and the screen stays open.
        if (mAccountSettingPresenter.hasAccountLogining()) {
            LogUtils.warn("HwEmailMDM->" +
                    "MdmAccountSettingActivity ->", ";onBackPressed hasAccountLogining,return");
            HwUtils.showToastShort(MdmAccountSettingActivity.this, R.string.mdm_setting_account);
            return;
        }
        // The password fragment is added on top of the base fragment, so back closes it first and
        // returns to the list.
        Fragment fragment = getFragmentManager().findFragmentByTag("passwordfragment");
        if (fragment != null && fragment.isVisible()) {
            removePasswordFrag("passwordfragment");
        } else {
            // Leaving is delegated to the presenter instead of calling finish() here.
            finishConfigAccount();
        }
    }

    private void finishConfigAccount() {
        LogUtils.warn("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", "; finishConfigAccount");
        mAccountSettingPresenter.backToConversationList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.warn("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", " onDestroy");
        // Clears login state on the singleton presenter, which is not tied to this activity
        // instance.
        mAccountSettingPresenter.resetLoginStatus();
    }

    public void addFragment(Fragment fragment, String tag) {
        // Uses add, not replace, so the base fragment stays underneath any fragment shown above
        // it. The unnamed back-stack entry lets the system back stack undo the add.
        FragmentTransaction fragemntTransaction = getFragmentManager().beginTransaction();
        fragemntTransaction.add(R.id.container, fragment, tag);
        fragemntTransaction.addToBackStack(null);
        fragemntTransaction.commit();
        LogUtils.warn("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", ";addFragment tag =" + tag);
    }

    public void removePasswordFrag(String fragmentTag) {
        LogUtils.info("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", " removePasswordFrag =" + fragmentTag);
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // Removes by tag without popping the back stack. Callers in this document check that the
        // fragment exists and is visible before calling.
        FragmentTransaction fragemntTransaction = fragmentManager.beginTransaction();
        fragemntTransaction.remove(fragment);
        fragemntTransaction.commit();
    }

    /**
     * Entry point for hosted fragments to retry a login with new credentials; position identifies
     * the account row in the presenter.
     */
    public void reLogin(String email, String domainUser, String password, int position) {
        LogUtils.warn("HwEmailMDM->" +
                "MdmAccountSettingActivity ->", ";reLogin ");
        mAccountSettingPresenter.reLogin(email, domainUser, password, position);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra defaults to false, so intents that lack it leave the fragments unchanged.
        if (null != intent && intent.getBooleanExtra("from_notification",
                false)) {
            Fragment fragment = getFragmentManager().findFragmentByTag("passwordfragment");
            if (fragment != null && fragment.isVisible()) {
                removePasswordFrag("passwordfragment");
            }
            MdmAccountSettingBaseFragment baseFragment = new MdmAccountSettingBaseFragment();
            Fragment baseFragInActivity = getFragmentManager().findFragmentByTag
                    ("basefragment");
            // if there is no fragment in the screen: we need add Base fragment only
            if (baseFragInActivity == null) {
                addFragment(baseFragment, "basefragment");
            } else if (!baseFragInActivity.isAdded()) {
                // we needn't replace BaseFragmentAgain
                addFragment(baseFragment, "basefragment");
            } else {
                //we needn't do anything
                LogUtils.info("HwEmailMDM->" +
                                "MdmAccountSettingActivity ->", "onNewIntent->addFragment other" +
                                " situations"
                );
            }
        }
    }
    /**
     * set resource's language according to current Activity
     *
     * @param newConfig Configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before super so the rest of the configuration handling sees the
        // updated language resources.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
