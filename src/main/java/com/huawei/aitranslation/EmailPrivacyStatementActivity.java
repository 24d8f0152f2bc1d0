/*
 * Supplies PrivacyStatementActivity with the email privacy values: a URL prefix from resources, a
 * content tag, an agreement type and a matched version. It also refreshes language resources when
 * the configuration changes.
 */
package com.huawei.aitranslation;

import android.content.res.Configuration;

import com.huawei.email.R;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * email privacy subclass
 *
 */

public class EmailPrivacyStatementActivity extends PrivacyStatementActivity {

    @Override
    protected void initData() {
        mUrlHost = getString(R.string.privacy_url_prefix);
        mContentTag = "default";
        mAgrType = 10065;
        mMatchedVersion = "20220712";
        // Called last, so it sees every field assigned above.
        initVersionRequestData();
    }

    /**
     * {@inheritDoc}
     *
     * @param newConfig the new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
