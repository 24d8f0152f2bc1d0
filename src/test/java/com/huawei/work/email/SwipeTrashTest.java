/*
 * Checks the swipe-to-delete path on the main list: a stored mail's row is swiped open, its trash
 * button is clicked, and the test confirms the mail is gone from the provider. One test confirms
 * through the dialog; the other turns the ask-before-delete preference off first and expects no
 * new dialog. swipeOpen shares the path from starting the main screen to an open row between both
 * tests.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.addMessage;
import static com.huawei.work.email.MainScreenTestSupport.findItem;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.android.email.Preferences;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ui.EmailSwipeLayout;
import com.huawei.email.R;
import com.huawei.pluginresources.LanguageMgr;

import huawei.android.widget.SwipeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Swiping a row open shows its buttons; its trash button deletes that mail once confirmed. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTrashTest {
    @After
    public void forgetApplication() {
        // Resets the same static instance after every test so the next application start begins
        // without it.
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    @Test
    public void trashButtonOfASwipedRowDeletesTheMail() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.Message lunch = addLunch(context);
        EmailSwipeLayout row = swipeOpen(lunch);
        assertTrue(row.findViewById(R.id.trash).performClick());

        // The trash click shows a confirmation dialog; only its positive button leads to the
        // delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // restoreMessageWithId gives null once no row with that id is left.
        assertNull(EmailContent.Message.restoreMessageWithId(context, lunch.mId));
    }

    /** With "ask before delete" off in the general settings, the trash button deletes at once. */
    @Test
    public void trashButtonDeletesWithoutAskingWhenTheSettingIsOff() {
        Context context = RuntimeEnvironment.getApplication();
        // The preference is stored before the main screen starts.
        Preferences.getPreferences(context).setAskBeforeDelete(false);
        EmailContent.Message lunch = addLunch(context);
        EmailSwipeLayout row = swipeOpen(lunch);
        // The latest dialog is captured before the click; it may be null if none has shown yet.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(row.findViewById(R.id.trash).performClick());
        settle();
        // An unchanged latest dialog means the click opened no new one.
        assertEquals(shown, ShadowDialog.getLatestDialog()); // no confirmation asked
        assertNull(EmailContent.Message.restoreMessageWithId(context, lunch.mId));
    }

    private static EmailContent.Message addLunch(Context context) {
        Account account = addAccount(context);
        // A fixed time in milliseconds keeps the row independent of the clock.
        return addMessage(context, account, addInbox(context, account), "Alice", "alice@example.com",
                "Lunch on Friday", 1700000000000L);
    }

    /** Starts the main screen and swipes the row of message open. */
    private static EmailSwipeLayout swipeOpen(EmailContent.Message message) {
        ListView listView = startMainScreen().getEmailModule().getController()
                .getEmailConversationListFragment().getView().findViewById(android.R.id.list);
        EmailSwipeLayout row = null;
        // Keeps the last child holding a conversation item; with one stored mail that is its row.
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (findItem(listView.getChildAt(i)) != null) {
                row = (EmailSwipeLayout) listView.getChildAt(i);
            }
        }
        assertNotNull(row);
        // Guards against swiping a row that shows some other conversation.
        assertEquals(message.mId, row.getConversationItemView().getConversation().id);

        row.open();
        // Advancing the main looper by one second lets the opening animation run to its end before
        // the status is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());
        return row;
    }
}
