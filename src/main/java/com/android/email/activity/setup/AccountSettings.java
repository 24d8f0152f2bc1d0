/*
 * Sets up a toolbar activity whose container holds a single GeneralPreferences fragment, with the
 * up arrow acting as back and resources refreshed on configuration changes.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.android.mail.ui.BaseHwToolbarActivity;
import com.huawei.email.R;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * The mail settings screen opened from the main screen: the general preferences.
 */
public class AccountSettings extends BaseHwToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_fragment_common);
        initHwToolbar();
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.settings_container, new GeneralPreferences()).commit();
        }
        // Needs setContentView and initHwToolbar first, since it takes both the toolbar and the
        // container view.
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(), findViewById(R.id.settings_container), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as back, returning to whichever screen opened this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before the base class handles the change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
