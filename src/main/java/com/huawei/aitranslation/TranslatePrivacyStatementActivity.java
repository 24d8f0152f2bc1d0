/*
 * Translation privacy statement screen that reuses its parent's version query and web view flow
 * while assigning the URL host, content tag and agreement type itself. It also offers a static
 * launcher.
 */
package com.huawei.aitranslation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageInstallHelper;

public class TranslatePrivacyStatementActivity extends PrivacyStatementActivity {

    @Override
    protected void initData() {
        this.mUrlHost = getString(R.string.translate_privacy_url_prefix);
        this.mContentTag = "default";
        this.mAgrType = 10317;
        initVersionRequestData();
    }

    /**
     * Starts this screen by explicit class name within the caller's package through
     * Utils.safeStartActivity; a null context is only logged, and nothing is started.
     */
    public static void actionPrivacyStatement(Context context) {
        if (context == null) {
            LogUtils.warn("TranslatePrivacyStatementActivity", "actionTranslateNotice: context is null!");
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.huawei.aitranslation.TranslatePrivacyStatementActivity");
        Utils.safeStartActivity(context, intent, "TranslatePrivacyStatementActivity");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
