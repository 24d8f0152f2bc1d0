/*
 * Builds and drives the general mail settings screen. onCreate inflates the XML hierarchy against
 * the "AndroidMail.Main" preference file and trims the privacy section by region. On every resume,
 * loadSettings finds each preference again, binds it to stored values and removes items that don't
 * apply. onPreferenceChange writes toggles back to Preferences or MailPrefs and reports each
 * change. Any change or click sets mSettingsChanged, which onResume clears and onPause checks
 * before notifying the all-accounts URI and the widget. The snippet-lines entries are built in
 * code, so they are rebuilt both on load and on state restore.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtility;
import com.android.email.Preferences;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.ui.DisplayPicConfirmDialog;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.TranslationUtils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.activity.PersonalInfoCollectedActivity;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.SnippetLinesListPreference;
import com.huawei.mail.utils.ListViewHelper;

/**
 * Preferences screen for the general settings.
 */
public class GeneralPreferences extends PreferenceFragmentEx implements
        Preference.OnPreferenceChangeListener, DisplayPicConfirmDialog.ConfirmCallback {
    private static final String LOG_TAG = "GeneralPreferences";
    private MailPrefs mMailPrefs;
    private PanelPaddingController mPanelPaddingController;
    private SnippetLinesListPreference mSnippetLines;
    private SwitchPreference mConversationAggregation;
    private SwitchPreference mAutoDisplayPictures;
    private SwitchPreference mAskBeforeDelete;
    private SwitchPreference mOverviewMode;
    private SwitchPreference mBccSelfPreference;
    private Preferences mPreferences;
    /**
     * Display texts for the snippet-lines list, one per entry value; filled by
     * updateSnippetLinesSummary and used both as the list entries and as the source of the
     * summary.
     */
    private CharSequence[] mSnippetLinesSummaries;

    /**
     * Confirmation shown before automatic picture display is switched off; its confirm path ends
     * in onPostConfirmCallback.
     */
    private DisplayPicConfirmDialog mDisplayPicConfirmDialog;
    /**
     * Customization hook built reflectively in onCreate; it may be null, and then the display-type
     * preference is removed instead of set up.
     */
    private HwCustGeneralPreferences hwCustGeneralPreferences = null;
    /**
     * Category holding most general switches; items that don't apply are removed from it, so it
     * must be found before those removals in loadSettings.
     */
    private PreferenceCategory mSettingDefault;

    /**
     * Set by any preference change or tree click, cleared in onResume after loading, and read in
     * onPause to decide whether to broadcast the change.
     */
    private boolean mSettingsChanged = false;
    /**
     * Number read from resources in loadPrivacySetting; used as the summary of both hotline
     * entries and in the dial URI.
     */
    private String mHotLineNumber;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(LOG_TAG, "onCreate");

        // display options menu
        setHasOptionsMenu(true);

        // Set mMailPrefs
        mMailPrefs = MailPrefs.get(getActivity());

       // Set preference manager settings name
        getPreferenceManager().setSharedPreferencesName("AndroidMail.Main");

        // createObj may give null, so every later use checks the field first.
        hwCustGeneralPreferences = (HwCustGeneralPreferences) HwCustUtils.createObj(
                HwCustGeneralPreferences.class, new Object[] {});

        final Activity activity = getActivity();
        if (activity != null) {
            final ActionBar actionBar = activity.getActionBar();
            if (null != actionBar) {
                actionBar.setTitle(R.string.header_label_general_preferences);
            }
            activity.setTitle(R.string.header_label_general_preferences);
        }

        // The preference file name is set above, before inflation, so every switch reads and
        // persists its key in AndroidMail.Main, the same file the display-pictures listener opens
        // directly.
        addPreferencesFromResource(R.xml.general_preferences);
        // Must follow inflation because it looks up and removes the privacy category and sets the
        // hotline summaries.
        loadPrivacySetting();
        // The field is null on a fresh instance, so a new dialog is made unless an existing one is
        // already attached to the activity.
        if (mDisplayPicConfirmDialog == null || !mDisplayPicConfirmDialog.isAdded()) {
            mDisplayPicConfirmDialog = DisplayPicConfirmDialog.newInstance(getActivity(),
                    GeneralPreferences.this);
        } else {
            LogUtils.warn(LOG_TAG, "mDisplayPicConfirmDialog is already add to activity");
        }
        // Does nothing without saved state; values themselves are bound later, in loadSettings on
        // resume.
        restoreStates(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPanelPaddingController = new PanelPaddingController(getActivity());
        mPanelPaddingController.onCreateView(view);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Header and footer views are added to the preference list after the padding controller
        // has taken the view.
        ListViewHelper.addListFooterView(view.getContext(), listView);
        ListViewHelper.addListHeaderView(view.getContext(), listView);
    }


    @Override
    public void onResume() {

        // Runs on every resume, so returning from account or notification screens picks up new
        // accounts and stored values; the flag is reset afterwards so only later user actions
        // count as changes.
        loadSettings();
        mSettingsChanged = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.debug(LOG_TAG, "onPause->mSettingsChanged:" + mSettingsChanged);
        // Both notifications go out only when something changed since the last resume; the widget
        // request goes through the provider's call method with uri_type set to 0.
        if (mSettingsChanged) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            contentResolver.notifyChange(
                    EmailProvider.getUIProviderAllAccountsNotifier(),
                    null);

            // Call the EmailProvider to notify the widget.
            Bundle extras = new Bundle();
            extras.putInt("uri_type", 0);
            contentResolver.call(EmailContent.CONTENT_URI,
                    "notify_widget_by_uri_type", null, extras);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // The flag is set before the key check, so even a rejected unknown key marks the screen
        // changed.
        mSettingsChanged = true;
        // Each handled switch stores the new Boolean and reports it as 1 or 0 under its own event
        // code; true lets the preference keep the new value, while false for any other key rejects
        // the change.
        if ("ask_before_delete".equals(key)) {
            mPreferences.setAskBeforeDelete((Boolean) newValue);
            EmailBigDataReport.reportData(1083,
                "{STATE:%d}",(Boolean)newValue ? 1:0);
            return true;
        } else if ("conversation_list_icon".equals(key)) {
            mMailPrefs.setShowSenderImages((Boolean) newValue);
            EmailBigDataReport.reportData(1022,"{STATE:%d}",(Boolean)newValue ? 1:0);
            return true;
        } else if ("snippet_lines".equals(key)) {
            return onSnippetLinesChange(newValue);
        } else if ("threadtopic_aggregation".equals(key)) {
            mPreferences.setAggregationSwitch((Boolean) newValue);
            EmailBigDataReport.reportData(1021,"{STATE:%d}",(Boolean)newValue ? 1:0);
            return true;
        } else if ("bcc_self".equals(key)) {
            mPreferences.setAlwaysBccSelf((Boolean) newValue);
            EmailBigDataReport.reportData(1158,"{STATE:%d}",(Boolean)newValue ? 1:0);
            return true;
        } else {
            LogUtils.debug(LOG_TAG, "onPreferenceChange->else do nothing");
            return false;
        }
    }

    /**
     * Stores the position of the chosen value among the entry values (the third value gives 2),
     * refreshes the summary from the stored number, flags the preference as changed and reports
     * that same position.
     */
    private boolean onSnippetLinesChange(final Object newValue) {
        int index = mSnippetLines.findIndexOfValue((String) newValue);
        mPreferences.setSnippetLines(index);
        reloadDynamicSummariesForSinppetLines();
        mSnippetLines.setPreferenceChanged(true);
        EmailBigDataReport.reportData(1020,
            "{OPTION:%d}", index);
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        // Without an activity nothing can be started, so the click is left unhandled and the
        // changed flag stays as it was.
        if (getActivity() == null) {
            return false;
        }
        // Every click counts as a change, including account entries and unknown keys.
        mSettingsChanged = true;
        String key = preference.getKey();
        if ("email_notification".equals(key)) {
            // Opens the system notification-channel settings for this package, passing the package
            // name under two extras.
            Intent intent = new Intent(
                    "huawei.intent.action.NOTIFICATIONALLCHANNELSETTINGS");
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.notificationmanager.ui.NotificationAllChannelSettingsActivity");
            intent.putExtra("packageName", getActivity().getPackageName());
            intent.putExtra("from_package", getActivity().getPackageName());
            Utils.safeStartActivity(getActivity(), intent);
            EmailBigDataReport.reportWithoutData(1125);
        } else if ("email_hotline".equals(key)) {
            // call the hotline phone number
            final Intent intent = new Intent(
                    Intent.ACTION_DIAL, Uri.parse("tel:" + mHotLineNumber));
            // NEW_TASK starts the dialer in its own task; ACTION_DIAL only fills in the number, so
            // no call is placed without the user.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.safeStartActivity(getActivity(), intent);
        } else if ("email_personal_info".equals(key)) {
            Intent intent = new Intent(HwUtils.getAppContext(), PersonalInfoCollectedActivity.class);
            Utils.safeStartActivity(getActivity(), intent);
        } else {
            LogUtils.debug(LOG_TAG, "onPreferenceTreeClick unknown");
        }
        // Every key ends in the superclass handler, including the three handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Runs while the switch still shows its old state. If it was on, the user is turning it off:
     * the dialog is shown unless it is missing or already added, and false keeps the switch on
     * until onPostConfirmCallback clears it. If it was off, the change is reported and accepted.
     */
    private boolean getDisplayPictureOption() {
        if (mAutoDisplayPictures.isChecked()) {
            if (mDisplayPicConfirmDialog == null || mDisplayPicConfirmDialog.isAdded()) {
                return false;
            }
            HwUtils.showFragment(getActivity().getFragmentManager(), mDisplayPicConfirmDialog,
                    "DisplayPicConfirmDialog");
            return false;
        }
        EmailBigDataReport.reportData(1023,
            "{STATE:%d}",1);
        return true;
    }
     /**
     * Load the settings from mPreferences.
     */
    private void loadSettings() {
        // Fetched again on each load; every binding below reads from it.
        mPreferences = Preferences.getPreferences(getActivity());
        loadAccounts();

        // Looked up before the removals below, which take items out of this category; if it is not
        // found, the value from an earlier load stays.
        final Preference prefSettingDefault = findPreference("setting_default");
        if (prefSettingDefault != null && prefSettingDefault instanceof PreferenceCategory) {
            mSettingDefault = (PreferenceCategory) prefSettingDefault;
        }

        // Load the ask before delete setting
        mAskBeforeDelete = (SwitchPreference) findPreference("ask_before_delete");
        // Null checks matter because items removed on an earlier resume are no longer found.
        if (mAskBeforeDelete != null) {
            mAskBeforeDelete.setOnPreferenceChangeListener(this);
            mAskBeforeDelete.setChecked(mPreferences.isAskBeforeDelete());
        }

        // Load the snippet length
        mSnippetLines = (SnippetLinesListPreference) findPreference("snippet_lines");
        if (mSnippetLines != null) {
            if (Utils.isBigFontScale()) {
                mSnippetLines.setLayoutResource(
                        R.layout.custom_preference_arrow_layout_large_font);
            }
            updateSnippetLinesSummary();
            // Entries come from the computed summaries rather than from XML, so the plural wording
            // follows current resources.
            mSnippetLines.setEntries(mSnippetLinesSummaries);
            final int snippetLines = mPreferences.getSnippetLines();
            int index = mSnippetLines.findIndexOfValue(String.valueOf(snippetLines));
            // When the stored number matches no entry value, findIndexOfValue gives -1 and the
            // second entry, index 1, is selected instead.
            if (index < 0 || index >= mSnippetLines.getEntryValues().length) {
                index = 1;
            }
            mSnippetLines.setValueIndex(index);
            mSnippetLines.setOnPreferenceChangeListener(this);
            reloadDynamicSummariesForSinppetLines();
        }
        final ListPreference prefEmailDisplayType = (ListPreference) findPreference("email_display_type");

        // Load display type preference.
        if (null != hwCustGeneralPreferences && hwCustGeneralPreferences.isListDisplayTypeEnabled()) {
            hwCustGeneralPreferences.initDisplayTypePreference(getPreferenceScreen(), prefEmailDisplayType);
        } else if (null != prefEmailDisplayType) {
            if (null != mSettingDefault) {
                mSettingDefault.removePreference(prefEmailDisplayType);
            }
        }

        // Load the conversation aggregation switch setting
        mConversationAggregation = (SwitchPreference) findPreference("threadtopic_aggregation");
        if (mConversationAggregation != null) {
            if (Utils.isBigFontScale()) {
                mConversationAggregation.setLayoutResource(
                        R.layout.custom_signature_preference_layout_large_font);
            }
            mConversationAggregation.setOnPreferenceChangeListener(this);
            mConversationAggregation.setChecked(mPreferences.isAggregationOn());

            // In chat mode the aggregation switch is removed and the field nulled, but only when
            // the default category is known.
            if (Preferences.getPreferences(HwUtils.getAppContext()).isChatMode()) {
                if (mSettingDefault != null) {
                    mSettingDefault.removePreference(mConversationAggregation);
                    mConversationAggregation = null;
                }
            }
        }

        // Load the "auto display pictures" setting
        final SharedPreferences sharedPreferences = HwUtils.getAppContext().getSharedPreferences(
                "AndroidMail.Main",
                android.content.Context.MODE_PRIVATE);
        // The same preference file is opened directly above so the listener can write the
        // user-selection flag into it.
        mAutoDisplayPictures = (SwitchPreference) findPreference("display_pictures");
            if (mAutoDisplayPictures != null) {
                if (Utils.isBigFontScale()) {
                    mAutoDisplayPictures.setLayoutResource(
                            R.layout.custom_signature_preference_layout_large_font);
                }
                mAutoDisplayPictures.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {

                            @Override
                            public boolean onPreferenceChange(final Preference preference,
                                    final Object newValue) {
                                // Records that the user touched this setting before deciding
                                // whether to accept the change.
                                HwCustUtility.getInstance().setUserSelectFlag(sharedPreferences);
                                return getDisplayPictureOption();
                            }
                        });
                mAutoDisplayPictures.setChecked(mPreferences.getDisplayPictures());

                // With tablet UI on the Wi-Fi-only build the switch is removed and the field
                // nulled.
                if (mSettingDefault != null &&
                        Utils.useTabletUI(getActivity().getResources()) &&
                        Utils.isWifiOnlyVersionForPad(getActivity())) {
                    mSettingDefault.removePreference(mAutoDisplayPictures);
                    mAutoDisplayPictures = null;
                }
            }
        // When both the switch and the default category are found, the overview-mode switch is
        // removed, so it never shows on this screen.
        mOverviewMode = (SwitchPreference) findPreference("conversation_overview_mode");
        if (mOverviewMode != null) {
            if (mSettingDefault != null) {
                mSettingDefault.removePreference(mOverviewMode);
            }
        }
        mBccSelfPreference = (SwitchPreference) findPreference("bcc_self");
        if (mBccSelfPreference != null) {
            mBccSelfPreference.setOnPreferenceChangeListener(this);
            mBccSelfPreference.setChecked(mPreferences.isAlwaysBccSelf());
        }
    }

    /**
     * Clears the options menu unless the customization asks to keep it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (HwCustUtility.getInstance().isClearMenu(getResources())) {
            return;
        }
        menu.clear();
    }

    @Override
    public void onPostConfirmCallback() {
        // The dialog's confirmation is what finally turns the switch off; setChecked also stores
        // false through the preference manager.
        mAutoDisplayPictures.setChecked(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug(LOG_TAG, "onDestroy");
    }

    /**
     * Reload all of the settings for {@link SnippetLinesListPreference}.
     */
    private void reloadDynamicSummariesForSinppetLines() {
        // Can be reached before the snippet preference is found, so a null preference only logs
        // and leaves the summary untouched.
        if (null == mSnippetLines) {
            LogUtils.error(LOG_TAG, "reloadDynamicSummariesForSinppetLines->"
                    + "mSnippetLines is null.");
            return;
        }
        final int snippetLines = mPreferences.getSnippetLines();
        LogUtils.debug(LOG_TAG, "reloadDynamicSummariesForSinppetLines->"
                + "getSnippetLines = %d", snippetLines);
        // Builds the summaries if loadSettings or restoreStates have not done so yet.
        if (mSnippetLinesSummaries == null) {
            updateSnippetLinesSummary();
        }
        int index = mSnippetLines.findIndexOfValue(String.valueOf(snippetLines));
        CharSequence summaryText = "";
        // A stored number with no matching entry leaves an empty summary instead of indexing out
        // of range.
        if (index >= 0 && index < mSnippetLinesSummaries.length) {
            summaryText = mSnippetLinesSummaries[index];
        }
        mSnippetLines.setSummary(summaryText);
    }

    /**
     * On recreation only the entries built in code are applied again: the snippet entries and,
     * with the customization enabled, the display-type entries.
     */
    private void restoreStates(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        mSnippetLines = (SnippetLinesListPreference) findPreference("snippet_lines");
        if (mSnippetLines != null) {
            updateSnippetLinesSummary();
            mSnippetLines.setEntries(mSnippetLinesSummaries);
        }

        if (null != hwCustGeneralPreferences && hwCustGeneralPreferences.isListDisplayTypeEnabled()) {
            ListPreference perfDisplayType = (ListPreference) findPreference("email_display_type");
            hwCustGeneralPreferences.setDisplayTypePreferenceEntries(perfDisplayType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPanelPaddingController != null) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Starts from the summary array, then replaces each entry from index 1 on with the plural
     * string for its line count, so index 0 keeps its array text. For a value of 3,
     * getQuantityString picks the form for 3 and inserts 3. The summary array must be at least as
     * long as the value array.
     */
    private void updateSnippetLinesSummary() {
        mSnippetLinesSummaries = getActivity().getResources().getTextArray(
                R.array.general_preference_snippet_lines_summary_entries);
        //update the summary to correct the plurals
        int[] lines = getActivity().getResources().getIntArray(
                R.array.general_preference_snippet_lines_values);
        for (int i = 1; i < lines.length; i++) {
            mSnippetLinesSummaries[i] = getResources().getQuantityString(
                    R.plurals.general_preference_snippet_lines, lines[i], lines[i]);
        }
    }

    /** One entry per account, opening that account's settings. */
    private void loadAccounts() {
        // Cleared before filling so repeated resumes don't duplicate entries; a missing category
        // means nothing is listed.
        final PreferenceCategory accounts = (PreferenceCategory) findPreference("setting_accounts");
        if (accounts == null) {
            return;
        }
        accounts.removeAll();
        // Columns are read by position: 0 id, 1 display name, 2 address. The try-with-resources
        // closes the cursor, and a null cursor leaves the category empty.
        try (Cursor c = getActivity().getContentResolver().query(Account.CONTENT_URI,
                new String[] {"_id", "displayName", "emailAddress"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Preference account = new Preference(getActivity());
                account.setTitle(c.getString(1));
                account.setSummary(c.getString(2));
                // Each entry carries an intent for that account's detail screen;
                // onPreferenceTreeClick has no branch for these keys.
                account.setIntent(AccountSettingsDetailsActivity.createIntent(getActivity(), c.getLong(0)));
                accounts.addPreference(account);
            }
        }
    }

    private void loadPrivacySetting() {
        mHotLineNumber = getString(R.string.customer_service_hotline);
        // Outside the China region the whole privacy category is removed from the root; inside it,
        // the hotline entries are set up.
        if (!TranslationUtils.isChinaRegion()) {
            PreferenceScreen root = getPreferenceScreen();
            Preference pref = findPreference("setting_privacy");
            if (root != null && pref != null && pref instanceof PreferenceCategory) {
                root.removePreference(pref);
            }
        } else {
            initHotLinePreference();
        }
    }

    private void initHotLinePreference() {
        Preference prefHotline = findPreference("email_hotline");
        Preference prefHotlineUnavailable = findPreference("email_hotline_disable");
        if (null != prefHotline) {
            prefHotline.setSummary(mHotLineNumber);
        }
        if (null != prefHotlineUnavailable) {
            prefHotlineUnavailable.setSummary(mHotLineNumber);
        }

        Preference pref = findPreference("setting_privacy");
        if (pref != null && pref instanceof PreferenceCategory) {
            PreferenceCategory cateGory = (PreferenceCategory) pref;
            // Voice-capable devices keep the dialable hotline and drop the disabled one; other
            // devices keep only the disabled entry, which still shows the number.
            if (HwUtils.isVoiceCapable(HwUtils.getAppContext())) {
                cateGory.removePreference(prefHotlineUnavailable);
            } else {
                cateGory.removePreference(prefHotline);
            }
        }
    }
}
