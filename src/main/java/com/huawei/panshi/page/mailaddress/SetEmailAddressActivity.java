/*
 * Collects the local part of a new mail address and drives its check and confirmation through
 * RegisterSetHwEmailPresenter, which answers through the SetEmailView callbacks. onCreate picks
 * the layout by font scale, reads the extras, builds the views and then builds the presenter from
 * intent extras. Next validates the name with EmailAddressUtil before asking the presenter to
 * verify the lowercased full address. Error state is shared: showNameError tints the input, swaps
 * the name tip for the error line and disables Next, and every text change undoes this. Back paths
 * return 11000, missing extras return 0, and results from the presenter or a started screen are
 * passed through.
 */
package com.huawei.panshi.page.mailaddress;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hms.network.networkkit.api.PetalMailBaseActivity;
import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.FontScaleUtil;
import com.huawei.hms.network.networkkit.api.EmailAddressUtil;
import com.huawei.hms.network.networkkit.api.UiUtil;
import com.huawei.hms.network.networkkit.api.WindowUtil;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.network.usecase.CheckEmailAddressUseCase;
import com.huawei.petalmail.R;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.Locale;

/**
 * Screen where the user picks the name part of a mail address whose domain comes from
 * EmailAddressUtil.getEmailDomainSuffix(). It validates the name locally and asks the presenter to
 * check it. It then shows suggestions, an error or a confirm dialog, and hands a result code back
 * to the caller.
 */
public class SetEmailAddressActivity extends PetalMailBaseActivity implements SetEmailView {
    private static final String TAG = "SetEmailAddressActivity";

    /**
     * A new dialog is created on each showEmailSuccess call and dismissed by the OK and cancel
     * listeners. It stays null until the first successful check.
     */
    private ConfirmDialog confirmDialog = null;

    private EditText nameInput = null;

    private ImageButton nextButton;

    private ImageView backButton;

    private View errorTipLayout;

    private TextView errorText;

    private View background;

    private TextView tipText;

    private TextView nameTipText;

    private TextView topMarginView;

    private TextView middleMarginView;

    /**
     * Set in initViews from EmailAddressUtil; while it is null, getEmailAddress returns an empty
     * string.
     */
    private String emailDomain;

    private LinearLayout recommendLayout;

    /**
     * Read from the launch bundle (empty when absent) and inserted into the reminder tip text.
     */
    private String anonymousInfo;

    private CheckEmailAddressUseCase.RequestValues requestValues;

    private RegisterSetHwEmailPresenter presenter;

    /**
     * Runs the presenter's use cases on the shared thread-pool scheduler.
     */
    protected com.huawei.panshi.foundation.usecase.UseCaseHandler useCaseExecutor =
            new com.huawei.panshi.foundation.usecase.UseCaseHandler(com.huawei.panshi.foundation.usecase.UseCaseThreadPoolScheduler.getInstance());

    /**
     * The suggestion row tapped last. It is dimmed to 0.4 alpha and restored to full alpha when
     * another row is tapped.
     */
    private View selectedRecommendView = null;

    /**
     * Still true when initNameInput runs from onCreate, so the click listener is installed; the
     * first click clears it.
     */
    private boolean firstFocus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkLogger.logInfo(TAG, "enter onCreate", true);

        // Runs before setContentView because requestWindowFeature must come before content is
        // added. Called later, Android throws, and initWindow would only catch and log that
        // instead of applying the no-title feature.
        initWindow();

        WindowUtil.setSecureWindow(this);
        // Large font scales get the oversize layout; both layouts are read with the same view ids
        // in initViews.
        if (FontScaleUtil.isLargeFont()) {
            this.setContentView(R.layout.hwid_layout_register_set_petalmail_oversize);
        } else {
            this.setContentView(R.layout.hwid_layout_register_set_petalmail);
        }

        // When the intent or its extras are missing, readExtrasOrFinish has already finished the
        // activity with result 0, so view setup is skipped.
        if (readExtrasOrFinish()) {
            return;
        }
        initViews();

