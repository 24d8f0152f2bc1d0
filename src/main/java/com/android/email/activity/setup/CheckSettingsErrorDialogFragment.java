/*
 * Builds and shows the dialog that reports a failed account settings check, and maps a
 * MessagingException to the reason code and message resource the dialog uses. A caller gets a code
 * from getReasonFromException and a string from getErrorId, then passes both to newInstance, which
 * stores them as fragment arguments that onCreateDialog reads back. When a help URL is supplied,
 * onCreateDialog appends a clickable link. The link resolves to a GRS-based help page, or to one
 * of three auth-code login guides that start through this fragment. Every button and the cancel
 * path report back to the host activity through the Callback interface, so the host must implement
 * it.
 */
package com.android.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.QqLoginGuideActivity;
import com.huawei.email.activity.authcode.SinaLoginGuideActivity;
import com.huawei.email.activity.authcode.netease.NetEaseLoginGuideActivity;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.hms.framework.network.grs.GrsApi;
import com.huawei.hms.framework.network.grs.GrsBaseInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * The host activity must implement Callback; every button handler and onCancel cast getActivity()
 * to it, and any other host throws ClassCastException.
 */
public class CheckSettingsErrorDialogFragment extends DialogFragment {
    private static final String ARGUMENT_EXCEPTION_ID = "CheckSettingsErrorDialog.ExceptionId";

    private static final String ARGUMENT_MESSAGE = "CheckSettingsErrorDialog.Message";

    private static final String ARGUMENT_SUBSTITUTION_MESSAGE =
            "CheckSettingsErrorDialog.SubstitutionMessage";

    private static final String ARGUMENT_EMAIL_ADDRESS = "CheckSettingsErrorDialog.EmailAddress";

    private static final String TAG = "CheckSettingsErrorDialog";

    /**
     * Shared by the plain OK and Cancel buttons. Calling cancel() rather than dismiss() routes
     * through onCancel, so these buttons also fire onCheckSettingsErrorDialogEditSettings.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Base URL that most help links are rebuilt on. It is filled by initGlobalUrlDomain and falls
     * back to a configured default when GRS returns null.
     */
    private String mHelpServiceUrl;

    private String mW3ServiceUrl;

    private String mYahooHelpUrl;

    /**
     * Filled from the arguments in onCreateDialog (empty if absent) and passed to the login guide
     * that a link click starts.
     */
    private String mEmailAddress;

    /**
     * Created once on first use and reused; only its service country is refreshed on later calls.
     */
    private GrsBaseInfo mGrsBaseInfo = null;

