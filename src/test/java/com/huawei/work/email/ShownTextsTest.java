/*
 * Checks, under Robolectric, the words a user reads on several screens: the main list and an
 * opened conversation, a reply's compose screen and its no-subject prompt, the first-start guide
 * and set-up screens, the attachment picker with its document list, and the quick-response dialog.
 * Each test builds its data in the email provider through MainScreenTestSupport, starts activities
 * from the intents the previous screen fired, calls settle after each action, then gathers text
 * with shownTexts and unlabelled views with unlabelled. The bracketed strings the asserts look for
 * mean each shown text comes wrapped in brackets, joined in screen order. Shared static state is
 * reset after each test.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static com.huawei.work.email.MainScreenTestSupport.tapSetupItem;
import static com.huawei.work.email.MainScreenTestSupport.unlabelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountSettingsEditQuickResponsesActivity;
import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.email.R;
import com.huawei.email.activity.ComposeSendTest;
import com.huawei.email.activity.ChatGuideActivity;
import com.huawei.email.activity.MessageCompose;
import com.android.mail.providers.UIProvider;
import com.huawei.mail.ui.FilesActivity;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user reads: the main screen after a launcher start, a reply's compose screen, the guide
 * of the first start and the set-up screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeSendTest.ShadowPlainSpinner.class)
public class ShownTextsTest {
    /** A format argument that nothing filled in. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?[sdf]");

    /**
     * JUnit runs this after every test in the class, a failed one included, so the next test's
     * application start does not meet a leftover instance.
     */
    @After
    public void forgetApplication() {
        // The language package set-up refuses a second start in one JVM.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    @Test
    public void mainScreenAndReplyReadAsPlainText() {
        Context context = RuntimeEnvironment.getApplication();
        // Account, inbox and message are stored first because each later row points at the one
        // before by its id.
        Account account = addAccount(context);
        Mailbox inbox = addInbox(context, account);
        EmailContent.Message mail = addMessage(context, account, inbox, "Ann", "ann@example.com",
                "Budget 2027", System.currentTimeMillis());
        EmailContent.Body body = new EmailContent.Body();
        // The body is joined to its mail only through this key, so it must be set from the saved
        // message's id before save.
        body.mMessageKey = mail.mId;
        body.mTextContent = "Text of Budget 2027";
        body.save(context);

        // Sync is left off, so the list shows the tip that says so.
        AllInOneActivity main = startMainScreen();
        String shown = shownTexts(main.getWindow().getDecorView());
        // Passing the whole shown text as the message makes a failure print everything on screen.
        assertTrue(shown, shown.contains("[Sync is off for this account.]"));
        // A match here means some string reached the screen with an argument left unformatted.
        assertFalse(shown, PLACEHOLDER.matcher(shown).find());

        // Tapping the mail opens its conversation: every button there reads in words.
        android.widget.ListView list = main.getEmailModule().getController()
                .getEmailConversationListFragment().getView().findViewById(android.R.id.list);
        // Scans only the children the list has laid out; findItem gives null for rows that are not
        // conversation items, and those are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            com.android.mail.browse.ConversationItemView item =
                    MainScreenTestSupport.findItem(list.getChildAt(i));
            if (item != null && item.getConversation().id == mail.mId) {
                // A child index counts from the first visible row, so it is shifted to an adapter
                // position: with the first visible at 2 and the match at child 1, position is 3.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
            }
        }
        settle();
        // The cast fails if the fragment tagged "conversation" is of another type, so this also
        // checks which container the click opened.
        View conversation = ((com.huawei.work.email.EmailSecureConversationViewContainerFragment)
                main.getFragmentManager().findFragmentByTag("conversation"))
                .getCurrentConversationViewFragment().getView();
        String read = shownTexts(conversation);
        assertTrue(read, read.contains("[Budget 2027]"));
        assertFalse(read, PLACEHOLDER.matcher(read).find());
        // An empty list from unlabelled is what the test takes as every control there having
        // words.
        assertEquals(Collections.emptyList(), unlabelled(conversation));

        // The Reply action of the new-mail notification.
        Intent reply = new Intent("com.android.email.intent.action.REPLY")
                .setClass(context, MessageCompose.class)
                .putExtra("message_id", mail.mId).putExtra("account_id", account.mId);
        // setup() takes the activity through create, start and resume with the reply intent, so
        // the compose screen fills itself from the message and account ids.
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, reply).setup().get();
        settle();
        TextView subject = compose.findViewById(R.id.subject);
        // The reply subject is the original subject with "Re: " put in front.
        assertEquals("Re: Budget 2027", subject.getText().toString());
        String composeShown = shownTexts(compose.getWindow().getDecorView());
        assertFalse(composeShown, PLACEHOLDER.matcher(composeShown).find());
        assertEquals(Collections.emptyList(), unlabelled(compose.getWindow().getDecorView()));

        // Sending without a subject asks first.
        subject.setText("");
        // onOptionsItemSelected must return true, meaning the send item was handled rather than
        // passed on.
        assertTrue(compose.onOptionsItemSelected(new RoboMenuItem(R.id.send)));
        settle();
        // The prompt is read from the most recent dialog shown, so no other dialog may open
        // between the send and this line.
        String asked = shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(asked, asked.contains("[Send this message without a subject?]"));
        assertFalse(asked, PLACEHOLDER.matcher(asked).find());
    }

    @Test
    public void firstStartGuideAndSetUpScreensReadInWords() {
        // Welcome is only created, not resumed; the intent it starts in that step is then taken to
        // build the guide.
        Activity welcome = Robolectric.buildActivity(Welcome.class).create().get();
        Intent toGuide = Shadows.shadowOf(welcome).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(ChatGuideActivity.class, toGuide).setup().get();
        settle();
        View guideRoot = guide.getWindow().getDecorView();
        // The bracketed form means "Sign in" must appear as one whole text, not as part of a
        // longer one.
        assertTrue(shownTexts(guideRoot), shownTexts(guideRoot).contains("[Sign in]"));
        assertEquals(Collections.emptyList(), unlabelled(guideRoot));

        // The guide's sign-in opens set-up: the provider grid, then sign-in and manual set-up.
        guide.findViewById(R.id.btn_login).performClick();
        // The guide's sign-in click does not start set-up itself; its recorded intent is used to
        // build the set-up activity.
        Intent toSetup = Shadows.shadowOf(guide).getNextStartedActivity();
        AccountSetupFinal wizard = Robolectric.buildActivity(AccountSetupFinal.class, toSetup).setup().get();
        settle();
        View setup = wizard.getWindow().getDecorView();
        String shown = shownTexts(setup);
        // Both texts must be adjacent and in this order for the contains check to pass.
        assertTrue(shown, shown.contains("[Sign in][Manual setup]"));
        assertEquals(Collections.emptyList(), unlabelled(setup));
        // The e-mail field shows a hint, not a label, so the hint text is checked directly.
        assertEquals("Email address", ((TextView) wizard.findViewById(R.id.account_email)).getHint().toString());

        // Set-up's Exchange item: the Exchange sign-in screen.
        tapSetupItem(wizard, "Exchange");
        settle();
        // After the item tap, set-up's content fragment is looked up again by its tag, since a new
        // fragment may now hold the content.
        View basics = wizard.getFragmentManager().findFragmentByTag("AccountSetupFinal.content").getView();
        String exchangeShown = shownTexts(basics);
        assertTrue(exchangeShown, exchangeShown.contains("[Sign in][Manual setup]"));
        assertEquals(Collections.emptyList(), unlabelled(basics));
        assertEquals("User name", ((TextView) basics.findViewById(R.id.account_user)).getHint().toString());
        assertEquals("Password", ((TextView) basics.findViewById(R.id.account_password)).getHint().toString());
    }

    @Test
    public void attachPickerAndDocumentListReadInWords() {
        Context context = RuntimeEnvironment.getApplication();
        addInbox(context, addAccount(context));
        // A device with a gallery app, where the app may read the storage.
        PackageInfo gallery = new PackageInfo();
        // A package with a plain label makes the picker list a gallery source named "Gallery".
        gallery.packageName = "com.android.gallery3d";
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = gallery.packageName;
        gallery.applicationInfo.nonLocalizedLabel = "Gallery";
        Shadows.shadowOf(context.getPackageManager()).installPackage(gallery);
        // Both storage permissions are granted to the application before any screen starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Compose from the main screen, then its attach button: the picker names each source.
        AllInOneActivity main = startMainScreen();
        // performClick returns true only when the button has a click listener, so this also proves
        // the compose button is wired.
        assertTrue(main.findViewById(R.id.compose_button).performClick());
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(compose.findViewById(R.id.add_attachment_btn).performClick());
        settle();
        GridView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.attselectgridview);
        // Exact equality: the picker shows exactly two sources, gallery first, documents second.
        assertEquals("[Gallery][Documents]", shownTexts(picker));
        for (int i = 0; i < picker.getChildCount(); i++) {
            ImageView icon = picker.getChildAt(i).findViewById(R.id.attachmentTypeIcon);
            // Each source must show an icon with a drawable, not only a name.
            assertTrue(icon.isShown() && icon.getDrawable() != null);
        }

        // Documents opens the document list: no stray check box, the tip reads.
        picker.performItemClick(picker.getChildAt(1), 1, picker.getItemIdAtPosition(1));
        // Documents was started for a result, so its intent is read from the for-result record of
        // the compose screen.
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class,
                Shadows.shadowOf(compose).getNextStartedActivityForResult().intent).setup().get();
        settle();
        View list = files.getWindow().getDecorView();
        assertTrue(shownTexts(list), shownTexts(list).contains("[No documents]"));
        // findViewById returning null means no check-box view exists anywhere in the window.
        assertNull(list.findViewById(R.id.check_box));
        assertEquals(Collections.emptyList(), unlabelled(list));
    }

    @Test
    public void quickResponseFieldHasAHint() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        addInbox(context, account);
        com.android.mail.providers.Account ui;
        // The UI account is built from the provider's "uiaccount" row for this account, as the
        // settings screen would pass it; try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(EmailProvider.uiUri("uiaccount", account.mId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            // The account constructor reads the current row, so the cursor must first move onto
            // it.
            c.moveToFirst();
            ui = new com.android.mail.providers.Account(c);
        }
        // The quick responses screen as the account's settings start it; its add button.
        Activity responses = Robolectric.buildActivity(AccountSettingsEditQuickResponsesActivity.class,
                new Intent(context, AccountSettingsEditQuickResponsesActivity.class).putExtra("account", ui))
                .setup().get();
        settle();
        assertTrue(responses.findViewById(R.id.add_responses).performClick());
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is the text field itself, hence the cast.
        EditText field = (EditText) Shadows.shadowOf(dialog).getView();
        assertEquals("Add a quick response", field.getHint().toString());
        assertEquals(Collections.emptyList(), unlabelled(dialog.getWindow().getDecorView()));
    }
}
