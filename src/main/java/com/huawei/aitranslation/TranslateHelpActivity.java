/*
 * Help screen for translation setup: it sets up the toolbar with an up button, adapts to notched
 * screens and card mode, and fills a tip text with the app name resource. The toolbar's home item
 * closes the screen. Configuration changes reload language resources before the superclass handles
 * them.
 */
package com.huawei.aitranslation;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.email.activity.UiUtilities;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.NotchAdapterUtils;
import com.huawei.email.R;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * This class is to get translation detail information.
 */
public class TranslateHelpActivity extends BaseHwToolbarActivity {
    /**
     * Root view handed to the notch listener so its layout follows notch screen adaptation.
     */
    private View mSubRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translate_help_layout);
        initViews();
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(),
                findViewById(R.id.help_container), true);
    }

    private void initViews() {
        initHwToolbar();
        initializeActionBar();
        mSubRoot = UiUtilities.getView(this, R.id.sub_root);
        NotchAdapterUtils.initNotchScreenListener(TranslateHelpActivity.this, mSubRoot);
        // The tip string takes the app name resource as its only format argument.
        TextView textView = (TextView) findViewById(R.id.enable_hiai_switch_tip);
        textView.setText(getString(R.string.translate_server_error_tip2,
            getString(R.string.hiai_app_name)));
    }

    private void initializeActionBar() {
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in initializeActionBar; returning true after finish
        // consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
