/*
 * When predictive address support is on, adds a blacklist integer column, defaulting to 0, to the
 * RecipientAddress table. It also tells the provider to keep a matched row's count and timestamp
 * when the incoming values mark the address as blacklisted.
 */
package com.huawei.email.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.email.HwCustConstants;

public class HwCustRecipientDBHelperImpl extends HwCustRecipientDBHelper {

    @Override
    public void customizeRecipientAddressTable(SQLiteDatabase database) {
        //Create the blacklist field in the RecipientAddress table.
        if (HwCustConstants.IS_PREDICTIVE_ADDRESS_SUPPORTED) {
            database.execSQL("ALTER TABLE " + "RecipientAddress" + " ADD COLUMN "
                    + "blacklist" + " INTEGER DEFAULT 0");
        }
    }

    @Override
    public boolean customizeValuesToBeInserted(ContentValues values) {
        //Blacklisted values keep their count and timestamp.
        if (HwCustConstants.IS_PREDICTIVE_ADDRESS_SUPPORTED
                && "1".equals(values.getAsString("blacklist"))) {
            // Only the exact string "1" counts as blacklisted; a missing blacklist value reads as
            // null and gives false.
            return true;
        }
        return false;
    }
}
