/*
 * Entry activity that keeps all of AllInOneActivity's behaviour. Its only change is to refresh
 * language resources before the superclass handles a configuration change.
 */
package com.android.email.activity;

import android.content.res.Configuration;

import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.work.activity.AllInOneActivity;

public class Welcome extends AllInOneActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Updates the new language resources
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
