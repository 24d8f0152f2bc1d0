/*
 * Shows a panel that translates the mail being read or composed and displays the result.
 * translate() checks the network and may show a privacy warning, then asks the host to start. The
 * host's translateAllText or translateComposeAllText arms the timeout, and if needed sets up the
 * engine. A background thread then flattens the subject and body into items for the
 * AITranslationEngine. If the user set neither language, a short sample is detected first so the
 * target can be switched. Engine callbacks come back through onTranslateFinished on the activity's
 * UI thread. The request state shared across these threads is the timeout runnable, the volatile
 * flags and the spinner positions.
 */
package com.huawei.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.LocaleHelper;
import com.huawei.aitranslation.NoUnderlineSpan;
import com.huawei.aitranslation.PrivacyUtils;
import com.huawei.aitranslation.TranslatePrivacyStatementActivity;
import com.huawei.aitranslation.TranslationPrefs;
import com.huawei.aitranslation.TranslationTextParser;
import com.huawei.aitranslation.TranslationUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.hiai.translation.AITranslationEngine;
import com.huawei.hiai.translation.DetectCallback;
import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.IDetectResponse;
import com.huawei.hiai.translation.IOriTextBean;
import com.huawei.hiai.translation.ITranslationRequest;
import com.huawei.hiai.translation.ITranslationResponse;
import com.huawei.hiai.translation.TextCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;
import java.util.Optional;

/**
 * Panel that translates a mail being read or composed and shows the result. bind() must run before
 * any translate call, because most paths use mCallback without a null check. Every request arms a
 * 10 s timeout on mHandler; only a response, an engine error, empty text or dismissTranslateView()
 * removes it.
 */
