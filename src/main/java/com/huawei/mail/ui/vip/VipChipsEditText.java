/*
 * A chips text field that holds one VIP email address and remembers display names apart from the
 * text. When a suggestion is committed or an address is pasted, its name is stored in mNamesMap,
 * keyed by email. getAddress later treats the whole text as the email and adds back the stored
 * name. The VipCallback returns zero for all widths and the address count and does nothing on UI
 * updates.
 */
package com.huawei.mail.ui.vip;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.emailcommon.mail.Address;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.RecipientEntry;

import java.util.HashMap;

public class VipChipsEditText extends ChipsEditText {
    private HashMap<String, String> mNamesMap = new HashMap<>();

    public VipChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCallback(new VipCallback());
    }

    @Override
    protected void clearText() {
        // Only the composing span is cleared, so text that is already committed stays in the
        // field.
        clearComposingText();
    }

    /**
     * Returns null when the field is empty. Otherwise it returns the full text as the address,
     * with the stored name if one exists for that exact text.
     */
    public Address getAddress() {
        String email = getText().toString();
        if (TextUtils.isEmpty(email)) {
            return null;
        } else {
            String name = mNamesMap.get(email);
            Address address = new Address(email);
            if (!TextUtils.isEmpty(email)){
                address.setPersonal(name);
            }
            return address;
        }
    }

    @Override
    protected void pasteAddresses(Address[] pasteAddresses) {
        // Only the first pasted address is used. Its name is stored only if the email passes the
        // VIP address check, though the email is appended in either case.
        if (pasteAddresses.length > 0) {
            String email = pasteAddresses[0].getAddress();
            String name = pasteAddresses[0].getPersonal();
            append(email);
            if (Address.isValidVipAddress(email)) {
                mNamesMap.put(email, name);
            }
        }
    }

    @Override
    protected void submitItemAtPosition(int position) {
        commitVipOneEntry(position);
    }

    private class VipCallback implements ChipsEditText.Callback {
        @Override
        public int getLabelWidth() {
            return 0;
        }

        @Override
        public int getExpendWidth() {
            return 0;
        }

        @Override
        public int getAddressQuantity() {
            return 0;
        }

        @Override
        public void doUpdateUi() {
        }

        @Override
        public String commitOneEntry(RecipientEntry entry) {
            if (entry == null) {
                return null;
            }
            String destination = entry.getDestination();
            String name = entry.getDisplayName();
            if (!TextUtils.isEmpty(name)) {
                mNamesMap.put(destination, name);
            }
            return destination;
        }
    }
}
