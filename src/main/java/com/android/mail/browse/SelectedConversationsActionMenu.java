package com.android.mail.browse;

import android.view.Menu;
import android.view.MenuItem;

import com.huawei.email.R;

/**
 * The actions on the selected conversations, in the options menu while selecting. On a tablet
 * the bottom toolbar's buttons run these menu items.
 */
public class SelectedConversationsActionMenu {
    private static final int[] SELECTION_ITEMS = {R.id.delete, R.id.read, R.id.unread, R.id.move_to, R.id.star};
    private Menu mMenu;

    /** The menu last prepared for selection mode, whose items the toolbar buttons perform. */
    public Menu getOptionMenuForPad() {
        return mMenu;
    }

    /** Shows the selection actions in the options menu. */
    public void updateSelectedModeMenu(Menu menu) {
        mMenu = menu;
        for (int id : SELECTION_ITEMS) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(true);
            }
        }
    }
}