    /**
     * Packs the four values into the argument bundle so they survive fragment re-creation. The
     * exceptionId is the reason code that onCreateDialog switches on for the title, the link range
     * and the buttons, not a raw exception type.
     */
    public static CheckSettingsErrorDialogFragment newInstance(int exceptionId, String message,
            String substitutionMessage, String emailAddress) {
        Bundle args = new Bundle(2);
        args.putString(ARGUMENT_MESSAGE, message);
        args.putInt(ARGUMENT_EXCEPTION_ID, exceptionId);
        args.putString(ARGUMENT_SUBSTITUTION_MESSAGE, substitutionMessage);
        args.putString(ARGUMENT_EMAIL_ADDRESS, emailAddress);
        CheckSettingsErrorDialogFragment dialogFragment = new CheckSettingsErrorDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Initialises the GRS SDK, then resolves three base URLs in turn. Each one that comes back
     * null is replaced by a string from the app configuration, so all three fields are non-null
     * afterward as long as those config lookups return values.
     */
    private void initGlobalUrlDomain() {
        initGrsBaseInfo();
        GrsApi.grsSdkInit(getActivity(), mGrsBaseInfo);
        mHelpServiceUrl = GrsApi.synGetGrsUrl("com.huawei.cloud.email", "helpService");
        if (mHelpServiceUrl == null) {
            LogUtils.warn(TAG, " Grs help url is null");
            mHelpServiceUrl = HwUtils.getConfigByKey(
                    getActivity(), R.string.help_service_default_url);
        }
        mW3ServiceUrl = GrsApi.synGetGrsUrl("com.huawei.cloud.email", "w3Service");
        if (mW3ServiceUrl == null) {
            LogUtils.warn(TAG, " Grs w3 url is null");
            mW3ServiceUrl = HwUtils.getConfigByKey(
                    getActivity(), R.string.help_url_huawei);
        }
        mYahooHelpUrl = GrsApi.synGetGrsUrl("com.huawei.cloud.email", "yahooHelpUrl");
        if (mYahooHelpUrl == null) {
            LogUtils.warn(TAG, " Grs yahoo help url is null");
            mYahooHelpUrl = HwUtils.getConfigByKey(
                    getActivity(), R.string.yahoo_help_service_default_url);
        }
    }

    /**
     * Must run before grsSdkInit, which reads the country set here.
     */
    private void initGrsBaseInfo() {
        if (mGrsBaseInfo == null) {
            mGrsBaseInfo = new GrsBaseInfo();
            mGrsBaseInfo.setAppName("email");
        }
        // Falls back to "CN" when the region property is unset. Locale.ENGLISH keeps the
        // upper-casing independent of the device language, so letters such as "i" are not changed
        // by locale-specific rules.
        String country = SystemPropertiesEx.get("ro.product.locale.region", "CN"
        ).toUpperCase(Locale.ENGLISH);
        mGrsBaseInfo.setSerCountry(country);
        LogUtils.info(TAG, " Grs Country is = " + country);
    }

    /**
     * Rewrites a known help URL into a GRS-resolved one by comparing it with each configured help
     * URL in order. For example, a URL equal to the second configured help URL becomes
     * mHelpServiceUrl plus its GRS path. One configured URL maps to mW3ServiceUrl alone, and two
     * map onto mYahooHelpUrl plus a path. An unmatched URL is logged and returned unchanged. The
     * argument must be non-null, and the SDK is re-initialised on every call.
     */
    private String getGrsDomain(String substitutionMessage) {
        initGlobalUrlDomain();
        if (substitutionMessage
                .equals(SetupUtil.getHelpUrlNetease(getActivity()))) {
            substitutionMessage = mHelpServiceUrl
                    + HwUtils.getConfigByKey(getActivity(), R.string.help_url_netease_for_grs);
        } else if (substitutionMessage
                .equals(SetupUtil.getHelpUrlQq(getActivity()))) {
            substitutionMessage = mHelpServiceUrl
                    + HwUtils.getConfigByKey(getActivity(), R.string.help_url_qq_for_grs);
        } else if (substitutionMessage
                .equals(HwUtils.getConfigByKey(getActivity(), R.string.help_url_yahoo))) {
            substitutionMessage = mHelpServiceUrl
                    + HwUtils.getConfigByKey(getActivity(), R.string.help_url_yahoo_for_grs);
        } else if (substitutionMessage
                .equals(SetupUtil.getHelpUrlSina(getActivity()))) {
            substitutionMessage = mHelpServiceUrl
                    + HwUtils.getConfigByKey(getActivity(), R.string.help_url_sina_for_grs);
        } else if (substitutionMessage
                .equals(HwUtils.getConfigByKey(getActivity(), R.string.help_url_huawei))) {
            substitutionMessage = mW3ServiceUrl;
        } else if (substitutionMessage
                .equals(HwUtils.getConfigByKey(getActivity(), R.string.help_url_yahoo_english))) {
            substitutionMessage = mYahooHelpUrl
                    + HwUtils.getConfigByKey(getActivity(), R.string.help_url_yahoo_english_for_grs);
        } else if (substitutionMessage
                .equals(HwUtils.getConfigByKey(getActivity(), R.string.help_url_yahoo_french))) {
            substitutionMessage = mYahooHelpUrl
                    + HwUtils.getConfigByKey(getActivity(), R.string.help_url_yahoo_french_for_grs);
        } else {
            LogUtils.warn(TAG, " getGrsDomain there is not incloud in helpurl");
        }
        LogUtils.info(TAG, " grs HelpUrl handled.");
        return substitutionMessage;
    }

    /**
     * Builds the dialog from its arguments in three steps: the message body (plain text, or text
     * with a link), then the title, then the buttons. The title and buttons are both chosen by the
     * reason code.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        final String message = args.getString(ARGUMENT_MESSAGE, "");
        String substitutionMessage = args.getString(ARGUMENT_SUBSTITUTION_MESSAGE);
        int exceptionId = args.getInt(ARGUMENT_EXCEPTION_ID);
        mEmailAddress = args.getString(ARGUMENT_EMAIL_ADDRESS, "");
        AlertDialog.Builder dialogBuilder = null;
        setCancelable(true);
        // Without a help URL, the message is shown as plain text and no link or GRS lookup
        // happens.
        if (TextUtils.isEmpty(substitutionMessage)) {
            dialogBuilder = new AlertDialog.Builder(context).setMessage(message);
        } else {
            TextView messageView = (TextView) LayoutInflater.from(context).inflate(
                    R.layout.custom_auth_fail_dialog_message, null);
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            spannableBuilder.append(message);
            // True for the three help URLs that open an in-app login guide instead of a web page.
            // It also picks the link wording below and, through the span's onClick, how a tap is
            // handled.
            boolean isAuthCodeUrl = substitutionMessage.equals(SetupUtil
                    .getHelpUrlNetease(getContext()))
                    || substitutionMessage.equals(SetupUtil.getHelpUrlQq(getContext()))
                    || substitutionMessage.equals(SetupUtil.getHelpUrlSina(getContext()));
            int start;
            int end;
            // For reason code 4, the link covers the host name already inside the message, for
            // example "See help.x.example" gives start 4 and end 18. If the name is absent,
            // indexOf returns -1 and the span is skipped below.
            if (exceptionId == 4) {
                start = message.indexOf("help.x.example");
                // length of the host name searched for above
                end = start + 14;
            } else {
                // For other codes, the link text goes on its own line after the message. start and
                // end bracket exactly the appended reason string.
                spannableBuilder.append(System.lineSeparator());
                start = spannableBuilder.length();
                String reason = isAuthCodeUrl
                        ? context.getResources().
                        getString(R.string.authcode_login)
                        : context.getResources().getString(R.string.email_signin_faild_reason_more);
                spannableBuilder.append(reason);
                end = spannableBuilder.length();
            }

            // This runs only after the reason text is chosen, because the comparisons above need
            // the URL before it is rewritten. The span then carries the rewritten URL, except for
            // the auth-code URLs, which keep their original form so the click can match them.
            if (!isAuthCodeUrl) {
                substitutionMessage = getGrsDomain(substitutionMessage);
            }

            SpannableString spannableString = new SpannableString(spannableBuilder);
            // Guards the code 4 case where the host name was not found, so that setSpan is never
            // called with a negative start.
            if (start >= 0) {
                // theme attribute for the link colour, falling back to the default blue
                int fontColorId = HwUtils.getAttrResId(context,
                        33620227,
                        R.color.functional_blue_text);
                // The final flag of 0 gives the span no special inclusive or exclusive behaviour.
                // The span keeps a reference to this fragment so that its click can start the
                // login guides.
                spannableString.setSpan(new FontColorCustomizedUrlSpan(substitutionMessage,
                        context, fontColorId, this), start, end, 0);
            }
            messageView.setText(spannableString);
            // LinkMovementMethod is what makes the span receive taps; without it the text would be
            // styled but not clickable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            AccessibilityUtils.removeClickAndLongClickAnnounce(messageView);

            dialogBuilder = new AlertDialog.Builder(context).setView(messageView);
            LogUtils.debug(TAG, "onCreateDialog->message:" + message);
        }
        // Title selection: codes 1, 4, 5 and 6 each have a specific title, and every other code,
        // including 0, 2 and 3, gets the generic setup-failed title.
        if (exceptionId == 1) {
            dialogBuilder.setTitle(R.string.email_signin_faild);
        } else if (exceptionId == 4) {
            dialogBuilder.setTitle(R.string.account_setup_failed_no_hw_permission_title_new);
        } else if (exceptionId == 5) {
            dialogBuilder.setTitle(R.string.account_setup_failed_no_hw_permission_open_anymail_title);
        } else if (exceptionId == 6) {
            dialogBuilder.setTitle(R.string.account_accept_all_certificates);
        } else {
            dialogBuilder.setTitle(context.getString(R.string.account_setup_failed_dlg_title));
        }
        // Codes 2, 5 and 6 get an action button plus Cancel, and all others get a single OK that
        // cancels. The action buttons dismiss instead of cancelling, so onCancel and its
        // edit-settings callback do not also fire.
        if (exceptionId == 2) {
            dialogBuilder.setPositiveButton(context.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses with state loss allowed, so the click still works if the
                            // activity has already saved its state, and then hands control to the
                            // host.
                            dismissAllowingStateLoss();
                            ((Callback)getActivity()).onCheckSettingsErrorDialogEditCertificate();
                        }
                    });
            dialogBuilder.setNegativeButton(context.getString(android.R.string.cancel),
                    mCancelListener);
        } else if (exceptionId == 5) {
            dialogBuilder.setPositiveButton(
                    context.getString(R.string.account_setup_failed_no_hw_permission_open_welink),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissAllowingStateLoss();
                            ((Callback)getActivity()).onCheckSettingNoHWPermissionError();
                        }
                    });
            // Same effect as mCancelListener: cancelling leads to onCancel and the edit-settings
            // callback.
            dialogBuilder.setNegativeButton(context.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        } else if (exceptionId == 6) {
            dialogBuilder.setPositiveButton(context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissAllowingStateLoss();
                            ((Callback)getActivity()).onCheckAcceptAllCertificates();
                        }
                    });
            dialogBuilder.setNegativeButton(context.getString(android.R.string.cancel),
                    mCancelListener);
        } else {
            // The default for any code not listed above, such as 0, 1, 3 or 4.
            dialogBuilder.setPositiveButton(context.getString(R.string.single_button_ok),
                    mCancelListener);
        }
        return dialogBuilder.create();
    }

    /**
     * Reached by the back key, a touch outside the dialog, any cancel-style button, and
     * resetLoginState. Each of these sends the host back to editing settings.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((Callback) getActivity()).onCheckSettingsErrorDialogEditSettings();
    }

    /**
     * Turns an exception into the reason code used by newInstance. A null exception gives 0. When
     * needToTrustOnError is set, the result is 6 whatever the exception type. Types 5 and 11 give
     * 1, 16 gives 2, 102 gives 3, and anything else gives 0.
     */
    public static int getReasonFromException(MessagingException exception,
            boolean needToTrustOnError) {
        int result = 0;
        int exceptionId;
        if (exception == null) {
            LogUtils.warn(TAG, "getReasonFromException has illegal param!");
            return result;
        }
        exceptionId = exception.getExceptionType();
        // Checked after the null test but before the switch, so it overrides every exception type.
        if (needToTrustOnError) {
            LogUtils.info(TAG, "Should try to trust all certificates");
            return 6;
        }
        switch (exceptionId) {
            case 5:
            case 11:
                result = 1;
                break;
            case 16:
                result = 2;
                break;
            case 102:
                result = 3;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Chooses the message string for an exception. The server-message default is returned for null
     * input and for unlisted types. It returns 0 only for auth failures (types 5 and 11) when
     * alwaysShowAuthFailed is false, so callers must handle 0 as "no message".
     */
    public static int getErrorId(Context context, MessagingException exception,
            boolean alwaysShowAuthFailed, boolean isAccountCert) {
        int resId = R.string.account_setup_failed_dlg_server_message;
        int exceptionId;
        if (context == null || exception == null) {
            LogUtils.warn(TAG, "getErrorId has illegal param!");
            return resId;
        }
        exceptionId = exception.getExceptionType();
        switch (exceptionId) {
            case 1:
                resId = R.string.account_setup_failed_ioerror;
                break;

            case 2:
                resId = R.string.account_setup_failed_tls_required;
                break;

            case 3:
                resId = R.string.account_setup_failed_auth_required;
                break;

            case 4:
            case 10:
                LogUtils.debug(TAG, "getErrorId-CERTIFICATE_VALIDATION_ERROR or GENERAL_SECURITY");
                // The same two types give a certificate tip for account certificates and an
                // untrusted-certificate message otherwise.
                if (isAccountCert) {
                    resId = R.string.account_certificate_tip;
                } else {
                    resId = R.string.account_setup_failed_security_untrusted_or_invalid_certificate;
                }
                break;

            case 5:
            case 11:
                if (alwaysShowAuthFailed) {
                    // Only an AccountSetupFinal context can pick the shorter auth message, and
                    // only when its mState is 3. Every other context gets the extended text.
                    if (context instanceof AccountSetupFinal) {
                        int pos = ((AccountSetupFinal) context).mState;
                        if (pos == 3) {
                            resId = R.string.account_setup_failed_dlg_auth_message;
                        } else {
                            resId = R.string.account_setup_failed_dlg_auth_message_ex;
                        }
                    } else {
                        resId = R.string.account_setup_failed_dlg_auth_message_ex;
                    }
                } else {
                    resId = 0;
                }
                break;

            case 13:
                resId = R.string.account_setup_failed_check_credentials_message;
                break;

            case 16:
                resId = R.string.account_setup_failed_certificate_required;
                break;

            case 17:
                resId = R.string.account_setup_failed_certificate_inaccessible;
                break;

            case 103:
                resId = R.string.account_setup_failed_should_remove_device_from_owa_after_remove_wipe;
                break;
            case 9:
                resId = R.string.account_setup_failed_protocol_unsupported;
                break;
            case 8:
                resId = R.string.account_setup_failed_security_policies_unsupported;
                // The policy list is read only to log its absence; the chosen message does not
                // depend on it.
                String[] unsupportedPolicies = (String[]) exception.getExceptionData();
                if (unsupportedPolicies == null) {
                    LogUtils.warn(TAG, "No data for unsupported policies?");
                }
                break;

            case 221:
                LogUtils.debug(TAG, "getErrorId-TOO_MANY_PARTNERSHIPS->" +
                    "account_setup_failed_too_many_partnerships");
                resId = R.string.account_setup_failed_too_many_partnerships;
                break;
            case 14:
                resId = R.string.account_setup_failed_access_denied;
                break;

            default:

                break;
        }
        return resId;
    }

    /**
     * Each of the three auth-code handlers follows the same order. The dialog is cancelled first,
     * which fires the edit-settings callback, then the guide activity starts with the saved
     * address. Finally, the dialog is dismissed in finally, so it closes even if starting the
     * guide throws.
     */
    private void getQqAuthCodeLogin() {
        try {
            resetLoginState();
            QqLoginGuideActivity.startQqLoginGuideActivity(getActivity(), mEmailAddress);
        } finally {
            dismissAllowingStateLoss();
        }
    }

    private void getNeteaseAuthCodeLogin() {
        try {
            resetLoginState();
            NetEaseLoginGuideActivity.startNeteaseAuthCodeLoginGuide(getActivity(), mEmailAddress);
        } finally {
            dismissAllowingStateLoss();
        }
    }

    private void sinaAuthCodeLogin() {
        try {
            resetLoginState();
            SinaLoginGuideActivity.startSinaLoginGuideActivity(getActivity(), mEmailAddress);
        } finally {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Does nothing when the dialog is not showing, so a repeated call cannot cancel twice.
     */
    private void resetLoginState() {
        if (null != getDialog()) {
            getDialog().cancel();
        }
    }

    /**
     * The empty override writes nothing, so a dump of this fragment prints no state.
     */
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    /**
     * Host-side actions: editing settings after a cancel, editing the certificate (code 2),
     * opening the external permission flow (code 5), and retrying with all certificates trusted
     * (code 6).
     */
    public interface Callback {
        void onCheckSettingsErrorDialogEditSettings();

        void onCheckSettingsErrorDialogEditCertificate();

        void onCheckAcceptAllCertificates();

        void onCheckSettingNoHWPermissionError();
    }

    /**
     * A link span that draws the link in the themed colour, size and font without an underline,
     * and routes taps on auth-code URLs back to the fragment.
     */
    static class FontColorCustomizedUrlSpan extends URLSpan {
        /**
         * -1 means "not resolved"; the colour and size stay -1 only when the span is built with a
         * null context, and updateDrawState then leaves those paint values alone.
         */
        private int mTextColor = -1;

        private float mTextSize = -1;

        private Typeface mHwChineseMediumFont = null;

        private Context mContext;

        private CheckSettingsErrorDialogFragment mFragment;

        FontColorCustomizedUrlSpan(String url, Context context, int colorId,
                CheckSettingsErrorDialogFragment fragment) {
            super(url);
            // With a null context, no styling is resolved and mFragment stays null.
            if (null != context) {
                mContext = context;
                mFragment = fragment;
                mTextColor = context.getColor(colorId);
                // theme attribute for the text size, falling back to the subtitle size
                int textSizeId = HwUtils.getAttrResId(context,
                        33620196,
                        R.dimen.emui_text_size_subtitle2);
                mTextSize = context.getResources().getDimension(textSizeId);
                mHwChineseMediumFont = HwUtils.getHwChineseMediumTypeface();
            }
        }

        @Override
        public void onClick(View view) {
            // Compares against the same three URLs as isAuthCodeUrl. Those URLs reach the span
            // unchanged because onCreateDialog skips the GRS rewrite for them.
            if (getURL().equals(SetupUtil.getHelpUrlNetease(mContext))) {
                mFragment.getNeteaseAuthCodeLogin();
            } else if (getURL().equals(SetupUtil.getHelpUrlQq(mContext))) {
                mFragment.getQqAuthCodeLogin();
            } else if (getURL().equals(SetupUtil.getHelpUrlSina(mContext))) {
                mFragment.sinaAuthCodeLogin();
            } else {
                // Any other URL is opened through the standard URLSpan behaviour, which sends a
                // view intent for the URL, and the click is then reported for that URL.
                super.onClick(view);
                SetupUtil.reportClickHelpLink(mContext, getURL());
            }
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            super.updateDrawState(tp);
            if (mTextColor != -1) {
                tp.setColor(mTextColor);
                tp.linkColor = mTextColor;
            }
            if (null != mHwChineseMediumFont) {
                tp.setTypeface(mHwChineseMediumFont);
            }

            if (mTextSize != -1) {
                tp.setTextSize(mTextSize);
            }

            // Runs last so that the link is never underlined, whatever the base style set.
            tp.setUnderlineText(false);
        }
    }
}
