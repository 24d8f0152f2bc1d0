package com.huawei.email.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The base hooks do nothing. Because insert sees false, it keeps bumping count and timestamp.
 */
public class HwCustRecipientDBHelper {
    //Supplementary operation for creating the RecipientAddress table.
    public void customizeRecipientAddressTable(SQLiteDatabase database) {
        //To be overridden.
    }

    /**
     * Returns true if the count and timestamp of the values must not be updated.
     **/
    public boolean customizeValuesToBeInserted(ContentValues values) {
        //To be overridden.
        return false;
    }
}
