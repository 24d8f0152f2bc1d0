package com.huawei.mail.chips;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * Carrier hooks of the recipient suggestions (a blacklist of addresses, extra columns, own rows).
 * This base adds nothing; a carrier's HwCustEmailRecipientAdapterImpl overrides it.
 */
public class HwCustEmailRecipientAdapter {
    public HwCustEmailRecipientAdapter(EmailRecipientAdapter adapter) {
    }

    /** Whether the carrier's suggestion rows and columns are used. */
    public boolean custEnable() {
        return false;
    }

    public String[] getCustRecipientAddrProjection(String[] projection) {
        return projection;
    }

    public View getCustView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public void loadBlackListMap(Context context) {
    }

    public boolean isBlackListed(String address) {
        return false;
    }

    public boolean isBlackListed(Cursor cursor) {
        return false;
    }
}
