/*
 * Builds the menu shown when a recipient chip is clicked, on top of CustListPopupWindow. Its items
 * are, in order: remove, edit, two move-to-field actions chosen by the callback's view type, and
 * contact actions when a system property enables them. Whether a contact entry exists for the
 * chip's address decides between a single check item and two items, add and save. The callback's
 * editable state is passed down so that all rows after the first are greyed when chips cannot be
 * edited.
 */
package com.huawei.mail.chips;

import android.content.Context;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的点击chips的菜单
 */
public class EmailChipsClickMenu extends CustListPopupWindow {
    private EmailChipsEditText.EmailChipsCallback mEmailChipsCallback;

    public EmailChipsClickMenu(Context context, EmailChipsEditText.EmailChipsCallback emailChipsCallback,
        Address address) {
        // The parent starts with an empty list; setItems below swaps in the real items.
        super(context);

        // The callback has to be stored before getItems, which reads it to pick the move items.
        mEmailChipsCallback = emailChipsCallback;
        setItems(getItems(address));
        setChipsEditable(mEmailChipsCallback.isChipsEditable());
    }

    private List<String> getItems(Address address) {
        List<String> items = new ArrayList<>();
        items.add(mContext.getString(R.string.account_setup_exchange_remove_certificate));
        items.add(mContext.getString(R.string.edit));
        String moveToTo = mContext.getString(R.string.message_editor_move_recipient_to);
        String moveToCc = mContext.getString(R.string.message_editor_move_recipient_cc_614);
        String moveToBcc = mContext.getString(R.string.message_editor_move_recipient_bcc_393);
        // view type 0 offers "move to cc" instead of "move to to"; view type 2 offers "move to cc" instead of bcc
        items.add(((mEmailChipsCallback != null) && (mEmailChipsCallback.getViewType() == 0)) ? moveToCc
            : moveToTo);
        // For example, view type 1 gives "move to To" and "move to Bcc", while view type 2 gives
        // "move to To" and "move to Cc".
        items.add(((mEmailChipsCallback != null) && (mEmailChipsCallback.getViewType() == 2))
            ? moveToCc : moveToBcc);
        // With the property off, the menu has exactly four items.
        if (isSaveEmailIdToContacts()) {
            boolean isFindInContacts = false;

            if (address != null) {
                try {
                    // A failed permission check leaves isFindInContacts false, so the add and save
                    // items are offered.
                    if (HwUtils.queryContactAddress(mContext, address.getAddress()) != null) {
                        isFindInContacts = true;
                    }
                } catch (SecurityException e) {
                    LogUtils.error("EmailChipsClickMenu", "No permission to query contacts");
                }
            }
            if (isFindInContacts) {
                items.add(mContext.getString(R.string.message_check_to_contacts));
            } else {
                items.add(mContext.getString(R.string.message_add_to_contacts));
                items.add(mContext.getString(R.string.message_save_to_contacts));
            }
        }
        return items;
    }

    /**
     * IS it necessary to save mail id contacts
     * @return boolean
     */
    private boolean isSaveEmailIdToContacts() {
        // The property is read with an empty default; any result that is not a String counts as
        // disabled.
        Object result = HwUtility.operateSystemPropertiesString(
            "ro.config.save_emailid_contacts", "", "get");
        if (result instanceof String) {
            return "true".equalsIgnoreCase((String) result);
        }
        return false;
    }
}
