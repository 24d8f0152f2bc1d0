package com.huawei.mail.ui.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.huawei.email.R;
import com.huawei.emailcommon.provider.VipMember;
import com.huawei.mail.utils.CommonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** A VIP saved for all accounts, as the VIP screen saves it, selects its mail in the VIP folder. */
@RunWith(RobolectricTestRunner.class)
public class VipFolderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void vipOfAllAccountsMatchesTheAccountsMail() throws Exception {
        Account account = new Account();
        account.mEmailAddress = "user@example.com";
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mServerId = "INBOX";
        inbox.save(mContext);
        addMessage(account, inbox, "Ann <ann@example.com>", "From a VIP");
        addMessage(account, inbox, "Bob <bob@example.com>", "From someone else");

        VipMember.addVIPs(mContext, new AddVipFragment().mImmutableAccountId,
                List.of(new Address("ann@example.com", "Ann")), null);
        for (int i = 0; i < 50 && EmailContent.count(mContext, VipMember.CONTENT_URI) == 0; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        long vipFolder = EmailProvider.getVirtualMailboxId(account.mId, Mailbox.TYPE_VIP);
        Uri conversations;
        try (Cursor c = mContext.getContentResolver().query(EmailProvider.uiUri("uifolder", vipFolder),
                UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mContext.getString(R.string.mailbox_name_display_vip),
                    c.getString(c.getColumnIndexOrThrow(UIProvider.FolderColumns.NAME)));
            conversations = Uri.parse(c.getString(
                    c.getColumnIndexOrThrow(UIProvider.FolderColumns.CONVERSATION_LIST_URI)));
        }
        List<String> subjects = new ArrayList<>();
        try (Cursor c = mContext.getContentResolver().query(conversations,
                UIProvider.CONVERSATION_PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                subjects.add(c.getString(c.getColumnIndexOrThrow(UIProvider.ConversationColumns.SUBJECT)));
            }
        }
        assertEquals(List.of("From a VIP"), subjects);
        // The conversation view's VIP mark reads the addresses the folder's query refreshed.
        assertTrue(CommonHelper.isVip("ann@example.com"));
        assertFalse(CommonHelper.isVip("bob@example.com"));
    }

    private void addMessage(Account account, Mailbox box, String from, String subject) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = box.mId;
        m.mFrom = from;
        m.mSubject = subject;
        m.mTimeStamp = System.currentTimeMillis();
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        m.save(mContext);
    }
}
