/*
 * Robolectric tests of the main screen's mail list and the mail opened from it. Each test seeds an
 * account, an inbox and messages through the support helpers, starts the main screen, then drives
 * the list by taps, long-presses, button clicks or configuration changes and checks shown texts,
 * pane placement and the provider's read flag. The landscape tests share one set-up that opens the
 * trip plan and one check of where the two panes sit. The parcel test builds a conversation from a
 * cursor alone, with no screen. After each test the language manager's static instance is cleared.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.findItem;
import static com.huawei.work.email.MainScreenTestSupport.findView;
import static com.huawei.work.email.MainScreenTestSupport.guideSeen;
import static com.huawei.work.email.MainScreenTestSupport.openRow;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.email.activity.Welcome;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider.ConversationColumns;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The main screen's mail list, fed by the app's own EmailProvider. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Runs after every test, so each test starts the main screen with the language manager unset.
     */
    @After
    public void tearDown() throws Exception {
        // The language package set-up refuses a second start in one JVM.
        Field instance = LanguageMgr.class.getDeclaredField("sInstance");
        // setAccessible lets the write go through whatever access the field declares; the null
        // target means the field is written as a static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Only one message is added, so exactly one row can be long-pressed and the title should count
     * one.
     */
    @Test
    @Config(qualifiers = "land")
    public void longPressInLandscapeTitlesTheSelection() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        addMessage(context, account, addInbox(context, account), "Alice", "alice@example.com",
                "Lunch on Friday", 1700000000000L);
        AllInOneActivity main = startMainScreen();
        ListView listView = main.getEmailModule().getController().getEmailConversationListFragment()
                .getView().findViewById(android.R.id.list);
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Children without a conversation item are skipped; the others are long-pressed as the
            // list itself would do.
            if (findItem(listView.getChildAt(i)) != null) {
                // Child indexes count from the first visible row, so the adapter position adds it
                // back: with the first visible at 3, child 1 is position 4.
                int position = listView.getFirstVisiblePosition() + i;
                listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(i),
                        position, listView.getItemIdAtPosition(position));
            }
        }
        // The action bar is read only after settle(), once the selection has been applied.
        settle();
        // Without the expanding app bar, the action bar reads the count beside its cancel icon.
        View title = main.getActionBar().getCustomView();
        assertEquals("[1 selected]", shownTexts(title));
        assertTrue(title.findViewById(R.id.start_icon).isShown());
    }

    /** In landscape the list and the mail opened from it show side by side, also after turning the phone. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheListBesideTheOpenMailAlsoAfterTurning() {
        // Starts in landscape with both panes shown, turns to portrait, where only the mail should
        // fill the width, then back to landscape, where both show again.
        ActivityController<Welcome> screen = startWithTripPlanOpen();
        assertPanes(screen.get(), true, true);
        RuntimeEnvironment.setQualifiers("port");
        screen.configurationChange();
        // settle() follows each configuration change before the panes are checked.
        settle();
        assertPanes(screen.get(), false, true);
        RuntimeEnvironment.setQualifiers("land");
        screen.configurationChange();
        settle();
        assertPanes(screen.get(), true, true);
    }

    /** In landscape a mail's "Full screen" hides the list; "Exit full screen" shows both panes again. */
    @Test
    @Config(qualifiers = "land")
    public void fullScreenHidesTheListAndExitShowsBothPanes() {
        AllInOneActivity main = startWithTripPlanOpen().get();
        View fullScreen = main.getFragmentManager().findFragmentByTag("conversation").getView()
                .findViewById(R.id.fullscreen);
        // The first click (full true) should hide the list and leave the mail shown; the second
        // (full false) should show both again.
        for (boolean full : new boolean[] {true, false}) {
            assertTrue(fullScreen.performClick());
            settle();
            assertPanes(main, !full, true);
        }
    }

    /** The main screen started in an IMAP inbox of Alice's lunch and Dan's trip plan, the latter opened. */
    private static ActivityController<Welcome> startWithTripPlanOpen() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        Mailbox inbox = addInbox(context, account);
        addMessage(context, account, inbox, "Alice", "alice@example.com", "Lunch on Friday", 1700000000000L);
        // Dan's mail is 100000 ms newer than Alice's, so it sorts first in the list.
        addMessage(context, account, inbox, "Dan", "dan@example.com", "Trip plan", 1700000100000L);
        guideSeen();
        // setup() runs the activity up to resumed; the controller is returned so callers can
        // change its configuration, and its Welcome is passed where an AllInOneActivity is
        // expected.
        ActivityController<Welcome> screen = Robolectric.buildActivity(Welcome.class).setup();
        settle();
        openRow(screen.get().getEmailModule().getController(), "Trip plan");
        return screen;
    }

    /**
     * The list and the open mail show as asked, side by side across the screen's width when both do, the one
     * shown across the whole width otherwise.
     */
    private static void assertPanes(AllInOneActivity main, boolean list, boolean mail) {
        View listView = main.getEmailModule().getController().getEmailConversationListFragment().getView();
        View mailView = main.getFragmentManager().findFragmentByTag("conversation").getView();
        // Both visibilities are compared as one pair so a failure shows the two together.
        assertEquals(List.of(list, mail), List.of(listView.isShown(), mailView.isShown()));
        int width = main.getWindow().getDecorView().getWidth();
        int[] listAt = new int[2];
        int[] mailAt = new int[2];
        listView.getLocationOnScreen(listAt);
        mailView.getLocationOnScreen(mailAt);
        // Side by side means both widths are positive, the list ends at or before the mail starts,
        // and the mail ends within the window: list at 0 width 400, mail at 400 width 600 in 1000
        // passes.
        if (list && mail) {
            assertTrue("list " + listAt[0] + "+" + listView.getWidth() + ", mail " + mailAt[0] + "+"
                    + mailView.getWidth() + " of " + width, listView.getWidth() > 0 && mailView.getWidth() > 0
                    && listAt[0] + listView.getWidth() <= mailAt[0] && mailAt[0] + mailView.getWidth() <= width);
        } else {
            // A single pane must start at x 0 and be as wide as the window.
            View shown = list ? listView : mailView;
            assertEquals(List.of(0, width), List.of((list ? listAt : mailAt)[0], shown.getWidth()));
        }
    }

    @Test
    public void mainScreenListsTheInboxAndOpensAConversation() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        Mailbox inbox = addInbox(context, account);
        EmailContent.Message lunch = addMessage(context, account, inbox, "Alice", "alice@example.com",
                "Lunch on Friday", 1700000000000L);
        addMessage(context, account, inbox, "Bob", "bob@example.com", "Quarterly report",
                1700000100000L);

        // The phone's contacts app, new enough for groups, and leave to read and write contacts.
        PackageInfo contacts = new PackageInfo();
        contacts.packageName = "com.android.contacts";
        contacts.versionCode = 90004300;
        contacts.applicationInfo = new ApplicationInfo();
        contacts.applicationInfo.packageName = contacts.packageName;
        Shadows.shadowOf(context.getPackageManager()).installPackage(contacts);
        // Granting both contact permissions on the application lets the group button and its
        // dialog be reached.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        AllInOneActivity main = startMainScreen();
        EmailConversationListFragment list = main.getEmailModule().getController()
                .getEmailConversationListFragment();
        assertNotNull(list);
        ListView listView = list.getView().findViewById(android.R.id.list);

        // One row per conversation, newest first, each drawing its sender and subject.
        List<String> rows = new ArrayList<>();
        View lunchRow = null;
        int lunchPosition = -1;
        // Only shown conversation items count as rows; the lunch row's view and adapter position
        // are kept for the tap below.
        for (int i = 0; i < listView.getChildCount(); i++) {
            ConversationItemView item = findItem(listView.getChildAt(i));
            if (item != null && item.isShown()) {
                Conversation c = item.getConversation();
                rows.add(c.getSenderDisplayName() + ": " + c.subject);
                if (c.id == lunch.mId) {
                    lunchRow = listView.getChildAt(i);
                    lunchPosition = listView.getFirstVisiblePosition() + i;
                }
            }
        }
        // Bob's mail has the later timestamp, so it comes first.
        assertEquals(List.of("Bob: Quarterly report", "Alice: Lunch on Friday"), rows);

        // Tapping a row opens that conversation and marks it read in the provider.
        assertFalse(EmailContent.Message.restoreMessageWithId(context, lunch.mId).mFlagRead);
        listView.performItemClick(lunchRow, lunchPosition, listView.getItemIdAtPosition(lunchPosition));
        settle();
        assertEquals(lunch.mId,
                main.getEmailModule().getController().getCurrentConversation(false).id);
        Fragment shown = main.getFragmentManager().findFragmentByTag("conversation");
        // The type is checked before the casts below.
        assertTrue(shown instanceof EmailSecureConversationViewContainerFragment);
        assertTrue(EmailContent.Message.restoreMessageWithId(context, lunch.mId).mFlagRead);
        // The conversation view pages to the tapped conversation and shows its subject and sender.
        String shownText = shownTexts(((EmailSecureConversationViewContainerFragment) shown)
                .getCurrentConversationViewFragment().getView());
        // contains is used because the view shows more texts than these; the missing Quarterly
        // report shows the pager landed on the tapped mail.
        assertTrue(shownText, shownText.contains("[Lunch on Friday]"));
        assertTrue(shownText, shownText.contains("[Alice]"));
        assertFalse(shownText, shownText.contains("Quarterly report"));
        // Nor does the prompt for no open mail read on it: if shown, the conversation's opaque frame is
        // drawn over it.
        View prompt = shown.getView().findViewById(R.id.conversation_pane_prompt);
        View frame = shown.getView().findViewById(R.id.conversation_view_frag);
        // The check applies only when the prompt is shown: the frame must be a later sibling, so
        // drawn after it, its bounds must cover the prompt's, and its background must be opaque.
        if (prompt.isShown()) {
            ViewGroup parent = (ViewGroup) frame.getParent();
            assertTrue(parent == prompt.getParent() && parent.indexOfChild(frame) > parent.indexOfChild(prompt));
            assertTrue(new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom())
                    .contains(new Rect(prompt.getLeft(), prompt.getTop(), prompt.getRight(), prompt.getBottom())));
            assertEquals(PixelFormat.OPAQUE, frame.getBackground().getOpacity());
        }
        // Its header's group button lists the mail's people under their headings (the account's
        // own address left out), to pick from.
        ((EmailSecureConversationViewContainerFragment) shown).getCurrentConversationViewFragment().getView()
                .findViewById(R.id.conversation_to_add_group).performClick();
        settle();
        ListView people = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The first row's expander opens that heading, so its people show in the dialog's list.
        people.getChildAt(0).findViewById(R.id.expender).performClick();
        settle();
        assertEquals("[From][(1)][Alice][alice@example.com]", shownTexts(people));
    }

    @Test
    public void mailWithOnlyCcShowsNoGroupButtonWithoutTheContactsApp() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        Mailbox inbox = addInbox(context, account);
        EmailContent.Message memo = addMessage(context, account, inbox, "Alice", "alice@example.com",
                "Memo", 1700000000000L);
        // The To list is cleared and Cc set, then update writes the change to the provider before
        // the screen loads it.
        memo.mTo = null;
        memo.mCc = "bob@example.com";
        memo.update(context, memo.toContentValues());

        // No contacts app, so no groups: the Cc row has no group button to show.
        AllInOneActivity main = startMainScreen();
        openRow(main.getEmailModule().getController(), "Memo");
        View mail = ((EmailSecureConversationViewContainerFragment) main.getFragmentManager()
                .findFragmentByTag("conversation")).getCurrentConversationViewFragment().getView();
        // Any visibility but VISIBLE passes, so INVISIBLE and GONE both count as no button.
        assertTrue(mail.findViewById(R.id.conversation_cc_add_group_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aConversationReadAndStarredOnScreenStaySoThroughAParcel() {
        // A list row as loaded: unread, not starred. Opening and starring it change the screen's
        // copy, which the saved state and intents carry as a parcel.
        MatrixCursor row = new MatrixCursor(new String[] { ConversationColumns.ID,
                ConversationColumns.SUBJECT, ConversationColumns.READ, ConversationColumns.STARRED });
        row.addRow(new Object[] { 5L, "Lunch on Friday", 0L, 0L });
        // The cursor starts before its first row; moving to it gives the constructor a row to read
        // id 5, unread and not starred.
        row.moveToFirst();
        Conversation conversation = new Conversation(row);
        conversation.read = true;
        conversation.starred = true;

        Parcel parcel = Parcel.obtain();
        conversation.writeToParcel(parcel, 0);
        // Rewinding to the start lets createFromParcel read what was just written.
        parcel.setDataPosition(0);
        Conversation restored = Conversation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Read and starred come back true although the cursor held 0 for both, so the parcel
        // carries the changed copy.
        assertTrue(restored.read);
        assertTrue(restored.starred);
        assertEquals("Lunch on Friday", restored.subject);
    }
}
