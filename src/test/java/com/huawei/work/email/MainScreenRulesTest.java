/*
 * Checks, against the app's EmailProvider and manifest under Robolectric, the contracts that
 * main-screen code relies on. They cover folder rows' type and move capability, the local search
 * URI built by SearchHelper and which fields each search type matches, and which activities and
 * service the view and search intents reach. They also cover the JSON that the voice search
 * service sends back. Each test saves its own account, folders and messages, then queries the
 * provider or builds the activity or service directly.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.email.activity.GlobalSearchDetail;
import com.android.email.activity.HiVoiceSearchDetail;
import com.android.email.provider.EmailProvider;
import com.android.email.service.HiVoiceSearchEmailService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.FolderType;
import com.huawei.mail.utils.SearchHelper;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the main screen's jobs rest on: folder rows, search URIs, view and search intents. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void forgetApplication() {
        // Clears the cached LanguageMgr instance after each test, so the next test builds its own.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /**
     * The server id repeats the display name; flags decide the capabilities that the provider
     * reports for the folder.
     */
    private Mailbox addFolder(Account account, String name, int type, int flags) {
        Mailbox box = new Mailbox();
        box.mDisplayName = name;
        box.mServerId = name;
        box.mAccountKey = account.mId;
        box.mType = type;
        box.mFlags = flags;
        box.save(mContext);
        return box;
    }

    @Test
    public void folderRowsGiveTypeBitsAndTheMoveCapability() {
        Account account = addAccount(mContext);
        // Inbox and Sent hold mail and accept moved mail, while Outbox only holds mail, so it is
        // the folder that must lack the move capability.
        int mail = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
        addFolder(account, "INBOX", Mailbox.TYPE_INBOX, mail);
        addFolder(account, "Sent", Mailbox.TYPE_SENT, mail);
        addFolder(account, "Outbox", Mailbox.TYPE_OUTBOX, Mailbox.FLAG_HOLDS_MAIL);
        Map<String, Folder> folders = new HashMap<>();
        // Rows are keyed by folder name so each assertion can pick its folder; the try block
        // closes the cursor.
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uifolders", account.mId),
                UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                Folder folder = new Folder(c);
                folders.put(folder.name, folder);
            }
        }
        // The swipe row and the conversation view read folder type bits and capability 16384.
        assertEquals(FolderType.INBOX, folders.get("INBOX").getCurrentFolderType());
        assertEquals(FolderType.SENT, folders.get("Sent").getCurrentFolderType());
        assertTrue(folders.get("INBOX").supportsCapability(16384));
        assertFalse(folders.get("Outbox").supportsCapability(16384));
    }

    /**
     * Puts the query, account, inbox and search type, as bundled by constructBundle, onto a
     * uisearch URI for the inbox. It returns the matching subjects in cursor order and checks that
     * the cursor extras report the protocol of addAccount's receiving host.
     */
    private List<String> search(Mailbox inbox, Account account, String query, int type) {
        Uri.Builder builder = EmailProvider.uiUri("uisearch", inbox.mId).buildUpon();
        new SearchHelper.SearchUriParams(SearchHelper.constructBundle(query, account.mId, -1L, inbox.mId, type))
                .appendQueryParameter(builder);
        List<String> subjects = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(builder.build(), UIProvider.CONVERSATION_PROJECTION,
                null, null, null)) {
            while (c.moveToNext()) {
                subjects.add(c.getString(c.getColumnIndexOrThrow(UIProvider.ConversationColumns.SUBJECT)));
            }
            assertEquals("imap", c.getExtras().getString("account_protocol"));
        }
        return subjects;
    }

    @Test
    public void localSearchLooksInTheFieldsOfItsTypeOnly() {
        Account account = addAccount(mContext);
        Mailbox inbox = MainScreenTestSupport.addInbox(mContext, account);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch 100% sure", 1700000000000L);
        addMessage(mContext, account, inbox, "Bob", "bob@example.com", "Notes from alice", 1700000100000L);
        // 1 subject, 2 sender; % is a character like any other; an empty query finds nothing.
        assertEquals(List.of("Notes from alice"), search(inbox, account, "alice", 1));
        assertEquals(List.of("Lunch 100% sure"), search(inbox, account, "alice", 2));
        // With type 0, "0%" matches only the subject with those two characters in a row, since
        // "Notes from alice" has no 0.
        assertEquals(List.of("Lunch 100% sure"), search(inbox, account, "0%", 0));
        assertEquals(List.of(), search(inbox, account, "", 0));
    }

    @Test
    public void viewAndSearchIntentsReachTheirScreens() throws Exception {
        Account account = addAccount(mContext);
        Mailbox inbox = MainScreenTestSupport.addInbox(mContext, account);
        long id = addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch", 1700000000000L).mId;
        MainScreenTestSupport.guideSeen();
        PackageManager pm = mContext.getPackageManager();

        // The voice assistant's link to a found mail opens it on the main screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                com.huawei.email.utils.SearchUtil.buildHiVoiceSearchDetailUri(account.mId, inbox.mId, id)));
        // resolveActivity shows that the manifest's filter accepts this URI before the activity is
        // built with it.
        assertEquals(HiVoiceSearchDetail.class.getName(), pm.resolveActivity(link, 0).activityInfo.name);
        // setup takes the activity through its start; it hands over by starting another activity,
        // read from the shadow's started-activity queue.
        Activity detail = Robolectric.buildActivity(HiVoiceSearchDetail.class, link).setup().get();
        Intent view = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(EmailProvider.uiUri("uiconversation", id), view.getData());
        // The conversation view reads the conversation itself under conversationUri.
        assertEquals(id, ((Conversation) view.getParcelableExtra("conversationUri")).id);

        // The global search click action must also resolve from the manifest alone.
        assertEquals(GlobalSearchDetail.class.getName(), pm.resolveActivity(
                new Intent("com.android.email.GLOBAL_SEARCH_CLICKED"), 0).activityInfo.name);
        // The voice search service must be exported so another app can bind it.
        assertTrue(pm.getServiceInfo(new ComponentName(mContext, HiVoiceSearchEmailService.class), 0).exported);
    }

    @Test
    public void voiceSearchServiceAnswersWithTheMatchingMails() throws Exception {
        Account account = addAccount(mContext);
        Mailbox inbox = MainScreenTestSupport.addInbox(mContext, account);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch on Friday", 1700000000000L);
        addMessage(mContext, account, inbox, "Bob", "bob@example.com", "Quarterly report", 1700000100000L);

        // A one-slot array lets the anonymous handler store the reply where the test thread can
        // read it.
        final String[] reply = new String[1];
        // Replies are handled on the main looper, so they arrive only when settle idles it.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.getData().getString("serviceReply");
            }
        });
        // Wrapping the service's binder in a Messenger sends to it as a client in another app
        // would.
        Messenger service = new Messenger(Robolectric.setupService(HiVoiceSearchEmailService.class).onBind(null));
        Message ask = Message.obtain(null, 272);
        Bundle data = new Bundle();
        // The keyword "lunch" is found in only one of the two subjects.
        data.putString("callParams", "{\"keyword\":\"lunch\",\"cardId\":\"c1\",\"cardUrl\":\"u1\"}");
        ask.setData(data);
        ask.replyTo = replyTo;
        service.send(ask);
        // Each settle takes about a second of sleeping (40 rounds of 25 ms), so this waits up to
        // about ten seconds for the reply.
        for (int i = 0; i < 10 && reply[0] == null; i++) {
            settle();
        }
        // The reply's cardParams is itself a JSON string, so it is parsed again, and its own
        // cardParams object holds the items.
        JSONArray items = new JSONObject(new JSONObject(reply[0]).getString("cardParams"))
                .getJSONObject("cardParams").getJSONArray("items");
        // Only Alice's mail matches, so there is one item and it carries her subject and sender
        // name.
        assertEquals(1, items.length());
        assertEquals("Lunch on Friday", items.getJSONObject(0).getString("title"));
        assertEquals("Alice", items.getJSONObject(0).getString("senderName"));
    }
}
