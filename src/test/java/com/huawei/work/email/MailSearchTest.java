/*
 * Drives the main screen's search against a GreenMail IMAP server that is started once for the
 * class. Each test saves an account whose inbox holds two local mails, starts the main screen and
 * opens the search bar. It then types queries, taps tabs or the footer, and reads the subjects of
 * the shown list rows. Local results come from the folder on screen, and the list footer then asks
 * the server, which holds one more lunch mail that was never synced. Loaders and tasks finish off
 * the main thread, so each step idles the main looper and polls until the expected row count
 * appears or a loop bound runs out.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.findItem;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.email.mail.GreenMailTestRunner;
import com.android.email.service.ImapService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationItemView;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The list's search field: local search of the folder shown, then the search on the IMAP server. */
@RunWith(GreenMailTestRunner.class)
public class MailSearchTest {
    /**
     * One server serves every test in the class, so the two mails delivered in startServer stay
     * there for all of them; dynamicPort picks a free port, and addAccountWithInbox reads it back
     * with getImap().getPort().
     */
    private static GreenMail sServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        sServer.start();
        // This login and password must match what addAccountWithInbox saves on the receiving host,
        // or the server search cannot log in.
        GreenMailUser user = sServer.setUser("user@example.com", "user", "secret");
        // Delivered first so that it is the message the local copy's server id 1 refers to;
        // Carol's mail has no local copy, so only a server search can list it.
        user.deliver(GreenMailUtil.newMimeMessage("From: Alice <alice@example.com>\r\nTo: user@example.com\r\n"
                + "Subject: Lunch on Friday\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nsee you\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("From: Carol <carol@example.com>\r\nTo: user@example.com\r\n"
                + "Subject: Lunch menu of last year\r\nDate: Mon, 1 Dec 2025 10:00:00 +0000\r\n\r\nold\r\n"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @After
    public void forgetApplication() {
        // Clears the cached LanguageMgr instance after each test, so the next test builds its own
        // instead of reusing this one.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /**
     * Walks only the ListView's attached children, skipping rows with no ConversationItemView
     * (findItem gives null) and hidden rows, so the list is what a user sees, top to bottom.
     */
    private static List<String> subjects(AllInOneActivity main) {
        ListView list = main.getEmailModule().getController().getEmailConversationListFragment().getView()
                .findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ConversationItemView item = findItem(list.getChildAt(i));
            if (item != null && item.isShown()) {
                rows.add(item.getConversation().subject);
            }
        }
        return rows;
    }

    /**
     * Moves the main looper's clock forward by millis so delayed posts such as the search field's
     * typing delay come due, then settle lets background work finish; idle(0) runs only what is
     * already due.
     */
    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * The account's inbox holds Alice's "Lunch on Friday", synced (IMAP uid 1), and Bob's
     * "Quarterly report"; Carol's older mail is only on the server.
     */
    private void addAccountWithInbox() {
        HostAuth recv = new HostAuth();
        recv.setConnection("imap", "localhost", sServer.getImap().getPort(), HostAuth.FLAG_NONE);
        recv.setLogin("user", "secret");
        recv.save(mContext);
        HostAuth send = new HostAuth();
        send.setConnection("smtp", "localhost", 1, HostAuth.FLAG_NONE);
        send.save(mContext);
        Account account = new Account();
        account.mDisplayName = "user@example.com";
        account.mEmailAddress = "user@example.com";
        account.mHostAuthKeyRecv = recv.mId;
        account.mHostAuthKeySend = send.mId;
        account.save(mContext);
        MainScreenTestSupport.syncOn(account);
        Mailbox inbox = MainScreenTestSupport.addInbox(mContext, account);
        EmailContent.Message lunch = addMessage(mContext, account, inbox, "Alice", "alice@example.com",
                "Lunch on Friday", 1796637600000L);
        // The expected server results list Lunch on Friday once, so the local copy carries the
        // server's id for that mail.
        ContentValues synced = new ContentValues();
        synced.put(EmailContent.SyncColumns.SERVER_ID, "1");
        mContext.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.MESSAGE_CONTENT_URI,
                lunch.mId), synced, null, null);
        addMessage(mContext, account, inbox, "Bob", "bob@example.com", "Quarterly report", 1796724000000L);
        // Binding to ImapService is answered by an in-process Robolectric instance, so the server
        // search has a running service to reach.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, ImapService.class),
                Robolectric.setupService(ImapService.class).onBind(null));
    }

    /** Taps the list's search field, which opens the search bar, and gives the bar's search view. */
    private SearchView openSearch(EmailModuleController controller) {
        // The field is found by the platform id android:id/search_src_text, looked up by name
        // because that id is internal to SearchView; after half a second of idling the bar is open
        // and its widget is read from the action bar's private mSearchWidget field.
        controller.getEmailConversationListFragment().getSearchTypeView().findViewById(
                mContext.getResources().getIdentifier("android:id/search_src_text", null, null)).performClick();
        idle(500);
        return ReflectionHelpers.getField(controller.getActionBarView(), "mSearchWidget");
    }

    @Test
    public void searchFieldFindsLocalMailThenTheServersOnRequest() {
        addAccountWithInbox();
        List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions that reach the default handler from any thread, so a crash in a
        // background search task fails the final assertion instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        SearchView search = openSearch(controller);
        TextView field = search.findViewById(
                mContext.getResources().getIdentifier("android:id/search_src_text", null, null));

        // Typing searches the inbox shown; Enter then just closes the keyboard.
        search.setQuery("lunch", false);
        idle(200);
        // Polls for up to another second until the local results (one row) have replaced the
        // inbox's two rows.
        for (int i = 0; i < 10 && subjects(main).size() != 1; i++) {
            idle(100);
        }
        assertEquals(List.of("Lunch on Friday"), subjects(main));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(0);
        assertNull(ShadowToast.getLatestToast());

        // The footer asks the server, which finds the mail that was never synced.
        View footer = main.findViewById(R.id.load_more_container);
        // The footer for the server search must be visible under local results before it can be
        // tapped.
        assertTrue(footer.isShown());
        footer.performClick();
        // Polls for up to two seconds while the server search runs through ImapService and its
        // results load.
        for (int i = 0; i < 20 && subjects(main).size() < 2; i++) {
            idle(100);
        }
        // The local hit stays first and the server-only mail follows; Lunch on Friday appears
        // once, not once per source.
        assertEquals(List.of("Lunch on Friday", "Lunch menu of last year"), subjects(main));

        // A result's row shows its mail; back shows the results as they stood.
        MainScreenTestSupport.openRow(controller, "Lunch on Friday");
        View mail = main.getFragmentManager().findFragmentByTag("conversation").getView();
        // shownTexts is also the failure message, so a failed check prints what the mail view did
        // show.
        assertTrue(shownTexts(mail), mail.isShown() && shownTexts(mail).contains("[Lunch on Friday]"));
        main.onBackPressed();
        idle(200);
        assertEquals(List.of("Lunch on Friday", "Lunch menu of last year"), subjects(main));
        // Back from the mail must land in search-result list mode, not the plain folder list, with
        // the mail view hidden.
        assertTrue("mode " + controller.getViewMode().getMode(), !mail.isShown()
                && controller.getViewMode().isSearchResultListMode());

        // Enter with the field emptied: the app says the query is empty.
        search.setQuery("", false);
        idle(200);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(0);
        assertEquals(mContext.getString(R.string.search_query_is_empty), ShadowToast.getTextOfLatestToast());

        // Back closes the search: the inbox shows all its mail again.
        main.onBackPressed();
        for (int i = 0; i < 10 && subjects(main).size() != 2; i++) {
            idle(100);
        }
        assertEquals(List.of("Quarterly report", "Lunch on Friday"), subjects(main));
        assertEquals(List.of(), crashes);
    }

    @Test
    public void searchTabsSearchTheFieldTheyName() {
        addAccountWithInbox();
        AllInOneActivity main = startMainScreen();
        SearchView search = openSearch(main.getEmailModule().getController());
        // "bob" appears only in Bob's sender address, which gives each tab below a different
        // answer.
        search.setQuery("bob", false);
        idle(200);
        ViewGroup tabs = main.findViewById(R.id.subTab_searchType);
        assertEquals("[All][Subject][From][To]", shownTexts(tabs));
        // The From tab matches Bob's sender, so only his mail is listed.
        tab(tabs, "From").performClick();
        idle(300);
        assertEquals(List.of("Quarterly report"), subjects(main));
        // Neither subject contains "bob", so the Subject tab lists nothing.
        tab(tabs, "Subject").performClick();
        idle(300);
        assertEquals(List.of(), subjects(main));
        // addMessage sets every mail's To to the account address, so under the To tab both inbox
        // mails match.
        search.setQuery("user@example", false);
        idle(300);
        tab(tabs, "To").performClick();
        idle(300);
        assertEquals(List.of("Quarterly report", "Lunch on Friday"), subjects(main));

        // Back from a result's mail, the next query still searches the tab chosen: Alice is only a sender.
        MainScreenTestSupport.openRow(main.getEmailModule().getController(), "Lunch on Friday");
        main.onBackPressed();
        idle(200);
        // The To tab stays chosen, and "alice" appears in no To field, so the list is empty.
        search.setQuery("alice", false);
        idle(300);
        assertEquals(List.of(), subjects(main));
    }

    @Test
    public void folderPickedAgainDuringSearchShowsAllItsMail() {
        addAccountWithInbox();
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        openSearch(controller).setQuery("lunch", false);
        for (int i = 0; i < 10 && subjects(main).size() != 1; i++) {
            idle(100);
        }
        assertEquals(List.of("Lunch on Friday"), subjects(main));

        // The inbox picked again in the folder window shows all its mail, not the results.
        controller.onFolderSelected(controller.getFolder());
        idle(200);
        for (int i = 0; i < 10 && subjects(main).size() != 2; i++) {
            idle(100);
        }
        assertEquals(List.of("Quarterly report", "Lunch on Friday"), subjects(main));
    }

    /** The search tab labelled so. */
    private static View tab(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = tab(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
