package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.email.Preferences;
import com.android.email.mail.GreenMailTestRunner;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.ViewMode;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.email.R;
import com.huawei.email.activity.FormItemDetail;
import com.huawei.mail.conversation.ChatItemView;
import com.huawei.mail.conversation.ChatSendItemView;
import com.huawei.mail.conversation.ConversationChatFragment;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Chat mode switched on from the list's guide: a synced conversation opens as the chat of its
 * contact, holding both of Ann's mails; each mail of the chat opens in its place, back returns to the chat, one
 * selected by a long press is marked unread from the chat's toolbar, and back from the chat shows
 * the list, whose next row opens its own chat; its one mail moved to Trash from the mail, back goes on to the list,
 * and in List view a row's mail shows alone, not over that chat. Two bubbles selected in a chat of four are offered the
 * mark their state calls for, and keep it; Deselect all, Delete and Move to end the selection, and the
 * bubbles deleted or moved leave the chat; the chat opened next stays, and so does one opened from the Unread
 * card, and the Starred card leaves out deleted mails. In two panes a row beside a chat opens its own chat, and the
 * list beside it follows the chat's deletes, and back leaves a chat there usable. A search result's chat opens its
 * bubble's mail, and back goes on to the chat, the results and the folder. The chat's quick reply
 * answers its newest mail and shows below it as a sent bubble, read without its quote also once a
 * later reply follows; its copy in Sent on the server answers that mail too.
 */
