/*
 * Entry point for configuring a form. It accepts only an intent with action "configureFa" and
 * valid form id and folder type extras, and otherwise finishes at once. It shows a content layout
 * sized by ColumnsLayoutUtils with a select-account row. Tapping that row passes the same two
 * extras on to EditFormAccountActivity. The toolbar's up button, shown with a cancel icon,
 * finishes only this activity, while Back ends the whole affinity.
 */
package com.huawei.mail.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.BaseActionbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.mail.utils.ColumnsLayoutUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

public class EditFormActivity extends BaseActionbarActivity implements View.OnClickListener {
    private static final String LOG_TAG = "EditFormActivity";

    private long mFaFormId = -1;
    private int mFaMailboxType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setActivityFullScreen(this);
        setContentView(R.layout.edit_form_activity);
        final Intent intent = getIntent();
        // A null intent or any other action ends the activity before the extras are read.
        if (intent == null || !"configureFa".equals(intent.getAction())) {
            LogUtils.warn(LOG_TAG, "onCreate -> intent null or unExpect action");
            finish();
            return;
        }

        // Both extras default to -1, and -1 in either one counts as invalid.
        mFaFormId = SafeIntent.getLongExtra(intent, "configureFormId", -1);
        mFaMailboxType = SafeIntent.getIntExtra(intent, "configureFormFolderType",
                -1);
        if (mFaFormId == -1 || mFaMailboxType == -1) {
            LogUtils.warn(LOG_TAG, "onCreate -> error formId or formMailboxType.");
            finish();
            return;
        }
        LogUtils.info(LOG_TAG, "onCreate -> formId = " + mFaFormId
                + ", mailboxType = " + mFaMailboxType);
        initView();
        setActionBar();
    }

    private void initView() {
        getWindow().getDecorView().setBackground(Utils.getBackgroundLargeLight(this));
        LinearLayout selectAccountExt = findViewById(R.id.edit_select_account);
        selectAccountExt.setOnClickListener(this);
        LinearLayout contentLayout = findViewById(R.id.edit_form_content_layout);
        // Applies the column layout to the content area with a column-type argument of 0.
        ColumnsLayoutUtils.setColumnsLayout(this, contentLayout, 0);
    }

    private void setActionBar() {
        setActionBar((Toolbar) findViewById(R.id.hwtoolbar));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up affordance shows a cancel icon, and tapping it finishes just this activity.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return false;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity together with the activities below it in the task
        // that share its affinity.
        finishAffinity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_select_account:
                selectAccount();
                break;
            default:
                break;
        }
    }

    private void selectAccount() {
        // The intent carries only the two form extras; EditFormAccountActivity validates them
        // again.
        final Intent intent = new Intent(this, EditFormAccountActivity.class);
        intent.putExtra("configureFormId", mFaFormId);
        intent.putExtra("configureFormFolderType", mFaMailboxType);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
