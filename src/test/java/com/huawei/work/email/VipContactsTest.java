package com.huawei.work.email;

import static com.huawei.work.email.MainScreenTestSupport.addAccount;
import static com.huawei.work.email.MainScreenTestSupport.addInbox;
import static com.huawei.work.email.MainScreenTestSupport.settle;
import static com.huawei.work.email.MainScreenTestSupport.shownTexts;
import static com.huawei.work.email.MainScreenTestSupport.startMainScreen;
import static com.huawei.work.email.MainScreenTestSupport.syncOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Folder;
import com.android.mail.ui.FolderListFragment;
import com.huawei.email.R;
import com.huawei.email.activity.vip.VipListActivity;
import com.huawei.emailcommon.provider.VipMember;
import com.huawei.work.activity.AllInOneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The VIP folder, chosen in the folder window, offers its VIP contacts; its empty view's "Add vip
 * contacts": a VIP typed in is saved, and the VIP contacts screen
 * that follows lists it and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VipContactsTest {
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
}
