/*
 * Starts each settings screen with the intent the app itself would send, drives it through rows,
 * dialogs and menu items, and checks what is shown or what reaches the provider and the app
 * preferences. Rows are clicked through the preference list view rather than through the
 * Preference objects, so the list's own click handling runs. The helpers start, clickRow, row and
 * enter settle the main looper after acting. Accounts, inboxes and messages come from
 * MainScreenTestSupport. After every test, tearDown clears two static singletons, so the next test
 * builds them again on its own files.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.tapSetupItem;
import static com.huawei.work.email.MainScreenTestSupport.unlabelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.eas.AccountSettingOutOfOfficeActivity;
import com.android.email.activity.setup.AccountServerSettingsActivity;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.activity.setup.Pop3ServerSyncSettings;
import com.huawei.email.activity.setup.SyncScheduleActivity;
import com.huawei.mail.ui.EditFormActivity;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.AccountSettingsDetailsActivity;
import com.android.email.activity.setup.AccountSettingsEditQuickResponsesActivity;
import com.android.email.activity.setup.SecureSettingsActivity;
import com.android.emailcommon.provider.QuickResponse;
import com.huawei.email.activity.AccountSettingsSignature;
import com.android.email.provider.EmailProvider;
import com.android.email.service.HwCustAttachmentServiceUtilsImpl;
import com.android.emailcommon.Device;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.FolderListManagerActivity;
import com.huawei.aitranslation.EmailPrivacyStatementActivity;
import com.huawei.aitranslation.PrivacyStatementActivity;
import com.huawei.aitranslation.TranslatePrivacyStatementActivity;
import com.huawei.aitranslation.TranslateSettingsActivity;
import com.huawei.mail.ui.EditFormAccountActivity;
import com.huawei.mail.ui.EditFormFolderActivity;
import com.huawei.mail.ui.FilesActivity;
import com.android.exchange.activity.SettingsRedirector;
import com.huawei.email.R;
import com.huawei.email.activity.PersonalInfoCollectedActivity;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screens, each started as the app starts it: the general settings from the
 * settings redirector, and the screens they lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The Robolectric application, used as the context for every provider write and read and for
     * the intents built here.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // The language package set-up refuses a second start in one JVM.
        Field instance = LanguageMgr.class.getDeclaredField("sInstance");
        // setAccessible lets reflection write the field whatever access it is declared with.
        instance.setAccessible(true);
        // The null receiver addresses the static field; clearing it lets the next test create a
        // fresh language manager.
        instance.set(null, null);
        // The app's preferences are kept for the process, on the test's own files.
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible before settle is
        // called, so the caller's checks see the screen after that step.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Clicks the preference's row in the list of the fragment's screen. */
    private static void clickRow(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // The key is the failure message, so a missing preference fails here by name instead of as
        // a null pointer later.
        assertNotNull(key, preference);
        clickRow(fragment, preference);
    }

    /**
     * Scans the list for the item that is this very Preference (identity, not equals) and clicks
     * it with its position as both position and id, then settles. The title is kept only for the
     * failure message. getChildAt(i) takes child index i, which matches list position i only while
     * the list has not been scrolled.
     */
    private static void clickRow(PreferenceFragment fragment, Preference preference) {
        String key = String.valueOf(preference.getTitle());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        // Reached only when no list item is the given preference object.
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void generalSettingsFromRedirector() {
        // The privacy entries show in the China region only.
        ShadowSystemProperties.override("ro.product.locale.region", "cn");
        addInbox(mContext, addAccount(mContext));
        // The redirector's intent may carry no explicit component, so it is resolved through the
        // package manager and the resolved class is checked.
        Activity redirector = start(SettingsRedirector.class, new Intent(mContext, SettingsRedirector.class));
        Intent edit = Shadows.shadowOf(redirector).getNextStartedActivity();
        ResolveInfo target = mContext.getPackageManager().resolveActivity(edit, 0);
        assertEquals(AccountSettings.class.getName(), target.activityInfo.name);

        // A copy of the redirector's intent gets the resolved class, so AccountSettings is built
        // with the redirector's extras.
        AccountSettings settings = start(AccountSettings.class,
                new Intent(edit).setClassName(mContext, target.activityInfo.name));
        PreferenceFragment general =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        clickRow(general, "snippet_lines");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the third entry, index 2, which must be stored as a preview line count of 2.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        settle();
        assertEquals(2, Preferences.getPreferences(mContext).getSnippetLines());

        clickRow(general, "email_personal_info");
        Intent info = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(PersonalInfoCollectedActivity.class.getName(), info.getComponent().getClassName());
        Activity page = start(PersonalInfoCollectedActivity.class, info);
        // An action bar and an unfinished activity show that the info page set itself up.
        assertNotNull(page.getActionBar());
        assertFalse(page.isFinishing());
    }

    @Test
    public void showPicturesAsksFirstUntilTurnedOffThroughItsConfirmation() {
        Account account = addAccount(mContext);
        Mailbox inbox = addInbox(mContext, account);
        // A mail with a remote picture and a large inline picture not fetched yet, read on mobile data.
        EmailContent.Message mail = addMessage(mContext, account, inbox, "Ann", "ann@example.com", "Pictures", 1000L);
        EmailContent.Body body = new EmailContent.Body();
        body.mMessageKey = mail.mId;
        // One remote image and one cid: image that points to the attachment below through its
        // content id.
        body.mHtmlContent = "<p>look</p><img src=\"http://localhost/remote.png\"><img src=\"cid:big@example.com\">";
        body.save(mContext);
        EmailContent.Attachment picture = new EmailContent.Attachment();
        picture.mFileName = "big.png";
        picture.mMimeType = "image/png";
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, the large size the mail's picture is given.
        picture.mSize = 3 << 20;
        picture.mContentId = "big@example.com";
        picture.mMessageKey = mail.mId;
        picture.mAccountKey = account.mId;
        picture.save(mContext);
        android.content.ContentValues withAttachment = new android.content.ContentValues();
        // Sets the message's flagAttachment column, so it is stored as a mail with attachments.
        withAttachment.put("flagAttachment", 1);
        mail.update(mContext, withAttachment);
        // Connected mobile data: type TYPE_MOBILE, subtype 0, available, in the CONNECTED state.
        Shadows.shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED));
        AllInOneActivity main = startMainScreen();
        // Checked at first: the mail offers its pictures and fetches none.
        assertPicturesShown(main, false, picture.mId);
        // Its prompt fetches the inline one.
        assertTrue(main.findViewById(R.id.show_pictures_button).performClick());
        settle();
        // The prompt's tap must move the inline attachment into the DOWNLOADING state.
        assertEquals(UIProvider.AttachmentState.DOWNLOADING,
                EmailContent.Attachment.restoreAttachmentWithId(mContext, picture.mId).mUiState);
        withAttachment.clear();
        withAttachment.put("uiState", UIProvider.AttachmentState.NOT_SAVED);
        // The state is put back to NOT_SAVED, so the last check can only pass if showing the
        // pictures starts a fetch again.
        picture.update(mContext, withAttachment);

        AccountSettings settings = start(AccountSettings.class, new Intent(mContext, AccountSettings.class));
        PreferenceFragment general =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        // The switch starts checked, which matches the prompt the mail showed.
        assertTrue(((SwitchPreference) general.findPreference("display_pictures")).isChecked());
        clickRow(general, "display_pictures");
        // Turning the switch off asks first; the latest dialog is that confirmation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Show pictures in messages automatically?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button confirms, and the stored app preference must then read false.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(Preferences.getPreferences(mContext).getDisplayPictures());
        // Opened again, the switch shows the choice.
        settings = start(AccountSettings.class, new Intent(mContext, AccountSettings.class));
        general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        assertFalse(((SwitchPreference) general.findPreference("display_pictures")).isChecked());

        // Unchecked: the pictures show, the inline one fetched, with no prompt.
        main.onBackPressed();
        settle();
        // The main screen stayed open behind the settings; back returns from the open mail, so the
        // row can be opened again under the new setting.
        assertPicturesShown(main, true, picture.mId);
    }

    /** Opens the mail "Pictures": whether it shows its pictures or offers them instead. */
    private void assertPicturesShown(AllInOneActivity main, boolean shown, long pictureId) {
        openRow(main.getEmailModule().getController(), "Pictures");
        // The conversation view is found by its fragment tag, so the mail must already be open
        // through openRow.
        View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
        // Three facts must agree: the prompt is visible, and the web view blocks network images,
        // exactly when pictures are held back; the attachment has left NOT_SAVED exactly when they
        // are shown.
        assertEquals(!shown, conversation.findViewById(R.id.show_pictures_button).isShown());
        assertEquals(!shown, ((WebView) conversation.findViewById(R.id.webview)).getSettings().getBlockNetworkImage());
        assertEquals(shown, EmailContent.Attachment.restoreAttachmentWithId(mContext, pictureId).mUiState
                != UIProvider.AttachmentState.NOT_SAVED);
    }

    @Test
    public void emailNotificationsSwitchReachesTheAccountChannel() {
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        // The account's first notification builds its channel.
        com.android.mail.utils.NotificationUtils.MailNotificationChannel.initAccountChannel(mContext, account.mId);
        android.app.NotificationManager manager = mContext.getSystemService(android.app.NotificationManager.class);
        // Both importance reads use this same id, so both reach the one account channel.
        String channel = com.android.mail.utils.NotificationUtils.MailNotificationChannel.getChannelId(
                account.mEmailAddress, false);
        // A channel built while the account's notifications are on starts at default importance.
        assertEquals(android.app.NotificationManager.IMPORTANCE_DEFAULT,
                manager.getNotificationChannel(channel).getImportance());

        // One click on the account's notify row; the change is checked through the channel rebuild
        // that follows.
        clickRow(openAccountSettings(account), "account_notify");
        // The next mail's notification builds the channel again.
        com.android.mail.utils.NotificationUtils.MailNotificationChannel.initAccountChannel(mContext, account.mId);
        // IMPORTANCE_NONE means the rebuilt channel now keeps the account's notifications silent.
        assertEquals(android.app.NotificationManager.IMPORTANCE_NONE,
                manager.getNotificationChannel(channel).getImportance());
    }

    /** The account as the UI reads it from the provider. */
    private com.android.mail.providers.Account uiAccount(Account account) {
        // Queries the provider's uiaccount URI for this account with the UI projection and wraps
        // the first row. The cursor is closed by try-with-resources after the Account has read it.
        // It assumes the account row exists, since moveToFirst's result is not checked.
        try (Cursor c = mContext.getContentResolver().query(
                EmailProvider.uiUri("uiaccount", account.mId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            c.moveToFirst();
            return new com.android.mail.providers.Account(c);
        }
    }

    @Test
    public void screensWithToolbarOrListOpen() {
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        com.android.mail.providers.Account ui = uiAccount(account);
        // Each of the three statement pages starts online and must show its action bar, its web
        // view and no text.
        for (Class<? extends Activity> type : Arrays.asList(PrivacyStatementActivity.class,
                TranslatePrivacyStatementActivity.class, EmailPrivacyStatementActivity.class)) {
            Activity page = start(type, new Intent(mContext, type));
            assertNotNull(type.getName(), page.getActionBar());
            // While the page loads, its web view shows and the network error does not.
            WebView web = page.findViewById(R.id.map_webview);
            assertTrue(type.getName(), web.isShown());
            assertEquals(type.getName(), "", shownTexts(page.getWindow().getDecorView()));
            String url = Shadows.shadowOf(web).getLastLoadedUrl();
            // The URL must start with a localhost path ending in _prefix, such as
            // translate_privacy_url_prefix, followed by the country query.
            assertTrue(url, url.matches("http://localhost/\\w+_prefix\\?country=CN&.*"));
        }
        TranslateSettingsActivity translate =
                start(TranslateSettingsActivity.class, new Intent(mContext, TranslateSettingsActivity.class));
        // Turning translation off and on again asks first; its privacy statement is a link to
        // the statement.
        ListView rows = translate.findViewById(android.R.id.list);
        Preference translateSwitch = translate.findPreference("translate_switch");
        // Two taps on the switch row, off and then on; getLatestDialog afterwards returns the
        // dialog from the last tap.
        for (int tap = 0; tap < 2; tap++) {
            // Matches the row by identity with the Preference, as clickRow does, but keeps
            // scanning and settles once per tap.
            for (int i = 0; i < rows.getCount(); i++) {
                if (rows.getItemAtPosition(i) == translateSwitch) {
                    rows.performItemClick(rows.getChildAt(i), i, i);
                }
            }
            settle();
        }
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.translate_dialog_content_2);
        Spanned message = (Spanned) notice.getText();
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        // Exactly one link is allowed, and its spanned text must read privacy statement.
        assertEquals(message.toString(), 1, links.length);
        assertEquals("privacy statement", message.subSequence(
                message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());
        // Clicking the span on its text view must start the translate privacy page from the
        // settings activity.
        links[0].onClick(notice);
        assertEquals(TranslatePrivacyStatementActivity.class.getName(),
                Shadows.shadowOf(translate).getNextStartedActivity().getComponent().getClassName());

        // With manager_mode set, the icon2 action must start disabled and the hint text must be
        // shown.
        FolderListManagerActivity folders = start(FolderListManagerActivity.class,
                new Intent(mContext, FolderListManagerActivity.class).putExtra("selected_account", ui)
                        .putExtra("manager_mode", true));
        assertFalse(folders.findViewById(android.R.id.icon2).isEnabled());
        String folderTexts = shownTexts(folders.getWindow().getDecorView());
        assertTrue(folderTexts, folderTexts.contains("[Select the folders that the folder list shows.]"));

        FilesActivity files = start(FilesActivity.class,
                new Intent(mContext, FilesActivity.class).putExtra("extra_enter_from_compose", true));
        // Reporting one selected file must bring up the icon2 action.
        files.updateSelectedCount(1);
        assertTrue(files.findViewById(android.R.id.icon2).isShown());

        // The mail card's configure screen, as the card host starts it.
        EditFormActivity configure = start(EditFormActivity.class, new Intent("configureFa")
                .setClass(mContext, EditFormActivity.class)
                .putExtra("configureFormId", 7L).putExtra("configureFormFolderType", Mailbox.TYPE_INBOX));
        String configureTexts = shownTexts(configure.getWindow().getDecorView());
        assertTrue(configureTexts, configureTexts.contains("[Choose the mail that the card shows][Select an account]"));
        // Tapping the account selection launches the account picker, whose intent is reused below.
        configure.findViewById(R.id.edit_select_account).performClick();
        Intent form = Shadows.shadowOf(configure).getNextStartedActivity();
        assertEquals(EditFormAccountActivity.class.getName(), form.getComponent().getClassName());
        EditFormAccountActivity pickAccount = start(EditFormAccountActivity.class, form);
        assertNotNull(pickAccount.getActionBar());
        // The folder picker is built from a copy of that intent plus the UI account, as if that
        // account had been picked.
        EditFormFolderActivity pickFolder = start(EditFormFolderActivity.class,
                new Intent(form).setClass(mContext, EditFormFolderActivity.class)
                        .putExtra("extraSelectedAccount", ui));
        // The picker's title is the chosen account's display name.
        assertEquals(account.mDisplayName, pickFolder.getActionBar().getTitle());
        // An empty list means the helper found no unlabelled view on the picker.
        assertEquals(Collections.emptyList(), unlabelled(pickFolder.getWindow().getDecorView()));
        assertTrue(shownTexts(pickFolder.getWindow().getDecorView()).contains("[OK]"));
    }

    /** In browse mode a tap on a row picks that row's folder, while a parent above it is collapsed. */
    @Test
    public void folderManagerTapPicksTheTappedFolder() {
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        // parent holds the id of the box saved in the previous pass, so B is saved with A's id.
        long parent = 0;
        for (String name : new String[] {"A", "B", "C"}) {
            Mailbox box = new Mailbox();
            box.mDisplayName = name;
            box.mServerId = name;
            box.mAccountKey = account.mId;
            box.mType = Mailbox.TYPE_MAIL;
            // B is A's child; A starts collapsed.
            box.mParentKey = name.equals("B") ? parent : Mailbox.NO_MAILBOX;
            // Only A carries FLAG_HAS_CHILDREN, which gives it an expandable row that starts
            // collapsed.
            box.mFlags = name.equals("A") ? Mailbox.FLAG_HAS_CHILDREN : 0;
            box.save(mContext);
            // save assigns mId, which the next pass uses as the parent.
            parent = box.mId;
        }
        FolderListManagerActivity folders = start(FolderListManagerActivity.class,
                new Intent(mContext, FolderListManagerActivity.class).putExtra("selected_account", uiAccount(account)));
        ListView list = folders.findViewById(R.id.folder_list);
        // Three rows: the inbox, A and C; B stays hidden under the collapsed A.
        assertEquals(3, list.getCount());
        // getView builds row 2 afresh and its click picks that row's folder; with B hidden,
        // position 2 is C, not B.
        list.getAdapter().getView(2, null, list).performClick();
        com.android.mail.providers.Folder picked =
                Shadows.shadowOf(folders).getResultIntent().getParcelableExtra("selected_folder");
        assertEquals("C", picked.name);
    }

    /** A folder unchecked in edit mode, then cancelled with back, stays visible after a later edit's save. */
    @Test
    public void folderManagerSavesNoCancelledChange() {
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        Mailbox box = new Mailbox();
        box.mDisplayName = "A";
        box.mServerId = "A";
        box.mAccountKey = account.mId;
        box.mType = Mailbox.TYPE_MAIL;
        box.mParentKey = Mailbox.NO_MAILBOX;
        box.save(mContext);
        FolderListManagerActivity folders = start(FolderListManagerActivity.class,
                new Intent(mContext, FolderListManagerActivity.class).putExtra("selected_account", uiAccount(account)));
        ListView list = folders.findViewById(R.id.folder_list);
        // First edit: the menu item enters edit mode, row 1 (A, after the inbox) is unchecked, and
        // back cancels the edit.
        Shadows.shadowOf(folders).clickMenuItem(R.id.edit_folder_list);
        list.getAdapter().getView(1, null, list).performClick();
        folders.onBackPressed();
        Shadows.shadowOf(folders).clickMenuItem(R.id.edit_folder_list);
        // The second edit is saved unchanged through icon2; performClick returns true only if a
        // click listener ran.
        assertTrue(folders.findViewById(android.R.id.icon2).performClick());
        settle();
        // mVisible still at 1 shows that the cancelled uncheck was never written.
        assertEquals(1, Mailbox.restoreMailboxWithId(mContext, box.mId).mVisible);
    }

    /** Types the text into the open dialog of an EditTextPreference and taps OK. */
    private static void enter(PreferenceFragment fragment, String key, String text) {
        clickRow(fragment, key);
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens the account's settings from its entry in the general settings. */
    private PreferenceFragment openAccountSettings(Account account) {
        AccountSettings settings = start(AccountSettings.class, new Intent(mContext, AccountSettings.class));
        PreferenceFragment general =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        // The first entry under setting_accounts must be this account; these tests add one
        // account, so its summary is the address.
        PreferenceCategory accounts = (PreferenceCategory) general.findPreference("setting_accounts");
        assertEquals(account.mEmailAddress, accounts.getPreference(0).getSummary());
        // Clicked through the Preference object, since the account entries are found by position,
        // not by key.
        clickRow(general, accounts.getPreference(0));
        Intent details = Shadows.shadowOf(settings).getNextStartedActivity();
        Activity activity = start(AccountSettingsDetailsActivity.class, details);
        // The details screen holds its preferences in the content container, not in
        // settings_container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The settings list's row titled so, scrolled into view as a user would. */
    private static View row(PreferenceFragment fragment, String title) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                // setSelection scrolls the row into view and settle lays it out. The child index
                // is the position minus the first visible position, e.g. position 12 with 9 first
                // visible is child 3.
                list.setSelection(i);
                settle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void settingsRowsReadAtBothFontScales() {
        // The device offers the choice of the mail download size.
        Settings.System.putString(mContext.getContentResolver(), "em_download_syncsize", "true");
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        // Large text first, then normal; every pass starts the screens again, so they are laid out
        // at the current scale.
        for (float scale : new float[] {1.75f, 1f}) {
            RuntimeEnvironment.setFontScale(scale);
            AccountSettings settings = start(AccountSettings.class, new Intent(mContext, AccountSettings.class));
            PreferenceFragment general =
                    (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
            // Only the title is pinned; the row must also show a summary after it.
            String preview = shownTexts(row(general, "Preview lines"));
            assertTrue(preview, preview.startsWith("[Preview lines]["));
            // The Group by subject row shows its title and no summary.
            assertEquals("[Group by subject]", shownTexts(row(general, "Group by subject")));
            assertTrue(findView(row(general, "Ask before showing pictures"), Switch.class).isShown());

            PreferenceFragment fragment = openAccountSettings(account);
            assertEquals("[Mail download size][Up to 20 KB]", shownTexts(row(fragment, "Mail download size")));
            View smime = row(fragment, "Encrypted mail");
            assertEquals("[Encrypted mail][Sign and encrypt outgoing mail]", shownTexts(smime));
            assertTrue(findView(smime, ImageView.class).isShown());
            ListView rows = fragment.getView().findViewById(android.R.id.list);
            // Clicked at its real position, so the details activity starts the secure settings,
            // read back from its started intents.
            rows.performItemClick(smime, rows.getPositionForView(smime), 0);
            settle();
            Activity security = start(SecureSettingsActivity.class,
                    Shadows.shadowOf(fragment.getActivity()).getNextStartedActivity());
            PreferenceFragment securityList =
                    (PreferenceFragment) security.getFragmentManager().findFragmentById(R.id.settings_container);
            assertTrue(shownTexts(row(securityList, "Signing certificate")).startsWith("[Signing certificate]"));
            assertTrue(shownTexts(row(securityList, "Encryption algorithm")).startsWith("[Encryption algorithm]["));
            View forced = row(securityList, "Send encrypted mails only");
            assertEquals("[Send encrypted mails only]", shownTexts(forced));
            assertTrue(findView(forced, Switch.class).isShown());
        }
    }

    @Test
    public void attachmentLimitRowReadsThePickedLimit() throws Exception {
        // A device that limits the attachments downloaded by themselves: the app reads
        // ro.config.limit_att_download once, into a constant.
        Field limited = HwCustAttachmentServiceUtilsImpl.class.getField("IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD");
        // Reading the field first loads and initialises the class, so its static initialiser
        // cannot overwrite the value written next.
        limited.get(null);
        sun.misc.Unsafe unsafe = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
        // A constant field cannot be set through Field.set, so the value is written straight into
        // its static storage at its base and offset.
        unsafe.putBoolean(unsafe.staticFieldBase(limited), unsafe.staticFieldOffset(limited), true);
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        PreferenceFragment fragment = openAccountSettings(account);
        // The background attachments row is clicked before the limit row is read.
        clickRow(fragment, "account_background_attachments");
        assertEquals("[Attachment download limit][Up to 50 MB]", shownTexts(row(fragment, "Attachment download limit")));
        clickRow(fragment, "att_download_limit");
        // The limit list is a ListFragment that took the content container in place of the
        // details.
        ListView limits = ((android.app.ListFragment) fragment.getFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        limits.performItemClick(limits.getChildAt(1), 1, 1);
        settle();
        assertEquals("[Attachment download limit][Up to 5 MB]", shownTexts(row(fragment, "Attachment download limit")));
        // Puts the constant back to false for the later tests in the same JVM.
        unsafe.putBoolean(unsafe.staticFieldBase(limited), unsafe.staticFieldOffset(limited), false);
    }

    @Test
    public void accountSettingsSaveToProvider() {
        Account account = addAccount(mContext);
        addInbox(mContext, account);
        PreferenceFragment fragment = openAccountSettings(account);

        enter(fragment, "account_name", "Ann Other");
        // A blank name is refused with a toast, and the earlier name must remain, as the read-back
        // below checks.
        enter(fragment, "account_name", " ");
        assertEquals(mContext.getString(R.string.account_settings_name_empty), ShadowToast.getTextOfLatestToast());
        clickRow(fragment, "account_sync_window");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The sync window entry at index 2 must be stored as a lookback of 3.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        settle();

        // Read back from the provider, so these checks see what was saved and not the screen's
        // copy.
        Account saved = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals("Ann Other", saved.mSenderName);
        assertEquals(3, saved.getSyncLookback());
    }

    @Test
    public void accountSubScreensOpen() {
        Account account = addAccount(mContext);
        android.content.ContentValues signatureValue = new android.content.ContentValues();
        signatureValue.put("signature", "Best, Ann");
        // The signature is written to the provider before the screens open, so the editor has it
        // to load.
        account.update(mContext, signatureValue);
        addInbox(mContext, account);
        PreferenceFragment fragment = openAccountSettings(account);
        Activity details = fragment.getActivity();

        clickRow(fragment, "account_signature");
        // The signature editor is started for a result, so its intent comes from the pending
        // for-result start.
        Activity signature = start(AccountSettingsSignature.class,
                Shadows.shadowOf(details).getNextStartedActivityForResult().intent);
        assertFalse(signature.findViewById(android.R.id.icon2).isEnabled());
        // Its editor shows the signature inside the editor's page, headed by its scripts.
        String page = Shadows.shadowOf((WebView) signature.findViewById(R.id.signature_content))
                .getLastLoadDataWithBaseURL().data;
        // The page is checked as the raw HTML passed to loadDataWithBaseURL.
        assertTrue(page, page.contains("Best, Ann</div></body>") && page.contains("HtmlEditor.js"));

        clickRow(fragment, "account_server_settings");
        Activity server = start(AccountServerSettingsActivity.class,
                Shadows.shadowOf(details).getNextStartedActivity());
        assertFalse(server.isFinishing());
        assertEquals(Collections.emptyList(), unlabelled(server.getWindow().getDecorView()));
        assertTrue(server.findViewById(R.id.imap_path_prefix).isShown());
        // Besides the order, this requires the outgoing server to be shown for this account.
        assertIncomingFirst(server.getWindow().getDecorView());
        // The 'Sync deletions' row is POP3's only.
        assertFalse(server.findViewById(R.id.custom_common_sync_setting_preference).isShown());

        clickRow(fragment, "account_check_frequency");
        Activity schedule = start(SyncScheduleActivity.class,
                Shadows.shadowOf(details).getNextStartedActivityForResult().intent);
        String scheduleTexts = shownTexts(schedule.getWindow().getDecorView());
        assertTrue(scheduleTexts, scheduleTexts.startsWith("[Sync schedule]"));
        assertTrue(scheduleTexts, scheduleTexts.contains("[Peak-time sync]"));
        assertEquals(Collections.emptyList(), unlabelled(schedule.getWindow().getDecorView()));

        clickRow(fragment, "account_quick_responses");
        Activity responses = start(AccountSettingsEditQuickResponsesActivity.class,
                Shadows.shadowOf(details).getNextStartedActivity());
        String responsesTexts = shownTexts(responses.getWindow().getDecorView());
        assertTrue(responsesTexts, responsesTexts.contains("[No quick responses][Add a quick response]"));
        // The add button opens a dialog whose view is the EditText that the shadow returns.
        responses.findViewById(R.id.add_responses).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) Shadows.shadowOf(dialog).getView();
        text.setText("On my way");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The saved response is looked up by this account's key, so only a response stored for
        // this account matches.
        try (Cursor c = mContext.getContentResolver().query(QuickResponse.CONTENT_URI,
                new String[] {"quickResponse"}, "accountKey=?", new String[] {Long.toString(account.mId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("On my way", c.getString(0));
        }
    }

    @Test
    public void exchangeAccountReachesOutOfOfficeAndSecurity() throws Exception {
        Account account = addAccount(mContext);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        // The receive side is switched to eas with SSL, so the settings screens treat the account
        // as Exchange.
        recv.mProtocol = "eas";
        recv.mFlags = HostAuth.FLAG_SSL;
        recv.update(mContext, recv.toContentValues());
        addInbox(mContext, account);
        PreferenceFragment fragment = openAccountSettings(account);
        Activity details = fragment.getActivity();

        // Its server settings, in large and normal text: no IMAP path prefix, no outgoing server;
        // the device id under its label.
        for (float scale : new float[] {1.75f, 1f}) {
            RuntimeEnvironment.setFontScale(scale);
            clickRow(fragment, "account_server_settings");
            Activity server = start(AccountServerSettingsActivity.class,
                    Shadows.shadowOf(details).getNextStartedActivity());
            assertFalse(server.findViewById(R.id.imap_path_prefix).isShown());
            assertFalse(server.findViewById(R.id.account_outgoing_server).isShown());
            String serverTexts = shownTexts(server.getWindow().getDecorView());
            // The device id is read through the same call the screen uses, so the shown value must
            // match exactly.
            assertTrue(serverTexts, serverTexts.contains("[Device ID][" + Device.getDeviceId(mContext) + "]"));
        }

        clickRow(fragment, "account_out_of_office");
        Intent outOfOffice = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(AccountSettingOutOfOfficeActivity.class.getName(), outOfOffice.getComponent().getClassName());
        // The out-of-office intent carries the account as a parcel, compared by id.
        assertEquals(account.mId, ((Account) outOfOffice.getParcelableExtra("account")).mId);
        Activity oof = start(AccountSettingOutOfOfficeActivity.class, outOfOffice);
        // The latest dialog is the notice that the out-of-office screen opens on start.
        String notice = shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(notice, notice.contains("[Notice][Automatic replies are kept on the Exchange server."));
        assertTrue(notice, notice.contains("[Don't show again]"));
        String oofTexts = shownTexts(oof.getWindow().getDecorView());
        assertTrue(oofTexts, oofTexts.contains("[Automatic replies]"));
        assertTrue(oofTexts, oofTexts.contains("[Start time]"));
        assertTrue(oofTexts, oofTexts.contains("[End time]"));
        assertTrue(oofTexts, oofTexts.contains("[Reply message]"));
        assertTrue(oofTexts, oofTexts.contains("[Cancel][Save]"));
        assertEquals(Collections.emptyList(), unlabelled(oof.getWindow().getDecorView()));

        PreferenceCategory advanced = (PreferenceCategory) fragment.findPreference("account_advanced");
        Preference smime = null;
        for (int i = 0; i < advanced.getPreferenceCount(); i++) {
            // The encryption row is found by its title under account_advanced; smime stays null if
            // no title matches.
            if (mContext.getString(R.string.encrypt_eamil).equals(String.valueOf(advanced.getPreference(i).getTitle()))) {
                smime = advanced.getPreference(i);
            }
        }
        clickRow(fragment, smime);
        Intent security = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(SecureSettingsActivity.class.getName(), security.getComponent().getClassName());
        // Here the account id travels as a long extra, not as the parcel used for out of office.
        assertEquals(account.mId, security.getLongExtra("account", -1L));
        // The S/MIME screen's sections each name what they hold.
        PreferenceFragment smimeScreen = (PreferenceFragment) start(SecureSettingsActivity.class, security)
                .getFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("Encryption", smimeScreen.findPreference("smime_encrypt").getTitle());
        assertEquals("FORCED ENCRYPTION", smimeScreen.findPreference("smime_force_enc").getTitle());
    }

    /** The screen reads the incoming server first, the outgoing server, port and sign-in after it. */
    private static void assertIncomingFirst(View screen) {
        assertTrue(screen.findViewById(R.id.account_outgoing_server).isShown());
        List<Integer> order = new ArrayList<>();
        readingOrder(screen, order);
        // indexOf gives each id's first place in the walk, so a smaller index means the reader
        // meets it earlier.
        assertTrue(order.indexOf(R.id.account_incoming_port) < order.indexOf(R.id.account_outgoing_server));
    }

    /** The ids of the views under v, in the order a reader meets them. */
    private static void readingOrder(View v, List<Integer> order) {
        // A pre-order walk: the parent first, then each child in turn, recursively. Views without
        // an id add View.NO_ID.
        order.add(v.getId());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                readingOrder(((ViewGroup) v).getChildAt(i), order);
            }
        }
    }

    @Test
    public void setupImapManualScreenReadsIncomingFirst() {
        AccountSetupFinal wizard = start(AccountSetupFinal.class, new Intent(mContext, AccountSetupFinal.class));
        ((TextView) wizard.findViewById(R.id.account_email)).setText("me@example.com");
        ((TextView) wizard.findViewById(R.id.account_password)).setText("secret");
        // With an address and a password entered, manual set-up opens the server screen in the
        // wizard's content fragment.
        wizard.findViewById(R.id.manual_setup).performClick();
        settle();
        assertIncomingFirst(wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content").getView());
    }

    @Test
    public void setupExchangeManualScreenShowsNoPathPrefix() throws Exception {
        AccountSetupFinal wizard = start(AccountSetupFinal.class, new Intent(mContext, AccountSetupFinal.class));
        // Picking Exchange first changes which manual screen follows.
        tapSetupItem(wizard, "Exchange");
        settle();
        ((TextView) wizard.findViewById(R.id.account_user)).setText("me@example.com");
        ((TextView) wizard.findViewById(R.id.account_password)).setText("secret");
        wizard.findViewById(R.id.manual_setup).performClick();
        settle();
        View manual = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content").getView();
        assertFalse(manual.findViewById(R.id.imap_path_prefix).isShown());
        assertFalse(manual.findViewById(R.id.account_outgoing_server).isShown());
        String shown = shownTexts(manual);
        assertTrue(shown, shown.contains("[Device ID][" + Device.getDeviceId(mContext) + "]"));
    }

    @Test
    public void pop3DeleteChoicesReadInWords() {
        Account account = addAccount(mContext);
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, account.mHostAuthKeyRecv);
        // With the pop3 protocol, the server settings show the Sync deletions row and the account
        // offers the pop3 delete choices.
        recv.mProtocol = "pop3";
        recv.update(mContext, recv.toContentValues());
        addInbox(mContext, account);
        PreferenceFragment fragment = openAccountSettings(account);
        // Its server settings offer the 'Sync deletions' row too.
        clickRow(fragment, "account_server_settings");
        Activity server = start(AccountServerSettingsActivity.class,
                Shadows.shadowOf(fragment.getActivity()).getNextStartedActivity());
        assertTrue(server.findViewById(R.id.custom_common_sync_setting_preference).isShown());

        clickRow(fragment, "account_pop3_delete");
        Activity choices = start(Pop3ServerSyncSettings.class,
                Shadows.shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent);
        String shown = shownTexts(choices.getWindow().getDecorView());
        assertEquals("Sync deletions", choices.getTitle().toString());
        // The four choices must end the screen's text, in this order.
        assertTrue(shown, shown.endsWith("[Delete from the server when deleted on this device]"
                + "[Keep on the server when deleted on this device]"
                + "[Delete on this device when deleted from the server]"
                + "[Keep on this device when deleted from the server]"));
        // A tap on a row picks its choice.
        choices.findViewById(R.id.account_setup_sync_serversync_group).performClick();
        // The tap on the group checks its radio button and leaves the never choice unchecked.
        assertTrue(((RadioButton) choices.findViewById(R.id.account_setup_sync_serversync_rb)).isChecked());
        assertFalse(((RadioButton) choices.findViewById(R.id.account_setup_sync_serversync_never_rb)).isChecked());
    }
}