public class TranslateContentView extends LinearLayout
        implements NotchAdapterUtils.NotchScreenParamsBackUp {

    private static final String TAG = "TranslateContentView";

    /**
     * Caps how many characters makeDetectText sends to language detection. For example, items
     * "Dear" and "colleagues," join to the 15-character "Dearcolleagues,", which is cut to
     * "Dearcollea".
     */
    private static final int LANGUAGE_MAX_LENGTH_DETECT = 10;

    /**
     * Matches a whole style element and its CSS content, non-greedy so each block is removed on
     * its own. Compose HTML is stripped with it so style text does not become translatable text
     * after Html.fromHtml.
     */
    private static final String INCLUDE_STYLE_REGEX = "<style[^>]*?>[\\s\\S]*?<\\/style>";

    /**
     * Matches only opening td tags that have at least one attribute, because \s+ needs whitespace
     * after td; a bare "<td>" is left alone. A match is replaced whole, which drops the
     * attributes: "<td class=x>A</td>" becomes "<td><p>A</p></td>" once the closing tag is
     * rewritten too.
     */
    private static final String INCLUDE_P_TAG_REGEX = "<\\s*td\\s+.*?>";

    private static final String P_TAG_REPLACE = "<td><p>";

    /**
     * Matches a closing td tag with optional spaces, such as "</ td >". It is rewritten to close
     * the paragraph opened by P_TAG_REPLACE.
     */
    private static final String END_P_TAG_REGEX = "<\\s*/\\s*td\\s*>";

    private static final String END_P_TAG_REPLACE = "</p></td>";

    /**
     * Fallback target that getAiTargetLanguage picks when the detected language equals both the
     * target and either the default locale language or SOURCE_EN.
     */
    private static final String SOURCE_CHINESE = "zh-CHS";

    private static final String SOURCE_EN = "en-US";

    /**
     * Report templates for EmailBigDataReport, each filled with one integer. CHECK_MAIL_RENEW is
     * used in reading mode, COMPOSE_RENEW in draft mode, and TRANSLATE_OPTION for the
     * warning-dialog choice.
     */
    private static final String CHECK_MAIL_RENEW = "{CONVERSATION_TRANSLATION:%d}";

    private static final String COMPOSE_RENEW = "{COMPOSE_TRANSLATION:%d}";

    private static final String TRANSLATE_OPTION = "{OPTION:%d}";

    /**
     * Delay before mTranslateTimeoutCallback fires. It is counted from the start of a request and
     * includes any engine setup time.
     */
    private static final int USE_TIME_OUT_MS = 10000;

    /**
     * The interface of callback.
     */
    public interface Callback {

        /**
         * The interface need the different view.
         * @param localeList The target language list.
         * @return The position of language list.
         */
        int getTargetLanguagePos(ArrayList<LocaleHelper.LocaleInfo> localeList);

        /**
         * Starts the translation.
         */
        void processTranslate();

        /**
         * Do translate finished function.
         */
        void onTranslateFinished();

        /**
         * Dismiss the translate view function.
         */
        void onTranslateViewDismiss();

        /**
         * Expand or close translation view function.
         */
        void onExpandOrCollapseTranslation(boolean isExpand);

        /**
         * Get the activity context.
         * @return The activity context.
         */
        Activity getActivity();

        /**
         * Insert Translated Content.
         * @param content content
         */
        void insertTranslatedContent(String content);
    }

    /**
     * mTranslatePanel through mHideButton point at either the large-font or the normal layout
     * variants, chosen once in onFinishInflate.
     */
    private View mTranslatePanel;

    private ImageView mTranslateExpand;

    private ImageView mCancelButton;

    /**
     * Holds the two language spinners. It is shown by the choose-language button and hidden by the
     * hide button.
     */
    private View mLanguagePanel;

    private TextView mChooseLanguageBtn;

    private TextView mHideButton;

    private View mProgressView;

    private TextView mTranslatedContent;

    /**
     * Shown and focused by showTranslateView. It is hidden again when a translation starts and
     * when the panel is dismissed.
     */
    private EditText mTranslatingText;

    /**
     * Set by bind. Most methods call it without a null check.
     */
    private Callback mCallback;

    /**
     * Each action has a normal id and a large-font id mapped to the same handler, so clicks work
     * whichever layout variant onFinishInflate bound.
     */
    private OnClickListener mListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.choose_language:
                case R.id.choose_language_large_font:
                    onLanguageButtonClicked();
                    break;

                case R.id.hide:
                case R.id.hide_large_font:
                    onHideButtonClicked();
                    break;

                case R.id.cancel_translate:
                case R.id.cancel_translate_large_font:
                    onCancelButtonClicked();
                    break;

                case R.id.translate_expand:
                case R.id.translate_expand_large_font:
                    onExpandOrCollapseTranslation();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Hidden while a request is in progress; showTranslatedText makes it visible once text is
     * ready.
     */
    private View mTranslateResultView;

    private Spinner mSourceLanguageSpinner;

    private Spinner mTargetLanguageSpinner;

    /**
     * Last source position the listener accepted. Any value of 0 or below makes getSourceLanguage
     * return "", which lets translateAllText try smart target switching.
     */
    private int mSourceLanguagePos;

    /**
     * Last known target position. It is set from the host in setTargetLanguageSpinner, from the
     * user in the listener, or from detection in setTargetLanguage.
     */
    private int mTargetLanguagePos;

    /**
     * Draft (compose) mode adds the insert button and disables expanding. It also uses separate
     * preference keys and report ids.
     */
    private boolean mIsDraft;

    private Runnable mTranslateTimeoutCallback = () -> translateTimeout();

    /**
     * Uses the no-argument Handler constructor, so the timeout runs on the looper of the thread
     * that created the view.
     */
    private Handler mHandler = new Handler();

    /**
     * Rebuilt each time the warning is shown. Either dialog button clears the reference.
     */
    private AlertDialog mTranslateWarning;

    /**
     * Volatile because it is written on the UI thread and read in the engine's result callback.
     * This class only ever sets it to true.
     */
    private volatile boolean mIsCancelled;

    /**
     * Set on the engine callback thread by onTextTranslated and reset by showTranslateView.
     * translateTimeout reads it to tell a late timeout from a real one.
     */
    private volatile boolean mIsTranslateSuccess = false;

    /**
     * Becomes true once, the first time setLanguages runs with translation enabled. Until then,
     * translate requests first re-initialise the engine.
     */
    private boolean mIsLanguagesReady;

    /**
     * Looked up only in draft mode and stays null otherwise, so every use is guarded by mIsDraft.
     */
    private Button mInsertButton;

    /**
     * True once the user picks a target. This turns off smart target switching until onPause saves
     * the choice and clears the flag.
     */
    private boolean mIsReSelectTargetLang = false;

    private boolean mIsExpandTranslation = false;

    private boolean mIsBigFontScale = false;

    /**
     * This is Translate Content View function.
     * @param context The context.
     */
    public TranslateContentView(Context context) {
        super(context);
        // Clickable, so touches on the panel are consumed by it rather than passed to views
        // underneath.
        setClickable(true);
    }

    /**
     * This is Translate Content View function.
     * @param context The context.
     * @param attrs The attution set.
     */
    public TranslateContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * This is Translate Content View function.
     * @param context The context.
     * @param attrs The attution set.
     * @param defStyle The define style.
     */
    public TranslateContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The font scale is read once here. Every later lookup and listener uses whichever layout
        // variant was bound at this point.
        mIsBigFontScale = Utils.isBigFontScale();
        if (mIsBigFontScale) {
            mTranslatePanel = findViewById(R.id.translate_sub_panel_large_font);
            mTranslateExpand = findViewById(R.id.translate_expand_large_font);
            mCancelButton = findViewById(R.id.cancel_translate_large_font);
            mChooseLanguageBtn = findViewById(R.id.choose_language_large_font);
            mHideButton = findViewById(R.id.hide_large_font);
        } else {
            mTranslatePanel = findViewById(R.id.translate_sub_panel);
            mTranslateExpand = findViewById(R.id.translate_expand);
            mCancelButton = findViewById(R.id.cancel_translate);
            mChooseLanguageBtn = findViewById(R.id.choose_language);
            mHideButton = findViewById(R.id.hide);
        }
        mProgressView = findViewById(R.id.progress_view);
        mLanguagePanel = findViewById(R.id.language_panel);
        mTranslatedContent = findViewById(R.id.translated_text);
        mTranslatingText = findViewById(R.id.translating_text);

        mChooseLanguageBtn.setOnClickListener(mListener);
        mHideButton.setOnClickListener(mListener);

        mTranslateResultView = findViewById(R.id.translate_result);
        mSourceLanguageSpinner = findViewById(R.id.source_language);
        mTargetLanguageSpinner = findViewById(R.id.target_language);

        // The arrow between source and target uses a mirrored drawable for right-to-left languages
        // so it still points from source to target.
        ImageView ic_translation_arrow = findViewById(R.id.ic_translation_arrow);
        ic_translation_arrow.setImageResource(
                CommonHelper.isDeviceUsingRtlLanguage(getContext())
                        ? R.drawable.ic_translation_arrow_mirror
                        : R.drawable.ic_translation_arrow);

        mCancelButton.setOnClickListener(mListener);
        mTranslateExpand.setOnClickListener(mListener);
    }

    /**
     * This is used to bind callback and draft views.
     * @param callback The interface.
     * @param isDraft Is draft type or not.
     */
    public void bind(Callback callback, boolean isDraft) {
        // mCallback must be assigned before setLanguages, because setTargetLanguageSpinner asks it
        // for the initial target position.
        mCallback = callback;
        mIsDraft = isDraft;

        initDraftViews();
        setLanguages();
    }

    private void setLanguages() {
        // Builds the spinners at most once. Later calls, such as those from onLanguagesSupported
        // after engine setup, only refresh the button's enabled state.
        if (!mIsLanguagesReady && TranslationUtils.isTranslationEnabled()) {
            mIsLanguagesReady = true;
            setSourceLanguageSpinner(getContext());
            setTargetLanguageSpinner(getContext());
        }
        // If translation is not enabled yet, the choose-language button stays disabled because no
        // spinner adapters exist.
        mChooseLanguageBtn.setEnabled(mIsLanguagesReady);
    }

    private void initDraftViews() {
        // Only draft mode changes layout here. A large font lets the insert button wrap its text;
        // otherwise the subheader panel gets a fixed height from resources.
        if (mIsDraft) {
            mInsertButton = findViewById(R.id.insert);
            if (mIsBigFontScale) {
                ViewGroup.LayoutParams buttonParams = mInsertButton.getLayoutParams();
                buttonParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mInsertButton.setLayoutParams(buttonParams);
            } else {
                LinearLayout.LayoutParams contentParams =
                        (LinearLayout.LayoutParams) mTranslatePanel.getLayoutParams();
                Resources composeResource = getResources();
                int topPadding =
                        composeResource.getDimensionPixelSize(R.dimen.draft_translation_subheader_height);
                contentParams.height = topPadding;
                mTranslatePanel.setLayoutParams(contentParams);
            }
        }
    }

    private void setSourceLanguageSpinner(Context context) {
        ArrayList<LocaleHelper.LocaleInfo> spinnerList =
                LocaleHelper.getSourceSpinnerList(context);
        // ArrayAdapter fills text1 from each LocaleInfo's toString(), and
        // simple_spinner_dropdown_item is used for the open list.
        ArrayAdapter<LocaleHelper.LocaleInfo> adapter =
                new ArrayAdapter(context,
                        R.layout.simple_spinner_item, android.R.id.text1, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSourceLanguageSpinner.setAdapter(adapter);

        AdapterView.OnItemSelectedListener itemSelectedListener =
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int pos, long id) {
                        LogUtils.info(TAG, "onItemSelected, mSourceLanguagePos = "
                                + mSourceLanguagePos + ", pos = " + pos);
                        // A Spinner reports its initial selection through onItemSelected. The
                        // equal-position check stops that, or a repeat of the same choice, from
                        // starting a new translation.
                        if (mSourceLanguagePos == pos) {
                            return;
                        }
                        mSourceLanguagePos = pos;
                        mSourceLanguageSpinner.setContentDescription(getResources().getString(
                                R.string.translator_source_language_label)
                                + ":" + getSourceLanguageDisplay());
                        // Re-translates with the new source language and skips the privacy-warning
                        // check.
                        translate(false);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
        mSourceLanguageSpinner.setOnItemSelectedListener(itemSelectedListener);
        mSourceLanguageSpinner.setContentDescription(getResources().getString(
                R.string.translator_source_language_label)
                + ":" + getSourceLanguageDisplay());
    }

    private void setTargetLanguageSpinner(Context context) {
        ArrayList<LocaleHelper.LocaleInfo> spinnerList =
                LocaleHelper.getTargetSpinnerList();

        ArrayAdapter<LocaleHelper.LocaleInfo> adapter =
                new ArrayAdapter(context,
                        R.layout.simple_spinner_item, android.R.id.text1, spinnerList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTargetLanguageSpinner.setAdapter(adapter);

        // The host chooses the starting target before the listener is attached. The setSelection
        // call then fires onItemSelected with an equal position, which is ignored.
        mTargetLanguagePos = mCallback.getTargetLanguagePos(spinnerList);
        LogUtils.info(TAG, "translate->inflateTranslateSpinner->targetPos: "
                + mTargetLanguagePos);
        mTargetLanguageSpinner.setSelection(mTargetLanguagePos);

        AdapterView.OnItemSelectedListener itemSelectedListener =
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int pos, long id) {
                        LogUtils.info(TAG, "onItemSelected, mTargetLanguagePos = "
                                + mTargetLanguagePos + ", pos = " + pos);
                        if (mTargetLanguagePos == pos) {
                            return;
                        }
                        // Marks the target as an explicit user choice so translateAllText skips
                        // detection. onPause then saves it to preferences.
                        mIsReSelectTargetLang = true;
                        mTargetLanguagePos = pos;
                        mTargetLanguageSpinner.setContentDescription(getResources().getString(
                                R.string.translator_target_language_label)
                                + ":" + getTargetLanguageDisplay());
                        translate(false);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
        mTargetLanguageSpinner.setOnItemSelectedListener(itemSelectedListener);
        mTargetLanguageSpinner.setContentDescription(getResources().getString(
                R.string.translator_target_language_label)
                + ":" + getTargetLanguageDisplay());
    }

    /**
     * Toggles the expanded state in reading mode only. When expanded, it shows the down arrow with
     * the "close" description; when collapsed, the up arrow with "open". The host gets the new
     * state.
     */
    private void onExpandOrCollapseTranslation() {
        if (mIsDraft) {
            LogUtils.info(TAG, "Expand translation is not supported for editting mail.");
            return;
        }
        LogUtils.info(TAG, "mIsExpandTranslation: " + mIsExpandTranslation);
        mIsExpandTranslation = !mIsExpandTranslation;
        Drawable iconDrawable;
        String description;
        if (mIsExpandTranslation) {
            iconDrawable = getContext().getDrawable(R.drawable.ic_translate_expand_arrow_down);
            description = getContext().getResources().getString(R.string.folder_expender_close);
        } else {
            iconDrawable = getContext().getDrawable(R.drawable.ic_translate_expand_arrow_up);
            description = getContext().getResources().getString(R.string.folder_expender_open);
        }
        mTranslateExpand.setContentDescription(description);
        mTranslateExpand.setImageDrawable(iconDrawable);
        mCallback.onExpandOrCollapseTranslation(mIsExpandTranslation);
    }

    private void onHideButtonClicked() {
        // Hides the spinners and moves accessibility focus to the button that is visible again, so
        // focus is not left on a view that is gone.
        mLanguagePanel.setVisibility(GONE);
        mHideButton.setVisibility(GONE);
        mChooseLanguageBtn.setVisibility(VISIBLE);
        mChooseLanguageBtn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        // Reports type 1111 in reading mode or 1112 in draft mode. The last argument identifies
        // the action: 0 for choose-language, 1 for hide, 2 for cancel and 3 for insert.
        int reprotType = 1111;
        String bgDataRequestInfo = CHECK_MAIL_RENEW;
        if (mIsDraft) {
            reprotType = 1112;
            bgDataRequestInfo = COMPOSE_RENEW;
        }
        EmailBigDataReport.reportData(reprotType, bgDataRequestInfo, 1);
    }

    private void onCancelButtonClicked() {
        // Hides the panel, then tells the host the request is over. If the translation was
        // expanded, it is collapsed so the host also gets onExpandOrCollapseTranslation(false).
        TranslateContentView.this.dismiss();
        mCallback.onTranslateFinished();
        if (mIsExpandTranslation) {
            onExpandOrCollapseTranslation();
        }
        EmailBigDataReport.reportData(1112, COMPOSE_RENEW, 2);
    }

    private void onLanguageButtonClicked() {
        // Re-syncs the target spinner to the stored position before revealing the panel, in case
        // detection or the user changed the position since the spinner was last shown.
        mTargetLanguageSpinner.setSelection(mTargetLanguagePos);
        mLanguagePanel.setVisibility(VISIBLE);
        mHideButton.setVisibility(VISIBLE);
        mChooseLanguageBtn.setVisibility(GONE);
        mHideButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        int reprotType = 1111;
        String bgDataRequestInfo = CHECK_MAIL_RENEW;
        if (mIsDraft) {
            reprotType = 1112;
            bgDataRequestInfo = COMPOSE_RENEW;
        }
        EmailBigDataReport.reportData(reprotType, bgDataRequestInfo, 0);
    }

    /**
     * translate view show fuction.
     * @param viewHeight viewHeight
     */
    public void showTranslateView(int viewHeight) {
        // Clears the success flag so a timeout firing after this point shows an error unless a new
        // result arrives. The old result view is hidden while the progress view shows.
        mIsTranslateSuccess = false;
        mTranslateResultView.setVisibility(GONE);
        setVisibility(VISIBLE);
        mProgressView.setVisibility(VISIBLE);
        // Expanding is not supported in draft view, so no minimum height is set there.
        if (!mIsDraft) {
            mProgressView.setMinimumHeight(viewHeight);
        }
        mTranslatingText.setVisibility(VISIBLE);
        mTranslatingText.requestFocus();
    }

    /**
     * Called on the UI thread from onTranslateFinished. In draft mode the insert listener is
     * replaced on every result, so it always inserts the latest text after hiding the panel.
     */
    private void showTranslatedText(String translatedText) {
        mTranslatedContent.setText(translatedText);
        mTranslateResultView.setVisibility(VISIBLE);
        mTranslatePanel.setVisibility(View.VISIBLE);
        if (!mIsDraft) {
            mTranslateExpand.setVisibility(View.VISIBLE);
        }
        mProgressView.setVisibility(GONE);
        if (mIsDraft) {
            mInsertButton.setVisibility(VISIBLE);
            mInsertButton.setOnClickListener(view -> {
                dismiss();
                mCallback.insertTranslatedContent(translatedText);
                EmailBigDataReport.reportData(1112, COMPOSE_RENEW, 3);
            });
        }
    }

    /**
     * show translate time out fuction.
     */
    private void translateTimeout() {
        LogUtils.info(TAG, "translateTimeout");
        // Spinners are re-enabled first, whichever branch follows.
        setSwitchLanguageEnable(true);
        // A result that has already arrived, or a panel that is already hidden, means nothing is
        // waiting on screen, so only the host is told. Otherwise, it shows the text-empty toast
        // and dismisses before notifying.
        if (mIsTranslateSuccess || getVisibility() == GONE) {
            mCallback.onTranslateFinished();
            LogUtils.warn(TAG, "translateTimeout, return");
            return;
        }
        HwUtils.showToastShort(getContext(), R.string.translate_error_text_empty);
        dismiss();
        mCallback.onTranslateFinished();
    }

    private void showTranslateWaringDialog() {
        // Closes any warning still on screen before mTranslateWarning is replaced, so the old
        // dialog does not stay open without a reference.
        if (mTranslateWarning != null && mTranslateWarning.isShowing()) {
            mTranslateWarning.dismiss();
        }
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.translate_notice_dialog, null);
        createTranslateDialog(dialogView);
        String privacyText = getContext().getString(R.string.translate_notification_content_privacy2);
        String typeText = getContext().getString(R.string.translate_notice_dialog_internet);
        String dialogText = getContext().getString(R.string.translate_notice_dialog_message,
                typeText, privacyText);

        TextView dialogContent = dialogView.findViewById(R.id.translate_dialog_content_2);
        // The plain message is set first, so it remains if PrivacyUtils returns an empty Optional.
        dialogContent.setText(dialogText);
        // Makes the privacy part of the message clickable to open the privacy statement.
        // setKeyWordsBold then bolds the network-type text within that span.
        Optional<SpannableString> spannableString = PrivacyUtils.
                setClickableSpanForTextView(getContext(), dialogContent, dialogText,
                new NoUnderlineSpan.HyperlinkToActivity() {
                    @Override
                    public void startAction() {
                        TranslatePrivacyStatementActivity.actionPrivacyStatement(getContext());
                    }
                });
        if (spannableString.isPresent()) {
            PrivacyUtils.setKeyWordsBold(getContext(), typeText, dialogText, spannableString.get());
            dialogContent.setText(spannableString.get());
        }
        mTranslateWarning.show();
    }

    private void createTranslateDialog(View dialogView) {
        // Cancel only clears the reference and reports -2, so no translation starts. Agree saves
        // the agreement and the current time in TranslationPrefs, then asks the host to start;
        // both buttons report under type 1114.
        mTranslateWarning = new AlertDialog.Builder(getContext())
                .setTitle(R.string.translate_dialog_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        mTranslateWarning = null;
                        EmailBigDataReport.reportData(1114, TRANSLATE_OPTION, -2);
                    }
                })
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        TranslationPrefs translationPrefs = TranslationPrefs.get(getContext());
                        translationPrefs.saveStatementAgreeRecord(true);
                        translationPrefs.setLastTime(System.currentTimeMillis());
                        mTranslateWarning = null;
                        mCallback.processTranslate();
                        EmailBigDataReport.reportData(1114, TRANSLATE_OPTION, 1);
                    }
                })
                .create();
    }

    /**
     * This translate all compose text.
     * @param subject subject
     * @param webView webView
     */
    public void translateComposeAllText(final String subject, final EditableWebView webView) {
        // The spinners stay disabled until onTranslateFinished or translateTimeout, so the
        // languages cannot change mid-request.
        setSwitchLanguageEnable(false);

        // The timeout is armed before either branch, so a slow engine setup also counts toward the
        // 10 s limit.
        mHandler.postDelayed(mTranslateTimeoutCallback, USE_TIME_OUT_MS);

        if (mIsLanguagesReady && TranslationUtils.isTranslationEnabled()) {
            translateComposeAllTextInBackground(subject, webView);
        } else {
            // The engine is torn down and set up again with type 2 for drafts or 1 for reading.
            // Success of onAiTranslationEngineSupport does nothing; work continues only when
            // onLanguagesSupport reports.
            TranslationUtils.destroyAiTranslationEngine(3);
            int translationType = mIsDraft ? 2 : 1;
            TranslationUtils.initAiTranslationEngine(getContext(), translationType, new TranslationUtils.Callback() {
                @Override
                public void onAiTranslationEngineSupport(boolean success, int errorCode) {
                    if (!success) {
                        onAiTranslationError(errorCode);
                    }
                }

                @Override
                public void onLanguagesSupport(boolean success, int errorCode) {
                    if (success) {
                        onLanguagesSupported(subject, webView, errorCode);
                    } else {
                        onAiTranslationError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Moves to the UI thread because setLanguages creates adapters and touches views. If the
     * activity is gone, the request is left for the armed timeout to end.
     */
    private void onLanguagesSupported(String subject, EditableWebView webView,
                                      int errorCode) {
        if (mCallback.getActivity() == null) {
            LogUtils.warn(TAG, "onLanguagesSupported: mCallback.getActivity() is null.");
            return;
        }
        mCallback.getActivity().runOnUiThread(() -> {
            setLanguages();
            // setLanguages can still leave mIsLanguagesReady false when translation is not
            // enabled. Then the request fails with the code from the languages callback.
            if (mIsLanguagesReady) {
                translateComposeAllTextInBackground(subject,webView);
            } else {
                onAiTranslationError(errorCode);
            }
        });
    }

    private void onLanguagesSupported(long messageId, String subject, String bodyText, String bodyHtml,
                                      int errorCode) {
        if (mCallback.getActivity() == null) {
            LogUtils.warn(TAG, "onLanguagesSupported: mCallback.getActivity() is null.");
            return;
        }
        mCallback.getActivity().runOnUiThread(() -> {
            setLanguages();
            if (mIsLanguagesReady) {
                translateAllTextInBackground(messageId, subject, bodyText, bodyHtml);
            } else {
                onAiTranslationError(errorCode);
            }
        });
    }

    /**
     * Runs off the UI thread. The subject comes first, then the web view's HTML with style blocks
     * removed and flattened by Html.fromHtml. The message id is passed as -1, so no source
     * language is recorded for drafts.
     */
    private void translateComposeAllTextInBackground(String subject, EditableWebView webView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                if (subject != null) {
                    sb.append(subject);
                    sb.append(System.lineSeparator());
                }

                CharSequence source = Html.fromHtml(
                        webView.getHtml().replaceAll(INCLUDE_STYLE_REGEX, ""));
                sb.append(source.toString());

                ArrayList<String> translatedText =
                        TranslationTextParser.getTranslateItems(sb.toString());
                translateAllText(translatedText, -1L);
            }
        }).start();
    }

    /**
     * This is translate function.
     * @param messageId messageId
     * @param subject subject
     * @param text text
     * @param html html
     */
    public void translateAllText(final long messageId, final String subject, final String text, final String html) {
        // Same request setup as translateComposeAllText, but the body comes from the given message
        // text or HTML.
        setSwitchLanguageEnable(false);

        mHandler.postDelayed(mTranslateTimeoutCallback, USE_TIME_OUT_MS);

        if (mIsLanguagesReady && TranslationUtils.isTranslationEnabled()) {
            translateAllTextInBackground(messageId, subject, text, html);
        } else {
            TranslationUtils.destroyAiTranslationEngine(3);
            int translationType = mIsDraft ? 2 : 1;
            TranslationUtils.initAiTranslationEngine(getContext(), translationType, new TranslationUtils.Callback() {
                @Override
                public void onAiTranslationEngineSupport(boolean success, int errorCode) {
                    if (!success) {
                        onAiTranslationError(errorCode);
                    }
                }

                @Override
                public void onLanguagesSupport(boolean success, int errorCode) {
                    if (success) {
                        onLanguagesSupported(messageId, subject, text, html, errorCode);
                    } else {
                        onAiTranslationError(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Runs on the background thread started by both text builders. The empty-list check clears the
     * timeout and fails with -4, which showTranslatedFailToast maps to the text-empty message.
     */
    private void translateAllText(ArrayList<String> translatedText, long messageId) {
        if (translatedText == null || translatedText.isEmpty()) {
            LogUtils.info(TAG, "translate text is empty, do not execute translation.");
            mHandler.removeCallbacks(mTranslateTimeoutCallback);
            onTranslateFinished(null, -4);
            return;
        }
        String targetLanguageAfterSmartSwitch = getTargetLanguage();
        String sourceLanguageBeforeSmartSwitch = getSourceLanguage();
        LogUtils.info(TAG, "translateAllText, sourceLanguage = " + sourceLanguageBeforeSmartSwitch
                + " targetLanguage: " + targetLanguageAfterSmartSwitch);
        // Detection only runs when the user has not picked a target and the source is empty. The
        // return after detect means only onDetect starts the translation. If detect throws, the
        // code falls through and translates with the spinner languages.
        if (isSmartSwitchTarget(translatedText, sourceLanguageBeforeSmartSwitch)) {
            LogUtils.info(TAG, "enable smart target switch.");
            IDetectRequest detectRequest = new IDetectRequest();
            String shortStringForSmartSwitch = makeDetectText(translatedText);
            detectRequest.setText(shortStringForSmartSwitch);
            try {
                AITranslationEngine.setDetectCallback(new DetectCallback() {
                    @Override
                    public void onDetect(IDetectResponse iDetectResponse) {
                        String detectLanguage = iDetectResponse.getLanguage();
                        // A missing language or the literal "null" becomes "". Translation then
                        // runs with an empty source, and the detected sample's length is passed as
                        // the starting count.
                        if (TextUtils.isEmpty(detectLanguage)
                                || "null".equalsIgnoreCase(detectLanguage)) {
                            LogUtils.warn(TAG, "detect language is null.");
                            detectLanguage = "";
                        }
                        String processedDetectedLang = getAiTargetLanguage(detectLanguage,
                                targetLanguageAfterSmartSwitch);
                        aitranslation(translatedText, messageId, "",
                                processedDetectedLang, shortStringForSmartSwitch.length());
                    }
                });
                AITranslationEngine.detect(detectRequest);
                return;
            } catch (IllegalStateException e) {
                LogUtils.info(TAG, "translateAllText->IllegalStateException " + e.toString());
            }
        }
        aitranslation(translatedText, messageId,
                sourceLanguageBeforeSmartSwitch, targetLanguageAfterSmartSwitch, 0);
    }

    /**
     * Clears the timeout before reporting, so the failure toast is not followed by a second
     * timeout toast.
     */
    private void onAiTranslationError(int errorCode) {
        mHandler.removeCallbacks(mTranslateTimeoutCallback);
        onTranslateFinished(null, errorCode);
    }

    private void translateAllTextInBackground(long messageId, String subject, String text, String html) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.info(TAG, "translate in background");
                StringBuilder sb = new StringBuilder();
                if (subject != null) {
                    sb.append(subject);
                    sb.append(System.lineSeparator());
                }

                // HTML is preferred over plain text, and if both are empty only the subject is
                // sent. For example, subject "Hi", empty HTML and text "Body" give "Hi", a line
                // separator, then "Body".
                CharSequence source = "";
                if (!TextUtils.isEmpty(html)) {
                    String s = html.replaceAll(INCLUDE_P_TAG_REGEX, P_TAG_REPLACE);
                    s = s.replaceAll(END_P_TAG_REGEX, END_P_TAG_REPLACE);
                    source = Html.fromHtml(s);
                } else if (!TextUtils.isEmpty(text)) {
                    source = text;
                }
                sb.append(source);

                ArrayList<String> translatedText = TranslationTextParser.getTranslateItems(sb.toString());
                translateAllText(translatedText, messageId);
            }
        }).start();
    }

    /**
     * Items are joined with no separator until the length reaches 10, then cut to 10. A single
     * short item such as "Ok" is returned as is.
     */
    private String makeDetectText(ArrayList<String> translatedText) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : translatedText) {
            stringBuilder.append(item);
            if (stringBuilder.length() >= LANGUAGE_MAX_LENGTH_DETECT) {
                break;
            }
        }
        String prepareForDetectOriginLanguage = stringBuilder.toString();
        if (prepareForDetectOriginLanguage.length() > LANGUAGE_MAX_LENGTH_DETECT) {
            prepareForDetectOriginLanguage =
                    prepareForDetectOriginLanguage.substring(0, LANGUAGE_MAX_LENGTH_DETECT);
        }
        return prepareForDetectOriginLanguage;
    }

    private String getAiTargetLanguage(String detectLanguage, String targetLanguage) {
        LogUtils.info(TAG, "detect laugugage: " + detectLanguage + " t_language: " + targetLanguage
                + " mIsReSelectTargetLang: " + mIsReSelectTargetLang);
        // A new target is chosen only when the detected language already equals the target,
        // ignoring case. With default locale language "de", a detected "fr" against target "fr"
        // gives "de", while "en-US" against "en-US" gives "zh-CHS".
        if (detectLanguage != null && detectLanguage.equalsIgnoreCase(targetLanguage)) {
            targetLanguage = (LocaleHelper.DEFAULT_LOCALE.getLanguage().equalsIgnoreCase(detectLanguage)
                    || SOURCE_EN.equalsIgnoreCase(detectLanguage))
                    ? SOURCE_CHINESE : LocaleHelper.DEFAULT_LOCALE.getLanguage();
            setTargetLanguage(targetLanguage);
        }
        return targetLanguage;
    }

    /**
     * The empty-list test is always false when called from translateAllText, which has already
     * returned for empty input.
     */
    private boolean isSmartSwitchTarget(ArrayList<String> translatedText, String sourceLanguage) {
        return !mIsReSelectTargetLang && TextUtils.isEmpty(sourceLanguage)
                && !translatedText.isEmpty();
    }

    private void setTargetLanguage(final String targetLanguage) {
        // Posted to the view's thread because it is called from the detect callback.
        // mTargetLanguagePos is updated before setSelection, so the listener sees an equal
        // position and does not re-translate or set mIsReSelectTargetLang. A -1 position leaves
        // the spinner and preferences unchanged.
        post(() -> {
            ArrayList<LocaleHelper.LocaleInfo> languages = LocaleHelper.getTargetSpinnerList();

            mTargetLanguagePos = LocaleHelper.getTargetLanguagePos(languages, targetLanguage);
            LogUtils.info(TAG, "setTargetLanguage->targetPos: " + mTargetLanguagePos
                    + " targetLanguage: " + targetLanguage);
            if (mTargetLanguagePos != -1) {
                mTargetLanguageSpinner.setSelection(mTargetLanguagePos);
                recordTargetLanguage(targetLanguage);
            }
        });
    }

    /**
     * Draft and reading modes keep separate saved targets.
     */
    private void recordTargetLanguage(String selectedLanguage) {
        TranslationPrefs translationPrefs = TranslationPrefs.get(getContext());
        if (mIsDraft) {
            translationPrefs.setTargetLanguageForEditMail(selectedLanguage);
        } else {
            translationPrefs.setTargetLanguageForCheckMail(selectedLanguage);
        }
    }

    /**
     * Adds this request's character count to a running total, for example 120 stored plus 35 gives
     * 155.
     */
    private void setTranslateTotalCount(int translateTimes) {
        TranslationPrefs translationPrefs =
                TranslationPrefs.get(HwUtils.getAppContext());
        int totalCount = translationPrefs.getTotalCount();
        totalCount = totalCount + translateTimes;
        translationPrefs.setTotalCount(totalCount);
    }

    private void aitranslation(final ArrayList<String> translatedText, final long messageId,
                               String sourceLanguage, String targetLanguage,
                               int translateTimes) {
        // The source may be "" when detection or an unset spinner supplies no language.
        ITranslationRequest translationRequest = new ITranslationRequest(sourceLanguage, targetLanguage);
        // translateTimes starts at the detected sample length and adds every item's length. A
        // 10-character sample plus items of 4 and 11 characters is reported and stored as 25.
        for (String item : translatedText) {
            translateTimes += item.length();
            IOriTextBean iOriTextBean = new IOriTextBean(item);
            translationRequest.add(iOriTextBean);
        }
        EmailBigDataReport.reportData(1121,
                "{SRC:%s,DES:%s,TRANSLATE_COUNT:%d}", sourceLanguage,
                targetLanguage, translateTimes);
        setTranslateTotalCount(translateTimes);
        try {
            AITranslationEngine.setTextCallback(new TextCallback() {
                @Override
                public void onResult(ITranslationResponse response) {
                    // The timeout is removed before the cancel check, so a cancelled request ends
                    // here with no toast and no host callback.
                    mHandler.removeCallbacks(mTranslateTimeoutCallback);
                    int translateErrorCode = response.getErrorCode();
                    LogUtils.info(TAG, "response.getErrorCode(): " + translateErrorCode);
                    if (mIsCancelled) {
                        LogUtils.warn(TAG, "current window is cancelled");
                        return;
                    }

                    String displayText = null;
                    // 200 is the only code treated as success. Any other code leaves displayText
                    // null, so onTranslateFinished shows the failure toast for that code.
                    if (translateErrorCode == 200) {
                        LogUtils.info(TAG, "Ori: " + response.getOriLanguage()
                                + ", Des: " + response.getDesLanguage());
                        // A success with no texts is reported with 200, which
                        // showTranslatedFailToast maps to the text-empty message.
                        if (response.getDesTexts() == null || response.getDesTexts().size() == 0) {
                            LogUtils.warn(TAG, "tranlate->onResult desTexts is null, return.");
                            onTranslateFinished(null, translateErrorCode);
                            return;
                        }
                        // Only a positive message id, meaning a mail being read, records the
                        // detected source language; compose requests pass -1.
                        if (messageId > 0) {
                            TranslationPrefs translationPrefs =
                                    TranslationPrefs.get(getContext());
                            LogUtils.info(TAG, "onResult->getOriLanguage: "
                                    + response.getOriLanguage());
                            translationPrefs.setSrcLanguageWhenCheckMail(messageId,
                                    response.getOriLanguage());
                        } else {
                            LogUtils.warn(TAG, "onResult->mMessage is null, do nothing.");
                        }
                        ArrayList<String> desTexts = TranslationTextParser.getTranslatedItems(response);
                        displayText = onTextTranslated(desTexts);
                    }
                    onTranslateFinished(displayText, translateErrorCode);
                }
            });
            AITranslationEngine.translation(translationRequest);
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, "aitranslation->IllegalStateException " + e.toString());
        }
    }

    /**
     * translate function.
     */
    public void translate() {
        translate(true);
    }

    /**
     * Without a network, it shows a toast and returns before the host is asked to start.
     * Spinner-triggered runs pass false and never show the privacy warning.
     */
    private void translate(boolean checkWarningNotice) {
        mTranslatingText.setVisibility(GONE);
        if (!HwUtils.isNetworkInfoAccessable(getContext())) {
            LogUtils.warn(TAG, "onClick->Network is not available.");
            HwUtils.showToastShort(getContext(), R.string.notification_failed_tips_ex_toast);
            return;
        } else {
            LogUtils.info(TAG, "onClick->Network is available.");
        }
        boolean needShowWarning = checkWarningNotice
                && TranslationPrefs.get(getContext()).shouldNotifyTranslateWarning();
        if (needShowWarning) {
            showTranslateWaringDialog();
        } else {
            mCallback.processTranslate();
        }
    }

    /**
     * set the translate view height.
     * @param height height
     */
    public void setTranlateViewHeight(int height) {
        // Keep the current height while the translation is expanded.
        if (mIsExpandTranslation) {
            LogUtils.info(TAG, "setTranlateViewHeight->mIsExpandTranslation true");
            return;
        }
        // Casts to RelativeLayout.LayoutParams, so the view must sit in a RelativeLayout or a
        // ClassCastException is thrown.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }

    private void onTranslateFinished(final String result, final int translationResult) {
        // Results can arrive on engine or worker threads, so the UI work is posted to the
        // activity's UI thread. If the activity is gone, nothing is shown.
        if (mCallback.getActivity() == null) {
            LogUtils.warn(TAG, "onTranslateFinished: mCallback.getActivity() is null.");
            return;
        }
        mCallback.getActivity().runOnUiThread(() -> {
            LogUtils.info(TAG, "onTranslateFinished");
            // A null result means failure: the panel is hidden and a toast chosen by the code is
            // shown. An empty string still counts as a result and is displayed.
            if (result == null) {
                dismiss();
                showTranslatedFailToast(translationResult);
            } else {
                showTranslatedText(result);
            }
            setSwitchLanguageEnable(true);
            mCallback.onTranslateFinished();
        });
    }

    private void showTranslatedFailToast(int errorCode) {
        LogUtils.info(TAG, "showTranslatedFailToast->errorCode: " + errorCode);
        int errorResId = R.string.translate_error_email_fail;

        // Maps result codes to messages. -4 comes from this class for empty input, and 200 arrives
        // here only when a success returned no texts. Codes not listed get the generic failure
        // message.
        switch (errorCode) {
            case -4:
            case 200:
                errorResId = R.string.translate_error_text_empty;
                break;
            case 100:
                errorResId = R.string.translate_error_busy;
                break;
            case 105:
            case 107:
            case 108:
            case 109:
                errorResId = R.string.translate_error_service_unavailable;
                break;
            case 117:
                errorResId = R.string.translate_error_type_not_support;
                break;
            case 111:
                errorResId = R.string.translate_error_language_not_support;
                break;
            case 102:
                errorResId = R.string.translate_error_time_out;
                break;
            case 103:
                errorResId = R.string.translate_error_connection_fail;
                break;
            case -10:
                errorResId = R.string.translate_server_error;
                break;
            default:
                break;
        }
        HwUtils.showToastShort(getContext(), errorResId);
    }

    private void setSwitchLanguageEnable(boolean isEnable) {
        mSourceLanguageSpinner.setEnabled(isEnable);
        mTargetLanguageSpinner.setEnabled(isEnable);
    }

    private String onTextTranslated(ArrayList<String> translatedList) {
        // The flag is set on the engine callback thread before the text is built. Null, empty and
        // whitespace-only items are skipped. Each kept item is trimmed and passed through
        // processTranslatedText, then followed by two line separators, so [" Hola ", "", "Adiós"]
        // becomes "Hola", a blank line, then "Adiós" and a blank line.
        mIsTranslateSuccess = true;
        StringBuilder result = new StringBuilder();
        int size = translatedList.size();
        for (int i = 0; i < size; i++) {
            String desText = translatedList.get(i);
            if (TextUtils.isEmpty(desText)) {
                LogUtils.info(TAG, "this item is empty, ignore!");
                continue;
            }
            desText = desText.trim();
            if (TextUtils.isEmpty(desText)) {
                continue;
            }
            desText = TranslationTextParser.processTranslatedText(desText);
            result.append(desText);
            result.append(System.lineSeparator());
            result.append(System.lineSeparator());
        }
        return result.toString();
    }

    /**
     * set translate cancelled.
     */
    public void setTranslateCancelled() {
        // Any later engine result on this instance only clears the timeout and is otherwise
        // dropped.
        mIsCancelled = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Results that arrive after the view leaves its window are ignored in onResult.
        mIsCancelled = true;
    }

    private String getSourceLanguage() {
        String sourceLang = "";
        // Position 0 or below returns "", so the engine receives no source and smart switching may
        // apply. The label is what the engine gets; display names are used only for accessibility
        // text.
        if (mSourceLanguagePos > 0) {
            Object sourceSelected = mSourceLanguageSpinner.getSelectedItem();
            if (sourceSelected instanceof LocaleHelper.LocaleInfo) {
                sourceLang = ((LocaleHelper.LocaleInfo) sourceSelected).getLabel();
            }
        }
        return sourceLang;
    }

    private String getTargetLanguage() {
        String targetLang = "";
        // Unlike the source, any selected position counts, so a target is sent whenever the
        // adapter has a selection.
        Object targetSelected = mTargetLanguageSpinner.getSelectedItem();
        if (targetSelected instanceof LocaleHelper.LocaleInfo) {
            targetLang = ((LocaleHelper.LocaleInfo) targetSelected).getLabel();
        }
        return targetLang;
    }

    private String getSourceLanguageDisplay() {
        String sourceLangDisplay = "";
        Object itemSelected = mSourceLanguageSpinner.getSelectedItem();
        if (itemSelected instanceof LocaleHelper.LocaleInfo) {
            sourceLangDisplay = ((LocaleHelper.LocaleInfo) itemSelected).getDisplayName();
        }
        return sourceLangDisplay;
    }

    private String getTargetLanguageDisplay() {
        String targetLangDisplay = "";
        Object targetSelected = mTargetLanguageSpinner.getSelectedItem();
        if (targetSelected instanceof LocaleHelper.LocaleInfo) {
            targetLangDisplay = ((LocaleHelper.LocaleInfo) targetSelected).getDisplayName();
        }
        return targetLangDisplay;
    }

    public void onPause() {
        // Saves the target only if the user changed it. Clearing the flag lets smart switching act
        // again on the next request.
        if (mIsReSelectTargetLang) {
            LogUtils.info(TAG, "saved target language");
            recordTargetLanguage(getTargetLanguage());
            mIsReSelectTargetLang = false;
        }
    }

    /**
     * dismiss translate view.
     */
    public void dismiss() {
        // Unlike dismissTranslateView, this leaves an armed timeout in place; when it fires,
        // translateTimeout sees GONE and only notifies the host.
        mTranslatingText.setVisibility(GONE);
        setVisibility(GONE);
        mCallback.onTranslateViewDismiss();
    }

    @Override
    public int getLeftPaddingBackup() {
        // Both notch padding backups return the same message edge dimension.
        return getPadding();
    }

    @Override
    public int getRightPaddingBackup() {
        return getPadding();
    }

    private int getPadding() {
        Resources res = getResources();
        return res.getDimensionPixelSize(R.dimen.message_edge_distance);
    }

    /**
     * dismiss translate view.
     */
    public void dismissTranslateView() {
        // Removes the timeout before hiding, so no later timeout toast or host callback follows.
        mHandler.removeCallbacks(mTranslateTimeoutCallback);
        dismiss();
    }

    @Override
    public View getView() {
        // Returns this panel as the view that NotchAdapterUtils pads.
        return this;
    }
}
