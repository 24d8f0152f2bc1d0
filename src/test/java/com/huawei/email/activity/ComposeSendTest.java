/*
 * Drives the compose screen against a GreenMail server that each test starts with SMTP and IMAP on
 * free ports and one user, me/right. Tests save an IMAP account through the provider or sync one
 * from the server, then act on screens through helpers that type, tap and idle the main looper.
 * Because no JavaScript runs, answerHtmlRequest plays the editor page. A tap on Send only stores
 * the mail and records a sync request: requestedSync then finds that request and runSync hands it
 * to the POP/IMAP sync adapter, which sends over SMTP. mLastSync keeps one request from being
 * taken twice.
 */
package com.huawei.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.received;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSpinner;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.Welcome;
import com.android.email.mail.GreenMailTestRunner;
import com.android.email.mail.transport.SmtpSender;
import com.android.email.security.SmimeSignVerifyTest;
import com.android.mail.NotificationActionIntentService;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.NotificationActionUtils;
import com.android.mail.utils.NotificationUtils;
import com.android.email.service.PopImapSyncAdapterService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.email.R;
import com.huawei.email.view.DateTimeRangeView;
import com.huawei.mail.chips.ChipsContainer;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.chips.RecipientEntry;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.JavaScriptInterface;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.email.ImapAccountSync;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import androidx.core.app.NotificationCompat;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Compose and send: Send on the compose screen stores the message in the outbox through the
 * provider, which asks for a sync of the outbox; the POP/IMAP sync adapter then sends it over
 * SMTP to a GreenMail server.
 */
@RunWith(GreenMailTestRunner.class)
@Config(shadows = {ComposeSendTest.ShadowPlainSpinner.class,
        SmimeSignVerifyTest.ShadowTestKeyChain.class})
public class ComposeSendTest {
    // The Robolectric application; the provider, resources, system services and the shadows' sync
    // records are all reached through it.
    private final Context mContext = RuntimeEnvironment.getApplication();
    // Started fresh in setUp and stopped in tearDown, so a test that stops it must start it again
    // before it ends.
    private GreenMail mServer;
    // Set by saveAccount or openSyncedMail. systemAccount and messageIn read it, so they work only
    // after one of those has run.
    private Account mAccount;
    // The extras requestedSync last returned. They are compared by identity, so one sync request
    // is never reported twice.
    private Bundle mLastSync;

    // dynamicPort lets each server pick a free port. The login is "me" and the password "right",
    // so an account saved with any other password fails SMTP authentication.
    @Before
    public void setUp() {
        mServer = new GreenMail(new ServerSetup[] {
                ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort() });
        mServer.start();
        mServer.setUser("me@example.com", "me", "right");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Stopping the server frees its ports before the next test starts another one.
        mServer.stop();
        // Each test starts the app anew in this class loader: forget the language manager that
        // the last start installed, as a new process would.
        Field instance = LanguageMgr.class.getDeclaredField("sInstance");
        // Makes the field writable whatever access it is declared with.
        instance.setAccessible(true);
        // The field is static, so the instance argument is null.
        instance.set(null, null);
    }

