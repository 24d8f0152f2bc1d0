/*
 * Robolectric test of the main screen on an account whose inbox holds no mail: no list child may
 * carry a conversation item, and the empty view shows the app's no-conversations text.
 */
package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.findItem;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static com.huawei.work.email.MainScreenTestSupport.syncOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;
import com.huawei.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An account whose inbox holds no mail: the list shows no rows and the empty view instead. */
@RunWith(RobolectricTestRunner.class)
public class EmptyInboxTest {
    @Test
    public void emptyInboxShowsTheEmptyView() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        addInbox(context, account);
        syncOn(account);

        View listRoot = startMainScreen().getEmailModule().getController()
                .getEmailConversationListFragment().getView();
        ListView listView = listRoot.findViewById(android.R.id.list);
        // With no children the loop checks nothing, and the check still passes.
        for (int i = 0; i < listView.getChildCount(); i++) {
            assertNull(findItem(listView.getChildAt(i)));
        }
        View empty = listRoot.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The expected text comes from the string resource, bracketed as shownTexts reports it, so
        // it follows the test's locale.
        assertEquals("[" + context.getString(R.string.no_conversations) + "]", shownTexts(empty));
    }
}
