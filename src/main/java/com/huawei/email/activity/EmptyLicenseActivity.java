/*
 * Activity with no content of its own that only refreshes language resources before the superclass
 * handles a configuration change.
 */
package com.huawei.email.activity;

import android.app.Activity;
import android.content.res.Configuration;

import com.huawei.pluginresources.LanguageInstallHelper;

public class EmptyLicenseActivity extends Activity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
