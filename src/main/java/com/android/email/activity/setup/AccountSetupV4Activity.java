/*
 * Hosts an account setup screen in a common settings layout, using a HwToolbar as its action bar.
 * It keeps a headless SetupDataFragment, which child fragments reach through getSetupData from
 * SetupDataContainer. onCreate reuses that fragment by tag after a restore and otherwise adds a
 * new one. Configuration and multi-window changes re-apply fullscreen mode and the toolbar's top
 * padding.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;

import huawei.android.widget.HwToolbar;

public class AccountSetupV4Activity extends FragmentActivity implements
        SetupDataFragment.SetupDataContainer {
    private HwToolbar mHwToolbar;
    protected SetupDataFragment mSetupData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_fragment_common);
        NotchAdapterUtils.adaptNotchScreenCommon(this);
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        Utils.setActivityFullScreenIfNeeded(this);
        // The toolbar must be installed before getActionBar below, so that the up arrow is enabled
        // on it.
        initHwToolbar();

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LogUtils.debug("AccountSetupV4Activity", "getData");
        // Reuse the SetupDataFragment if it exists, otherwise create it
        if (savedInstanceState != null) {
            mSetupData =
                (SetupDataFragment) getFragmentManager()
                        .findFragmentByTag("AccountSetupV4Activity");
        }

        // When the lookup finds nothing, a new fragment is created and added without a container,
        // so it has no view.
        if (mSetupData == null) {
            mSetupData = new SetupDataFragment();
            LogUtils.debug("AccountSetupV4Activity", "get SetupDataFragment");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(mSetupData, "AccountSetupV4Activity");
            transaction.commit();
        }
    }

    public void initHwToolbar() {
        mHwToolbar = (HwToolbar) findViewById(R.id.hwtoolbar);
        LogUtils.debug("AccountSetupV4Activity", "initHwToolbar");
        setActionBar(mHwToolbar);
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    public HwToolbar getHwToolbar() {
        return mHwToolbar;
    }

    @Override
    public SetupDataFragment getSetupData() {
        return mSetupData;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (android.R.id.home == item.getItemId()) {
            // Home acts like back, and super is still called afterwards, so its result is what
            // this method returns.
            onBackPressed();
        }
        LogUtils.debug("AccountSetupV4Activity", "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen state and toolbar top padding depend on the window, so both are recomputed
        // here and in onMultiWindowModeChanged.
        Utils.setActivityFullScreenIfNeeded(this);
        LogUtils.debug("AccountSetupV4Activity", "onConfigurationChanged");
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Utils.setActivityFullScreenIfNeeded(this);
        LogUtils.debug("AccountSetupV4Activity", "onMultiWindowModeChanged");
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }
}
