package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static com.huawei.work.email.MainScreenTestSupport.syncOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.FolderListFragment;
import com.huawei.email.R;
import com.huawei.email.activity.vip.VipListActivity;
import com.huawei.emailcommon.provider.VipMember;
import com.huawei.mail.ui.vip.AddVipFragment;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.pluginresources.LanguageMgr;
import com.huawei.work.activity.AllInOneActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP folder, chosen in the folder window, offers its VIP contacts; its empty view's "Add vip
 * contacts": a VIP typed in is saved, and the VIP contacts screen
 * that follows lists it and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VipContactsTest {
    /** EmailApplication.onCreate runs once a process; each test here starts the application anew. */
    @After
    public void forgetApplication() {
        ReflectionHelpers.setStaticField(LanguageMgr.class, "sInstance", null);
    }

    @Test
    public void addVipFromTheEmptyVipFolderShowsItInTheVipContacts() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = addAccount(context);
        addInbox(context, account);
        syncOn(account);
        AllInOneActivity main = startMainScreen();
        EmailModuleController controller = main.getEmailModule().getController();
        // The folder window lists the VIP folder after the account's folders.
        ((View) main.findViewById(R.id.spinner_name).getParent()).performClick();
        settle();
        FolderListFragment folders = (FolderListFragment) main.getFragmentManager()
                .findFragmentById(R.id.drawer_pullout);
        ListView folderList = folders.getListView();
        int vip = folderList.getCount() - 1;
        assertTrue(((Folder) folderList.getItemAtPosition(vip)).isVip());
        folderList.performItemClick(null, vip, folderList.getItemIdAtPosition(vip));
        settle();
        assertTrue(controller.getFolder().isVip());

        // Its menu's VIP contacts item opens the VIP contacts.
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                new RoboMenuItem(R.id.vip_contacts)));
        assertEquals(VipListActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertTrue(controller.getEmailConversationListFragment().getView()
                .findViewById(R.id.empty_btn).performClick());
        // Type the address in (the first of the add choices).
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = edit.findViewById(R.id.search_vip);
        address.setText("ann@example.com");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && EmailContent.count(context, VipMember.CONTENT_URI) == 0; i++) {
            settle();
        }
        assertEquals(1, EmailContent.count(context, VipMember.CONTENT_URI));

        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(VipListActivity.class.getName(), next.getComponent().getClassName());
        VipListActivity vips = Robolectric.buildActivity(VipListActivity.class, next).setup().get();
        settle();
        ListView list = vips.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(shownTexts(list), shownTexts(list).contains("ann@example.com"));

        // A tapped VIP is selected; removing it, once confirmed, drops it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(vips.findViewById(R.id.remove_vips).performClick());
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        for (int i = 0; i < 10 && EmailContent.count(context, VipMember.CONTENT_URI) > 0; i++) {
            settle();
        }
        assertEquals(0, EmailContent.count(context, VipMember.CONTENT_URI));
    }

    /** A VIP saved for all accounts, as the VIP screen saves it, selects its mail in the VIP folder. */
    @Test
    public void vipOfAllAccountsMatchesTheAccountsMail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mEmailAddress = "user@example.com";
        account.save(context);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mServerId = "INBOX";
        inbox.save(context);
        addMessage(context, account, inbox, "Ann <ann@example.com>", "From a VIP");
        addMessage(context, account, inbox, "Bob <bob@example.com>", "From someone else");

        VipMember.addVIPs(context, new AddVipFragment().mImmutableAccountId,
                List.of(new Address("ann@example.com", "Ann")), null);
        for (int i = 0; i < 50 && EmailContent.count(context, VipMember.CONTENT_URI) == 0; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        long vipFolder = EmailProvider.getVirtualMailboxId(account.mId, Mailbox.TYPE_VIP);
        Uri conversations;
        try (Cursor c = context.getContentResolver().query(EmailProvider.uiUri("uifolder", vipFolder),
                UIProvider.FOLDERS_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(context.getString(R.string.mailbox_name_display_vip),
                    c.getString(c.getColumnIndexOrThrow(UIProvider.FolderColumns.NAME)));
            conversations = Uri.parse(c.getString(
                    c.getColumnIndexOrThrow(UIProvider.FolderColumns.CONVERSATION_LIST_URI)));
        }
        List<String> subjects = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(conversations,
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

    /** An address that is a VIP of one account can still be made a VIP of another. */
    @Test
    public void vipOfOneAccountCanBeAddedToAnother() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Address> ann = List.of(new Address("ann@example.com", "Ann"));
        VipMember.addVIPs(context, 1, ann, null);
        for (int i = 0; i < 50 && EmailContent.count(context, VipMember.CONTENT_URI) < 1; i++) {
            Thread.sleep(20);
        }
        VipMember.addVIPs(context, 2, ann, null);
        for (int i = 0; i < 50 && EmailContent.count(context, VipMember.CONTENT_URI) < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, EmailContent.count(context, VipMember.CONTENT_URI, "accountKey=?", new String[] {"2"}));
    }

    private static void addMessage(Context context, Account account, Mailbox box, String from,
            String subject) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = box.mId;
        m.mFrom = from;
        m.mSubject = subject;
        m.mTimeStamp = System.currentTimeMillis();
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        m.save(context);
    }
}
