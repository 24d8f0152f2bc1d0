package com.huawei.aitranslation;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.FoldableScreenHelper;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.RbranchBugInMultiWindowMode;
import com.huawei.pluginresources.LanguageInstallHelper;

import huawei.android.widget.ActionBarEx;
import huawei.android.widget.HwToolbar;

import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

public class TranslateSettingsActivity extends PreferenceActivity {
    private HwToolbar mHwToolbar;

    /**
     * Its checked state is set by hand in the change listener and in undoTranslateCheck, because
     * the listener rejects framework updates.
     */
    private SwitchPreference mTranslateSwitchPref;

    /**
     * Consent dialog; set to null after Agree, Cancel or a cancel so a finished dialog is not
     * reused, and dismissed in onDestroy if still held.
     */
    private AlertDialog mTranslateWarning;

    private TextView mNotifictionDeclare;
    /**
     * Container for the withdraw button; it is visible only once the statement has been agreed,
     * and it is made visible at once after Agree.
     */
    private View mDisagreeContainer;
    private Button mDisagreeButton;
    private AlertDialog mDisagreeConfirmDialog;

    /**
     * Illustration sized from the real display in initClipArtSize and hidden in some multi-window
     * cases.
     */
    private ImageView mClipArt;
    private RbranchBugInMultiWindowMode mRbranchBugInMultiWindowMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.info("TranslateSettings", "onCreate");
        super.onCreate(savedInstanceState);
        CurvedSideAdaptUtils.setDisplaySideModeAlways(getWindow());
        // Foldables in display mode 1 and tablets get the portrait layout; other devices use the
        // default one.
        if ((FoldableScreenHelper.isFoldableScreen()
            && FoldableScreenHelper.getDisplayMode() == 1)
                || Utils.isTabletDevice()) {
            setContentView(R.layout.translate_settings_activity_portrait);
        } else {
            setContentView(R.layout.translate_settings_activity);
        }
        // initViews needs the content view set above, and initPreferences needs the preferences
        // added first, because findPreference searches the inflated hierarchy.
        initViews();
        addPreferencesFromResource(R.xml.translate_settings_preferences);
        getListView().setDivider(null);
        initPreferences();

