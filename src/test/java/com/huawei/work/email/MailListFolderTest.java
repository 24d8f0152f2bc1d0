/*
 * Robolectric tests of the mail app's main screen: the conversation list, its row swipe buttons,
 * live updates from the provider, the folder window, sorting, selection and overflow menus, view
 * intents and loading older mail. Each test seeds data, either directly through the provider with
 * helper-saved accounts, folders and messages, or through a local GreenMail IMAP, POP3 or SMTP
 * server followed by a sync. It then starts the main screen and drives it through views, menus and
 * listeners. After each action the tests call settle, or settleUntil for work that may need
 * several rounds, and read the list's shown rows back as subjects. The pick helper opens the
 * folder window itself, so a pick can follow any state of the screen. GreenMail servers are
 * stopped in finally blocks, and a static language singleton is cleared after every test.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.findItem;
import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.browse.ConversationListFooterView;
import com.android.email.mail.GreenMailTestRunner;
import com.android.email.provider.EmailProvider;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.ui.EmailSwipeLayout;
import com.huawei.email.R;
import com.huawei.email.activity.ComposeSendTest;
import com.huawei.email.activity.MessageCompose;
import com.huawei.mail.chips.ChipsContainer;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.JavaScriptInterface;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import huawei.android.widget.HwToolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's list and folders: swipe buttons, live refresh, the folder window, menus. */
@RunWith(GreenMailTestRunner.class)
public class MailListFolderTest {
    /**
     * The Robolectric application that every provider write and query below goes through. It is
     * taken once per test instance, and JUnit 4 creates a new instance for each test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Clears the cached static instance by reflection after each test, so a later test does not
     * pick up one made while this test's application was current.
     */
    @After
    public void forgetApplication() {
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    /** A folder as the IMAP folder list saves it: it holds mail and takes moved mail. */
    private Mailbox addFolder(Account account, String name, int type) {
        Mailbox box = new Mailbox();
        box.mDisplayName = name;
        // Server id and display name are both the name given, and position looks folders up by
        // that same text.
        box.mServerId = name;
        box.mAccountKey = account.mId;
        box.mType = type;
        // NO_MAILBOX as parent makes it a top-level folder rather than a child of another.
        box.mParentKey = Mailbox.NO_MAILBOX;
        // The two flags are OR-ed together: the first lets the folder hold messages, the second
        // lets it be a move target.
        box.mFlags = Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
        // Saving assigns mId, which the tests then use as the mailboxKey of messages and in folder
        // URIs.
        box.save(mContext);
        return box;
    }

    /** Taps the folder name in the app bar: the folder window shows its list of folders. */
    private static ListView openFolderWindow(AllInOneActivity main) {
        ((View) main.findViewById(R.id.spinner_arrow).getParent()).performClick();
        settle();
        EmailModuleController controller = main.getEmailModule().getController();
        // The tap goes to the parent of the spinner arrow, not the arrow itself. This fails at
        // once if the tap did not open the window, before the list is looked up.
        assertTrue(controller.isShowFolderListWindow());
        // The folder rows live in the ListFragment placed in the drawer_pullout container.
        ListView folders = ((android.app.ListFragment) main.getFragmentManager()
                .findFragmentById(R.id.drawer_pullout)).getListView();
        // Rows may arrive only after background work, so this waits up to ten rounds for at least
        // one. If none arrive, the caller's own lookups fail later.
        settleUntil(() -> folders.getCount() > 0);
        return folders;
    }

    /**
     * Returns the adapter position of the first row whose name equals name, or -1. Folder rows are
     * compared by their name field, and every other row is read as an account and compared by its
     * display name. So folder and account rows are picked by the same text.
     */
    private static int position(ListView folders, String name) {
        for (int i = 0; i < folders.getCount(); i++) {
            Object row = folders.getItemAtPosition(i);
            if (row instanceof com.android.mail.providers.Folder
                    ? name.equals(((com.android.mail.providers.Folder) row).name)
                    : name.equals(((com.android.mail.providers.Account) row).getDisplayName())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row of the folder or account name in the folder window. */
    private static void pick(AllInOneActivity main, String name) {
        ListView rows = openFolderWindow(main);
        // Waits for the name to appear, then asserts with the name as the message, so a missing
        // folder or account is named in the failure.
        settleUntil(() -> position(rows, name) >= 0);
        int at = position(rows, name);
        assertTrue(name, at >= 0);
        // The row view comes from the adapter for position at rather than from the list's
        // children, so a row outside the laid-out children can still be clicked.
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, rows.getItemIdAtPosition(at));
        settle();
    }

    /** Lets the background work run until done holds, as a slow machine may need more than one round. */
    private static void settleUntil(BooleanSupplier done) {
        // The condition is checked before each round, so a condition that already holds costs no
        // settle. After ten rounds the loop gives up without failing, and the caller's next
        // assertion reports the failure.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    /**
     * Looks the list up afresh on each call, so callers get the current list fragment's view even
     * after the folder or account changed.
     */
    private static ListView listView(AllInOneActivity main) {
        return main.getEmailModule().getController().getEmailConversationListFragment().getView()
                .findViewById(android.R.id.list);
    }

    /**
     * Only laid-out children are read, so rows scrolled out of view are missing. Children without
     * a conversation item, or not shown, are skipped. The result keeps top-to-bottom order, for
     * example Report then Lunch when Report carries the larger time.
     */
    private static List<String> subjects(ListView listView) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            ConversationItemView item = findItem(listView.getChildAt(i));
            if (item != null && item.isShown()) {
                rows.add(item.getConversation().subject);
            }
        }
        return rows;
    }

    @Test
    public void inboxRowSwipesOpenToMoveReadAndTrash() {
        Account account = addAccount(mContext);
        Mailbox inbox = addFolder(account, "INBOX", Mailbox.TYPE_INBOX);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch", 1700000000000L);
        ListView list = listView(startMainScreen());
        // Keeps the last child that holds a conversation item. With a single message that is its
        // only row, cast as the swipe layout that holds the buttons.
        EmailSwipeLayout row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findItem(list.getChildAt(i)) != null) {
                row = (EmailSwipeLayout) list.getChildAt(i);
            }
        }
        assertNotNull(row);
        // Only the visibility flags are checked. The row is never swiped open, so this tests that
        // move, read and trash are set to show, not that they are on screen.
        assertEquals(View.VISIBLE, row.findViewById(R.id.move_to).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.mark_read).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.trash).getVisibility());
    }

    @Test
    public void openListFollowsNewAndDeletedMail() {
        Account account = addAccount(mContext);
        Mailbox inbox = addInbox(mContext, account);
        EmailContent.Message lunch = addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch",
                1700000000000L);
        AllInOneActivity main = startMainScreen();
        assertEquals(List.of("Lunch"), subjects(listView(main)));
        // Added while the screen is open, with a larger time value than Lunch, so once the list
        // picks it up it is the top row.
        addMessage(mContext, account, inbox, "Bob", "bob@example.com", "Report", 1700000100000L);
        // No refresh is requested: the list must follow the provider change on its own, and the
        // wait ends at two rows.
        settleUntil(() -> subjects(listView(main)).size() == 2);
        assertEquals(List.of("Report", "Lunch"), subjects(listView(main)));
        // A mail deleted (as the row's trash button does) leaves the list.
        mContext.getContentResolver().delete(EmailProvider.uiUri("uiconversation", lunch.mId), null, null);
        // Again nothing reloads the list explicitly, so the deletion must reach it through the
        // provider alone.
        settleUntil(() -> subjects(listView(main)).size() == 1);
        assertEquals(List.of("Report"), subjects(listView(main)));
    }

    /** The list marks new mail seen once: then, left alone, it no longer changes the provider's data. */
    @Test
    public void shownListComesToRestAfterNewMail() {
        Account account = addAccount(mContext);
        Mailbox inbox = addInbox(mContext, account);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch", 1700000000000L);
        AllInOneActivity main = startMainScreen();
        addMessage(mContext, account, inbox, "Bob", "bob@example.com", "Report", 1700000100000L);
        settleUntil(() -> subjects(listView(main)).size() == 2);
        settle(); // the new mail is marked seen
        // A one-element array, so the anonymous observer can increment a count the test also
        // reads.
        int[] changes = {0};
        // Registered only after the seen marking settled, so that write is not counted. The true
        // argument also counts changes to any URI below CONTENT_URI.
        mContext.getContentResolver().registerContentObserver(EmailContent.CONTENT_URI, true,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        // One more round with the screen left alone; any provider write the list made in it would
        // push the count above zero.
        settle();
        assertEquals(0, changes[0]);
    }

    /**
     * A received mail's overflow has no Edit; a mail of the Outbox opens with Edit, which opens the
     * editor on it and moves it to Drafts, where no sync sends it while it is edited.
     */
    @Test
    public void outboxMailOpensForEditAndWaitsInDrafts() {
        Account account = addAccount(mContext);
        Mailbox inbox = addFolder(account, "INBOX", Mailbox.TYPE_INBOX);
        // Outbox holds the queued mail and Drafts receives it when Edit is tapped, so both must
        // exist with their types.
        Mailbox outbox = addFolder(account, "Outbox", Mailbox.TYPE_OUTBOX);
        Mailbox drafts = addFolder(account, "Drafts", Mailbox.TYPE_DRAFTS);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch", 1700000000000L);
        EmailContent.Message queued = addMessage(mContext, account, outbox, "User", "user@example.com",
                "Queued note", 1700000100000L);
        AllInOneActivity main = startMainScreen();

        // First a received mail: its conversation view's overflow popup is opened and read.
        openRow(main.getEmailModule().getController(), "Lunch");
        View mail = main.getFragmentManager().findFragmentByTag("conversation").getView();
        assertTrue(mail.findViewById(R.id.toolbar_overflow_menu).performClick());
        Menu overflow = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(overflow.findItem(R.id.forward).isVisible());
        // Passes whether Edit is absent from the menu or present but hidden.
        assertTrue(overflow.findItem(R.id.edit) == null || !overflow.findItem(R.id.edit).isVisible());
        // Back returns from the mail to the list before the folder window is used.
        main.onBackPressed();
        settle();

        // Switches the list to Outbox through the folder window, which pick opens itself.
        pick(main, "Outbox");
        openRow(main.getEmailModule().getController(), "Queued note");
        View edit = main.getFragmentManager().findFragmentByTag("conversation").getView()
                .findViewById(R.id.toolbar_edit_menu);
        // For the Outbox mail, Edit sits in the conversation toolbar itself, not in the overflow,
        // and must be shown.
        assertTrue(edit.isShown());
        assertTrue(edit.performClick());
        // The move to Drafts is done by background work, so the test polls the stored mailboxKey
        // until it equals the Drafts id.
        settleUntil(() -> EmailContent.Message.restoreMessageWithId(mContext, queued.mId).mMailboxKey
                == drafts.mId);
        // Edit also started the compose activity. getNextStartedActivity hands back the earliest
        // started intent not yet taken, and none was started before this.
        Intent editor = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), editor.getComponent().getClassName());
        // Read again once the editor has started, so the mail must still be in Drafts at that
        // point.
        assertEquals(drafts.mId, EmailContent.Message.restoreMessageWithId(mContext, queued.mId).mMailboxKey);
    }

    @Test
    public void folderWindowPicksAnEmptyFolderAndOpensAgain() {
        Account account = addAccount(mContext);
        Mailbox inbox = addFolder(account, "INBOX", Mailbox.TYPE_INBOX);
        addFolder(account, "Sent", Mailbox.TYPE_SENT);
        MainScreenTestSupport.syncOn(account);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch", 1700000000000L);
        AllInOneActivity main = startMainScreen();

        ListView folders = openFolderWindow(main);
        settleUntil(() -> position(folders, "Sent") >= 0);
        int sent = position(folders, "Sent");
        assertTrue(sent >= 0);
        // Clicks the laid-out child at that position, which works here because the window's few
        // rows are all children.
        folders.performItemClick(folders.getChildAt(sent), sent, folders.getItemIdAtPosition(sent));
        // The folder switch is asynchronous, so the controller's current folder name is polled
        // until it reads Sent.
        settleUntil(() -> "Sent".equals(main.getEmailModule().getController().getFolder().name));
        assertEquals("Sent", main.getEmailModule().getController().getFolder().name);
        // Sent has no messages, so the list's empty view must be shown instead of rows.
        View empty = main.getEmailModule().getController().getEmailConversationListFragment().getView()
                .findViewById(R.id.empty_view);
        assertTrue(empty.isShown());
        // Picking closes the window, and the app bar's overflow icon shows again.
        assertFalse(main.getEmailModule().getController().isShowFolderListWindow());
        // The toolbar is read by reflection from the controller's action bar view. Its icon layout
        // holds the overflow icon.
        HwToolbar toolbar = ReflectionHelpers.getField(
                main.getEmailModule().getController().getActionBarView(), "mHwToolbar");
        assertTrue(toolbar.getIconLayout().isShown());

        // Opens the window a second time. The helper's own assertion fails if the window does not
        // show again after a pick.
        openFolderWindow(main);
    }

    /** A sync of the folder shown that fails (the server refuses the password) is told on the list. */
    @Test
    public void failedSyncOfTheShownFolderIsReported() throws Exception {
        // dynamicPort lets the IMAP service take a free port, so tests do not clash over a fixed
        // one.
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        try {
            GreenMailUser user = server.setUser("user@example.com", "user", "secret");
            // One message, built from raw header lines with CRLF endings as MIME requires, gives
            // the list a row before the failure.
            user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: user@example.com\r\n"
                    + "Subject: Lunch\r\nMessage-ID: <lunch@example.com>\r\n\r\nlunch on friday?\r\n"));
            ImapAccountSync.addAccountAndSync(server);
            AllInOneActivity main = startMainScreen();
            EmailModuleController controller = main.getEmailModule().getController();
            // The first sync succeeded, so Lunch is listed before the password changes.
            assertEquals(List.of("Lunch"), subjects(listView(main)));

            user.setPassword("changed"); // the password was changed elsewhere
            // The refresh only requests a sync. The support helper then runs the requested syncs
            // for the address, and this time the login is refused.
            controller.requestFolderRefresh(false); // as pulling the list down does
            settle();
            MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
            // lastSyncResult reads 0 until a result is stored for the folder, and any non-zero
            // value ends the wait.
            settleUntil(() -> controller.getFolder().lastSyncResult != 0);
            // The refused login is reported as the network error text in the latest toast.
            assertEquals(mContext.getString(R.string.status_network_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs even when an assertion fails, so the server and its port are released.
            server.stop();
        }
    }

    /** Picks a choice of the Sort dialog that the list's overflow menu opens. */
    private static void sortBy(AllInOneActivity main, String choice) {
        // Clicks the list's overflow icon. The popup it opens is then taken as the latest popup
        // Robolectric recorded.
        HwToolbar toolbar = ReflectionHelpers.getField(
                main.getEmailModule().getController().getActionBarView(), "mHwToolbar");
        assertTrue(toolbar.getIconLayout().performClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the Sort item instead of clicking through
        // the popup's views.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.sort));
        settle();
        // The Sort dialog is found by its fragment tag, and the choices are read from the
        // AlertDialog's own list.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((android.app.DialogFragment) main
                .getFragmentManager().findFragmentByTag("SortTypeChooseDialog")).getDialog();
        ListView choices = dialog.getListView();
        // Each choice is compared by its text. If none equals choice, nothing is clicked and only
        // the caller's later assertions notice.
        for (int i = 0; i < choices.getCount(); i++) {
            if (choice.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                // The loop does not stop after a match; with distinct choice texts exactly one row
                // is clicked.
                Shadows.shadowOf(dialog).clickOnItem(i);
            }
        }
        settle();
    }

    /** The sort picked in the menu orders the list at once, by the subject, priority or attachments' size. */
    @Test
    public void sortPickedInTheMenuOrdersTheList() throws Exception {
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        try {
            GreenMailUser user = server.setUser("user@example.com", "user", "secret");
            // Each row holds sender, subject, X-Priority, day of the Date header and attachment
            // size in bytes.
            String[][] mails = {{"Zed", "Apples", "5", "1 Dec 2023", "900"}, {"Amy", "Cherries", "1", "2 Dec 2023", "0"},
                    {"Max", "Bananas", "3", "3 Dec 2023", "90"}};
            for (String[] m : mails) {
                // A size of 0 leaves the attachment part out, so Cherries has none. The others get
                // an a.bin part holding that many x characters, 900 for Apples and 90 for Bananas.
                int size = Integer.parseInt(m[4]);
                user.deliver(GreenMailUtil.newMimeMessage("From: " + m[0] + " <" + m[0] + "@example.com>\r\n"
                        + "To: user@example.com\r\nSubject: " + m[1] + "\r\nX-Priority: " + m[2] + "\r\nDate: "
                        + m[3] + " 10:00:00 +0000\r\nMessage-ID: <" + m[1] + "@example.com>\r\n"
                        + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n"
                        + "text\r\n" + (size == 0 ? "" : "--b\r\nContent-Type: application/octet-stream; name=a.bin\r\n"
                        + "Content-Disposition: attachment; filename=a.bin\r\n\r\n" + "x".repeat(size) + "\r\n")
                        + "--b--\r\n"));
            }
            ImapAccountSync.addAccountAndSync(server);
            AllInOneActivity main = startMainScreen();
            // The default order is by the Date header, latest first: Bananas, then Cherries, then
            // Apples.
            assertEquals(List.of("Bananas", "Cherries", "Apples"), subjects(listView(main)));
            sortBy(main, "Subject (A to Z)");
            // Each sort is awaited through its expected first row, and then the whole order is
            // checked.
            settleUntil(() -> subjects(listView(main)).get(0).equals("Apples"));
            assertEquals(List.of("Apples", "Bananas", "Cherries"), subjects(listView(main)));
            // X-Priority 1 counts as highest: Cherries (1), Bananas (3), Apples (5).
            sortBy(main, "Priority (high first)");
            settleUntil(() -> subjects(listView(main)).get(0).equals("Cherries"));
            assertEquals(List.of("Cherries", "Bananas", "Apples"), subjects(listView(main)));
            // Senders Zed, Max and Amy in reverse alphabetical order give Apples, Bananas,
            // Cherries.
            sortBy(main, "Sender (Z to A)");
            settleUntil(() -> subjects(listView(main)).get(0).equals("Apples"));
            assertEquals(List.of("Apples", "Bananas", "Cherries"), subjects(listView(main)));
            // By the sum of each mail's attachment sizes, both ways.
            sortBy(main, "Without attachments first");
            settleUntil(() -> subjects(listView(main)).get(0).equals("Cherries"));
            assertEquals(List.of("Cherries", "Bananas", "Apples"), subjects(listView(main)));
            // Descending attachment size: Apples 900, Bananas 90, Cherries 0.
            sortBy(main, "With attachments first");
            settleUntil(() -> subjects(listView(main)).get(0).equals("Apples"));
            assertEquals(List.of("Apples", "Bananas", "Cherries"), subjects(listView(main)));
        } finally {
            server.stop();
        }
    }

    /** Mail sent from the compose screen with files of different sizes sorts in Sent by the files' size. */
    @Test
    @Config(shadows = ComposeSendTest.ShadowPlainSpinner.class)
    public void sentMailSortsByItsAttachmentsSize() throws Exception {
        // IMAP serves the account's folders and SMTP takes the sent mail, both on free ports.
        GreenMail server = new GreenMail(new ServerSetup[] {ServerSetupTest.IMAP.dynamicPort(),
                ServerSetupTest.SMTP.dynamicPort()});
        server.start();
        try {
            server.setUser("user@example.com", "user", "secret");
            // This form of the helper also receives the SMTP port.
            ImapAccountSync.addAccountAndSync(server, server.getSmtp().getPort());
            AllInOneActivity main = startMainScreen();
            for (String[] mail : new String[][] {{"Big", "900"}, {"Small", "9"}}) { // the big one first (older)
                // A fresh temp file for each mail, filled with the given count of x characters:
                // 900 for Big, 9 for Small.
                java.io.File file = java.io.File.createTempFile("notes", ".txt");
                java.nio.file.Files.writeString(file.toPath(), "x".repeat(Integer.parseInt(mail[1])));
                // A share intent with the file as EXTRA_STREAM opens the compose screen with that
                // file attached. windowFocusChanged(true) gives the screen window focus.
                MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, new Intent(Intent.ACTION_SEND)
                        .setClass(mContext, MessageCompose.class).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file)))
                        .setup().windowFocusChanged(true).get();
                // The attachment is added by background work, and the wait ends once the
                // attachments list shows a row.
                settleUntil(() -> ((ListView) compose.findViewById(R.id.attachments)).getChildCount() > 0);
                TextView to = ((ChipsContainer) compose.findViewById(R.id.to_content)).getChipsEditText();
                to.requestFocus();
                // The address is committed one character at a time through an input connection,
                // idling the main looper after each one, so the recipient field handles it as
                // typed input.
                InputConnection input = to.onCreateInputConnection(new EditorInfo());
                for (char c : "ann@example.com,".toCharArray()) {
                    input.commitText(String.valueOf(c), 1);
                    Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                }
                ((TextView) compose.findViewById(R.id.subject)).setText(mail[0]);
                // Send leads the compose screen to ask the web editor for the body. getHtml then
                // delivers the body the page would return.
                assertTrue(compose.findViewById(R.id.send_email_btn).performClick());
                ((JavaScriptInterface) Shadows.shadowOf((EditableWebView) compose.findViewById(
                        R.id.message_compose_body_edit)).getJavascriptInterface("aliasInHtml"))
                        .getHtml("<html><body></body></html>");
                // The mail counts as queued once a message with this subject is stored. The settle
                // after it lets the send request be made before the requested syncs run.
                settleUntil(() -> EmailContent.count(mContext, EmailContent.Message.MESSAGE_CONTENT_URI, "subject=?",
                        new String[] {mail[0]}) > 0); // queued, and its sending asked for
                settle();
                MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
            }
            pick(main, "Sent");
            settleUntil(() -> subjects(listView(main)).size() == 2);
            sortBy(main, "With attachments first");
            // Big was sent first and is older, so a date order would put Small on top; Big on top
            // shows the size sort took effect.
            settleUntil(() -> subjects(listView(main)).get(0).equals("Big"));
            assertEquals(List.of("Big", "Small"), subjects(listView(main)));
        } finally {
            server.stop();
        }
    }

    /** Drafts saved in the compose screen sort in Drafts by their recipients and by their subjects. */
    @Test
    @Config(shadows = ComposeSendTest.ShadowPlainSpinner.class)
    public void draftsSavedInComposeSortByRecipientAndSubject() {
        // Only an account and its inbox are seeded here, and the drafts come from the compose
        // screen below.
        addInbox(mContext, addAccount(mContext));
        AllInOneActivity main = startMainScreen();
        for (String[] draft : new String[][] {{"amy", "Cherries"}, {"zed", "Apples"}, {"max", "Bananas"}}) {
            // The compose button starts the compose activity by intent. That intent is then used
            // to build the activity under Robolectric.
            assertTrue(main.findViewById(R.id.compose_button).performClick());
            MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                    Shadows.shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true).get();
            settle();
            TextView to = ((ChipsContainer) compose.findViewById(R.id.to_content)).getChipsEditText();
            to.requestFocus();
            InputConnection input = to.onCreateInputConnection(new EditorInfo());
            for (char c : (draft[0] + "@example.com,").toCharArray()) {
                input.commitText(String.valueOf(c), 1);
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            ((TextView) compose.findViewById(R.id.subject)).setText(draft[1]);
            // Back on a screen with a recipient and subject does not simply close it. The dialog
            // that follows is answered below.
            compose.onBackPressed();
            settle();
            // The screen asks whether to keep the mail: Save; then the editor page hands over its body.
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            ((JavaScriptInterface) Shadows.shadowOf((EditableWebView) compose.findViewById(
                    R.id.message_compose_body_edit)).getJavascriptInterface("aliasInHtml"))
                    .getHtml("<html><body></body></html>");
            settle();
        }
        pick(main, "Drafts");
        settleUntil(() -> subjects(listView(main)).size() == 3);
        // Recipients amy, max and zed in order give Cherries, Bananas, Apples. No extra wait is
        // used beyond the settle inside sortBy.
        sortBy(main, "Recipient (A to Z)");
        assertEquals(List.of("Cherries", "Bananas", "Apples"), subjects(listView(main)));
        // By subject alone the order differs from the recipient order: Apples, Bananas, Cherries.
        sortBy(main, "Subject (A to Z)");
        assertEquals(List.of("Apples", "Bananas", "Cherries"), subjects(listView(main)));
    }

    /** With two accounts, the folder window switches to the other account and to the combined inbox. */
    @Test
    public void folderWindowReachesTheOtherAccountAndTheCombinedInbox() {
        Account user = addAccount(mContext);
        addMessage(mContext, user, addFolder(user, "INBOX", Mailbox.TYPE_INBOX), "Alice", "alice@example.com",
                "Lunch", 1700000000000L);
        // A second account from the same helper is given bob's address and name and then saved.
        // This lets the folder window tell the two accounts apart by name.
        Account bob = addAccount(mContext);
        bob.mEmailAddress = "bob@example.com";
        bob.mDisplayName = "bob@example.com";
        bob.update(mContext, bob.toContentValues());
        addMessage(mContext, bob, addFolder(bob, "INBOX", Mailbox.TYPE_INBOX), "Carol", "carol@example.com",
                "Report", 1700000100000L);
        // Work exists only under bob, so finding it later shows the window lists bob's folders.
        addFolder(bob, "Work", Mailbox.TYPE_MAIL);
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        assertEquals(List.of("Lunch"), subjects(listView(main)));

        // The account row is matched by its display name, through the account branch of position.
        pick(main, "bob@example.com");
        settleUntil(() -> subjects(listView(main)).equals(List.of("Report")));
        assertEquals(List.of("Report"), subjects(listView(main)));
        // Picking an account also closes the window.
        assertFalse(controller.isShowFolderListWindow());
        // The window now lists the other account's folders.
        pick(main, "Work");
        assertEquals("Work", controller.getFolder().name);

        // The combined view is picked by its app-defined name.
        pick(main, mContext.getString(R.string.account_name_combined));
        settleUntil(() -> subjects(listView(main)).size() == 2);
        // The combined list merges both inboxes, with Report above Lunch because of its larger
        // time value.
        assertEquals(List.of("Report", "Lunch"), subjects(listView(main)));
        assertTrue(controller.getAccount().isCombinedAccount());
        // The combined inbox reads as the app names the inbox, in the app bar and in the folder window.
        String inbox = mContext.getString(R.string.mailbox_name_display_inbox);
        // shownTexts gathers the texts shown under the window's decor view. The check needs the
        // inbox name in brackets at the very start.
        String shown = MainScreenTestSupport.shownTexts(main.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("[" + inbox + "]"));
        ListView folders = openFolderWindow(main);
        View row = folders.getAdapter().getView(0, null, folders); // the window's first row
        assertEquals(inbox, ((TextView) row.findViewById(R.id.folder_name)).getText().toString());
    }

    /** The row view of the conversation of id in the list, and its position. */
    private static int rowOf(ListView list, long id) {
        // Returns the child index, not the adapter position, or -1 when no laid-out row holds the
        // conversation. Callers add getFirstVisiblePosition to get the position.
        for (int i = 0; i < list.getChildCount(); i++) {
            ConversationItemView item = findItem(list.getChildAt(i));
            if (item != null && item.getConversation().id == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void selectionAndOverflowMenusAct() {
        Account account = addAccount(mContext);
        Mailbox inbox = addFolder(account, "INBOX", Mailbox.TYPE_INBOX);
        EmailContent.Message lunch = addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch",
                1700000000000L);
        AllInOneActivity main = startMainScreen();
        ListView list = listView(main);

        // The list's overflow menu: sort, compose and (below) the chat view switch.
        HwToolbar toolbar = ReflectionHelpers.getField(
                main.getEmailModule().getController().getActionBarView(), "mHwToolbar");
        // Opens the list's overflow popup. Its shadow's listener is kept and used again for the
        // chat switch at the end.
        assertTrue(toolbar.getIconLayout().performClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup.getMenu().findItem(R.id.sort));
        ShadowPopupMenu overflow = Shadows.shadowOf(popup);
        // Compose goes through the item listener and must start the compose activity.
        overflow.getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.compose));
        assertEquals(ComposeActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A long press selects the row; the options menu then offers the selection's actions.
        int row = rowOf(list, lunch.mId);
        // The long press goes through the list's own listener with the adapter position, which is
        // the child index plus the first visible position, and the row's id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row),
                list.getFirstVisiblePosition() + row, lunch.mId);
        settle();
        // The controller must now be in selection mode.
        assertTrue(main.getEmailModule().getController().isInCabMode());
        // The selection bar shows, and the title counts the selected rows while they are selected.
        View listFragmentView = main.getEmailModule().getController().getEmailConversationListFragment().getView();
        assertTrue(listFragmentView.findViewById(R.id.conversation_list_toolbar_action).isShown());
        String shown = MainScreenTestSupport.shownTexts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[1 selected]"));
        // The options menu as the window builds it after the selection invalidated it.
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // Each of the five selection actions must be visible while the row is selected.
        for (int id : new int[] {R.id.delete, R.id.read, R.id.unread, R.id.move_to, R.id.star}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // clickMenuItem returns true when the activity handled Read. The read flag is stored by
        // background work, hence the wait on the stored message.
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.read));
        settleUntil(() -> EmailContent.Message.restoreMessageWithId(mContext, lunch.mId).mFlagRead);
        assertTrue(EmailContent.Message.restoreMessageWithId(mContext, lunch.mId).mFlagRead);
        // The selection ended: the title names the folder again.
        assertFalse(MainScreenTestSupport.shownTexts(main.getWindow().getDecorView()).contains("selected]"));

        // The setting is read first, so the assertion holds whichever mode it starts in.
        boolean chat = Preferences.getPreferences(mContext).isChatMode();
        // The popup opened earlier is reused, and its listener still acts on the mode switch item.
        overflow.getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mode_switching));
        settle();
        assertEquals(!chat, Preferences.getPreferences(mContext).isChatMode());
    }

    @Test
    public void viewIntentOpensItsFolderAndConversation() {
        Account account = addAccount(mContext);
        Mailbox inbox = addFolder(account, "INBOX", Mailbox.TYPE_INBOX);
        Mailbox work = addFolder(account, "Work", Mailbox.TYPE_MAIL);
        addMessage(mContext, account, inbox, "Alice", "alice@example.com", "Lunch", 1700000000000L);
        EmailContent.Message plan = addMessage(mContext, account, work, "Bob", "bob@example.com", "Plan",
                1700000100000L);
        MainScreenTestSupport.guideSeen();

        // As a notification builds it: the conversation's URI as data, the folder as an extra.
        Conversation conversation;
        // Reads the conversation's UI row with the UI projection and turns it into a Conversation
        // for the intent helper.
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uiconversation", plan.mId),
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            c.moveToFirst();
            conversation = new Conversation(c);
        }
        com.android.mail.providers.Account uiAccount;
        // The account's UI row is read the same way and turned into a UI account.
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uiaccount", account.mId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            c.moveToFirst();
            uiAccount = new com.android.mail.providers.Account(c);
        }
        // The intent names Work as the folder, while the inbox also has mail. Landing in Work
        // therefore shows the folder came from the intent.
        Intent intent = Utils.createViewConversationIntent(mContext, conversation,
                EmailProvider.uiUri("uifolder", work.mId), uiAccount);
        // Started with this intent directly rather than through startMainScreen.
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        EmailModuleController controller = main.getEmailModule().getController();
        // Opening the conversation happens in the background, so the wait ends once the controller
        // has a current conversation.
        settleUntil(() -> controller.getCurrentConversation() != null);
        assertEquals("Work", controller.getFolder().name);
        assertEquals(plan.mId, controller.getCurrentConversation().id);
    }

    @Test
    public void imapOlderMailLoadsFromTheListsEnd() throws Exception {
        // The same scenario with the account receiving over IMAP.
        loadOlderMailFromTheListsEnd("imap");
    }

    @Test
    public void pop3OlderMailLoadsFromTheListsEnd() throws Exception {
        // The same scenario with the account receiving over POP3.
        loadOlderMailFromTheListsEnd("pop3");
    }

    /**
     * Counts the stored messages whose mailboxKey is inbox. Try-with-resources closes the cursor.
     */
    private int inboxCount(long inbox) {
        try (Cursor c = mContext.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                new String[] {"_id"}, "mailboxKey=?", new String[] {Long.toString(inbox)}, null)) {
            return c.getCount();
        }
    }

    /**
     * 30 mails on the server, 25 synced: the list's end offers the rest ("Load more"), and tapping
     * it brings the older 5 in.
     */
    private void loadOlderMailFromTheListsEnd(String protocol) throws Exception {
        // IMAP and POP3 both run, so either protocol can receive from the same mailbox.
        GreenMail server = new GreenMail(new ServerSetup[] {ServerSetupTest.IMAP.dynamicPort(),
                ServerSetupTest.POP3.dynamicPort()});
        server.start();
        try {
            GreenMailUser user = server.setUser("user@example.com", "user", "secret");
            for (int i = 1; i <= 30; i++) {
                // Thirty mails, each with a Date header one day after the one before, so Mail 30
                // is the newest.
                user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nTo: user@example.com\r\n"
                        + "Subject: Mail " + i + "\r\nDate: " + i + " Nov 2026 10:00:00 +0000\r\n\r\nbody\r\n"));
            }
            // Built by hand, so the receiving protocol and its port follow the protocol argument.
            Account account = new Account();
            account.mEmailAddress = "user@example.com";
            account.mDisplayName = "user@example.com";
            // The port is the server's IMAP or POP3 port, chosen by the protocol argument.
            account.getOrCreateHostAuthRecv(mContext).setConnection(protocol, "localhost",
                    protocol.equals("imap") ? server.getImap().getPort() : server.getPop3().getPort(), HostAuth.FLAG_NONE);
            account.getOrCreateHostAuthRecv(mContext).setLogin("user", "secret");
            // Sending points at port 1, which no test server here listens on; this scenario never
            // sends.
            account.getOrCreateHostAuthSend(mContext).setConnection("smtp", "localhost", 1, HostAuth.FLAG_NONE);
            // createAccount returns whether the account was stored.
            assertTrue(AccountSettingsUtils.createAccount(mContext, account));
            // Running the requested syncs fetches the first batch, and 25 of the 30 mails land in
            // the inbox.
            MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
            long inbox = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
            assertEquals(25, inboxCount(inbox));

            ListView list = listView(startMainScreen()); // no sync follows: the list's end offers more at once
            // Selecting the last position and laying the list out in a 480 by 1600 frame makes the
            // list's end, with its footer, a laid-out child.
            list.setSelection(list.getCount() - 1);
            list.layout(0, 0, 480, 1600);
            ConversationListFooterView footer = MainScreenTestSupport.findView(list, ConversationListFooterView.class);
            assertNotNull(footer);
            // The footer's text must be the Load more string upper-cased with English rules, in
            // brackets as shownTexts returns it.
            assertEquals("[" + mContext.getString(R.string.load_more).toUpperCase(java.util.Locale.ENGLISH) + "]",
                    MainScreenTestSupport.shownTexts(footer));
            // Tapping the footer requests the older mail. The settle lets the request be made, and
            // running the syncs fetches it.
            assertTrue(footer.findViewById(R.id.load_more_container).performClick());
            settle();
            MainScreenTestSupport.runRequestedSyncs(mContext, "user@example.com");
            // All 30 are now stored: the 25 from before plus the 5 older ones.
            assertEquals(30, inboxCount(inbox));
        } finally {
            // Stops the server whether or not the assertions passed.
            server.stop();
        }
    }
}