        if (null == requestValues) {
            // Each missing extra becomes null in the request values, which the presenter receives
            // as given.
            String userId = getIntent().getStringExtra("userId");
            String countryCode = getIntent().getStringExtra("countryCode");
            String siteDomain = getIntent().getStringExtra("siteDomain");
            String token = getIntent().getStringExtra("token");
            requestValues = new CheckEmailAddressUseCase.RequestValues(token, userId, countryCode, siteDomain);
        }
        // The presenter is created after initViews, so its callbacks find the views in place.
        presenter = new RegisterSetHwEmailPresenter(useCaseExecutor, this, requestValues);
        AnalyticsReporter.getInstance().report(
                new AnalyticsEvent("HWID_ENTRY_REGISTER_HW_EMAIL_ACTIVITY").setErrorCode(0));
    }

    public String getEmailAddress() {
        // Any missing piece yields an empty string. Otherwise the trimmed name is joined to the
        // domain, so the input " alice " becomes "alice" followed by emailDomain.
        if (this.nameInput == null || this.nameInput.getText() == null || null == this.emailDomain) {
            return "";
        }

        String username = this.nameInput.getText().toString().trim();
        return username + this.emailDomain;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that comes back to this screen is forwarded as its own result code, with the
        // request code and data intent ignored, and the screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        NetworkLogger.logInfo(TAG, "Enter onBackPressed", true);
        AnalyticsReporter.getInstance().report(
                new AnalyticsEvent("HWID_CLICK_REGISTER_HW_EMAIL_BACK_KEY").setErrorCode(0));
        // setResult has to come before super.onBackPressed, which finishes the activity and
        // delivers the result already set.
        setResult(11000);
        super.onBackPressed();
    }

    /**
     * Returns true after finishing with result 0 when the intent or its extras are missing; false
     * means onCreate may go on.
     */
    private boolean readExtrasOrFinish() {
        if (null == getIntent()) {
            NetworkLogger.logError(TAG, "enter onCreate", true);
            setResult(0);
            finish();
            return true;
        }

        Bundle bundle = getIntent().getExtras();
        if (null == bundle) {
            NetworkLogger.logError(TAG, "bundle is null", true);
            setResult(0);
            finish();
            return true;
        }

        anonymousInfo = bundle.getString("anonymousInfo", "");

        return false;
    }

    private void initNameInput() {

        nameInput = (EditText) findViewById(R.id.register_petal_mail_name);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                background.setBackground(getDrawable(R.drawable.email_address_normal));
                errorTipLayout.setVisibility(View.GONE);
                nameTipText.setVisibility(View.VISIBLE);

                Editable inputStrEditable = nameInput.getText();

                // Every edit first clears any shown error. An empty field disables Next. Otherwise
                // Next is enabled, unless the length passes ADDR_LEN_MAX, where showNameError
                // disables it again. So typing one character past the maximum shows the length
                // error, and deleting it clears the error.
                if (TextUtils.isEmpty(inputStrEditable) || TextUtils.isEmpty(inputStrEditable.toString())) {
                    setNextButtonEnabled(false);
                } else {
                    setNextButtonEnabled(true);
                    String sb = nameInput.getText().toString();
                    int length = sb.length();
                    if (length > EmailAddressUtil.ADDR_LEN_MAX) {
                        showNameError(getString(R.string.set_petal_mail_address_length_error, EmailAddressUtil.ADDR_LEN_MIN,
                                EmailAddressUtil.ADDR_LEN_MAX));
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // empty
            }
        });
        requestNameInputFocus();

        if (firstFocus) {
            // Each click shows the name tip, which initViews hides at start and which
            // showNameError and Next hide again.
            nameInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameTipText.setVisibility(View.VISIBLE);
                    firstFocus = false;
                }
            });
        }
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard Done action calls hideSoftKeyboard() and does not run the Next
                // validation.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Order matters here. The tip, error and background views and emailDomain are set before
     * initNameInput, whose listeners use them. The margin views are found before
     * updateMarginHeights.
     */
    private void initViews() {
        nextButton = (ImageButton) findViewById(R.id.set_email_address_btn);
        backButton = (ImageView) findViewById(R.id.set_email_address_back_btn);
        tipText = (TextView) findViewById(R.id.register_petal_mail_tip);
        tipText.setText(getString(R.string.set_petalmail_remind_tip, anonymousInfo));
        nameTipText = (TextView) findViewById(R.id.register_petal_mail_name_tip);
        nameTipText.setText(getString(R.string.register_petal_email_name_tip, EmailAddressUtil.ADDR_LEN_MIN,
                EmailAddressUtil.ADDR_LEN_MAX));
        nameTipText.setVisibility(View.GONE);

        nextButton.setOnClickListener(nextClickListener);
        backButton.setOnClickListener(backClickListener);
        nextButton.setEnabled(false);
        recommendLayout = (LinearLayout) findViewById(R.id.hwid_register_recommend_name_tips);
        recommendLayout.setVisibility(View.GONE);
        errorTipLayout = findViewById(R.id.ll_register_petal_mail_name_error_tip);
        errorTipLayout.setVisibility(View.GONE);
        errorText = (TextView) findViewById(R.id.register_petal_mail_name_error_tip);
        emailDomain = EmailAddressUtil.getEmailDomainSuffix();
        topMarginView = (TextView) findViewById(R.id.register_petal_mail_empty_margin_top);
        middleMarginView = (TextView) findViewById(R.id.register_petal_mail_empty_margin_middle);

        background = findViewById(R.id.set_email_address_background);
        TextView tvDomain = (TextView) findViewById(R.id.register_petal_mail_domain);
        tvDomain.setText(emailDomain);
        initNameInput();
        updateMarginHeights();
        // This also applies the 0.4 alpha, which the plain setEnabled(false) above does not.
        setNextButtonEnabled(false);
    }

    private void requestNameInputFocus() {
        if (nameInput != null) {
            nameInput.requestFocus();
        }
    }

    private void initWindow() {
        // Any failure here is logged and ignored so that onCreate continues.
        try {
            if (BaseUtil.isEmui()) {
                ActionBar actionBar = getActionBar();
                if (null != actionBar) {
                    actionBar.hide();
                }
            }
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Throwable e) {
            NetworkLogger.logInfo(TAG, "set action bar hide error.", true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed through LanguageInstallHelper before super handles the change.
        // The margins are recomputed because dpToPx converts with the current display metrics.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        updateMarginHeights();
    }

    private void updateMarginHeights() {
        topMarginView.setHeight(WindowUtil.dpToPx(this, 6.0f));
        middleMarginView.setHeight(WindowUtil.dpToPx(this, 16.0f));
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsReporter.getInstance().report(
                    new AnalyticsEvent("HWID_CLICK_REGISTER_HW_EMAIL_BACK_STEP").setErrorCode(0));
            hideSoftKeyboard();
            setResult(11000);
            finish();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            NetworkLogger.logInfo(TAG, "enter " + "mNextBtnListener", true);
            nameTipText.setVisibility(View.GONE);
            String emailName = nameInput.getText().toString();
            NetworkLogger.logInfo(TAG, "the input name is : " + emailName, true);

            // validateEmailAddress returns 0 for a valid name and -1 to -5 for a broken rule, in the
            // order length, start, end, repeated illegal character, format. Any other value does
            // nothing.
            int status = EmailAddressUtil.validateEmailAddress(emailName);
            switch (status) {
                case EmailAddressUtil.INVALID_ATR:
                    showNameError(getString(R.string.set_petal_mail_address_length_error, EmailAddressUtil.ADDR_LEN_MIN,
                            EmailAddressUtil.ADDR_LEN_MAX));
                    break;
                case EmailAddressUtil.INVALID_FORMAT:
                    showNameError(getString(R.string.set_petal_mail_address_format_error));
                    break;
                case EmailAddressUtil.INVALID_FIRST_CHAR:
                    showNameError(getString(R.string.set_petal_mail_address_start_error));
                    break;
                case EmailAddressUtil.INVALID_LAST_CHAR:
                    showNameError(getString(R.string.set_petal_mail_address_end_error));
                    break;
                case EmailAddressUtil.INVALID_ADJACENT_SEPARATOR:
                    showNameError(getString(R.string.set_petal_mail_address_multi_illegal_char_error, 2));
                    break;
                case 0:
                    // With no network a toast is shown, but verification is still requested.
                    if (!BaseUtil.isNetworkAvailable(SetEmailAddressActivity.this)) {
                        NetworkLogger.logInfo(TAG, "network unavailable", true);
                        UiUtil.showToast(SetEmailAddressActivity.this, R.string.petal_mail_dialog_network_error);
                    }
                    // Locale.ROOT keeps lowercasing independent of the device locale, so "Alice"
                    // becomes "alice" followed by the lowercased domain.
                    presenter.verifyEmailAddress(getEmailAddress().toLowerCase(Locale.ROOT));
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NetworkLogger.logInfo(TAG, "enter " + "mOkButtonClick", true);
            // Dismisses the confirm dialog, then passes the launch intent to
            // presenter.setEmailAddress.
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
            presenter.setEmailAddress(getIntent());
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only dismisses the dialog. The entered name stays, so the user can edit it and press
            // Next again.
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        NetworkLogger.logInfo(TAG, "Enter onDestroy", true);
        super.onDestroy();
    }

    @Override
    public void showEmailSuccess(String accountUsername) {
        hideSoftKeyboard();
        // Both buttons get empty listeners at creation, and the real ones are set in onShow
        // because getButton returns the buttons only once the dialog is shown. Setting View
        // listeners on them replaces the default dismiss-on-click, so okClickListener and
        // cancelClickListener dismiss the dialog themselves.
        View confirmView = View.inflate(this, R.layout.cloudsetting_layout_confirm_petal_mail_dialog, null);
        TextView textView = (TextView) confirmView.findViewById(R.id.account_user);
        textView.setText(accountUsername);

        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setView(confirmView);
        confirmDialog.setTitle(R.string.hwid_risk_recheck_ensure_email_address_title);
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.petal_mail_dialog_cancel), new EmptyDialogClickListener());
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.petal_mail_dialog_confirm), new EmptyDialogClickListener());
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okClickListener);
                confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelClickListener);
            }
        });
        // The back key and outside taps cannot close it, which leaves the two buttons to close it.
        confirmDialog.setCancelable(false);
        UiUtil.setLayoutInDisplayCutout(confirmDialog);
        confirmDialog.show();
    }

    public void showNameError(String error) {
        // The error stays until the next text change, which restores the normal background and
        // re-enables Next when the field is not empty.
        background.setBackground(getDrawable(R.drawable.email_address_format_error));
        nameTipText.setVisibility(View.GONE);
        errorText.setText(error);
        errorTipLayout.setVisibility(View.VISIBLE);
        nameInput.requestFocus();
        setNextButtonEnabled(false);
    }

    @Override
    public void showRetryableError() {
        // Reuses the field error display with the name-unavailable text.
        showNameError(getString(R.string.set_mail_name_unavailable_tip));
    }

    @Override
    public void setResultAndFinish(int resultCode, Intent intent) {
        // Lets the presenter end the screen with its own result code and data.
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void showAccountOptions(String[] recommendAccounts) {
        // The already-exists error is shown even when there are no suggestions; a null or empty
        // array stops here.
        showNameError(getString(R.string.petal_mail_address_already_exist));
        if (null == recommendAccounts || 0 == recommendAccounts.length) {
            return;
        }
        hideSoftKeyboard();
        recommendLayout.setVisibility(View.VISIBLE);
        ListView accountListView = (ListView) findViewById(R.id.hwid_register_recommend_names);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.cs_register_mail_recommand_listview_item, recommendAccounts);
        accountListView.setAdapter(adapter);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dims the tapped row and restores the previously tapped one, so only one row
                // looks selected.
                if (selectedRecommendView != null) {
                    selectedRecommendView.setAlpha(1f);
                }
                selectedRecommendView = view;
                view.setAlpha(0.4f);

                String selectedAccount = recommendAccounts[position];
                // A suggestion ending with emailDomain puts only its name part in the field:
                // "bob1" plus the domain gives "bob1". The resulting text change clears the error
                // and re-enables Next. Other suggestions are only dimmed.
                if (selectedAccount.endsWith(emailDomain)) {
                    int cutIndex = selectedAccount.length() - emailDomain.length();
                    String cutName = selectedAccount.substring(0, cutIndex);
                    nameInput.setText(cutName);
                    // Moves the cursor to the end of the inserted name.
                    nameInput.setSelection(nameInput.getText().length());
                }
            }
        });
    }

    @Override
    public void showErrorMessage(int messageId, int positiveButton) {
        NetworkLogger.logInfo(TAG, " enter viewShowErrorDialog ", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, UiUtil.getDialogThemeId(this));
        builder.setMessage(messageId);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the base activity's hideLoading and cleanUpAllDialogs; this dialog is
                // registered through addManagedDialog below.
                hideLoading();
                cleanUpAllDialogs();
            }
        });
        builder.setCancelable(false);
        // While the activity is finishing, the dialog is not created or shown, which avoids
        // attaching a window to an activity on its way out.
        if (!isFinishing()) {
            AlertDialog dialog = builder.create();
            UiUtil.setBottomDisplayDialog(dialog);
            addManagedDialog(dialog);
            UiUtil.setLayoutInDisplayCutout(dialog);
            dialog.show();
        }
    }

    @Override
    public void showResultCode(String errEmailPrefixCode) {
        // The presenter's string is shown unchanged as the field error.
        showNameError(errEmailPrefixCode);
    }

    public void setNextButtonEnabled(boolean buttonEnabled) {
        // Does nothing before initViews assigns nextButton. A disabled button is also shown at 0.4
        // alpha.
        if (null != nextButton) {
            nextButton.setAlpha(buttonEnabled ? 1f : 0.4f);
            nextButton.setEnabled(buttonEnabled);
        }
    }
}
