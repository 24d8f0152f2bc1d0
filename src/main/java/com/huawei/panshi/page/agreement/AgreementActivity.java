/*
 * Shows the mail agreement screen and ends with RESULT_OK when the user agrees, or RESULT_CANCELED
 * on cancel or back. initView reads the noticeGranularity and countryCode extras and derives
 * countrySite in initCountrySite. Sites "1" and "3" get one text, "8" and "5" another, and every
 * other value gets the first of two EU pages. Agree acts at once on sites "1", "3", "5" and "8".
 * On "7" the first agree only moves to the second EU page, and firstAgreementStep records which
 * page is current across view rebuilds. Inline links open MailWebViewActivity with a URL built
 * from the link kind and countryCode. Agree needs a network connection and is debounced.
 */
package com.huawei.panshi.page.agreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hms.network.networkkit.api.PetalMailBaseActivity;
import com.huawei.hms.network.networkkit.api.AnalyticsReporter;
import com.huawei.hms.network.networkkit.api.AnalyticsEvent;
import com.huawei.hms.network.networkkit.api.AppContextHolder;
import com.huawei.hms.network.networkkit.api.BaseUtil;
import com.huawei.hms.network.networkkit.api.RomUtil;
import com.huawei.hms.network.networkkit.api.UiUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.hms.network.networkkit.api.StringUtil;
import com.huawei.hms.network.networkkit.api.GlobalCfgCacheManager;
import com.huawei.petalmail.R;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.secure.android.common.intent.SafeIntent;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 邮箱协议声明页面
 *
 */
public class AgreementActivity extends PetalMailBaseActivity {
    private static final String TAG = "AgreementActivity";

    private TextView protocolText;

    private HwButton cancelButton;

    private HwButton agreeButton;

    private LinearLayout euFirstLayout;

    private LinearLayout euSecondLayout;

    private HwTextView euFirstText;

    private HwTextView euSecondText;

    /**
     * Taken from the intent. "noticeForRom" and "noticeForRegisterArea" choose how countrySite is
     * resolved, and "noticeForRom" also chooses which analytics events are sent.
     */
    private String noticeGranularity = "";

    /**
     * Site code set by initCountrySite. It picks the layout in initView and the action taken in
     * onAgreeClick.
     */
    private String countrySite = "";

    /**
     * Starts as the intent extra. For "noticeForRom" it is replaced by the product region. It is
     * passed into both agreement URLs.
     */
    private String countryCode = "";

    /**
     * Stays true until initEUAgreementSecond runs. It is never reset, so an initView rebuild after
     * a configuration change reopens the same EU page.
     */
    private boolean firstAgreementStep = true;

    /**
     * Read once when the activity object is built, and used only for the network check.
     */
    private Context appContext = AppContextHolder.getInstance().getContext();

