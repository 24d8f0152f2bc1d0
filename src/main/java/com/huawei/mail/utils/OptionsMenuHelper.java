package com.huawei.mail.utils;

import android.view.Menu;
import android.view.MenuItem;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Folder;
import com.android.mail.utils.Utils;
import com.huawei.email.R;

/**
 * options menu help
 *
 */
public class OptionsMenuHelper {

    private OptionsMenuHelper() {

    }

    /**
     * set sort Menu Visibility.
     *
     * @param menu menu
     * @param visible boolean
     */
    public static void setSortVisibility(Menu menu, boolean visible) {
        Utils.setMenuItemVisibility(menu, R.id.sort, visible);
    }

    /**
     *check readorunread menu visible or not
     *
     * @param folder folder
     * @return boolean
     */
    public static boolean isReadOrUnreadVisibility(Folder folder) {
        // A null folder hides the read/unread items.
        if(folder == null) {
            return false;
        }
        // Hidden for folders of type 8 or type 4.
        return !folder.isType(8) && !folder.isType(4);
    }

    /**
     * set all optionsmenu invisible.
     *
     * @param menu menu
     */
    public static void setAllMenuItemInvisible(Menu menu) {
        if (menu == null) {
            LogUtils.warn("OptionsMenuHelper", "setAllMenuItemInvisible->menu is null");
            return;
        }
        int size = menu.size();
        for(int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);

            // Only hides items. Items already hidden are not touched, and nothing is ever made
            // visible here.
            if (item.isVisible()) {
                item.setVisible(false);
            }
        }
    }

    /**
     * set search Menu Visibility.
     *
     * @param menu menu
     * @param visible boolean
     */
    public static void setSearchMenuVisibility(Menu menu, boolean visible) {
        Utils.setMenuItemVisibility(menu, R.id.search, visible);
    }

}
