package com.android.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.email.activity.eas.AccountSettingOutOfOfficeActivity;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.android.notepad.folder.exchange.NotesExchangeProvider;
import com.huawei.email.R;
import com.huawei.email.provider.TaskAndNoteSyncHelper;
import com.huawei.email.activity.ComposeSendTest;
import com.huawei.email.activity.MessageCompose;
import com.huawei.mail.chips.ChipsContainer;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.JavaScriptInterface;
import com.huawei.pluginresources.LanguageMgr;

import activesync.ActiveSyncServer;
import activesync.Mail;
import activesync.PimItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Exchange jobs past the mail sync, each started as the app starts it, against the stand-in
 * ActiveSync server, with the syncs the app asks for run through the sync adapter: sending (plain,
 * reply, forward) from the compose screen, an attachment's download, the rest of a partly loaded
 * mail, the search on the server, a meeting response, out-of-office, the recipient status an
 * outside caller asks for; the notes and tasks synced with the Notepad app (its providers' stand-in) by
 * their own sync adapters; and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeSendTest.ShadowPlainSpinner.class)
public class EasJobsTest {
    private static final byte[] NOTES = "Item one\nItem two\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final android.accounts.Account mAmAccount =
            new android.accounts.Account("me@example.com", "com.android.email.exchange");
    private ActiveSyncServer mServer;
    private ActiveSyncServer.Account mMe;
    private ActiveSyncServer.Account mAnn;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        // A list the test before opened may still requery in the background, and would make the provider on
        // that test's files: this test's app gets its own.
        Robolectric.setupContentProvider(com.android.email.provider.EmailProvider.class, EmailContent.AUTHORITY);
        mServer = ActiveSyncServer.start();
        mMe = mServer.addAccount("me@example.com", "me", "secret");
        mAnn = mServer.addAccount("ann@example.com", "ann", "secret");
        mMe.folder("Inbox").add(new Mail("Ann <ann@example.com>", "me@example.com", "Lunch", "Lunch at noon?"));
        Mail photos = new Mail("Bob <bob@example.com>", "me@example.com", "Notes", "The notes are attached");
        photos.attachments.add(new Mail.Attachment("notes.txt", "text/plain", NOTES));
        mMe.folder("Inbox").add(photos);
        mMe.addFolder("Archive", ActiveSyncServer.TYPE_MAIL); // a folder of the user's, where mail is moved
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, EasService.class),
                Robolectric.setupService(EasService.class).onBind(null));
        mAccount = new Account();
        mAccount.mEmailAddress = "me@example.com";
        mAccount.mDisplayName = "me@example.com";
        mAccount.mSenderName = "Me";
        // As setup marks an account on Exchange 2007 or later: smart send, search, folder search
        mAccount.mProtocolVersion = "14.1";
        mAccount.mFlags |= 0x80 | 0x800 | 0x1000;
        HostAuth recv = mAccount.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("eas", "localhost", mServer.getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("me", "secret");
        assertTrue(AccountSettingsUtils.createAccount(mContext, mAccount));
        runRequestedSync();
        runInboxSync(); // the sync the app asked for first may be another mailbox's: the tests read the Inbox
    }

    @After
    public void tearDown() throws InterruptedException {
        // A list the test opened may still requery after its last step: it ends before the next test starts.
        java.util.concurrent.ThreadPoolExecutor tasks =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            EasMailSyncTest.settle(1);
        }
        mServer.stop();
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.android.email.Preferences.class, "sPreferences", null);
        com.android.mail.utils.Utils.setIsEnterFromFa(false);
    }

    /** Runs the sync the app asked for last, as the framework runs it: through the sync adapter. */
    private android.content.SyncResult runRequestedSync() throws Exception {
        Bundle extras = null;
        for (int i = 0; i < 100 && extras == null; i++) {
            ShadowLooper.idleMainLooper();
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAmAccount, EmailContent.AUTHORITY);
            extras = status == null ? null : status.syncExtras;
            if (extras == null) {
                Thread.sleep(20);
            } else {
                status.syncExtras = null;
            }
        }
        assertNotNull("no sync was requested", extras);
        return EasMailSyncTest.runSyncAdapter(mAccount.mEmailAddress, extras);
    }

    private void runInboxSync() throws Exception {
        EasMailSyncTest.runSyncAdapter(mAccount.mEmailAddress, Mailbox.createSyncBundle(
                Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX)));
    }

    private List<EmailContent.Message> messagesIn(int mailboxType) {
        long mailboxId = Mailbox.findMailboxOfType(mContext, mAccount.mId, mailboxType);
        List<EmailContent.Message> messages = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(mailboxId)}, "_id")) {
            while (c.moveToNext()) {
                messages.add(EmailContent.getContent(mContext, c, EmailContent.Message.class));
            }
        }
        return messages;
    }

    /** Opens the compose screen with the intent, waits for the To field, and presses Send. */
    private void composeAndSend(Intent intent, String typedTo) throws InterruptedException {
        intent.setClass(mContext, MessageCompose.class);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        ChipsContainer toField = compose.findViewById(R.id.to_content);
        TextView to = toField.getChipsEditText();
        ShadowLooper.idleMainLooper();
        if (typedTo != null) {
            // Typed into the To field, then the user moves on to the next field.
            to.setText(typedTo);
            toField.onFocusChange(to, false);
        }
        for (int i = 0; i < 100 && to.length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(compose.onOptionsItemSelected(new RoboMenuItem(R.id.send)));
        EditableWebView editor = compose.findViewById(R.id.message_compose_body_edit);
        ShadowWebView page = Shadows.shadowOf(editor);
        ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
        ((JavaScriptInterface) page.getJavascriptInterface("aliasInHtml"))
                .getHtml(loaded == null ? "<html><body></body></html>" : loaded.data);
    }

    /** The outbox sync that Send asks for, then the Sent Items sync that the sending asks for. */
    private void runOutboxAndSentSyncs() throws Exception {
        assertTrue(!runRequestedSync().hasError());
        assertTrue(!runRequestedSync().hasError());
    }

    private Intent replyIntent(String action, long messageId) {
        Intent intent = new Intent(action);
        intent.putExtra("account_id", mAccount.mId);
        intent.putExtra("message_id", messageId);
        return intent;
    }

    /** Idles the main looper until the condition holds, while background work runs. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // The clock moves with the wait, so that the app's delayed work (a tap's 200 ms) runs.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    private static void collect(android.view.View v, Class<?> type, List<android.view.View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Starts the app from its launcher screen, whose guide was seen: the main screen shows the inbox. */
    private com.huawei.work.activity.AllInOneActivity startApp() throws InterruptedException {
        com.android.email.Preferences.getPreferences(mContext).setFirstEnterGuidePage(2);
        com.huawei.work.activity.AllInOneActivity main = (com.huawei.work.activity.AllInOneActivity)
                Robolectric.buildActivity(com.android.email.activity.Welcome.class).setup().get();
        EasMailSyncTest.settle(40);
        return main;
    }

    /** Starts the app from its launcher screen and opens the message from the inbox list. */
    private android.view.View openFromInbox(long messageId) throws InterruptedException {
        com.huawei.work.activity.AllInOneActivity main = startApp();
        android.widget.ListView list = main.getEmailModule().getController().getEmailConversationListFragment()
                .getView().findViewById(android.R.id.list);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            position = list.getItemIdAtPosition(i) == messageId ? i : position;
        }
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, messageId);
        waitFor(() -> main.getFragmentManager().findFragmentByTag("conversation") != null);
        return main.getFragmentManager().findFragmentByTag("conversation").getView();
    }

    /** Opens the out-of-office screen for the account and passes its first-use notice. */
    private AccountSettingOutOfOfficeActivity openOutOfOffice() throws InterruptedException {
        Intent intent = new Intent(mContext, AccountSettingOutOfOfficeActivity.class);
        intent.putExtra("account", Account.restoreAccountWithId(mContext, mAccount.mId));
        AccountSettingOutOfOfficeActivity activity =
                Robolectric.buildActivity(AccountSettingOutOfOfficeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog notice = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return activity;
    }

    /**
     * Installs the Notepad app (its package, the provider that set-up checks, the stand-in serving both
     * authorities) and turns on the account's notes and tasks sync, as its settings' switches do.
     */
    private void installNotepad() {
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.packageName = "com.example.android.notepad";
        provider.name = NotesExchangeProvider.class.getName();
        provider.authority = NotesExchangeProvider.NOTE_AUTHORITY;
        android.content.pm.PackageInfo notepad = new android.content.pm.PackageInfo();
        notepad.packageName = provider.packageName;
        notepad.applicationInfo = new android.content.pm.ApplicationInfo();
        notepad.applicationInfo.packageName = provider.packageName;
        notepad.providers = new android.content.pm.ProviderInfo[] {provider};
        Shadows.shadowOf(mContext.getPackageManager()).installPackage(notepad);
        NotesExchangeProvider store = Robolectric.setupContentProvider(NotesExchangeProvider.class,
                NotesExchangeProvider.NOTE_AUTHORITY);
        ShadowContentResolver.registerProviderInternal(NotesExchangeProvider.TASK_AUTHORITY, store);
        assertTrue(TaskAndNoteSyncHelper.isNotePadValid());
        TaskAndNoteSyncHelper.clearNotePadFolderSet(); // the app's process starts afresh with each test
        for (String authority : List.of(NotesExchangeProvider.NOTE_AUTHORITY, NotesExchangeProvider.TASK_AUTHORITY)) {
            android.content.ContentResolver.setIsSyncable(mAmAccount, authority, 1);
            android.content.ContentResolver.setSyncAutomatically(mAmAccount, authority, true);
        }
    }

    /** The sync of notes, then of tasks, requested (an upload after the Notepad's changes) and run. */
    private void runNotepadSyncs(boolean upload) throws Exception {
        assertTrue(!runNotepadSync(NotesExchangeProvider.NOTE_AUTHORITY, upload).hasError());
        assertTrue(!runNotepadSync(NotesExchangeProvider.TASK_AUTHORITY, upload).hasError());
    }

    private android.content.SyncResult runNotepadSync(String authority, boolean upload) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_UPLOAD, upload);
        android.content.ContentResolver.requestSync(mAmAccount, authority, extras);
        return EasMailSyncTest.runSyncAdapter(mAccount.mEmailAddress, extras, authority);
    }

    /** The Notepad's rows of a table of an authority, each as its columns joined with "|". */
    private List<String> notepadRows(String authority, String table, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://" + authority + "/" + table),
                columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static List<String> serverItems(ActiveSyncServer.Folder folder) {
        List<String> items = new ArrayList<>();
        for (PimItem item : folder.items()) {
            items.add(item.subject + "|" + item.body + "|" + item.importance);
        }
        return items;
    }

    @Test
    public void notesAndTasksMadeOnTheServerReachTheNotepad() throws Exception {
        PimItem note = new PimItem("Shopping", "Milk\nBread");
        note.categories.add("Home");
        String noteId = mMe.folder("Notes").add(note);
        PimItem task = new PimItem("Call Ann", "About the trip");
        task.importance = 2;
        task.dueDate = "2030-01-02T00:00:00.000Z";
        mMe.folder("Tasks").add(task);
        installNotepad();
        runNotepadSyncs(false);
        String notes = NotesExchangeProvider.NOTE_AUTHORITY;
        String tasks = NotesExchangeProvider.TASK_AUTHORITY;
        assertEquals(List.of("me@example.com"), notepadRows(notes, "exchange_folder", "name"));
        assertEquals(List.of("8|Notes"), notepadRows(notes, "exchange_tags", "collectionId", "displayName"));
        assertEquals(List.of("7|Tasks"), notepadRows(tasks, "exchange_tags", "collectionId", "displayName"));
        assertEquals(List.of(noteId + "|Shopping|Milk\nBread|Home\\"),
                notepadRows(notes, "exchange_notes", "guid", "title", "content", "categories_id"));
        assertEquals(List.of("Call Ann|About the trip|1|1893542400000|1893542400000"), notepadRows(tasks,
                "exchange_tasks", "body", "description", "importance", "due_date", "utc_due_date"));

        // Then the note is renamed and the task deleted on the server.
        note.subject = "Shopping list";
        mMe.folder("Tasks").remove(task.serverId);
        runNotepadSyncs(false);
        assertEquals(List.of("Shopping list"), notepadRows(notes, "exchange_notes", "title"));
        assertTrue(notepadRows(tasks, "exchange_tasks", "body").isEmpty());
    }

    @Test
    public void accountFolderDeletedInTheNotepadComesBackWithTheNextSync() throws Exception {
        mMe.folder("Notes").add(new PimItem("Shopping", "Milk"));
        installNotepad();
        runNotepadSyncs(false);
        String notes = NotesExchangeProvider.NOTE_AUTHORITY;
        mContext.getContentResolver().delete(Uri.parse("content://" + notes + "/exchange_folder"), null, null);
        runNotepadSyncs(false);
        assertEquals(List.of("me@example.com"), notepadRows(notes, "exchange_folder", "name"));
    }

    @Test
    public void notesAndTasksAddedChangedAndDeletedInTheNotepadReachTheServer() throws Exception {
        String kept = mMe.folder("Notes").add(new PimItem("Old title", "Text"));
        String done = mMe.folder("Tasks").add(new PimItem("Old task", ""));
        installNotepad();
        runNotepadSyncs(false);
        String notes = NotesExchangeProvider.NOTE_AUTHORITY;
        String tasks = NotesExchangeProvider.TASK_AUTHORITY;
        // In the Notepad the user writes a note (no categories) in the account's Notes folder and
        // renames the server's note; adds a task (no description) and deletes the server's task.
        ContentValues added = new ContentValues();
        added.put("name", "me@example.com");
        added.put("type", "com.android.email.exchange");
        added.put("collectionId", notepadRows(notes, "exchange_tags", "collectionId").get(0));
        added.put("dirty", 1);
        ContentValues note = new ContentValues(added);
        note.put("prefix_uuid", "note-1");
        note.put("title", "New note");
        note.put("content", "Line one\nLine two");
        mContext.getContentResolver().insert(Uri.parse("content://" + notes + "/exchange_notes"), note);
        ContentValues renamed = new ContentValues();
        renamed.put("title", "New title");
        renamed.put("dirty", 1);
        mContext.getContentResolver().update(Uri.parse("content://" + notes + "/exchange_notes"), renamed,
                "guid=?", new String[] {kept});
        added.put("collectionId", notepadRows(tasks, "exchange_tags", "collectionId").get(0));
        added.put("notes_id", "task-1");
        added.put("body", "Buy stamps");
        mContext.getContentResolver().insert(Uri.parse("content://" + tasks + "/exchange_tasks"), added);
        ContentValues deleted = new ContentValues();
        deleted.put("delete_flag", 1);
        deleted.put("dirty", 1);
        mContext.getContentResolver().update(Uri.parse("content://" + tasks + "/exchange_tasks"), deleted,
                "guid=?", new String[] {done});
        runNotepadSyncs(true);

        assertEquals(List.of("New title|Text|1", "New note|Line one\nLine two|1"), serverItems(mMe.folder("Notes")));
        assertEquals(List.of("Buy stamps||1"), serverItems(mMe.folder("Tasks")));
        // The new note and task have the server's ids, and nothing is left to send.
        assertEquals(List.of(kept + "|0", mMe.folder("Notes").items().get(1).serverId + "|0"),
                notepadRows(notes, "exchange_notes", "guid", "dirty"));
        assertEquals(List.of(done + "|0", mMe.folder("Tasks").items().get(0).serverId + "|0"),
                notepadRows(tasks, "exchange_tasks", "guid", "dirty"));
    }

    @Test
    public void notepadChangesOfAFailedSyncGoWithTheNext() throws Exception {
        String kept = mMe.folder("Notes").add(new PimItem("Old title", "Text"));
        installNotepad();
        runNotepadSyncs(false);
        Uri notes = Uri.parse("content://" + NotesExchangeProvider.NOTE_AUTHORITY + "/exchange_notes");
        // The user renames the note, and writes one without a title, which no request can carry.
        ContentValues renamed = new ContentValues();
        renamed.put("title", "New title");
        renamed.put("dirty", 1);
        mContext.getContentResolver().update(notes, renamed, "guid=?", new String[] {kept});
        ContentValues untitled = new ContentValues();
        untitled.put("name", "me@example.com");
        untitled.put("type", "com.android.email.exchange");
        untitled.put("collectionId", "8");
        untitled.put("prefix_uuid", "note-1");
        untitled.put("content", "Body only");
        untitled.put("dirty", 1);
        mContext.getContentResolver().insert(notes, untitled);
        runNotepadSync(NotesExchangeProvider.NOTE_AUTHORITY, true);
        assertEquals(List.of("Old title|Text|1"), serverItems(mMe.folder("Notes")));
        // Once that note has a title, both changes go up.
        ContentValues titled = new ContentValues();
        titled.put("title", "Titled");
        mContext.getContentResolver().update(notes, titled, "prefix_uuid=?", new String[] {"note-1"});
        runNotepadSync(NotesExchangeProvider.NOTE_AUTHORITY, true);
        assertEquals(List.of("New title|Text|1", "Titled|Body only|1"), serverItems(mMe.folder("Notes")));
    }

    @Test
    public void attachmentDownloadsAndOpens() throws Exception {
        EmailContent.Attachment att = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext,
                messagesIn(Mailbox.TYPE_INBOX).get(1).mId)[0];
        assertEquals("notes.txt", att.mFileName);
        // The user opens the mail and taps its attachment's download button.
        android.view.View conversation = openFromInbox(att.mMessageKey);
        tapDownload(conversation);
        waitFor(() -> EmailContent.Attachment.restoreAttachmentWithId(mContext, att.mId).mUiState == 3);
        String uri = EmailContent.Attachment.restoreAttachmentWithId(mContext, att.mId).mContentUri;
        try (java.io.InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertEquals(new String(NOTES, java.nio.charset.StandardCharsets.UTF_8),
                    new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    public void attachmentGoneFromTheServerShowsItsDownloadFailed() throws Exception {
        EmailContent.Attachment att = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext,
                messagesIn(Mailbox.TYPE_INBOX).get(1).mId)[0];
        // The mail's attachment is gone from the server when the user taps its download button.
        for (Mail mail : mMe.folder("Inbox").mails()) {
            mail.attachments.clear();
        }
        android.view.View conversation = openFromInbox(att.mMessageKey);
        tapDownload(conversation);
        waitFor(() -> EmailContent.Attachment.restoreAttachmentWithId(mContext, att.mId).mUiState == 1);
        // The attachment's row tells the user, in place of its size.
        List<android.view.View> bars = new ArrayList<>();
        waitFor(() -> {
            bars.clear();
            collect(conversation, com.android.mail.browse.MessageAttachmentBar.class, bars);
            return mContext.getString(R.string.download_failed_ex).equals(
                    ((TextView) bars.get(0).findViewById(R.id.attachment_subtitle)).getText().toString());
        });
    }

    /** Taps the download button of the conversation's one attachment row. */
    private static void tapDownload(android.view.View conversation) throws InterruptedException {
        List<android.view.View> bars = new ArrayList<>();
        waitFor(() -> {
            bars.clear();
            collect(conversation, com.android.mail.browse.MessageAttachmentBar.class, bars);
            return bars.size() == 1;
        });
        bars.get(0).findViewById(R.id.download_widget).performClick();
    }

    @Test
    public void partlyLoadedMailLoadsInFull() throws Exception {
        EmailContent.Message lunch = messagesIn(Mailbox.TYPE_INBOX).get(0);
        // As a sync that truncated the body leaves it.
        ContentValues partial = new ContentValues();
        partial.put("flagLoaded", EmailContent.Message.FLAG_LOADED_PARTIAL);
        mContext.getContentResolver().update(ContentUris.withAppendedId(
                EmailContent.Message.MESSAGE_CONTENT_URI, lunch.mId), partial, null, null);
        ContentValues body = new ContentValues();
        body.put("textContent", "Lunch");
        body.putNull("htmlContent");
        mContext.getContentResolver().update(EmailContent.Body.BODY_CONTENT_URI, body, "messageKey=?",
                new String[] {Long.toString(lunch.mId)});

        // The user opens it from the inbox list.
        openFromInbox(lunch.mId);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, lunch.mId).mFlagLoaded
                == EmailContent.Message.FLAG_LOADED_COMPLETE);
        EmailContent.Body full = EmailContent.Body.restoreBodyWithMessageId(mContext, lunch.mId);
        String text = full.mTextContent != null ? full.mTextContent : full.mHtmlContent;
        assertTrue(text, text.contains("Lunch at noon?"));
        assertTrue(mServer.requests().toString().contains("ItemOperations 200"));
    }

    @Test
    public void acceptedInvitationSendsMeetingResponse() throws Exception {
        long start = System.currentTimeMillis() + 86400000L;
        String id = mMe.folder("Inbox").add(Mail.meetingRequest("Ann <ann@example.com>", "me@example.com",
                "Planning", start, start + 3600000L, "Room 1"));
        runInboxSync();
        EmailContent.Message invitation = messagesIn(Mailbox.TYPE_INBOX).get(2);
        assertEquals(id, invitation.mServerId);
        // The user opens the invitation from the inbox list and taps Accept.
        android.view.View conversation = openFromInbox(invitation.mId);
        waitFor(() -> conversation.findViewById(R.id.accept) != null);
        conversation.findViewById(R.id.accept).performClick();
        waitFor(() -> !mMe.meetingResponses.isEmpty());
        assertEquals(List.of(id + " 1"), mMe.meetingResponses);
        runRequestedSync();
        // Below 16.0 the app mails the organizer its answer itself.
        assertEquals("Accepted: Planning", mAnn.folder("Inbox").mails().get(0).subject);
    }

    @Test
    public void serverSearchFindsTwoOfThreeMails() throws Exception {
        // Three mails on the server, none synced yet; two of them speak of the budget.
        mMe.folder("Inbox").add(new Mail("Bob <bob@example.com>", "me@example.com", "Budget 2027", "Numbers"));
        mMe.folder("Inbox").add(new Mail("Ann <ann@example.com>", "me@example.com", "Party", "The budget is fine"));
        mMe.folder("Inbox").add(new Mail("Cy <cy@example.com>", "me@example.com", "Holidays", "Away in May"));
        // The user types the query into the inbox list's search field, then taps the footer that
        // searches the server.
        com.huawei.work.activity.AllInOneActivity main = startApp();
        com.huawei.work.email.EmailModuleController controller = main.getEmailModule().getController();
        int searchText = mContext.getResources().getIdentifier("android:id/search_src_text", null, null);
        controller.getEmailConversationListFragment().getSearchTypeView().findViewById(searchText).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.widget.SearchView search = ReflectionHelpers.getField(controller.getActionBarView(), "mSearchWidget");
        search.setQuery("budget", false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        EasMailSyncTest.settle(10);
        main.findViewById(R.id.load_more_container).performClick();
        waitFor(() -> messagesIn(Mailbox.TYPE_SEARCH).size() >= 2);
        List<String> subjects = new ArrayList<>();
        for (EmailContent.Message m : messagesIn(Mailbox.TYPE_SEARCH)) {
            subjects.add(m.mSubject);
        }
        java.util.Collections.sort(subjects);
        assertEquals(List.of("Budget 2027", "Party"), subjects);
        controller.onMenuItemActionCollapse(null); // the user closes the search
    }

    /**
     * Dan's chat of four (Plan 1 and 4 starred), Eve's of one, Lunch and Notes read: the chat's selection as over
     * IMAP (ChatViewTest), which it shares after the sync.
     */
    @Test
    public void twoSelectedBubblesOfAChatOfferTheMarkTheirStateCallsForAndKeepIt() throws Throwable {
        for (int i = 1; i <= 5; i++) {
            Mail mail = new Mail(i < 5 ? "Dan <dan@example.com>" : "Eve <eve@example.com>", "me@example.com",
                    "Plan " + i, "plan " + i);
            mail.date = 1800000000000L + i * 60000L;
            mail.flagged = i == 1 || i == 4;
            mMe.folder("Inbox").add(mail);
        }
        for (Mail mail : mMe.folder("Inbox").mails()) {
            mail.read |= mail.subject.equals("Lunch") || mail.subject.equals("Notes"); // read on another device
        }
        runInboxSync();
        com.huawei.work.email.ChatViewTest.markTwoBubbles("Plan 4", "Plan 5", () -> {
            runUploadSync();
            List<String> unread = new ArrayList<>();
            for (Mail mail : mMe.folder("Inbox").mails()) {
                if (!mail.read) {
                    unread.add(mail.subject);
                }
            }
            assertEquals(List.of("Plan 1", "Plan 2", "Plan 5"), unread);
        }, folder -> {
            runUploadSync();
            List<String> subjects = new ArrayList<>();
            for (Mail mail : mMe.folder(folder).mails()) {
                subjects.add(mail.subject);
            }
            return subjects;
        });
    }

    /** The sync that the provider's changes ask the framework for. */
    private void runUploadSync() throws Exception {
        Bundle upload = new Bundle();
        upload.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        EasMailSyncTest.runSyncAdapter(mAccount.mEmailAddress, upload);
    }

    @Test
    public void outOfOfficeWithoutAnEndTimeGetsTheAppsMessage() throws Exception {
        // Out of office is off on the server, which gives no times: the screen has no end time.
        AccountSettingOutOfOfficeActivity screen = openOutOfOffice();
        CompoundButton useOof = screen.findViewById(R.id.use_oof);
        waitFor(() -> mServer.requests().toString().contains("Settings"));
        ShadowLooper.idleMainLooper();
        useOof.setChecked(true);
        screen.findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mContext.getString(R.string.error_end_time_later_start_time),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, mMe.oofState);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void replyToAMailGoneFromTheServerStaysInTheOutboxAndIsReported() throws Exception {
        EmailContent.Message lunch = messagesIn(Mailbox.TYPE_INBOX).get(0);
        mMe.folder("Inbox").remove(lunch.mServerId);
        // An account on an Exchange 2016 server: the reply goes as a ComposeMail request.
        ContentValues version = new ContentValues();
        version.put("protocolVersion", "16.0");
        mContext.getContentResolver().update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId),
                version, null, null);
        composeAndSend(replyIntent("com.android.email.intent.action.REPLY", lunch.mId), null);
        runRequestedSync();

        ActiveSyncServer.Request reply = mServer.requests().get(mServer.requests().size() - 1);
        assertEquals("SmartReply 16.0", reply.command + " " + reply.protocolVersion);
        assertEquals(1, messagesIn(Mailbox.TYPE_OUTBOX).size());
        assertTrue(mAnn.folder("Inbox").mails().isEmpty());
        android.app.NotificationManager nm = mContext.getSystemService(android.app.NotificationManager.class);
        String failed = mContext.getString(R.string.notification_failed_title);
        waitFor(() -> Shadows.shadowOf(nm).getAllNotifications().stream().anyMatch(
                n -> failed.equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));
    }

    @Test
    public void recipientStatusIsServedToAnOutsideCaller() throws Exception {
        // Ann has a meeting in the first half hour of the range the calendar asks about.
        long eight = java.time.Instant.parse("2030-01-01T08:00:00Z").toEpochMilli();
        mAnn.folder("Calendar").add(Mail.meetingRequest("Bob <bob@example.com>", "ann@example.com", "Standup",
                eight, eight + 30 * 60_000L, "Room 1"));
        // An outside caller (the calendar) binds the service by its interface's name.
        Intent bind = new Intent("com.android.exchange.service.IResolveRecipientService")
                .setPackage(mContext.getPackageName());
        android.content.pm.ResolveInfo info = mContext.getPackageManager().resolveService(bind, 0);
        assertNotNull(info);
        assertTrue(info.serviceInfo.exported);
        java.util.concurrent.BlockingQueue<Bundle> results = new java.util.concurrent.LinkedBlockingQueue<>();
        bind.putExtra("receiver", new android.os.ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        android.os.IBinder binder = Robolectric.buildService(ResolveRecipientService.class, bind).create().get()
                .onBind(bind);
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        data.writeInterfaceToken("com.android.exchange.service.IResolveRecipientService");
        data.writeString("me@example.com");
        data.writeStringArray(new String[] {"ann@example.com", "nobody@example.com"});
        data.writeString("2030-01-01T08:00:00.000Z");
        data.writeString("2030-01-01T09:00:00.000Z");
        assertTrue(binder.transact(1, data, reply, 0));
        Bundle result = results.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(result);
        // Ann's free/busy by half hours (busy, then free); the server knows no "nobody": none to give.
        assertEquals(java.util.Map.of("ann@example.com", "20", "nobody@example.com", "1111"),
                result.getSerializable("status"));
        assertTrue(mServer.requests().toString(), mServer.requests().toString().contains("ResolveRecipients 200"));
    }

    @Test
    public void outOfOfficeIsSetAndReadBack() throws Exception {
        // A timed out-of-office on the server; the user keeps it on but drops the time range.
        mMe.oofState = 2;
        mMe.oofStart = "2030-01-01T08:00:00.000Z";
        mMe.oofEnd = "2030-01-05T08:00:00.000Z";
        AccountSettingOutOfOfficeActivity screen = openOutOfOffice();
        CompoundButton timeBase = screen.findViewById(R.id.time_base_check);
        waitFor(timeBase::isChecked);
        timeBase.setChecked(false);
        screen.findViewById(R.id.done).performClick();
        waitFor(screen::isFinishing);
        assertEquals(1, mMe.oofState);

        AccountSettingOutOfOfficeActivity again = openOutOfOffice();
        CompoundButton useOof = again.findViewById(R.id.use_oof);
        waitFor(useOof::isChecked);
        assertTrue(!((CompoundButton) again.findViewById(R.id.time_base_check)).isChecked());
    }

    @Test
    public void mailsSentFromComposeReachTheServerAndLeaveTheOutbox() throws Exception {
        long lunch = messagesIn(Mailbox.TYPE_INBOX).get(0).mId;
        composeAndSend(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:ann@example.com?subject=Hello%20Ann&body=See%20you%20soon")), null);
        runOutboxAndSentSyncs();
        composeAndSend(replyIntent("com.android.email.intent.action.REPLY", lunch), null);
        runOutboxAndSentSyncs();
        composeAndSend(replyIntent("com.android.email.intent.action.FORWARD", lunch), "ann@example.com");
        runOutboxAndSentSyncs();

        List<String> received = new ArrayList<>();
        for (Mail mail : mAnn.folder("Inbox").mails()) {
            received.add(mail.subject);
        }
        assertEquals(3, received.size());
        assertEquals("Hello Ann", received.get(0));
        assertTrue(received.get(1), received.get(1).endsWith("Lunch"));
        assertTrue(received.get(2), received.get(2).endsWith("Lunch"));
        assertEquals(3, mMe.folder("Sent Items").mails().size());
        assertTrue(messagesIn(Mailbox.TYPE_OUTBOX).isEmpty());
        assertEquals(3, messagesIn(Mailbox.TYPE_SENT).size());
        List<String> commands = new ArrayList<>();
        for (ActiveSyncServer.Request r : mServer.requests()) {
            commands.add(r.command + " " + r.status);
        }
        assertTrue(commands.toString(), commands.contains("SendMail 200"));
        assertTrue(commands.toString(), commands.contains("SmartReply 200"));
        assertTrue(commands.toString(), commands.contains("SmartForward 200"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The sending notification has closed, and nothing failed.
        assertTrue(Shadows.shadowOf(mContext.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().isEmpty());
    }
}