    /**
     * Time in ms of the last agree click that got past the debounce. The initial 0 lets the first
     * click through.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        NetworkLogger.logInfo(TAG, " enter onCreate ", true);
        super.onCreate(bundle);
        // Builds the whole screen. It runs again from onConfigurationChanged.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkLogger.logInfo(TAG, "onDestroy", true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before super and before initView, so the rebuilt views use the
        // current language strings.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);

        // Rebuilding sets the content view again and re-binds every field and listener. The EU
        // page survives only through firstAgreementStep.
        initView();
    }

    @Override
    public void onBackPressed() {
        NetworkLogger.logInfo(TAG, " enter onBackPressed ", true);
        super.onBackPressed();
        
        // Same result as the cancel button, but no analytics event is sent.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    private void initView() {
        NetworkLogger.logInfo(TAG, " enter initView ", true);

        // Portrait and landscape use separate layouts that must contain the same view ids, since
        // every findViewById below expects them.
        if (BaseUtil.isPortrait(this)) {
            setContentView(R.layout.layout_agreement);
        } else {
            setContentView(R.layout.layout_agreement_land);
        }

        // Missing extras leave the fields null. The getters below turn null into "", so the switch
        // and equals calls never get null.
        if (getIntent() != null) {
            this.noticeGranularity =
                    getIntent().getStringExtra("noticeGranularity");
            this.countryCode = getIntent().getStringExtra("countryCode");
        }
        // Must run after the extras are read and before the site switch below.
        initCountrySite();

        if (getActionBar() != null) {
            // The system bar is hidden because this screen shows no action bar.
            getActionBar().hide();
        }

        setUpSystemBars(
                R.id.mail_agreement_layout,
                R.color.petal_mail_sdk_color_main_bg,
                R.color.petal_mail_sdk_color_main_bg);

        protocolText = findViewById(R.id.user_protocol);
        cancelButton = findViewById(R.id.cancel_button);
        agreeButton = findViewById(R.id.agree_button);
        euFirstLayout = findViewById(R.id.layout_eu_first);
        euSecondLayout = findViewById(R.id.layout_eu_second);
        euFirstText = findViewById(R.id.text_agreement_eu_first_el);
        euSecondText = findViewById(R.id.text_agreement_eu_second_se);

        setLayoutInDisplayCutout();

        // Route by site: "1"/"3" to initCNAgreement, "8"/"5" to initHSHKAgreement, and any other
        // value, including "", to the EU flow.
        if (TextUtils.equals(getCountrySite(),
                "1")
                || TextUtils.equals(getCountrySite(),
                "3")) {
            initCNAgreement();
        } else if (TextUtils.equals(getCountrySite(),
                "8")
                || TextUtils.equals(getCountrySite(),
                "5")) {
            initHSHKAgreement();
        } else {
            initEUAgreement();
        }
        setButtonListeners();
    }

    // 根据通知类型确定国家站点
    private void initCountrySite() {
        NetworkLogger.logInfo(TAG, " enter getCountrySite ", true);

        String str = getNoticeGranularity();

        // 65535 marks "no match". Each case label is the String.hashCode of the literal it then
        // checks with equals, so a hash collision still leaves c at 65535.
        char c = 65535;
        switch (str.hashCode()) {
            case -410675905:
                if (str.equals("noticeForRom")) {
                    c = 0;
                    break;
                }
                break;
            case 900201281:
                if (str.equals("noticeForRegisterArea")) {
                    c = 1;
                    break;
                }
                break;
        }
        // "noticeForRom" swaps in the product region before resolving. "noticeForRegisterArea"
        // resolves the intent's code, passing "7" as the second argument. Any other value, such as
        // a missing extra, sets "7" directly.
        if (c == 0) {
            this.countryCode = RomUtil.getProductRegion();
            this.countrySite = GlobalCfgCacheManager.getInstance().resolveArea(
                    getCountryCode(), "7");
        } else if (c != 1) {
            this.countrySite = "7";
        } else {
            this.countrySite = GlobalCfgCacheManager.getInstance().resolveArea(
                    getCountryCode(), "7");
        }
    }

    // 返回国家码，为空时返回空串
    private String getCountryCode() {
        return StringUtil.isEmpty(this.countryCode) ? "" : this.countryCode;
    }

    // 返回国家站点，为空时返回空串
    private String getCountrySite() {
        return StringUtil.isEmpty(countrySite) ? "" : countrySite;
    }

    // 返回通知类型，为空时返回空串
    private String getNoticeGranularity() {
        return StringUtil.isEmpty(this.noticeGranularity) ? "" : this.noticeGranularity;
    }

    // 拼装国内协议文案并设置链接
    private void initCNAgreement() {
        NetworkLogger.logInfo(TAG, " enter initCNAgreement ", true);


        // Hides both EU layouts and shows the single protocol text.
        euFirstLayout.setVisibility(View.GONE);
        euSecondLayout.setVisibility(View.GONE);
        protocolText.setVisibility(View.VISIBLE);
        cancelButton.setText(getResources().getText(R.string.petal_mail_dialog_cancel));

        String agreementPermissions = getString(R.string.mail_service_agreement_permissions_str);
        String userAgreement = getString(R.string.mail_service_user_agreement);
        String noticeAgreement = getString(R.string.mail_service_notice_agreement);

        // Placeholders are filled in the order permissions, notice, user. The local String shadows
        // the protocolText field, which is why the TextView is reached through this. further down.
        String protocolText =
                getString(R.string.mail_welcome_user_protocol_for_cn,
                        agreementPermissions, noticeAgreement, userAgreement);
        SpannableString s = new SpannableString(protocolText);
        // Bolds only the first occurrence of the permissions text, found by indexOf in the
        // formatted string.
        s.setSpan(new StyleSpan(Typeface.BOLD), protocolText.indexOf(agreementPermissions),
                protocolText.indexOf(agreementPermissions) + agreementPermissions.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkUserAgreement(s, protocolText, userAgreement);
        linkNoticeAgreement(s, protocolText, noticeAgreement);

        this.protocolText.setText(s);
        // LinkMovementMethod is what makes the clickable spans respond to taps. The transparent
        // highlight hides the tap flash.
        this.protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        this.protocolText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initHSHKAgreement() {
        NetworkLogger.logInfo(TAG, " enter initHSHKAgreement ", true);

        euFirstLayout.setVisibility(View.GONE);
        euSecondLayout.setVisibility(View.GONE);
        protocolText.setVisibility(View.VISIBLE);
        // Uses the negative-button string for cancel, while the CN text uses the dialog cancel
        // string.
        cancelButton.setText(getResources().getText(R.string.mail_agreement_dialog_negative_btn));

        NetworkLogger.logInfo(TAG, " enter getProtocolTextForAsian ", true);

        String agreementPermissions = getString(R.string.mail_service_agreement_permissions_str);
        String privacyAgreement = getString(R.string.mail_service_notice_agreement);
        String userAgreement = getString(R.string.mail_service_petal_user_terms);
        // The user-terms text goes in the second placeholder and the notice text in the third, the
        // reverse of the CN order.
        String protocolText = getString(R.string.mail_welcome_user_protocol_for_asian,
                agreementPermissions, userAgreement, privacyAgreement);
        SpannableString s = new SpannableString(protocolText);
        s.setSpan(new StyleSpan(Typeface.BOLD), protocolText.indexOf(agreementPermissions),
                protocolText.indexOf(agreementPermissions) + agreementPermissions.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkUserAgreement(s, protocolText, userAgreement);
        linkNoticeAgreement(s, protocolText, privacyAgreement);

        this.protocolText.setText(s);
        this.protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        this.protocolText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initEUAgreement() {
        // Picks the page from firstAgreementStep, so a rebuild shows the page the user had
        // reached.
        if (firstAgreementStep) {
            initEUAgreementFirst();
        } else {
            initEUAgreementSecond();
        }
    }

    private void initEUAgreementFirst() {
        NetworkLogger.logInfo(TAG, " enter initEUAgreementFirst ", true);
        euFirstLayout.setVisibility(View.VISIBLE);
        euSecondLayout.setVisibility(View.GONE);
        protocolText.setVisibility(View.GONE);
        // On the first EU page the agree button reads as "next" and only moves forward.
        agreeButton.setText(getString(R.string.mail_protocol_next));
        cancelButton.setText(getResources().getText(R.string.petal_mail_dialog_cancel));

        String noticeAgreement = getString(R.string.mail_service_notice_agreement);

        String protocolText = getString(R.string.mail_welcome_protocol_for_eu_1_11, noticeAgreement);
        SpannableString s = new SpannableString(protocolText);
        linkNoticeAgreement(s, protocolText, noticeAgreement);

        euFirstText.setText(s);
        euFirstText.setMovementMethod(LinkMovementMethod.getInstance());
        euFirstText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initEUAgreementSecond() {
        NetworkLogger.logInfo(TAG, " enter initEUAgreementSecond ", true);
        // After this, the next agree click on site "7" goes to userClickAgree.
        this.firstAgreementStep = false;
        euFirstLayout.setVisibility(View.GONE);
        euSecondLayout.setVisibility(View.VISIBLE);
        protocolText.setVisibility(View.GONE);
        agreeButton.setText(getString(R.string.mail_agreement_dialog_positive_btn));
        cancelButton.setText(getResources().getText(R.string.mail_agreement_dialog_negative_btn));

        String userAgreement = getString(R.string.mail_service_petal_user_terms);
        
        String protocolText = getString(R.string.mail_welcome_protocol_for_eu_2_6, userAgreement);
        SpannableString s = new SpannableString(protocolText);
        // The second EU page links only the user terms. The first page links only the notice.
        linkUserAgreement(s, protocolText, userAgreement);

        euSecondText.setText(s);
        euSecondText.setMovementMethod(LinkMovementMethod.getInstance());
        euSecondText.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    // 设置取消和同意按钮的点击事件
    private void setButtonListeners() {
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        agreeButton.setOnClickListener(view -> onAgreeClick(view));
    }

    private void onAgreeClick(View v) {
        NetworkLogger.logInfo(TAG, " click agreeButton ", true);
        // Example: "3" gives c = 1 and agrees at once. "7" with firstAgreementStep true opens page
        // two, and the next tap agrees. A value such as "2" matches no case, so c stays 65535 and
        // nothing happens.
        String str = getCountrySite();

        char c = 65535;
        switch (str.hashCode()) {
            case 49:
                if (str.equals("1")) {
                    c = 0;
                    break;
                }
                break;
            case 51:
                if (str.equals("3")) {
                    c = 1;
                    break;
                }
                break;
            case 53:
                if (str.equals("5")) {
                    c = 2;
                    break;
                }
                break;
            case 55:
                if (str.equals("7")) {
                    c = 4;
                    break;
                }
                break;
            case 56:
                if (str.equals("8")) {
                    c = 3;
                    break;
                }
                break;
        }
        if (c == 0 || c == 1 || c == 2 || c == 3) {
            userClickAgree();
        } else if (c == 4) {
            if (firstAgreementStep) {
                initEUAgreementSecond();
            } else {
                userClickAgree();
            }
        }
    }

    private void userClickAgree() {
        NetworkLogger.logInfo(TAG, " enter userClickAgree ", true);

        // The network check comes before the debounce, so offline taps show a toast but do not
        // update lastClickTime.
        if (!BaseUtil.isNetworkAvailable(appContext)) {
            UiUtil.showToast(this, R.string.petal_mail_dialog_network_error);
            return;
        }
        long currentTime = System.currentTimeMillis();
        long clickTimeOut = 1000;
        // Example: an accepted click at 10,000 ms blocks a click at 10,600 (600 < 1000). A click
        // at 11,200 passes and becomes the new lastClickTime.
        if (currentTime - lastClickTime < clickTimeOut) {
            return;
        } else {
            lastClickTime = currentTime;
        }
        // Every value other than "noticeForRom", including "", is reported as a register-area
        // agreement.
        if ("noticeForRom".equals(getNoticeGranularity())) {
            AnalyticsReporter.getInstance().report(
                    new AnalyticsEvent("PETAL_MAIL_SET_ROM_AGREEMENT")
                            .setErrorDesc("agreed"));
        } else {
            NetworkLogger.logInfo(TAG, " register area click agreed! ", true);
            AnalyticsReporter.getInstance().report(
                    new AnalyticsEvent("PETAL_MAIL_SET_REGISTER_AGREEMENT")
                            .setErrorDesc("agreed"));
        }
        // Returns OK with no data, and the activity closes itself.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    // 用户取消协议
    private void onCancelClick(View v) {
        NetworkLogger.logInfo(TAG, " click cancelButton ", true);
        // The event name depends on noticeGranularity in the same way as in userClickAgree.
        if ("noticeForRom".equals(getNoticeGranularity())) {
            AnalyticsReporter.getInstance().report(
                    new AnalyticsEvent("PETAL_MAIL_CANCEL_ROM_AGREEMENT")
                            .setErrorDesc("canceled"));
        } else {
            AnalyticsReporter.getInstance().report(
                    new AnalyticsEvent("PETAL_MAIL_CANCEL_REGISTER_AGREEMENT")
                            .setErrorDesc("canceled"));
        }
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Makes the first occurrence of noticeAgreement clickable. The tap opens MailWebViewActivity
     * in this package with no title extra, so that page's title is empty.
     */
    private void linkNoticeAgreement(SpannableString s, String protocolText, String noticeAgreement) {
        s.setSpan(new BrandLinkSpan(this) {
                      @Override
                      public void onClick(@NonNull View widget) {
                          SafeIntent intent = new SafeIntent(new Intent());
                          intent.setClassName(getPackageName(), MailWebViewActivity.class.getName());
                          intent.putExtra(MailWebViewActivity.INTENT_KEY_URL,
                                  PetalMailAgreementUtils.buildAgreementUrl(AgreementActivity.this,
                                          "noticeAgreement", getCountryCode()));
                          startActivity(intent);
                          // Zero animation ids turn off the transition animation.
                          overridePendingTransition(0, 0);
                      }
                  },
                protocolText.indexOf(noticeAgreement),
                protocolText.indexOf(noticeAgreement) + noticeAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same as linkNoticeAgreement, except the URL is built for the "userAgreement" kind.
     */
    private void linkUserAgreement(SpannableString s, String protocolText, String userAgreement) {
        s.setSpan(new BrandLinkSpan(this) {
            @Override
            public void onClick(@NonNull View widget) {
                SafeIntent intent = new SafeIntent(new Intent());
                intent.setClassName(getPackageName(), MailWebViewActivity.class.getName());
                intent.putExtra(MailWebViewActivity.INTENT_KEY_URL,
                        PetalMailAgreementUtils.buildAgreementUrl(AgreementActivity.this,
                                "userAgreement", getCountryCode()));
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        },
                protocolText.indexOf(userAgreement),
                protocolText.indexOf(userAgreement) + userAgreement.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
