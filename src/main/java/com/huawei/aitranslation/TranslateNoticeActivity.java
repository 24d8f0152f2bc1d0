/*
 * Shows a notice screen for the translation feature, with cancel and agree buttons, a privacy link
 * inside one paragraph, and an up arrow in the action bar. actionTranslateNotice starts the screen
 * by class name. onCreate inflates the layout, wires the buttons and the action bar, and builds
 * the linked paragraph. onClick writes the user's choice to the translation preferences, reports
 * it with the event code and closes the screen, and the up arrow closes it as well.
 */
package com.huawei.aitranslation;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;

public class TranslateNoticeActivity extends BaseHwToolbarActivity implements View.OnClickListener{

    private View mSubRoot;
    private TextView mCancel;
    private TextView mAgree;

    /**
     * Returns without starting anything when context is null; otherwise the intent names this
     * activity by class name inside the caller's own package.
     */
    public static void actionTranslateNotice(Context context) {
        if (context == null) {
            LogUtils.w("TranslateNoticeActivity", "actionTranslateNotice: context is null!");
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.huawei.aitranslation.TranslateNoticeActivity");
        Utils.safeStartActivity(context, intent, "TranslateNoticeActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchAdapterUtils.adaptNotchScreenCommon(this);
        setContentView(R.layout.translate_notice_activity);
        initViews();
        // The privacy text is inserted into paragraph 4 as a format argument. The full formatted
        // text is both displayed and passed to the span helper, along with a callback whose
        // startAction opens the privacy statement from this activity.
        String privacy = getString(R.string.translate_notification_content_privacy);
        String content4 = getString(R.string.translate_notification_content_4, privacy);
        TextView view4 = (TextView) findViewById(R.id.translate_notification_content_4);
        view4.setText(content4);
        PrivacyUtils.setClickableSpanForTextView(this, view4, content4, new NoUnderlineSpan.HyperlinkToActivity() {
            @Override
            public void startAction() {
                TranslatePrivacyStatement.actionPrivacyStatement(TranslateNoticeActivity.this);
            }
        });
    }

    /**
     * Must run after setContentView, because it looks up the content root and both buttons in the
     * inflated layout; both buttons use this activity as their click listener.
     */
    private void initViews() {
        mSubRoot = UiUtilities.getView(this, R.id.content);
        mCancel = (TextView) findViewById(R.id.cancel);
        mAgree = (TextView) findViewById(R.id.agree);
        mCancel.setOnClickListener(this);
        mAgree.setOnClickListener(this);
        initHwToolbar();
        // Sets the action bar title and up arrow; this is skipped if the activity has no action
        // bar.
        initializeActionBar();
        NotchAdapterUtils.initNotchScreenListener(this, mSubRoot);
    }

    public void initializeActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(R.string.translate_notification_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here, by closing the screen; any other item goes to
        // the base class, and its result is returned.
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        // Cancel and agree both report event 1123 with AGREE set to 0 or 1 and then finish; they
        // differ only in how the warning preference is written.
        TranslationPrefs translatePrefs = TranslationPrefs.get(TranslateNoticeActivity.this);
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel writes true to the no-longer-notify setting only when
                // shouldNotifyTranslateWarning already reads false; when it reads true, nothing is
                // stored.
                if (!translatePrefs.shouldNotifyTranslateWarning()) {
                    TranslationPrefs.get(TranslateNoticeActivity.this).setNoLongerNotifyTranslateWarning(true);
                }
                EmailBigDataReport.reportData(1123, "{AGREE:%d}", 0);
                finish();
                break;
            case R.id.agree:
                // Agree writes false only when shouldNotifyTranslateWarning reads true, so a false
                // reading leaves the setting as it is.
                if (translatePrefs.shouldNotifyTranslateWarning()) {
                    translatePrefs.setNoLongerNotifyTranslateWarning(false);
                }
                EmailBigDataReport.reportData(1123, "{AGREE:%d}", 1);
                finish();
                break;
            default:
                break;
        }
    }
}