@RunWith(GreenMailTestRunner.class)
public class ChatViewTest {
    private GreenMail mServer;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        mServer = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mServer.start();
        GreenMailUser user = mServer.setUser("user@example.com", "user", "secret");
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Lunch\r\nMessage-ID: <lunch@example.com>\r\n"
                + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nlunch on friday?\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Slides\r\nMessage-ID: <slides@example.com>\r\n"
                + "Date: Tue, 8 Dec 2026 10:00:00 +0000\r\n\r\nthe slides\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("From: Bob <bob@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Report\r\nMessage-ID: <report@example.com>\r\n"
                + "Date: Wed, 9 Dec 2026 10:00:00 +0000\r\n\r\nthe report\r\n"));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void guideEnablesChatModeAndAConversationOpensAsItsChat() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        // The sync gives each mail its chat: both of Ann's mails share one, Bob's has another.
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"subject", "chatId", "aggregationId"}, null, null, "timeStamp")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            String annChat = c.getString(1);
            assertFalse(annChat == null || annChat.isEmpty() || c.getString(2) == null);
            c.moveToNext();
            assertEquals(annChat, c.getString(1));
            c.moveToNext();
            assertFalse(annChat.equals(c.getString(1)));
        }

        AllInOneActivity main = startMainScreen();
        DialogFragment guide = (DialogFragment) main.getFragmentManager()
                .findFragmentByTag("ChatNavigationDialog");
        ((AlertDialog) guide.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(Preferences.getPreferences(mContext).isChatMode());

        EmailModuleController controller = main.getEmailModule().getController();
        ConversationChatFragment chat = openChat(main, "Slides");
        assertTrue(controller.getViewMode().isChatListMode());
        RecyclerView chatList = chat.getView().findViewById(R.id.chat_list);
        assertEquals(2, chatList.getAdapter().getItemCount());

        // Both mails show on screen; one opens in the conversation view; back shows the chat again.
        assertEquals(2, chatList.getChildCount());
        assertTrue(chatList.getChildAt(1).getBottom() <= chatList.getHeight());
        assertTrue(chatList.getChildAt(0).performClick());
        settle();
        assertTrue(controller.getViewMode().isChatConversationMode());
        assertTrue(main.getFragmentManager().findFragmentByTag("conversation").isVisible());
        main.onBackPressed();
        settle();
        assertTrue(controller.getViewMode().isChatListMode());
        assertTrue(chat.isVisible());
        // The other bubble's mail shows in place of the chat too, alone in the pane; back shows the chat again.
        assertTrue(chatList(main).getChildAt(1).performClick());
        settle();
        String pane = MainScreenTestSupport.shownTexts(main.findViewById(655362));
        assertTrue(pane, pane.contains("[Slides]") && !chat.getView().isShown());
        main.onBackPressed();
        settle();
        assertTrue(chat.isVisible());

        // Long press on the read mail, "Select": the toolbar offers its actions; "Mark as unread" marks it so.
        select(main);
        View toolbar = chat.getView().findViewById(R.id.chat_toolbar);
        assertEquals("[Select all][Mark as unread][Delete][Move to]", MainScreenTestSupport.shownTexts(toolbar));
        assertTrue(toolbar.findViewById(R.id.toolbar_mark_unread_menu).performClick());
        settle();
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"flagRead"}, "subject = 'Lunch'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }

        main.onBackPressed();
        settle();
        assertTrue(controller.getViewMode().isListMode());

        // Bob's row then opens his own chat.
        RecyclerView bobList = openChat(main, "Report").getView().findViewById(R.id.chat_list);
        assertEquals(1, bobList.getAdapter().getItemCount());

        // His mail moved to Trash from its own Move leaves his chat empty: back from the mail goes on to the list.
        assertTrue(chatList(main).getChildAt(0).performClick());
        settle();
        assertTrue(main.getFragmentManager().findFragmentByTag("conversation").getView()
                .findViewById(R.id.toolbar_overflow_menu).performClick());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.move_to, 0);
        settle();
        ShadowAlertDialog folders = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        folders.clickOnItem(List.of(folders.getItems()).indexOf("Trash"));
        settleAWhile();
        main.onBackPressed();
        settle();
        assertTrue("back showed the emptied chat", controller.getViewMode().isListMode());

        // Switched to List view from the list's menu, a row's mail shows alone, not over the chat left open.
        assertTrue(main.findViewById(android.R.id.icon2).performClick());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mode_switching, 0);
        settle();
        assertFalse(Preferences.getPreferences(mContext).isChatMode());
        openRow(controller, "Slides");
        pane = MainScreenTestSupport.shownTexts(main.findViewById(655362));
        assertTrue(pane, pane.contains("[Slides]")
                && !main.getFragmentManager().findFragmentByTag("chat").getView().isShown());
    }

    /**
     * In two panes (landscape), Bob's row in the list beside Ann's chat opens his chat in its place; its bubble
     * opens its mail, and back shows his chat again; back from his chat leaves it beside the list, and its bubble
     * still opens its mail, back showing the chat; his chat's "Full screen" hides the list, and back from it shows
     * the list and ends full screen. "Slides" deleted in Ann's chat leaves the list beside it. From
     * the Unread card, the chat of Dan's unread mail stays shown once it has marked it read.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land") // a phone's landscape: Robolectric's default, 320dp high, shows one row
    public void inTwoPanesTheListBesideAChatOpensItsRowsChatAndFollowsIt() throws Exception {
        mServer.getUserManager().getUser("user").deliver(GreenMailUtil.newMimeMessage("From: Dan <dan@example.com>\r\n"
                + "To: user@example.com\r\nSubject: Sailing\r\nDate: Sun, 6 Dec 2026 10:00:00 +0000\r\n\r\nsail\r\n"));
        ImapAccountSync.addAccountAndSync(mServer);
        Preferences.getPreferences(mContext).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        openChat(main, "Slides");
        openRow(controller, "Report");
        assertTrue("Bob's row opened his mail beside the chat", controller.getViewMode().isChatListMode());
        assertEquals("Bob", shownChatTitle(main));
        assertTrue(chatList(main).getChildAt(0).performClick());
        settle();
        assertTrue(controller.getViewMode().isChatConversationMode());
        assertTrue(main.getFragmentManager().findFragmentByTag("conversation").getView().isShown());
        main.onBackPressed();
        settle();
        assertTrue(controller.getViewMode().isChatListMode());
        assertEquals("Bob", shownChatTitle(main));
        // Back from the chat leaves it beside the list, and its bubble still opens its mail; back shows the chat.
        main.onBackPressed();
        settle();
        assertTrue(chatList(main).getChildAt(0).performClick());
        settle();
        assertTrue("the bubble opened no mail",
                main.getFragmentManager().findFragmentByTag("conversation").getView().isShown());
        main.onBackPressed();
        settle();
        assertEquals("Bob", shownChatTitle(main));
        View fullScreen = main.getFragmentManager().findFragmentByTag("chat").getView().findViewById(R.id.back_to_list);
        View list = controller.getEmailConversationListFragment().getView();
        assertTrue(fullScreen.performClick());
        settle();
        assertFalse(list.isShown());
        main.onBackPressed();
        settle();
        assertTrue("back left the list hidden", list.isShown());
        assertEquals(main.getString(R.string.conversation_full_screen_button), fullScreen.getContentDescription());

        openChat(main, "Slides");
        press(main, 1, R.string.delete);
        confirm("Delete 1 selected item?");
        assertEquals(List.of("Report", "Lunch", "Sailing"), MainScreenTestSupport.shownSubjects(main));

        AllInOneActivity unread = openCard(Mailbox.TYPE_UNREAD);
        View sailing = openChat(unread, "Sailing").getView();
        settleAWhile();
        assertTrue(EmailContent.Message.restoreMessageWithId(mContext, chatList(unread).getAdapter().getItemId(0))
                .mFlagRead);
        assertTrue("the chat from Unread hid", sailing.isShown());
    }

    /**
     * "Lunch" typed in the list's search leaves one row, which opens Ann's chat of two; its "Lunch" bubble shows
     * that mail in place of the chat; back shows the chat, back again the results as they stood (meanwhile the
     * Unread card's screen goes back from a chat to its own list, not into that search), and back again the folder.
     */
    @Test
    public void aSearchResultsChatOpensItsBubblesMailAndBackGoesChatResultsFolder() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer);
        Preferences.getPreferences(mContext).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        controller.getEmailConversationListFragment().getSearchTypeView().findViewById(
                mContext.getResources().getIdentifier("android:id/search_src_text", null, null)).performClick();
        settleAWhile();
        SearchView search = ReflectionHelpers.getField(controller.getActionBarView(), "mSearchWidget");
        search.setQuery("Lunch", false);
        settleAWhile();
        assertEquals(List.of("Lunch"), MainScreenTestSupport.shownSubjects(main));
        View chat = openChat(main, "Lunch").getView();
        assertEquals(2, chatList(main).getAdapter().getItemCount());
        assertTrue(chatList(main).getChildAt(0).performClick());
        settle();
        String pane = MainScreenTestSupport.shownTexts(main.findViewById(655362));
        assertTrue(pane, pane.contains("[Lunch]") && !chat.isShown());
        main.onBackPressed();
        settle();
        assertTrue("back left the chat hidden", chat.isShown());
        main.onBackPressed();
        settle();
        assertEquals(List.of("Lunch"), MainScreenTestSupport.shownSubjects(main));
        assertTrue("back left the search", search.isShown() && search.getQuery().toString().equals("Lunch"));
        assertTrue("mode " + controller.getViewMode().getMode(), controller.getViewMode().isSearchResultListMode());
        // A card's screen goes back from its row's chat to its own list, not into this screen's search.
        AllInOneActivity unread = openCard(Mailbox.TYPE_UNREAD);
        assertTrue(openChat(unread, "Report").getView().findViewById(R.id.back_to_list).performClick());
        settle();
        EmailModuleController unreadList = unread.getEmailModule().getController();
        assertEquals(ViewMode.CONVERSATION_LIST, unreadList.getViewMode().getMode());
        assertEquals(List.of("Report", "Slides"), MainScreenTestSupport.shownSubjects(unread));
        assertFalse("the card's search opened",
                ((SearchView) ReflectionHelpers.getField(unreadList.getActionBarView(), "mSearchWidget")).isShown());
        unread.onBackPressed(); // leaves the card's screen
        main.onBackPressed();
        settle();
        assertEquals(List.of("Report", "Slides", "Lunch"), MainScreenTestSupport.shownSubjects(main));
    }

    /** In Drafts, a draft selected in its chat is discarded from the toolbar's Discard, shown in place of Delete. */
    @Test
    public void aDraftSelectedInItsChatIsDiscardedFromTheToolbar() {
        com.android.emailcommon.provider.Account account = MainScreenTestSupport.addAccount(mContext);
        MainScreenTestSupport.addInbox(mContext, account);
        Mailbox drafts = new Mailbox();
        drafts.mDisplayName = "Drafts";
        drafts.mServerId = "Drafts";
        drafts.mAccountKey = account.mId;
        drafts.mType = Mailbox.TYPE_DRAFTS;
        drafts.save(mContext);
        EmailContent.Message draft = MainScreenTestSupport.addMessage(mContext, account, drafts, "User",
                "user@example.com", "Plan", 1700000000000L);
        AggregationStrategy.setAggregationInfo(mContext, draft, null); // as the editor saves a draft
        draft.update(mContext, draft.toContentValues());
        Preferences.getPreferences(mContext).setChatMode(true);
        MainScreenTestSupport.guideSeen();
        Intent folder = Shadows.shadowOf(Robolectric.buildActivity(FormItemDetail.class, new Intent(mContext,
                FormItemDetail.class).putExtra("params", "{\"eventId\":3,\"accountId\":\"" + account.mId
                + "\",\"mailboxId\":\"" + drafts.mId + "\",\"mailboxType\":\"3\"}")).setup().get())
                .getNextStartedActivity();
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, folder).setup().get();
        settle();
        View chat = openChat(main, "Plan").getView();
        select(main);
        View discard = chat.findViewById(R.id.toolbar_discard_drafts_menu);
        assertTrue(discard.isShown() && discard.performClick());
        confirm("Delete 1 selected item?");
        assertNull(EmailContent.Message.restoreMessageWithId(mContext, draft.mId));
    }

    /**
     * Ann's chat of four (as {@link #markTwoBubbles}), Note 5 and Slides starred, then Bob's; on the server the
     * two are unread, the others read.
     */
    @Test
    public void twoSelectedBubblesOfferTheMarkTheirStateCallsForAndKeepIt() throws Throwable {
        GreenMailUser user = mServer.getUserManager().getUser("user");
        for (int day = 5; day <= 6; day++) {
            user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: user@example.com\r\n"
                    + "Subject: Note " + day + "\r\nDate: " + day + " Dec 2026 10:00:00 +0000\r\n\r\nnote\r\n"));
        }
        mServer.getManagers().getImapHostManager().createMailbox(user, "Archive");
        for (com.icegreen.greenmail.store.StoredMessage m
                : mServer.getManagers().getImapHostManager().getInbox(user).getMessages()) {
            String subject = m.getMimeMessage().getSubject();
            m.setFlag(jakarta.mail.Flags.Flag.FLAGGED, subject.equals("Note 5") || subject.equals("Slides"));
        }
        ImapAccountSync.addAccountAndSync(mServer);
        markTwoBubbles("Slides", "Report", () -> {
            MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
            List<String> unread = new ArrayList<>();
            for (com.icegreen.greenmail.store.StoredMessage m
                    : mServer.getManagers().getImapHostManager().getInbox(user).getMessages()) {
                if (!m.isSet(jakarta.mail.Flags.Flag.SEEN)) {
                    unread.add(m.getMimeMessage().getSubject());
                }
            }
            assertEquals(List.of("Report", "Note 5", "Note 6"), unread);
        }, folder -> {
            MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
            List<String> subjects = new ArrayList<>();
            for (com.icegreen.greenmail.store.StoredMessage m
                    : mServer.getManagers().getImapHostManager().getFolder(user, folder).getMessages()) {
                subjects.add(m.getMimeMessage().getSubject());
            }
            return subjects;
        });
    }

    /**
     * In chat mode, the chat of the list row with this subject, which marks its mails read as it shows them:
     * on its first two bubbles, selected by a long press, "Select" and a tap, the toolbar offers "Mark as
     * unread", which leaves them unread (also on the server, as unreadOnServer checks) once the title's
     * cancel has ended the selection and hidden the toolbar; selected again, they are offered "Mark as read",
     * which marks them read. After "Select all" the title reads "4 selected", one deselected "3 selected"; "Select
     * all", then "Deselect all" end the selection as the cancel does. The two
     * deleted from the toolbar go to the trash, the newest of the two left is moved to Archive (both also on
     * the server, whose folders onServer reads): each time the selection ends and the bubbles leave the chat.
     * The last one deleted from its bubble's menu leaves the chat empty, which gives way to the list. The chat
     * of the list row next, opened then, stays with its one mail and its title, also when the emptied chat
     * loads again before it has loaded. From the home screen's Unread card, which lists next alone, its chat
     * marks it read and stays shown and usable; its back arrow shows the Unread list, now empty. The caller
     * stars the chat's oldest and newest mails: the Starred card lists, and its chat shows, only the one
     * moved to Archive.
     */
    public static void markTwoBubbles(String subject, String next, ThrowingRunnable unreadOnServer,
            ServerFolder onServer)
            throws Throwable {
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        View chat = openChat(main, subject).getView();
        String title = ((TextView) chat.findViewById(R.id.title_content)).getText().toString();
        long[] ids = {chatList(main).getAdapter().getItemId(0), chatList(main).getAdapter().getItemId(1)};
        View toolbar = chat.findViewById(R.id.chat_toolbar);
        for (boolean read : new boolean[] {false, true}) {
            select(main); // first, while its menu is open, the chat marks the four mails it shows read
            assertEquals(List.of(!read, !read), read(ids));
            assertTrue(chatList(main).getChildAt(1).performClick());
            settle();
            assertEquals("[Select all][Mark as " + (read ? "read" : "unread") + "][Delete][Move to]",
                    MainScreenTestSupport.shownTexts(toolbar));
            assertTrue(toolbar.findViewById(read ? R.id.toolbar_mark_read_menu : R.id.toolbar_mark_unread_menu)
                    .performClick());
            settle();
            assertEquals(List.of(read, read), read(ids));
            assertTrue(chat.findViewById(R.id.back_to_list).performClick());
            settleAWhile();
            assertEquals("after the selection", List.of(read, read), read(ids));
            assertSelectionEnded(main, title, 4);
            if (!read) {
                unreadOnServer.run();
            }
        }

        select(main);
        TextView shownTitle = chat.findViewById(R.id.title_content);
        assertTrue(toolbar.findViewById(R.id.toolbar_select_all_menu).performClick());
        settle();
        assertEquals("4 selected", shownTitle.getText().toString());
        assertTrue(chatList(main).getChildAt(1).performClick());
        settle();
        assertEquals("3 selected", shownTitle.getText().toString());
        for (String selectAll : new String[] {"Select all", "Deselect all"}) {
            TextView button = toolbar.findViewById(R.id.toolbar_select_all_menu);
            assertEquals(selectAll, button.getText().toString());
            assertTrue(button.performClick());
            settle();
        }
        assertSelectionEnded(main, title, 4);

        select(main);
        assertTrue(chatList(main).getChildAt(1).performClick());
        settle();
        assertTrue(toolbar.findViewById(R.id.toolbar_delete_menu).performClick());
        confirm("Delete 2 selected items?");
        assertSelectionEnded(main, title, 2);
        Mailbox trash = mailboxOf(ids[0]);
        assertEquals(List.of(Mailbox.TYPE_TRASH, trash.mId), List.of(trash.mType, mailboxOf(ids[1]).mId));
        assertEquals(subjects(ids[0], ids[1]), onServer.subjects(trash.mDisplayName));

        long newest = chatList(main).getAdapter().getItemId(1);
        press(main, 1, R.string.easymail_press_menu_list);
        assertTrue(toolbar.findViewById(R.id.toolbar_move_to_menu).performClick());
        settle();
        ShadowAlertDialog folders = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        folders.clickOnItem(List.of(folders.getItems()).indexOf("Archive"));
        settleAWhile();
        assertSelectionEnded(main, title, 1);
        assertEquals("Archive", mailboxOf(newest).mDisplayName);
        List<String> archived = subjects(newest);
        assertEquals(archived, onServer.subjects("Archive"));

        long last = chatList(main).getAdapter().getItemId(0);
        press(main, 0, R.string.delete);
        confirm("Delete 1 selected item?");
        assertEquals(trash.mId, mailboxOf(last).mId);
        assertTrue("the empty chat gave way to the list",
                main.getEmailModule().getController().getViewMode().isListMode());

        // The next chat's first load is held until the delete has gone up and the emptied chat, still attached,
        // has loaded again, empty: the order in which the chat just opened went back to the list by itself.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        try {
            openChat(main, next);
            assertEquals(subjects(ids[0], ids[1], last), onServer.subjects(trash.mDisplayName));
            settle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        loads.runAll();
        settle();
        long nextId = chatList(main).getAdapter().getItemId(0);
        String nextTitle = EmailContent.Message.restoreMessageWithId(RuntimeEnvironment.getApplication(), nextId)
                .mDisplayName;
        assertTrue("the chat opened went back to the list",
                main.getEmailModule().getController().getViewMode().isChatListMode());
        assertSelectionEnded(main, nextTitle, 1);
        main.onBackPressed();
        settle();

        // Unread, from its card: the chat of its one conversation marks it read, and stays as from the inbox.
        AllInOneActivity unread = openCard(Mailbox.TYPE_UNREAD);
        assertEquals(List.of(next), MainScreenTestSupport.shownSubjects(unread));
        View unreadChat = openChat(unread, next).getView();
        settleAWhile();
        assertTrue(EmailContent.Message.restoreMessageWithId(RuntimeEnvironment.getApplication(), nextId).mFlagRead);
        assertTrue("the chat from Unread hid", unreadChat.isShown());
        assertSelectionEnded(unread, nextTitle, 1);
        assertTrue(unreadChat.findViewById(R.id.back_to_list).performClick());
        settle();
        EmailModuleController unreadList = unread.getEmailModule().getController();
        assertTrue(unreadList.getViewMode().isListMode());
        assertTrue(unreadList.getEmailConversationListFragment().getView().isShown());
        assertEquals(List.of(), MainScreenTestSupport.shownSubjects(unread));

        // Starred, from its card, lists of the two starred only the one moved to Archive, and so does its chat.
        AllInOneActivity starred = openCard(Mailbox.TYPE_STARRED);
        assertEquals(archived, MainScreenTestSupport.shownSubjects(starred));
        openChat(starred, archived.get(0));
        assertEquals(1, chatList(starred).getAdapter().getItemCount());
        assertEquals(archived, subjects(chatList(starred).getAdapter().getItemId(0)));
    }

    /** The title of the chat shown, or null. */
    private static String shownChatTitle(AllInOneActivity main) {
        View chat = main.getFragmentManager().findFragmentByTag("chat").getView();
        return chat == null || !chat.isShown() ? null
                : ((TextView) chat.findViewById(R.id.title_content)).getText().toString();
    }

    /** The main screen that the home screen's card of the account's folder of this type opens. */
    private static AllInOneActivity openCard(int type) {
        Context context = RuntimeEnvironment.getApplication();
        Intent card = new Intent(context, FormItemDetail.class).putExtra("params", "{\"eventId\":3,\"accountId\":\""
                + com.android.emailcommon.provider.Account.getDefaultAccountId(context)
                + "\",\"mailboxId\":\"-1\",\"mailboxType\":\"" + type + "\"}");
        Intent folder = Shadows.shadowOf(Robolectric.buildActivity(FormItemDetail.class, card).setup().get())
                .getNextStartedActivity();
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, folder).setup().get();
        settle();
        return main;
    }

    /** The subjects of the mails in the server's folder of this name, once the app's changes are synced up. */
    public interface ServerFolder {
        List<String> subjects(String folder) throws Exception;
    }

    /** Long press on the chat's first bubble, "Select" in its menu a while later. */
    private static void select(AllInOneActivity main) {
        press(main, 0, R.string.easymail_press_menu_list);
    }

    /** Long press on the chat's bubble at this position, and the item of its menu a while later. */
    private static void press(AllInOneActivity main, int position, int item) {
        assertTrue(chatList(main).getChildAt(position).performLongClick());
        settleAWhile();
        ListView items = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.title_list);
        int i = 0;
        while (items.getItemIdAtPosition(i) != item) {
            i++;
        }
        items.performItemClick(null, i, item);
        settle();
    }

    /** The dialog that asks with this message, confirmed. */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        settleAWhile();
    }

    /** The chat shows its items without a selection: no toolbar, the compose panel, its title without a count. */
    private static void assertSelectionEnded(AllInOneActivity main, String title, int items) {
        View chat = main.getFragmentManager().findFragmentByTag("chat").getView();
        assertTrue("chat left", main.getEmailModule().getController().getViewMode().isChatListMode());
        assertFalse("toolbar shown with nothing selected", chat.findViewById(R.id.chat_toolbar).isShown());
        assertTrue("compose panel hidden", chat.findViewById(R.id.compose_panel).isShown());
        assertEquals(title, ((TextView) chat.findViewById(R.id.title_content)).getText().toString());
        assertEquals("chat items", items, chatList(main).getAdapter().getItemCount());
    }

    private static Mailbox mailboxOf(long messageId) {
        Context context = RuntimeEnvironment.getApplication();
        return Mailbox.restoreMailboxWithId(context,
                EmailContent.Message.restoreMessageWithId(context, messageId).mMailboxKey);
    }

    private static List<String> subjects(long... messageIds) {
        List<String> subjects = new ArrayList<>();
        for (long id : messageIds) {
            subjects.add(EmailContent.Message.restoreMessageWithId(RuntimeEnvironment.getApplication(), id).mSubject);
        }
        return subjects;
    }

    /** Settles while the clock moves on 3 s, so that the chat's delayed work (marking mails read) runs. */
    private static void settleAWhile() {
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private static List<Boolean> read(long[] ids) {
        Context context = RuntimeEnvironment.getApplication();
        return List.of(EmailContent.Message.restoreMessageWithId(context, ids[0]).mFlagRead,
                EmailContent.Message.restoreMessageWithId(context, ids[1]).mFlagRead);
    }

    @Test
    public void quickReplyAnswersTheNewestMailAsASentBubbleAndInSent() throws Exception {
        ImapAccountSync.addAccountAndSync(mServer, mServer.getSmtp().getPort());
        Preferences.getPreferences(mContext).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        ConversationChatFragment chat = openChat(main, "Slides");
        RecyclerView chatList = chat.getView().findViewById(R.id.chat_list);

        // The chat runs from the oldest mail to the newest, and the reply field names the newest.
        View panel = chat.getView().findViewById(R.id.compose_panel);
        EditText field = findView(panel, EditText.class);
        assertEquals("Slides", field.getHint().toString());
        field.setText("see you there");
        ViewGroup bar = (ViewGroup) field.getParent();
        Button send = (Button) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals(mContext.getString(R.string.send_action), send.getText().toString());
        assertTrue(send.performClick());
        settle();

        // The reply answers the newest mail, and the chat shows it last, as a sent bubble.
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"subject"}, "toList LIKE ?", new String[] {"%ann@example.com%"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Re: Slides", c.getString(0));
        }
        assertEquals(3, chatList.getAdapter().getItemCount());
        layOut(chatList);
        settle(); // the newest mail's text, read without its quote
        layOut(chatList);
        assertEquals(3, chatList.getChildCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View item = chatList.getChildAt(i);
            texts.add(((TextView) item.findViewById(R.id.message_content)).getText().toString());
            // Each item is as tall as its content, and its photo, bubble and date don't overlap.
            assertTrue(item.getHeight() < 400);
            Rect icon = bounds(item.findViewById(R.id.contact_icon));
            Rect bubble = bounds(item.findViewById(R.id.bubble));
            Rect date = bounds(item.findViewById(R.id.date));
            assertFalse(Rect.intersects(icon, bubble) || Rect.intersects(icon, date)
                    || Rect.intersects(bubble, date));
            assertTrue(bubble.contains(bounds(item.findViewById(R.id.message_content))));
        }
        assertEquals(List.of("lunch on friday?", "the slides"), texts.subList(0, 2));
        assertEquals("see you there", texts.get(2)); // the reply alone, cut before its quote header line
        assertTrue(chatList.getChildAt(2) instanceof ChatSendItemView);

        // The reply goes out, and its copy in Sent on the server answers the mail as the sent one does.
        MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
        assertTrue(mServer.waitForIncomingEmail(5000, 1));
        MailFolder sent = mServer.getManagers().getImapHostManager().getFolder(mServer.getUserManager()
                .getUser("user"), "Sent");
        assertEquals(1, sent.getMessageCount());
        assertEquals("<slides@example.com>",
                sent.getMessages().get(0).getMimeMessage().getHeader("In-Reply-To", null));

        // After a second reply, the chat opened again shows the first without its quote.
        field.setText("or on sunday");
        assertTrue(send.performClick());
        settle();
        main.onBackPressed();
        settle();
        chatList = openChat(main, "Slides").getView().findViewById(R.id.chat_list);
        layOut(chatList);
        assertEquals("see you there", ((TextView) chatList.getChildAt(2)
                .findViewById(R.id.message_content)).getText().toString());
    }

    /** The signed content of Ann's S/MIME mails: 30000 bytes, more than POP3 syncs whole. */
    private static final byte[] SIGNED = new byte[30000];

    static {
        for (int i = 0; i < SIGNED.length; i++) {
            SIGNED[i] = (byte) (i * 31);
        }
    }

    /**
     * A POP3 account whose server holds Ann's plain notes, three signed S/MIME mails of hers over
     * 25 KB, which sync only in part (their headers), and her plain "Hello": the main screen in chat
     * mode shows her chat.
     */
    private AllInOneActivity pop3ChatOfAnn(GreenMail pop3, int notes) throws Exception {
        GreenMailUser me = pop3.setUser("me@example.com", "me", "secret");
        for (int day = 1; day <= notes; day++) {
            me.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                    + "Subject: Note " + day + "\r\nDate: " + day + " Nov 2026 10:00:00 +0000\r\n\r\nnote " + day + "\r\n"));
        }
        for (int day = 1; day <= 3; day++) {
            me.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                    + "Subject: Signed " + day + "\r\nDate: " + day + " Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                    + "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\n"
                    + "Content-Transfer-Encoding: base64\r\n\r\n"
                    + java.util.Base64.getMimeEncoder().encodeToString(SIGNED) + "\r\n"));
        }
        me.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: me@example.com\r\n"
                + "Subject: Hello\r\nDate: Tue, 8 Dec 2026 10:00:00 +0000\r\n\r\nhello\r\n"));
        MainScreenTestSupport.addPop3AccountAndSync(mContext, pop3.getPop3().getPort());
        Preferences.getPreferences(mContext).setChatMode(true);
        AllInOneActivity main = startMainScreen();
        layOut(openChat(main, "Hello").getView().findViewById(R.id.chat_list));
        settle();
        return main;
    }

    private static RecyclerView chatList(AllInOneActivity main) {
        RecyclerView chatList = main.getFragmentManager().findFragmentByTag("chat").getView()
                .findViewById(R.id.chat_list);
        layOut(chatList);
        return chatList;
    }

    /**
     * Each of Ann's three signed mails, at the end of her chat of 22, reads "Load more" in its chat
     * row: the newest loads its rest, served from the whole mail, which is then whole and shows its
     * rest as an attachment; so does the oldest once the list is scrolled to the top and back. The
     * middle one, opened while the server refuses, stays in part: one row below it offers the rest,
     * and loads it once the server takes it.
     */
    @Test
    public void partlySyncedPop3MailLoadsItsRestFromItsChatRow() throws Exception {
        GreenMail pop3 = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        pop3.start();
        try {
            AllInOneActivity main = pop3ChatOfAnn(pop3, 18); // notes 0-17, signed 18-20, "Hello" 21
            String loadMore = "[" + mContext.getString(R.string.message_view_load_more_dummy) + "]";
            for (int i = 18; i <= 20; i++) {
                assertEquals("item " + i, loadMore, MainScreenTestSupport.shownTexts(
                        shownItem(main, i).findViewById(R.id.load_more_view)));
            }
            EmailContent.Attachment rest = loadRest(main, 20);
            try (java.io.InputStream in = mContext.getContentResolver().openInputStream(
                    android.net.Uri.parse(rest.getContentUri()))) {
                assertArrayEquals(SIGNED, in.readAllBytes());
            }
            shownItem(main, 0);
            shownItem(main, 21);
            assertEquals("item 19", loadMore, MainScreenTestSupport.shownTexts(
                    shownItem(main, 19).findViewById(R.id.load_more_view)));
            loadRest(main, 18);

            GreenMailUser me = pop3.getUserManager().getUser("me");
            me.setPassword("changed");
            assertTrue(shownItem(main, 19).performClick());
            settle();
            View conversation = main.getFragmentManager().findFragmentByTag("conversation").getView();
            assertEquals(1, shownRows(conversation));
            assertEquals(loadMore, MainScreenTestSupport.shownTexts(conversation.findViewById(R.id.load_more_view)));
            me.setPassword("secret");
            assertTrue(conversation.findViewById(R.id.load_more_view).performClick());
            for (int i = 0; i < 5; i++) {
                settle();
            }
            assertEquals(0, shownRows(main.getFragmentManager().findFragmentByTag("conversation").getView()));
        } finally {
            pop3.stop();
        }
    }

    /** The chat's item at this position, scrolled into view and drawn again once its row's loads have ended. */
    private static View shownItem(AllInOneActivity main, int position) {
        RecyclerView list = chatList(main);
        list.scrollToPosition(position);
        layOut(list);
        settle();
        list.scrollToPosition(position);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the "Load more" row of the chat's mail at this position: its rest, the attachment, is
     * saved, the mail is whole, and its item shows the attachment and no more row.
     */
    private EmailContent.Attachment loadRest(AllInOneActivity main, int position) {
        View row = shownItem(main, position).findViewById(R.id.load_more_view);
        assertEquals("item " + position, "[" + mContext.getString(R.string.message_view_load_more_dummy) + "]",
                MainScreenTestSupport.shownTexts(row));
        assertTrue(row.performClick());
        for (int i = 0; i < 5; i++) {
            settle();
        }
        EmailContent.Attachment rest = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext,
                chatList(main).getAdapter().getItemId(position))[0];
        assertEquals(UIProvider.AttachmentState.SAVED, rest.mUiState);
        assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE,
                EmailContent.Message.restoreMessageWithId(mContext, rest.mMessageKey).mFlagLoaded);
        View item = shownItem(main, position);
        assertEquals(0, shownRows(item));
        assertTrue(MainScreenTestSupport.shownTexts(item).contains("[smime.p7m]"));
        return rest;
    }

    /**
     * A signed mail opened while the server refuses stays in part; opened again, it is loaded
     * whole: its conversation offers no more.
     */
    @Test
    public void partlySyncedPop3MailOpenedIsLoadedWhole() throws Exception {
        GreenMail pop3 = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        pop3.start();
        try {
            AllInOneActivity main = pop3ChatOfAnn(pop3, 0);
            RecyclerView chatList = chatList(main);
            long first = chatList.getAdapter().getItemId(0);
            GreenMailUser me = pop3.getUserManager().getUser("me");
            me.setPassword("changed");
            assertTrue(chatList.getChildAt(0).performClick());
            settle();
            assertEquals(EmailContent.Message.FLAG_LOADED_PARTIAL,
                    EmailContent.Message.restoreMessageWithId(mContext, first).mFlagLoaded);
            main.onBackPressed();
            settle();
            me.setPassword("secret");
            assertTrue(chatList(main).getChildAt(0).performClick());
            settle();
            assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE,
                    EmailContent.Message.restoreMessageWithId(mContext, first).mFlagLoaded);
            assertEquals(0, shownRows(main.getFragmentManager().findFragmentByTag("conversation").getView()));
        } finally {
            pop3.stop();
        }
    }

    /** After a mail is removed on the server, the next mail opened is loaded from its own text. */
    @Test
    public void pop3MailOpenedAfterAnotherWasRemovedOnTheServerLoadsItsOwnText() throws Exception {
        GreenMail pop3 = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        pop3.start();
        try {
            AllInOneActivity main = pop3ChatOfAnn(pop3, 0);
            assertTrue(chatList(main).getChildAt(0).performClick());
            settle();
            main.onBackPressed();
            settle();
            MailFolder inbox = pop3.getManagers().getImapHostManager().getInbox(pop3.getUserManager().getUser("me"));
            inbox.getMessages().get(0).setFlag(jakarta.mail.Flags.Flag.DELETED, true);
            inbox.expunge();
            long second = chatList(main).getAdapter().getItemId(1);
            assertTrue(chatList(main).getChildAt(1).performClick());
            settle();
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, second);
            assertEquals("Signed 2", message.mSubject);
            assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE, message.mFlagLoaded);
        } finally {
            pop3.stop();
        }
    }

    /** The load-more rows shown under v. */
    private static int shownRows(View v) {
        int rows = v instanceof com.huawei.mail.ui.PopLoadMoreView && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                rows += shownRows(((ViewGroup) v).getChildAt(i));
            }
        }
        return rows;
    }

    @After
    public void forgetApplication() {
        com.android.mail.utils.Utils.setIsEnterFromFa(false);
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
    }

    /** Taps the list row with this subject; in chat mode it opens as the chat of its contact. */
    private static ConversationChatFragment openChat(AllInOneActivity main, String subject) {
        openRow(main.getEmailModule().getController(), subject);
        return (ConversationChatFragment) main.getFragmentManager().findFragmentByTag("chat");
    }

    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** The view's place in its chat item. */
    private static Rect bounds(View v) {
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        for (View p = v; !(p instanceof ChatItemView); p = (View) p.getParent()) {
            r.offset(p.getLeft(), p.getTop());
        }
        return r;
    }
}
