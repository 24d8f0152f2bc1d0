/*
 * A context-menu listener that titles the menu with the address from setAddress and offers one
 * Copy item.
 */
package com.android.mail.browse;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;

/** Context menu of a sender that copies the sender's address to the clipboard. */
public class EmailCopyContextMenu implements View.OnCreateContextMenuListener {
    private final Context mContext;
    private String mAddress;

    public EmailCopyContextMenu(Context context) {
        mContext = context;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(mAddress);
        menu.add(android.R.string.copy).setOnMenuItemClickListener(item -> {
            ClipboardManager clipboard = mContext.getSystemService(ClipboardManager.class);
            // Reads mAddress at click time, so the text copied is whatever setAddress set last;
            // the clip has no label.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, mAddress));
            return true;
        });
    }
}