        RelativeLayout subRoot = (RelativeLayout)findViewById(R.id.translate_setttings_root);
        // Kept so onDestroy can call exitAssistActivity on it.
        mRbranchBugInMultiWindowMode = RbranchBugInMultiWindowMode.assistActivity(this, mHwToolbar);
        CardDrawer.setWindowBackgroundInCardMode(TranslateSettingsActivity.this, mHwToolbar,
            subRoot, true);
        NotchAdapterUtils.adaptNotchScreenCommon(TranslateSettingsActivity.this);
        NotchAdapterUtils.initNotchScreenListener(TranslateSettingsActivity.this, subRoot);
    }

    private void initPreferences() {
        mTranslateSwitchPref = (SwitchPreference) findPreference("translate_switch");
        // The switch starts from the stored enable flag rather than from its own persisted value.
        mTranslateSwitchPref.setChecked(TranslationPrefs.get(this).getTranslateEnable());
        mTranslateSwitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objValue) {
                if ("translate_switch".equals(preference.getKey())) {
                    // Equals the requested switch state, which is applied to the switch at once,
                    // even before the user answers any warning dialog.
                    boolean booleanValue = !((Boolean) objValue).booleanValue() ? false : true;
                    mTranslateSwitchPref.setChecked(booleanValue);
                    boolean shouldNotifyTranslateWarning =
                        TranslationPrefs.get(TranslateSettingsActivity.this).shouldNotifyTranslateWarning();

                    // Enabling while a warning is due stores nothing yet: the dialog decides, with
                    // Agree saving true and Cancel or a cancel saving false. Disabling, or
                    // enabling with no warning due, is saved at once.
                    if (booleanValue && shouldNotifyTranslateWarning) {
                        showTranslateWaringDialog();
                    } else {
                        TranslationPrefs.get(TranslateSettingsActivity.this).setTranslateEnable(booleanValue);
                    }
                    // The report carries 1 for on and 0 for off and is sent for every toggle,
                    // including ones later undone in the dialog.
                    EmailBigDataReport.reportData(1122, "{CHECKED:%d}",
                            booleanValue ? 1 : 0);
                }
                // Returning false tells the framework not to apply or persist the new value
                // itself; the checked state was set above instead.
                return false;
            }
        });
    }

    private void initViews() {
        mHwToolbar = (HwToolbar) findViewById(R.id.hwtoolbar);
        setActionBar(mHwToolbar);

        initializeActionBar();
        mNotifictionDeclare = (TextView) UiUtilities.getView(this,
            R.id.notification_txt);
        initPrivacyNotification();

        // Initialize UI
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Formats the notice with a fixed start year and the current calendar year; the English
        // locale keeps the year digits in Western form whatever the device language.
        String copyright = String.format(Locale.ENGLISH,
            getString(R.string.translate_copyright_notice), 2018, currentYear);
        TextView copyrightTextView = ((TextView) findViewById(R.id.translate_copyright));
        copyrightTextView.setText(copyright);

        // In large font scale, the large-font container and button IDs are used instead; both
        // lookups use the same check.
        mDisagreeContainer = UiUtilities.getView(this, Utils.isBigFontScale() ? R.id.disagree_container_large_font
                : R.id.disagree_container);
        TranslationPrefs mPrefs = TranslationPrefs.get(this);
        mDisagreeContainer.setVisibility(
            !mPrefs.isAgreeTranslateStatement() ? View.GONE : View.VISIBLE);
        mDisagreeButton = (Button) UiUtilities.getView(this, Utils.isBigFontScale() ? R.id.disagree_large_font
                : R.id.disagree);
        mDisagreeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTipDialog();
            }
        });
        // The same two calls are repeated in onConfigurationChanged and onMultiWindowModeChanged.
        Utils.setActivityFullScreenIfNeeded(this);
        Utils.updateToolbarTopPadding(this, mHwToolbar);
        initClipArtSize();
    }

    private void initializeActionBar() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            boolean isRtl = CommonHelper.isDeviceUsingRtlLanguage(HwUtils.getAppContext());
            // The end icon uses its mirrored drawable in right-to-left languages and opens
            // TranslateHelpActivity on tap.
            ActionBarEx.setEndIcon(actionBar, mHwToolbar, true,
                    getDrawable(isRtl ? R.drawable.rtl_ic_help : R.drawable.ic_help),
                    v -> startActivity(new Intent(this, TranslateHelpActivity.class)));
            ActionBarEx.setEndContentDescription(
                    mHwToolbar, getResources().getString(R.string.email_signin_faild_reason_more));
            actionBar.setTitle(R.string.translate_setting_title);
        }
    }

    private void initPrivacyNotification() {
        String content = getString(R.string.translate_notification_content_privacy);
        // The whole notice is wrapped in one anchor tag so PrivacyUtils can turn it into a link
        // that opens the translation privacy statement.
        String htmlString = String.format(Locale.ENGLISH, "<a>%1$s</a>", content);
        mNotifictionDeclare.setText(htmlString);
        PrivacyUtils.setClickableSpanForTextView(this, mNotifictionDeclare, htmlString,
                new NoUnderlineSpan.HyperlinkToActivity() {
                    @Override
                    public void startAction() {
                        TranslatePrivacyStatementActivity.actionPrivacyStatement(TranslateSettingsActivity.this);
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        Utils.setActivityFullScreenIfNeeded(this);
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Hides or shows the clip art for the new mode before full-screen state and toolbar
        // padding are refreshed.
        updateClipArtVisibility(isInMultiWindowMode);
        Utils.setActivityFullScreenIfNeeded(this);
        Utils.updateToolbarTopPadding(this, mHwToolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces any showing consent dialog, builds a new one, and fills its second text with the
     * notice message formatted from the internet keyword and the privacy phrase. When PrivacyUtils
     * returns a span, the privacy phrase links to the statement and the internet keyword is made
     * bold. When it returns empty, the plain text set first stays.
     */
    private void showTranslateWaringDialog() {
        if (mTranslateWarning != null && mTranslateWarning.isShowing()) {
            mTranslateWarning.dismiss();
        }
        View translateWarningContentView = LayoutInflater.from(this)
                .inflate(R.layout.translate_notice_dialog, null);
        // Must run before mTranslateWarning.show() below, since it assigns that field.
        createTranslateDialog(translateWarningContentView);

        TextView textView = (TextView) translateWarningContentView.findViewById(R.id.translate_dialog_content_2);
        String priStatement2 = getString(R.string.translate_notification_content_privacy2);
        String keyWordInternet = getString(R.string.translate_notice_dialog_internet);
        String dialogContent = getString(R.string.translate_notice_dialog_message,
            keyWordInternet, priStatement2);
        textView.setText(dialogContent);
        Optional<SpannableString> optional = PrivacyUtils.setClickableSpanForTextView(this, textView,
                dialogContent, new NoUnderlineSpan.HyperlinkToActivity() {
                    @Override
                    public void startAction() {
                        TranslatePrivacyStatementActivity.actionPrivacyStatement(TranslateSettingsActivity.this);
                    }
                });
        if (optional.isPresent()) {
            PrivacyUtils.setKeyWordsBold(this, keyWordInternet, dialogContent, optional.get());
            textView.setText(optional.get());
        }
        mTranslateWarning.show();
    }

    /**
     * Builds the consent dialog into mTranslateWarning without showing it. Cancel and a cancel
     * both call undoTranslateCheck, but only Cancel sends the report with -2. Agree records
     * consent, the agree time and the enabled flag, and reveals the withdraw button.
     */
    private void createTranslateDialog(View translateWarningContentView) {
        mTranslateWarning = new AlertDialog.Builder(this)
                .setTitle(R.string.translate_dialog_title)
                .setView(translateWarningContentView)
                .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            undoTranslateCheck();
                            EmailBigDataReport.reportData(1114,
                                "{OPTION:%d}", -2);
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside tap undoes the check just like Cancel.
                        undoTranslateCheck();
                    }
                })
                .setPositiveButton(R.string.agree, // 点击Agree后保存现在的时间
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TranslationPrefs prefs = TranslationPrefs.get(TranslateSettingsActivity.this);
                            prefs.saveStatementAgreeRecord(true);
                            prefs.setLastTime(System.currentTimeMillis());
                            TranslationPrefs.get(TranslateSettingsActivity.this).setTranslateEnable(true);
                            // The withdraw option becomes available right away, without reopening
                            // the screen.
                            mDisagreeContainer.setVisibility(View.VISIBLE);
                            mTranslateWarning = null;
                            EmailBigDataReport.reportData(1114,
                                    "{OPTION:%d}", 1);
                        }
                    }).create();
    }

    /**
     * Undoes the check made in onPreferenceChange and stores translation as disabled.
     */
    private void undoTranslateCheck() {
        // The switch was checked by the change listener before the dialog opened, so it is
        // unchecked here by hand, and the stored flag is set to off to match.
        mTranslateWarning = null;
        mTranslateSwitchPref.setChecked(false);
        TranslationPrefs.get(this).setTranslateEnable(false);
    }

    /**
     * Sizes the clip art from the display's real pixel size. A phone in landscape uses 0.4 of the
     * width minus one row height, capped at the display height, and only the image height is set.
     * Other cases use the width, or half of it on a landscape tablet, capped at the height, and
     * set the image width to 0.8 of that. In both cases the height is 0.8 times the base divided
     * by 1.5; portrait 1080 by 2340 gives base 1080, width 864 and height 576.
     */
    private void initClipArtSize() {
        mClipArt = (ImageView) findViewById(R.id.translate_picture);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        ViewGroup.LayoutParams clipArtLayoutParams = mClipArt.getLayoutParams();

        int appWidth;
        // the coefficient of composition, default 0.8
        double coefficient = 0.8;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
            && !(FoldableScreenHelper.isFoldableScreen()
                && FoldableScreenHelper.getDisplayMode() == 1)
            && !Utils.isTabletDevice()) {
            // landscape mode(0.4 menu bar)
            appWidth = (int) (width * 0.4 - getResources().getDimensionPixelSize(R.dimen.folder_list_item_height));
            // Example for 2340 by 1080 with a 136 px row height: 2340 × 0.4 − 136 = 800, which is
            // under 1080, so the height becomes 0.8 × 800 / 1.5 = 426 after truncation.
            appWidth = Math.min(appWidth, height);
        } else {
            if (Utils.isTabletDevice()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                appWidth = (int) (width * 0.5);
            } else {
                appWidth = width;
            }

            appWidth = Math.min(appWidth, height);
            clipArtLayoutParams.width = (int) (coefficient * appWidth);
        }
        clipArtLayoutParams.height = (int) (coefficient * appWidth / 1.5);

        mClipArt.setLayoutParams(clipArtLayoutParams);
        // Applies the current multi-window state right away, since onMultiWindowModeChanged
        // reports only later changes.
        updateClipArtVisibility(isInMultiWindowMode());
    }

    private void updateClipArtVisibility(boolean isMultiWindow) {
        if (isMultiWindow && Utils.isDisplayOnSelf(this)) {
            mClipArt.setVisibility(View.GONE);
        } else {
            mClipArt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Confirms withdrawal of consent: Confirm saves the agree record as false and finishes this
     * activity, leaving the switch and the enable flag as they are. The positive button is colored
     * red once the dialog is shown.
     */
    private void showTipDialog() {
        if (mDisagreeConfirmDialog != null && mDisagreeConfirmDialog.isShowing()) {
            mDisagreeConfirmDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.email_notification);
        builder.setMessage(R.string.translate_not_agree_tip);
        builder.setPositiveButton(R.string.translate_not_agree_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TranslationPrefs.get(TranslateSettingsActivity.this).saveStatementAgreeRecord(false);
                        dialog.dismiss();
                        TranslateSettingsActivity.this.finish();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDisagreeConfirmDialog = builder.create();
        mDisagreeConfirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button color is set in the show listener because an AlertDialog's buttons
                // exist only once it is shown.
                if (dialog instanceof AlertDialog) {
                    LogUtils.debug("TranslateSettings", "onShow->set text red.");
                    int colorRed = getColor(R.color.multiselect_button_delete_text_color);
                    HwUtility.setDialogButtonColor((AlertDialog) dialog, AlertDialog.BUTTON_POSITIVE, colorRed);
                }
            }
        });
        mDisagreeConfirmDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialogs still held so none outlive the window, then releases the
        // multi-window helper taken in onCreate.
        super.onDestroy();
        if (mDisagreeConfirmDialog != null) {
            if (mDisagreeConfirmDialog.isShowing()) {
                mDisagreeConfirmDialog.dismiss();
            }
            mDisagreeConfirmDialog = null;
        }
        if (mTranslateWarning != null) {
            if (mTranslateWarning.isShowing()) {
                mTranslateWarning.dismiss();
            }
            mTranslateWarning = null;
        }
        if (mRbranchBugInMultiWindowMode != null) {
            mRbranchBugInMultiWindowMode.exitAssistActivity();
        }
    }
}
