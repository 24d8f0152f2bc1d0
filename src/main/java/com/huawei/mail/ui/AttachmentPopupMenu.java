/*
 * Popup menu for an attachment, listing copy, share, forward and save-file as string resource ids
 * in that order.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.view.View;

import com.android.mail.providers.Account;
import com.huawei.email.R;
import com.huawei.emailmdm.MdmUtils;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPopupMenu extends HwPopupMenu {

    public AttachmentPopupMenu(Context context, View anchor, Account account, Callback callback) {
        super(context, anchor, callback, getData(context, account));
    }

    private static List<Integer> getData(final Context context, final Account account) {
        List<Integer> data = new ArrayList<>();
        data.add(R.string.contextmenu_copy);
        data.add(R.string.share);
        // Forward is left out when MdmUtils disallows forwarding for this account.
        if (MdmUtils.isAllowForward(context, account)) {
            data.add(R.string.forward);
        }
        data.add(R.string.save_file);
        return data;
    }
}