    /** An IMAP account, saved through the provider, whose servers are the GreenMail ones. */
    private void saveAccount(String password, int smtpPort) {
        // The address matches the GreenMail user's, so the From of the sent mail can be checked
        // against it.
        mAccount = new Account();
        mAccount.mEmailAddress = "me@example.com";
        mAccount.mDisplayName = "me@example.com";
        mAccount.mSenderName = "Me";
        mAccount.mIsDefault = true;
        // Receiving goes to GreenMail's IMAP port on localhost with no security flags, so the sync
        // runs over plain sockets.
        HostAuth recv = mAccount.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("imap", "localhost", mServer.getImap().getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", password);
        HostAuth send = mAccount.getOrCreateHostAuthSend(mContext);
        // The SMTP port is a parameter so a test can point the account at a server that has been
        // stopped.
        send.setConnection("smtp", "localhost", smtpPort, HostAuth.FLAG_NONE);
        send.setLogin("me", password);
        // Saving through the provider stores the account and both host auths and sets
        // mAccount.mId, which the mailbox and sync lookups below use.
        mAccount.save(mContext);
    }

    /** Opens the compose screen for a mailto: link and presses Send. */
    private MessageCompose composeAndSend(String mailto) throws InterruptedException {
        // Calls the menu handler directly with a menu item carrying the send id; true means the
        // screen handled it.
        MessageCompose compose = openCompose(mailto);
        assertTrue(compose.onOptionsItemSelected(new RoboMenuItem(R.id.send)));
        return compose;
    }

    /** Opens the compose screen for a mailto: link. */
    private MessageCompose openCompose(String mailto) throws InterruptedException {
        // ACTION_SENDTO with a mailto: URI is how other apps open the compose screen; setClass
        // makes sure this screen takes it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
        intent.setClass(mContext, MessageCompose.class);
        // setup() runs create, start, resume and the first layout; the focus change is what a real
        // window gets once it is shown.
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent)
                .setup().windowFocusChanged(true).get();
        // As a user would, wait until the link's recipients show in the To field.
        TextView to = ((ChipsContainer) compose.findViewById(R.id.to_content)).getChipsEditText();
        // Polls for up to about five seconds (100 × 50 ms), and only when the link names an
        // address. A bare "mailto:" fills nothing, so the loop ends at once.
        for (int i = 0; i < 100 && to.length() == 0 && mailto.contains("@"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Runs whatever filling the field posted in its last pass.
        ShadowLooper.idleMainLooper();
        return compose;
    }

    /**
     * Plays the editor page: answers the compose screen's request for the page's HTML with the
     * document it was last given (no JavaScript runs under Robolectric).
     */
    private static void answerHtmlRequest(MessageCompose compose) {
        // The page's bridge is the object registered under "aliasInHtml". When nothing was ever
        // loaded, it is given an empty document so the send still gets an answer.
        EditableWebView editor = compose.findViewById(R.id.message_compose_body_edit);
        ShadowWebView page = Shadows.shadowOf(editor);
        JavaScriptInterface bridge =
                (JavaScriptInterface) page.getJavascriptInterface("aliasInHtml");
        ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
        bridge.getHtml(loaded == null ? "<html><body></body></html>" : loaded.data);
    }

    // The sync shadow records requests by account and authority, so this must equal the account
    // the app requests syncs for: the same address and the account type from resources.
    private android.accounts.Account systemAccount() {
        return new android.accounts.Account(mAccount.mEmailAddress,
                mContext.getString(R.string.account_manager_type_email));
    }

    /** The extras of the sync the app asked for; the send task stores the message first. */
    private Bundle requestedSync() throws InterruptedException {
        // Polls for about five seconds (100 × 50 ms), idling the main looper so the send task can
        // store the mail and ask for the sync. It returns null on timeout, so callers assert or
        // pass the result on.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            ShadowContentResolver.Status status =
                    ShadowContentResolver.getStatus(systemAccount(), EmailContent.AUTHORITY);
            // A status with extras that are not the ones last returned means a new request; the
            // same Bundle object means the old one is still pending.
            if (status != null && status.syncExtras != null && status.syncExtras != mLastSync) {
                mLastSync = status.syncExtras;
                return mLastSync;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** What the sync framework does with a sync request: runs the POP/IMAP sync adapter. */
    private void runSync(Bundle extras) {
        // A new SyncResult is passed and not read afterwards; tests judge the sync by the provider
        // rows and the server's mail.
        PopImapSyncAdapterService.performSync(mContext, systemAccount(), extras, new SyncResult());
    }

    private EmailContent.Message messageIn(int mailboxType) {
        // Finds the account's mailbox of the given type, so the query below sees only that
        // mailbox's messages.
        long mailboxId = Mailbox.findMailboxOfType(mContext, mAccount.mId, mailboxType);
        try (Cursor c = mContext.getContentResolver().query(
                EmailContent.Message.MESSAGE_CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION,
                "mailboxKey=?", new String[] { Long.toString(mailboxId) }, null)) {
            // Every test sends at most one message, so more than one row in a mailbox is itself a
            // failure. With zero rows the method returns null.
            assertTrue(c.getCount() <= 1);
            return c.moveToFirst() ? EmailContent.getContent(mContext, c, EmailContent.Message.class)
                    : null;
        }
    }

    /** Sends a message through the compose screen; returns it as stored in the outbox. */
    private EmailContent.Message sendThroughCompose() throws Exception {
        // The link's query supplies subject and body; %20 decodes to a space, so the stored
        // subject is "Hello Ann".
        MessageCompose compose = composeAndSend(
                "mailto:ann@example.com?subject=Hello%20Ann&body=See%20you%20soon");
        answerHtmlRequest(compose);
        Bundle extras = requestedSync();
        assertNotNull("no sync was requested", extras);
        // The screen closes once the send task has run, before any sync.
        assertTrue(compose.isFinishing());
        EmailContent.Message queued = messageIn(Mailbox.TYPE_OUTBOX);
        assertNotNull("the message is not in the outbox", queued);
        assertEquals("Hello Ann", queued.mSubject);
        // The sync runs only after the outbox has been checked, because sending moves the message
        // out of it.
        runSync(extras);
        return queued;
    }

    // Checks the whole path: the server receives the mail with the right subject, addresses and
    // body, and the local row moves from the outbox to Sent with its id unchanged.
    @Test
    public void sentMessageReachesServerAndMovesToSent() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        EmailContent.Message queued = sendThroughCompose();

        // Waits up to five seconds for one message, since SMTP delivery into GreenMail's store may
        // finish after the sync returns.
        assertTrue(mServer.waitForIncomingEmail(5000, 1));
        MimeMessage received = mServer.getReceivedMessages()[0];
        assertEquals("Hello Ann", received.getSubject());
        assertEquals("ann@example.com",
                ((InternetAddress) received.getRecipients(RecipientType.TO)[0]).getAddress());
        assertEquals("me@example.com",
                ((InternetAddress) received.getFrom()[0]).getAddress());
        String body = text(received);
        assertTrue(body, body.contains("See you soon"));
        // An IMAP account keeps a copy: the message has left the outbox for the sent mailbox.
        assertNull(messageIn(Mailbox.TYPE_OUTBOX));
        EmailContent.Message sent = messageIn(Mailbox.TYPE_SENT);
        assertNotNull(sent);
        // The same _id shows the row was moved to Sent, not copied and deleted.
        assertEquals(queued.mId, sent.mId);
    }

    // Starts from the main screen's compose button instead of a link, so the compose screen is
    // built from the intent the app really sent.
    @Test
    public void composeButtonSendsWhatWasTyped() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        AllInOneActivity main = startMainScreen();
        assertTrue(main.findViewById(R.id.compose_button).performClick());
        MessageCompose compose = startedActivity(main);

        // A trailing comma commits each typed address as a chip; without it the last address would
        // stay as loose text.
        type(compose, R.id.to_content, "ann@example.com,bob@example.com,");
        type(compose, R.id.cc_content, "carl@example.com,");
        ((TextView) compose.findViewById(R.id.subject)).setText("Plans");
        tapSend(compose);
        answerHtmlRequest(compose);
        runSync(requestedSync());

        MimeMessage received = received(mServer, "ann@example.com", "Plans");
        // addresses() returns List.toString output, so order matters: To keeps the order in which
        // the addresses were typed.
        assertEquals("[ann@example.com, bob@example.com]", addresses(received, RecipientType.TO));
        assertEquals("[carl@example.com]", addresses(received, RecipientType.CC));
    }

    // Covers the layout of the compose column, the From and Priority rows that Cc/Bcc reveals,
    // picking High priority, the editor body reaching the recipient, and the Message-ID and
    // X-Priority that the Sent copies keep.
    @Test
    public void bodyTypedUnderTheSubjectIsSentWithTheChosenPriorityAndItsMessageId() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        AllInOneActivity main = startMainScreen();
        assertTrue(main.findViewById(R.id.compose_button).performClick());
        MessageCompose compose = startedActivity(main);

        // Recipients, the subject, then the web editor that the send reads, down one column
        // (Robolectric lays no web view out); no other body field.
        View editor = compose.findViewById(R.id.message_compose_body_edit);
        assertTrue(editor.isShown());
        assertFalse(compose.findViewById(R.id.body_text).isShown());
        android.widget.LinearLayout column = (android.widget.LinearLayout) editor.getParent();
        assertEquals(android.widget.LinearLayout.VERTICAL, column.getOrientation());
        assertTrue(column.indexOfChild(compose.findViewById(R.id.to_content))
                < column.indexOfChild(compose.findViewById(R.id.subject)));
        assertTrue(column.indexOfChild(compose.findViewById(R.id.subject)) < column.indexOfChild(editor));
        // The From and Priority rows, hidden at first, show with Cc and Bcc: each its label beside
        // its spinner.
        int[][] rows = {{R.id.from_content, R.id.sender_label, R.id.sender_address_spinner},
                {R.id.priority_content, R.id.email_priority, R.id.email_priority_spinner}};
        for (int[] row : rows) {
            // Before the expander is tapped, neither row shows.
            assertFalse(compose.findViewById(row[0]).isShown());
        }
        View expander = compose.findViewById(R.id.compose_chips_expender);
        // The expander must be visible and must handle the tap; the settle after it lets the rows
        // appear.
        assertTrue(expander.isShown() && expander.performClick());
        settle();
        assertTrue(compose.findViewById(R.id.cc_content).isShown());
        for (int[] row : rows) {
            View label = compose.findViewById(row[1]);
            // The label and its spinner must share the row container as their direct parent, which
            // is what puts them side by side.
            assertSame(compose.findViewById(row[0]), label.getParent());
            assertSame(label.getParent(), compose.findViewById(row[2]).getParent());
            assertTrue(label.isShown() && compose.findViewById(row[2]).isShown());
        }
        // A new mail's priority reads Normal; the user picks High.
        android.widget.Spinner priority = compose.findViewById(R.id.email_priority_spinner);
        assertEquals("Normal", ((TextView) priority.getSelectedView()).getText().toString());
        assertTrue(priority.performClick());
        // Spinner keeps its dropdown popup in the private field mPopup. Its ListView is read by
        // reflection because no public method returns it.
        ListView choices = ((ListPopupWindow) ReflectionHelpers.getField(priority, "mPopup")).getListView();
        // Clicks the choice whose text is High; its index serves as both position and id.
        for (int i = 0; i < choices.getCount(); i++) {
            if ("High".equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        settle();
        assertEquals("High", ((TextView) priority.getSelectedView()).getText().toString());

        type(compose, R.id.to_content, "ann@example.com,");
        ((TextView) compose.findViewById(R.id.subject)).setText("Dinner");
        tapSend(compose);
        // The editor's page hands over what was typed into it.
        ((JavaScriptInterface) Shadows.shadowOf((EditableWebView) editor)
                .getJavascriptInterface("aliasInHtml")).getHtml("<html><body>At eight</body></html>");
        runSync(requestedSync());

        MimeMessage received = received(mServer, "ann@example.com", "Dinner");
        assertTrue(text(received).contains("At eight"));
        assertEquals("1", received.getHeader("X-Priority", null)); // High
        // The mail sent and its Sent copy carry one Message-ID, which a reply can name.
        assertNotNull(received.getMessageID());
        assertEquals(received.getMessageID(), messageIn(Mailbox.TYPE_SENT).mMessageId);
        // The copy put in the server's Sent folder keeps the priority.
        GreenMailUser me = mServer.getUserManager().getUser("me");
        MimeMessage copy = null;
        // Searches every mailbox of the user, matching Sent by case-insensitive name and skipping
        // empty ones; if more than one matches, the last one wins.
        for (com.icegreen.greenmail.store.MailFolder folder
                : mServer.getManagers().getImapHostManager().listMailboxes(me, "*")) {
            if ("Sent".equalsIgnoreCase(folder.getName()) && folder.getMessageCount() > 0) {
                copy = folder.getMessages().get(0).getMimeMessage();
            }
        }
        assertNotNull("no copy in Sent", copy);
        assertEquals("1", copy.getHeader("X-Priority", null));
    }

    @Test
    public void sentRecipientIsSuggestedAndPicked() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        sendThroughCompose();
        assertTrue(mServer.waitForIncomingEmail(5000, 1));

        MessageCompose compose = openCompose("mailto:");
        AutoCompleteTextView to = ((ChipsContainer) compose.findViewById(R.id.to_content))
                .getChipsEditText();
        String suggested = null;
        // Each try clears the field, types again and settles for about half a second. With up to
        // 100 tries there is time for the history write to finish.
        for (int i = 0; i < 100 && suggested == null; i++) {
            // The history is written on a thread of its own after the send.
            to.setText("");
            type(compose, R.id.to_content, "an");
            settle();
            if (to.getAdapter().getCount() > 0) {
                // The adapter's items are RecipientEntry objects; the destination is the address
                // that gets committed.
                suggested = ((RecipientEntry) to.getAdapter().getItem(0)).getDestination();
            }
        }
        assertEquals("ann@example.com", suggested);
        // The filter shows the list when its window is visible, which Robolectric's never is.
        to.showDropDown();
        settle();
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).getListView();
        // Clicks the first row with the id the adapter gives for it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle();
        ((TextView) compose.findViewById(R.id.subject)).setText("Again");
        tapSend(compose);
        answerHtmlRequest(compose);
        runSync(requestedSync());

        MimeMessage received = received(mServer, "ann@example.com", "Again");
        // Exactly one To address shows that picking did not add the address twice.
        assertEquals("[ann@example.com]", addresses(received, RecipientType.TO));
    }

    @Test
    public void sharedFileIsSentAsAttachment() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        java.io.File file = java.io.File.createTempFile("notes", ".txt");
        java.nio.file.Files.write(file.toPath(), "Meeting notes".getBytes("UTF-8"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                share.setClass(mContext, MessageCompose.class)).setup().windowFocusChanged(true).get();

        // The attachment's row shows its name.
        ListView rows = compose.findViewById(R.id.attachments);
        TextView name = null;
        // Settles up to 100 times (each about half a second) until the attachment row is laid out.
        for (int i = 0; i < 100 && name == null; i++) {
            settle();
            if (rows.getChildCount() > 0) {
                name = rows.getChildAt(0).findViewById(R.id.attachment_title_name);
            }
        }
        assertNotNull("no attachment row", name);
        assertEquals(file.getName(), name.getText().toString());
        type(compose, R.id.to_content, "ann@example.com,");
        ((TextView) compose.findViewById(R.id.subject)).setText("Notes");
        tapSend(compose);
        answerHtmlRequest(compose);
        runSync(requestedSync());

        Multipart parts = (Multipart) received(mServer, "ann@example.com", "Notes").getContent();
        // The attachment is the last part; the text body comes before it.
        Part attached = parts.getBodyPart(parts.getCount() - 1);
        assertEquals(file.getName(), attached.getFileName());
        assertEquals("Meeting notes", text(attached));
    }

    // A comma after text that is not an address sets an error on the field and commits no chip.
    // After clearing, a valid address commits one chip and clears the error.
    @Test
    public void typedCommaCommitsAnAddressAndMarksAnInvalidOne() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = openCompose("mailto:");
        EmailChipsContainer row = compose.findViewById(R.id.to_content);
        TextView to = row.getChipsEditText();

        type(compose, R.id.to_content, "not-an-address,");
        settle();
        assertFalse(TextUtils.isEmpty(to.getError()));
        assertTrue(row.getAddresses().isEmpty());

        to.setText("");
        type(compose, R.id.to_content, "carl@example.com,");
        settle();
        assertTrue(TextUtils.isEmpty(to.getError()));
        assertEquals(1, row.getAddresses().size());
        assertEquals("carl@example.com", row.getAddresses().get(0).getAddress());
    }

