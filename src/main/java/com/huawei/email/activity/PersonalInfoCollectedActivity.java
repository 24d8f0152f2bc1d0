/*
 * Privacy-information screen built on PrivacyBaseActivity. initData supplies the URL prefix from a
 * string resource and the content tag "di", which the base class uses. Every other override only
 * delegates to the superclass, except onConfigurationChanged, which first refreshes resources
 * through LanguageInstallHelper.
 */
package com.huawei.email.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.huawei.aitranslation.PrivacyBaseActivity;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageInstallHelper;

public class PersonalInfoCollectedActivity extends PrivacyBaseActivity {
    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        this.mUrlHost = getString(R.string.translate_privacy_url_prefix);
        this.mContentTag = "di";
    }

    @Override
    protected void doPrivacyRequest() {
        super.doPrivacyRequest();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before the superclass handles the new configuration.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