    // Opens the format bar, then the colour palette. The seven swatches must appear in order, and
    // tapping red must send setForeColor to the page, tag the colour bar with the red icon and
    // close the palette.
    @Test
    public void formatMenuColourButtonOpensThePaletteAndColoursTheText() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = openCompose("mailto:ann@example.com");
        EditableWebView body = compose.findViewById(R.id.message_compose_body_edit);
        // A tap on the body focuses it; Robolectric's web view has no engine to take that tap.
        ReflectionHelpers.callInstanceMethod(View.class, body, "handleFocusGainInternal",
                ReflectionHelpers.ClassParameter.from(int.class, View.FOCUS_DOWN),
                ReflectionHelpers.ClassParameter.from(android.graphics.Rect.class, null));
        compose.findViewById(R.id.rich_editor_menu).findViewById(R.id.ic_text).performClick();
        compose.findViewById(R.id.ic_font_color_container).performClick();
        android.widget.PopupWindow palette = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow();
        assertTrue(palette.isShowing());
        android.view.ViewGroup swatches = (android.view.ViewGroup) palette.getContentView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < swatches.getChildCount(); i++) {
            names.append('[').append(swatches.getChildAt(i).getContentDescription()).append(']');
        }
        assertEquals("[Red][Yellow][Green][Light blue][Blue][Purple][Black]", names.toString());

        swatches.findViewById(R.id.menu_color_red).performClick();
        assertEquals("javascript:setForeColor('#e84026');", Shadows.shadowOf(body).getLastEvaluatedJavascript());
        assertEquals(R.drawable.ic_font_color_red, compose.findViewById(R.id.font_color_bar).getTag());
        assertFalse(palette.isShowing());
    }

    // The clipboard holds C:\new\file with two single backslashes. The script literal handed to
    // the page must escape each one as \\, so the page's string ends up with single backslashes
    // again.
    @Test
    public void pastedTextKeepsItsBackslashes() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = openCompose("mailto:ann@example.com");
        EditableWebView body = compose.findViewById(R.id.message_compose_body_edit);
        mContext.getSystemService(android.content.ClipboardManager.class)
                .setPrimaryClip(android.content.ClipData.newPlainText(null, "C:\\new\\file"));
        // The page asks the editor to paste as text.
        ((JavaScriptInterface) Shadows.shadowOf(body).getJavascriptInterface("aliasInHtml")).excutePaste(true);
        settle();
        assertEquals("javascript:insertContentForPasting('<div>C:\\\\new\\\\file</div>','InsertionPosition.INSERT_AT_CURSOR');",
                Shadows.shadowOf(body).getLastEvaluatedJavascript());
    }

    @Test
    public void replyAllFromTheConversationGoesToTheSenderAndTheOtherRecipients()
            throws Exception {
        // setUser returns the GreenMail user, and deliver puts the message straight into its inbox
        // without SMTP.
        mServer.setUser("user@example.com", "user", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: user@example.com, dan@example.com\r\n"
                + "Subject: Lunch\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nFriday?\r\n"));
        AllInOneActivity main = openSyncedMail("Lunch");

        // The conversation's reply-all button, then Send.
        sendFromConversation(main, R.id.toolbar_reply_all_menu, null);

        MimeMessage received = received(mServer, "bob@example.com",
                mContext.getString(R.string.message_reply_ex) + "Lunch");
        assertEquals("[bob@example.com, dan@example.com]", addresses(received, RecipientType.TO));
        assertTrue(text(received), text(received).contains("Friday?"));
    }

    // The reply's In-Reply-To must be the original's Message-ID. Its References must be the
    // original's References with that Message-ID appended.
    @Test
    public void replyFromTheConversationCarriesTheThreadHeaders() throws Exception {
        mServer.setUser("user@example.com", "user", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: user@example.com\r\nSubject: Lunch\r\n"
                + "Message-ID: <lunch-2@example.com>\r\nReferences: <lunch-1@example.com>\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nFriday?\r\n"));
        AllInOneActivity main = openSyncedMail("Lunch");

        sendFromConversation(main, R.id.toolbar_reply_menu, null);

        MimeMessage received = received(mServer, "bob@example.com",
                mContext.getString(R.string.message_reply_ex) + "Lunch");
        assertEquals("<lunch-2@example.com>", received.getHeader("In-Reply-To", null));
        assertEquals("<lunch-1@example.com> <lunch-2@example.com>",
                received.getHeader("References", null));
    }

    // A forward has no recipients of its own, so one is typed. The original's text and its
    // notes.txt attachment must both arrive.
    @Test
    public void forwardFromTheConversationCarriesTheAttachment() throws Exception {
        mServer.setUser("user@example.com", "user", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: user@example.com\r\nSubject: Notes\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nsee the notes\r\n"
                + "--b1\r\nContent-Type: text/plain; name=\"notes.txt\"\r\n"
                + "Content-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
                + "plain notes\r\n--b1--\r\n"));
        AllInOneActivity main = openSyncedMail("Notes");

        sendFromConversation(main, R.id.toolbar_forward_menu, "ann@example.com,");

        MimeMessage received = received(mServer, "ann@example.com",
                mContext.getString(R.string.message_forward_ex) + "Notes");
        assertTrue(text(received), text(received).contains("see the notes"));
        Multipart parts = (Multipart) received.getContent();
        Part attached = parts.getBodyPart(parts.getCount() - 1);
        assertEquals("notes.txt", attached.getFileName());
        // trim drops the line break the MIME text part may end with.
        assertEquals("plain notes", text(attached).trim());
    }

    // Uses ShadowPageWebView to catch the page that printing loads. The print action must be
    // visible and enabled in the overflow menu, and the page must draw agenda.pdf with an icon
    // whose file exists among the app's assets.
    @Test
    @Config(shadows = ShadowPageWebView.class)
    public void printFromTheOverflowDrawsTheAttachmentsIcon() throws Exception {
        mServer.setUser("user@example.com", "user", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: user@example.com\r\nSubject: Agenda\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nsee the agenda\r\n"
                + "--b1\r\nContent-Type: application/pdf; name=\"agenda.pdf\"\r\n"
                + "Content-Disposition: attachment; filename=\"agenda.pdf\"\r\n\r\n"
                + "%PDF-1.4\r\n--b1--\r\n"));
        AllInOneActivity main = openSyncedMail("Agenda");

        assertTrue(conversationButton(main, R.id.toolbar_overflow_menu).performClick());
        android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(menu.findItem(R.id.print).isVisible() && menu.findItem(R.id.print).isEnabled());
        menu.performIdentifierAction(R.id.print, 0);
        // The printed page draws the attachment with an icon of the app's assets.
        String page = ShadowPageWebView.sLastPage;
        java.util.regex.Matcher icon = java.util.regex.Pattern
                .compile("src=\"file:///android_asset/(images/[^\"]+)\"></td><td width=\"7\"></td><td><b>agenda.pdf")
                .matcher(page);
        assertTrue(page, icon.find());
        // AssetManager.open throws IOException when the asset is missing, so opening and closing
        // proves the icon exists.
        mContext.getAssets().open(icon.group(1)).close();
    }

    // Sends without running the sync, so the mail stays queued. Then it builds the sending
    // notification, delivers its first action's intent to the service the manifest resolves, and
    // checks that the outbox is empty.
    @Test
    public void cancelOnTheSendingNotificationRemovesTheQueuedMail() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = composeAndSend("mailto:ann@example.com?subject=Hello");
        answerHtmlRequest(compose);
        assertNotNull(requestedSync());
        EmailContent.Message queued = messageIn(Mailbox.TYPE_OUTBOX);
        assertNotNull(queued);

        // The notification that the send posts; its Cancel action starts the app's service.
        NotificationCompat.Builder sending = NotificationUtils.createMessageSendingNotification(
                mContext, mAccount.mId, queued.mId, false);
        // The first action is Cancel; the shadow gives back the intent stored in its
        // PendingIntent.
        Intent cancel = Shadows.shadowOf(sending.mActions.get(0).getActionIntent()).getSavedIntent();
        // As the system delivers it: to the service that the intent resolves to.
        android.content.pm.ResolveInfo target = mContext.getPackageManager().resolveService(cancel, 0);
        assertNotNull("no service takes " + cancel, target);
        assertEquals(NotificationActionIntentService.class.getName(), target.serviceInfo.name);
        Robolectric.buildIntentService(NotificationActionIntentService.class, cancel).create()
                .handleIntent();

        assertNull(messageIn(Mailbox.TYPE_OUTBOX));
        // No send runs to clear the mark; the next test's process would start without it.
        SmtpSender.removeCancelingMsg(queued.mId);
    }

    // The compose screen is built with no intent only to serve as the view's context. The range
    // runs from 1700000000000 to 1700003600000 ms, one hour, and tapping its start time must open
    // a dialog.
    @Test
    public void tappingAProposedMeetingTimeOpensItsPicker() {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class).setup().get();
        DateTimeRangeView range = new DateTimeRangeView(compose, 1700000000000L, 1700003600000L);
        assertTrue(range.findViewById(R.id.start_time).performClick());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // With proposals enabled and the account switched to Exchange, the calendar's propose-new-time
    // intent must open a compose screen with a proposal row. After OK and Send, the queued mail
    // must go to the organizer and carry meeting info naming the event.
    @Test
    public void proposedMeetingTimeIsStoredWithTheMail() throws Exception {
        // The device offers new-time proposals for the meetings of an Exchange account.
        Settings.System.putInt(mContext.getContentResolver(), "hw_support_propose_new_time", 1);
        saveAccount("right", mServer.getSmtp().getPort());
        // The saved account's receive host auth is read back and its protocol changed to "eas", so
        // the compose screen treats the account as Exchange.
        HostAuth recv = HostAuth.restoreHostAuthWithId(mContext, mAccount.mHostAuthKeyRecv);
        recv.mProtocol = "eas";
        recv.update(mContext, recv.toContentValues());
        // What the calendar sends to propose a new time for one of the account's meetings.
        Intent propose = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .setClass(mContext, MessageCompose.class)
                .putExtra("meeting_propose_new_time", "::meeting_propose_new_time::")
                .putExtra(CalendarContract.Events.SYNC_DATA2, "meeting-1")
                .putExtra(CalendarContract.Events.TITLE, "Review")
                .putExtra(CalendarContract.Events.DTSTART, "1700000000000")
                .putExtra(CalendarContract.Events.DTEND, "1700003600000")
                .putExtra(CalendarContract.Events.ORGANIZER, "bob@example.com")
                .putExtra(CalendarContract.Events.OWNER_ACCOUNT, "me@example.com");
        // The extras carry the event's times as strings of milliseconds and its sync id
        // "meeting-1", which the stored meeting info must contain.
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, propose).setup()
                .windowFocusChanged(true).get();
        settle();

        // The new time's row reads what it is for until a time is taken; it opens its dialog,
        // whose OK takes the times it shows.
        TextView row = compose.findViewById(R.id.display_date_time);
        // The row shows its hint while it has no text, so whichever of the two is displayed is
        // what gets compared.
        assertTrue(row.isShown());
        assertEquals("Propose a new time",
                String.valueOf(TextUtils.isEmpty(row.getText()) ? row.getHint() : row.getText()));
        assertTrue(row.performClick());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands its button's tap to the main thread: it is done before Send is tapped.
        ShadowLooper.idleMainLooper();
        tapSend(compose);
        answerHtmlRequest(compose);
        EmailContent.Message queued = null;
        // No sync runs in this test, so the outbox is polled until the send task has stored the
        // mail.
        for (int i = 0; i < 100 && queued == null; i++) {
            settle();
            queued = messageIn(Mailbox.TYPE_OUTBOX);
        }
        assertNotNull("the proposal is not in the outbox", queued);
        assertEquals("bob@example.com", com.android.emailcommon.mail.Address.fromHeader(
                queued.mTo)[0].getAddress());
        assertNotNull("no meeting info stored", queued.mMeetingInfo);
        assertTrue(queued.mMeetingInfo, queued.mMeetingInfo.contains("meeting-1")
                && queued.mMeetingInfo.contains("PROPOSAL_DTSTART"));
    }

    @Test
    public void deleteFromTheMailNotificationWaitsBehindItsUndo() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        // The Inbox and a fully loaded message are saved directly through the provider, so the
        // conversation exists without any sync.
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = mAccount.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        EmailContent.Message lunch = new EmailContent.Message();
        lunch.mAccountKey = mAccount.mId;
        lunch.mMailboxKey = inbox.mId;
        lunch.mFrom = "bob@example.com";
        lunch.mSubject = "Lunch";
        lunch.mTimeStamp = 1700000000000L;
        lunch.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        lunch.save(mContext);
        Conversation conversation;
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://"
                + EmailContent.AUTHORITY + "/uifolder/" + inbox.mId), UIProvider.FOLDERS_PROJECTION,
                null, null, null)) {
            // The uifolder row's conversation list URI is queried, and its first row becomes the
            // Conversation that the notification action names.
            assertTrue(c.moveToFirst());
            Uri list = Uri.parse(c.getString(
                    c.getColumnIndexOrThrow(UIProvider.FolderColumns.CONVERSATION_LIST_URI)));
            try (Cursor l = mContext.getContentResolver().query(list,
                    UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
                assertTrue(l.moveToFirst());
                conversation = new Conversation(l);
            }
        }
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);

        // The new mail notification's Delete: the mail waits behind an undo notification.
        Intent delete = Shadows.shadowOf(NotificationActionUtils.getNotificationActionPendingIntent(
                mContext, null, conversation, null, null, null,
                NotificationActionUtils.NotificationActionType.DELETE, 7, 0L)).getSavedIntent();
        // Handling the Delete action, with notification id 7, must not delete yet: it posts an
        // undo notification under that id.
        Robolectric.buildIntentService(NotificationActionIntentService.class, delete).create()
                .handleIntent();
        // The id checked is the 7 passed to getNotificationActionPendingIntent.
        assertNotNull(Shadows.shadowOf(notifications).getNotification(7));
        assertNotNull(messageIn(Mailbox.TYPE_INBOX));

        // Nobody undoes it: when its time is up, the mail goes.
        Intent timeout = Shadows.shadowOf(Shadows.shadowOf(mContext.getSystemService(
                AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildIntentService(NotificationActionIntentService.class, timeout).create()
                .handleIntent();
        // After the timeout, the undo notification is gone and the message is deleted.
        assertNull(Shadows.shadowOf(notifications).getNotification(7));
        assertNull(messageIn(Mailbox.TYPE_INBOX));
    }

    // Back with a recipient and subject typed brings up a dialog; Save stores a draft. Opening
    // that draft with the edit action must show the same subject and recipient.
    @Test
    public void draftSavedOnBackReopensWithWhatWasTyped() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = openCompose("mailto:");
        type(compose, R.id.to_content, "ann@example.com,");
        ((TextView) compose.findViewById(R.id.subject)).setText("Plans");
        compose.onBackPressed();
        settle();
        // The screen asks whether to keep the mail: Save.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The draft's body comes from the editor page, so the save waits for this answer.
        answerHtmlRequest(compose);
        settle();
        assertTrue(compose.isFinishing());
        EmailContent.Message draft = null;
        // Polls for about five seconds until the draft row exists.
        for (int i = 0; i < 100 && draft == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            draft = messageIn(Mailbox.TYPE_DRAFTS);
        }
        assertNotNull("no draft saved", draft);

        // The drafts list opens it again in the compose screen.
        Intent edit = new Intent("com.android.email.intent.action.EDIT_DRAFT")
                .setClassName(mContext, "com.android.mail.compose.ComposeActivity")
                .putExtra("message_id", draft.mId);
        MessageCompose reopened = Robolectric.buildActivity(MessageCompose.class, edit).setup()
                .windowFocusChanged(true).get();
        settle();
        EmailChipsContainer to = reopened.findViewById(R.id.to_content);
        // The recipients are filled in after the screen starts, so the test waits until at least
        // one chip is present.
        for (int i = 0; i < 100 && to.getAddresses().isEmpty(); i++) {
            settle();
        }
        assertEquals("Plans", ((TextView) reopened.findViewById(R.id.subject)).getText().toString());
        assertEquals("ann@example.com", to.getAddresses().get(0).getAddress());
    }

    // Opens a reply from a synced mail, collects the scripts that the editor's page names from the
    // app's assets, and checks that they define both load, which the body's onload calls, and the
    // function that the editor last called on the page.
    @Test
    public void replyEditorCallsWhatItsPageDefines() throws Exception {
        mServer.setUser("user@example.com", "user", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: user@example.com\r\nSubject: Lunch\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nFriday?\r\n"));
        AllInOneActivity main = openSyncedMail("Lunch");
        assertTrue(conversationButton(main, R.id.toolbar_reply_menu).performClick());
        MessageCompose compose = startedActivity(main);
        // Advances the main looper's clock by one second and runs what falls due, so the editor's
        // delayed calls on the page have happened.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ShadowWebView page = Shadows.shadowOf(
                (EditableWebView) compose.findViewById(R.id.message_compose_body_edit));
        // The editor's page heads its body with the scripts it names: the app's assets.
        String data = page.getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("onload=\"load()\""));
        StringBuilder scripts = new StringBuilder();
        java.util.regex.Matcher src = java.util.regex.Pattern
                .compile("<script src=\"file:///android_asset/([^\"]+)\"").matcher(data);
        // Concatenates every script the page names; a missing asset makes open throw and the test
        // fail.
        while (src.find()) {
            try (java.io.InputStream in = mContext.getAssets().open(src.group(1))) {
                scripts.append(new String(in.readAllBytes(), "UTF-8"));
            }
        }
        // The reply's editor asks the page for the format bar's state: the page defines it.
        String call = page.getLastEvaluatedJavascript();
        // The regex keeps only the function name of the call, e.g. "javascript:foo(1,2)" gives
        // "foo". Each function must appear in the scripts as "function name(".
        for (String function : new String[] {"load", call.replaceFirst("javascript:(\\w+)\\(.*", "$1")}) {
            assertTrue(call, scripts.indexOf("function " + function + "(") >= 0);
        }
    }

    /** The account, saved with the key chain's key (SmimeSignVerifyTest's shadow) as its signing key. */
    private void saveSigningAccount() throws Exception {
        // A new key pair becomes the shadow key chain's key and certificate; the certificate's
        // subject carries the account's address.
        java.security.KeyPair me = SmimeSignVerifyTest.newKeyPair();
        SmimeSignVerifyTest.ShadowTestKeyChain.sKey = me.getPrivate();
        SmimeSignVerifyTest.ShadowTestKeyChain.sCert =
                SmimeSignVerifyTest.certificate("CN=Me, E=me@example.com", me);
        saveAccount("right", mServer.getSmtp().getPort());
        // The alias is set only on the object, so callers must call update themselves before the
        // compose screen reads the account.
        mAccount.setPrivateKeyAlias(SmimeSignVerifyTest.ALIAS);
    }

    // With a signing key set, the sign icon must show. Tapping it before sending must make the
    // mail arrive as multipart/signed.
    @Test
    public void signTappedOnTheComposeScreenSendsASignedMail() throws Exception {
        saveSigningAccount();
        mAccount.update(mContext, mAccount.toContentValues());

        MessageCompose compose = openCompose("mailto:");
        settle();
        View sign = compose.findViewById(R.id.sign_icon);
        assertTrue(sign.isShown());
        assertTrue(sign.performClick());
        type(compose, R.id.to_content, "ann@example.com,");
        ((TextView) compose.findViewById(R.id.subject)).setText("Signed");
        tapSend(compose);
        answerHtmlRequest(compose);
        runSync(requestedSync());

        MimeMessage received = received(mServer, "ann@example.com", "Signed");
        assertTrue(received.getContentType(), received.isMimeType("multipart/signed"));
    }

    /** Picks the entry of a list preference on the settings screen, as a user taps it. */
    private static void choose(android.preference.PreferenceFragment fragment, String key, String entry)
            throws InterruptedException {
        // Finds the list row whose item is this very preference object and taps it, which opens
        // the preference's choice dialog.
        android.preference.Preference preference = fragment.findPreference(key);
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == preference) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        settle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Taps the dialog entry whose text equals the wanted entry.
            if (entry.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
        settle();
        // The summary showing the entry proves the choice was taken.
        assertEquals(entry, String.valueOf(preference.getSummary()));
    }

    // Each recipient gets its own key pair and a certificate saved for the account. After SHA-512
    // and AES-256 are chosen in security settings, a signed and encrypted mail to both is sent.
    // Each recipient must be able to decrypt it with its own key, find AES-256 and a
    // multipart/signed inside, and verify a SHA-512 signature made with the account's certificate.
    @Test
    public void signedAndEncryptedMailWithTheChosenAlgorithmsReachesTwoRecipients() throws Exception {
        saveSigningAccount();
        mAccount.setEncryptKeyAlias(SmimeSignVerifyTest.ALIAS);
        mAccount.update(mContext, mAccount.toContentValues());
        String[] recipients = {"ann@example.com", "bob@example.com"};
        java.security.KeyPair[] keys = new java.security.KeyPair[2];
        java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[2];
        for (int i = 0; i < 2; i++) {
            keys[i] = SmimeSignVerifyTest.newKeyPair();
            certs[i] = SmimeSignVerifyTest.certificate("CN=R" + i + ", E=" + recipients[i], keys[i]);
            com.android.email.security.SmimeControllerFactory.getInstance().saveCertificateChain(
                    new java.security.cert.X509Certificate[] {certs[i]}, recipients[i], mContext, mAccount.mId);
        }

        // The account's security settings: SHA-512 signing, AES-256 encryption.
        org.robolectric.android.controller.ActivityController<com.android.email.activity.setup.SecureSettingsActivity>
                security = Robolectric.buildActivity(com.android.email.activity.setup.SecureSettingsActivity.class,
                        new Intent(mContext, com.android.email.activity.setup.SecureSettingsActivity.class)
                                .putExtra("account", mAccount.mId)).setup();
        settle();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                security.get().getFragmentManager().findFragmentById(R.id.settings_container);
        choose(fragment, "sign_algorithm", "SHA-512");
        choose(fragment, "encrypt_algorithm", "AES-256");
        // Pausing and stopping the settings screen runs what leaving it would, before the compose
        // screen reads the account.
        security.pause().stop();
        settle();

        MessageCompose compose = openCompose("mailto:");
        settle();
        assertTrue(compose.findViewById(R.id.sign_icon).performClick());
        assertTrue(compose.findViewById(R.id.encrypt_icon).performClick());
        type(compose, R.id.to_content, "ann@example.com,bob@example.com,");
        ((TextView) compose.findViewById(R.id.subject)).setText("Sealed");
        tapSend(compose);
        answerHtmlRequest(compose);
        // The encryption hands its work to the main thread: the sync runs on a thread of its own.
        Bundle extras = requestedSync();
        Thread sync = new Thread(() -> runSync(extras));
        sync.start();
        // Keeps the main looper running every 20 ms while the sync thread is alive, so the work it
        // posts there can finish.
        while (sync.isAlive()) {
            ShadowLooper.idleMainLooper();
            sync.join(20);
        }

        for (int i = 0; i < 2; i++) {
            MimeMessage received = received(mServer, recipients[i], "Sealed");
            assertTrue(received.getContentType(), received.isMimeType("application/pkcs7-mime"));
            org.bouncycastle.cms.CMSEnvelopedData enveloped =
                    new org.bouncycastle.cms.CMSEnvelopedData(received.getInputStream());
            assertEquals("2.16.840.1.101.3.4.1.42", enveloped.getEncryptionAlgOID()); // AES-256-CBC
            // The recipient's entry is found by its certificate's issuer and serial, and is opened
            // with its private key to get the inner MIME message.
            MimeMessage opened = new MimeMessage(null, new java.io.ByteArrayInputStream(
                    enveloped.getRecipientInfos()
                            .get(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientId(certs[i]))
                            .getContent(new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(
                                    keys[i].getPrivate()))));
            assertTrue(opened.getContentType(), opened.isMimeType("multipart/signed"));
            Multipart parts = (Multipart) opened.getContent();
            java.io.ByteArrayOutputStream signedPart = new java.io.ByteArrayOutputStream();
            // The first part holds the signed content as written bytes, the second the detached
            // signature; together they rebuild the signed data.
            parts.getBodyPart(0).writeTo(signedPart);
            org.bouncycastle.cms.SignerInformation signer = new org.bouncycastle.cms.CMSSignedData(
                    new org.bouncycastle.cms.CMSProcessableByteArray(signedPart.toByteArray()),
                    parts.getBodyPart(1).getInputStream()).getSignerInfos().getSigners().iterator().next();
            assertEquals("2.16.840.1.101.3.4.2.3", signer.getDigestAlgOID()); // SHA-512
            // Verifies the signature against the certificate the account signs with.
            assertTrue(signer.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder()
                    .build(SmimeSignVerifyTest.ShadowTestKeyChain.sCert)));
        }
    }

    // With the password GreenMail refuses, no mail arrives. The queued mail stays in the outbox
    // under the same id and nothing reaches Sent.
    @Test
    public void wrongPasswordKeepsTheMessageInTheOutbox() throws Exception {
        saveAccount("wrong", mServer.getSmtp().getPort());
        EmailContent.Message queued = sendThroughCompose();

        assertEquals(0, mServer.getReceivedMessages().length);
        EmailContent.Message kept = messageIn(Mailbox.TYPE_OUTBOX);
        assertNotNull(kept);
        assertEquals(queued.mId, kept.mId);
        assertEquals("-1", kept.mSyncData); // marked as failed to send
        assertNull(messageIn(Mailbox.TYPE_SENT));
    }

    @Test
    public void unreachableServerMarksTheMessageFailed() throws Exception {
        // The port is taken while the server still listens on it, so after stop the account points
        // at a real port where nothing answers.
        int closedPort = mServer.getSmtp().getPort();
        saveAccount("right", closedPort);
        mServer.stop();
        EmailContent.Message queued = sendThroughCompose();

        EmailContent.Message kept = messageIn(Mailbox.TYPE_OUTBOX);
        assertNotNull(kept);
        assertEquals(queued.mId, kept.mId);
        assertEquals("-1", kept.mSyncData);
        assertEquals("1", kept.mServerId); // one failed attempt counted
        mServer.start(); // for tearDown
    }

    // A link with a subject and no address must keep the screen open, put an error on the To
    // field, request no sync and queue nothing.
    @Test
    public void sendWithoutRecipientsStaysOnTheScreen() throws Exception {
        saveAccount("right", mServer.getSmtp().getPort());
        MessageCompose compose = composeAndSend("mailto:?subject=Nobody");
        ShadowLooper.idleMainLooper();

        assertFalse(compose.isFinishing());
        TextView to = ((ChipsContainer) compose.findViewById(R.id.to_content)).getChipsEditText();
        assertFalse(TextUtils.isEmpty(to.getError()));
        // Checked once, without polling: no sync status at all means nothing was requested.
        assertNull(requestedSyncNow());
        assertNull(messageIn(Mailbox.TYPE_OUTBOX));
    }

    /** Taps a conversation button (reply, reply all, forward), types to (if any) and sends. */
    private void sendFromConversation(AllInOneActivity main, int button, String to) throws Exception {
        // The tapped button must start a compose screen; startedActivity builds it from the intent
        // the app sent.
        assertTrue(conversationButton(main, button).performClick());
        MessageCompose compose = startedActivity(main);
        settle();
        // A null means the compose screen's prefilled recipients are sent as they are.
        if (to != null) {
            type(compose, R.id.to_content, to);
        }
        tapSend(compose);
        answerHtmlRequest(compose);
        runSync(requestedSync());
    }

    /**
     * Syncs user@example.com's IMAP inbox from the server as account set-up does, starts the
     * main screen and taps the list row of the mail with this subject.
     */
    private AllInOneActivity openSyncedMail(String subject) throws Exception {
        // The account's row is read back by its address, so mAccount points at what set-up stored.
        ImapAccountSync.addAccountAndSync(mServer, mServer.getSmtp().getPort());
        mAccount = Account.restoreAccountWithAddress(mContext, "user@example.com");
        // Records the sync that set-up asked for, so requestedSync later waits for a new one from
        // the send.
        mLastSync = requestedSyncNow();
        Preferences.getPreferences(mContext).setFirstEnterGuidePage(2);
        AllInOneActivity main = (AllInOneActivity) Robolectric.buildActivity(Welcome.class).setup().get();
        settle();
        ListView list = main.getEmailModule().getController().getEmailConversationListFragment()
                .getView().findViewById(android.R.id.list);
        // Only rows already laid out are searched. The adapter position is the first visible
        // position plus the child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            ConversationItemView item = findView(list.getChildAt(i), ConversationItemView.class);
            if (item != null && subject.equals(item.getConversation().subject)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position,
                        list.getItemIdAtPosition(position));
                settle();
                return main;
            }
        }
        // Reached only when no visible row has the subject.
        throw new AssertionError("no row " + subject);
    }

    /** A button of the open conversation's tool bar. */
    private static View conversationButton(AllInOneActivity main, int id) {
        // The conversation fragment is found by its "conversation" tag.
        View button = main.getFragmentManager().findFragmentByTag("conversation").getView()
                .findViewById(id);
        // Asserted so that a hidden or disabled button fails here, and no test clicks a control a
        // user could not reach.
        assertTrue(button.isShown() && button.isEnabled());
        return button;
    }

    /** Runs the main thread while background tasks finish. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idle and a 25 ms sleep give background tasks about half a second; the
        // last idle runs what they posted at the end.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity that the app asked for, as the manifest names it. */
    private <T extends android.app.Activity> T startedActivity(android.app.Activity from)
            throws Exception {
        // Takes the next intent the shadow recorded, so each call consumes one start.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        ActivityInfo info = mContext.getPackageManager().getActivityInfo(intent.getComponent(),
                PackageManager.GET_META_DATA);
        // An activity alias names its real class in targetActivity; without an alias the entry's
        // own name is the class.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    /** The main screen on the account's inbox, started from the launcher once the guide has been seen. */
    private AllInOneActivity startMainScreen() throws InterruptedException {
        // The inbox has no parent mailbox and belongs to mAccount, so saveAccount must run first.
        Mailbox inbox = new Mailbox();
        inbox.mDisplayName = "Inbox";
        inbox.mServerId = "INBOX";
        inbox.mAccountKey = mAccount.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mParentKey = Mailbox.NO_MAILBOX;
        inbox.save(mContext);
        Preferences.getPreferences(mContext).setFirstEnterGuidePage(2);
        AllInOneActivity main = (AllInOneActivity) Robolectric.buildActivity(Welcome.class).setup().get();
        settle();
        return main;
    }

    /** Types text into a recipients field as the keyboard does, one character at a time. */
    private static void type(MessageCompose compose, int field, String text) {
        TextView view = ((ChipsContainer) compose.findViewById(field)).getChipsEditText();
        // Focus first, as a keyboard only types into a focused field.
        view.requestFocus();
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        for (char c : text.toCharArray()) {
            // One character at a time, with the main looper idled after each, so text watchers
            // react to each comma as they would to a key.
            input.commitText(String.valueOf(c), 1);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the send button of the compose screen's title bar. */
    private static void tapSend(MessageCompose compose) {
        View send = compose.findViewById(R.id.send_email_btn);
        assertNotNull("no send button on screen", send);
        // Asserted so a hidden or disabled Send fails here, not as a missing mail later.
        assertTrue(send.isShown() && send.isEnabled());
        assertTrue(send.performClick());
    }

    // A single look at the sync status without polling; unlike requestedSync, it leaves mLastSync
    // unchanged.
    private Bundle requestedSyncNow() {
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(systemAccount(), EmailContent.AUTHORITY);
        return status == null ? null : status.syncExtras;
    }

    /** The addresses of a received message's recipients of one type. */
    private static String addresses(MimeMessage message, RecipientType type) throws Exception {
        java.util.List<String> list = new java.util.ArrayList<>();
        // Each recipient is taken as an InternetAddress and reduced to its bare address, so
        // display names do not affect the comparison.
        for (jakarta.mail.Address a : message.getRecipients(type)) {
            list.add(((InternetAddress) a).getAddress());
        }
        return list.toString();
    }

    /** The text of a received message, its parts joined. */
    private static String text(Part part) throws Exception {
        // Multiparts are walked recursively and their parts' text joined in order; any other
        // content is turned into a string. For example, a text part "see the notes" and an
        // attachment "plain notes" join into one string holding both.
        Object content = part.getContent();
        if (content instanceof Multipart) {
            Multipart parts = (Multipart) content;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < parts.getCount(); i++) {
                text.append(text(parts.getBodyPart(i)));
            }
            return text.toString();
        }
        return String.valueOf(content);
    }

    /** Keeps the page last given to a web view: the print's own, which no screen shows. */
    @Implements(android.webkit.WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Static, so it holds the page last loaded into any web view under this shadow, not just
         * one instance's.
         */
        static String sLastPage;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                String encoding, String historyUrl) {
            // Calling super keeps the base shadow's record, so getLastLoadDataWithBaseURL still
            // works for the compose editor.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            sLastPage = data;
        }
    }

    /**
     * A spinner whose setSelection does what Android's does: it does not call the listener at
     * once (Robolectric's does, and the compose screen selects the sender from that listener).
     */
    @Implements(AbsSpinner.class)
    public static class ShadowPlainSpinner extends ShadowAbsSpinner {
        /**
         * The AbsSpinner this shadow belongs to.
         */
        @RealObject
        private AbsSpinner mReal;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // The reflector calls the framework's own setSelection on the real object and skips
            // Robolectric's shadow, so the listener runs later instead of at once.
            Reflector.reflector(SpinnerReflector.class, mReal).setSelection(position);
        }
    }

    // The @Direct method calls AbsSpinner's real setSelection even when a shadow replaces it.
    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
