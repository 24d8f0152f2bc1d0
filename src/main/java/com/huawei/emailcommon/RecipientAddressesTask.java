/*
 * A background thread turns recipient data from a Bundle into content rows and bulk-inserts them
 * through the RecipientAddress URIs. If either office flag is set, it reads a "galData" list of
 * RecipientAddressEntity and sends rows with an office column to the update and/or insert URI.
 * Otherwise it parses the from/to/cc/bcc header strings and sends rows to the insert-or-update
 * URI. In both paths a missing display name is replaced by the part of the address before "@". The
 * static factory starts a task only for sync state 0 (sender) or 5 (To list).
 */
package com.huawei.emailcommon;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.provider.RecipientAddress;

import java.util.ArrayList;
import java.util.Arrays;

public class RecipientAddressesTask extends Thread {
    /**
     * context
     */
    private Context mContext;
    private Bundle mExtras;

    public RecipientAddressesTask(Context context, Bundle extras) {
        // Keeps the application context rather than the caller's, since the thread can still be
        // running after the calling component is gone.
        mContext = context.getApplicationContext();
        this.mExtras = extras;
    }

    @Override
    public void run() {
        if (null == mExtras) {
            return;
        }
        // An absent key reads as false, so a Bundle with neither flag takes the header-parsing
        // path.
        boolean updateOffice = mExtras
                .getBoolean("isUpdateRecipientAddressOffice");
        boolean insertOffice = mExtras
                .getBoolean("isInsertNewRecipientAddressOffice");
        // Both flags may be true at once; the same rows then go first to the update URI and then
        // to the insert URI.
        if (updateOffice || insertOffice) {
            insertOrUpdateAddressWithOfficeContentUri(updateOffice,
                    insertOffice);
        } else {
            insertOrUpdateContentUri();
        }
    }

    @SuppressWarnings("unchecked")
    private void insertOrUpdateAddressWithOfficeContentUri(boolean updateOffice,
            boolean insertOffice) {
        try {
            ArrayList<RecipientAddressEntity> addressesWithOffice = mExtras
                    .getParcelableArrayList("galData");
            if (null == addressesWithOffice) {
                LogUtils.warn("RecipientAddressesTask",
                        "RecipientAddressesTask--->mExtras.getParcelableArrayList(GAL_DATA) == null");
                return;
            }

            int count = addressesWithOffice.size();
            ContentValues[] recipientAddresses = new ContentValues[count];
            long now = System.currentTimeMillis();
            // j moves in step with i, so every slot of the array is filled.
            int j = 0;
            for (int i = 0; i < count; i++) {
                ContentValues allvalues = new ContentValues();
                RecipientAddressEntity addressWithOffice = addressesWithOffice
                        .get(i);
                String addressTemp = addressWithOffice.getAddress();
                if (TextUtils.isEmpty(addressWithOffice.getDisplayName())) {
                    allvalues.put("name",
                            getAddressPrefix(addressTemp));
                } else {
                    allvalues.put("name",
                            addressWithOffice.getDisplayName());
                }
                String officeTemp = addressWithOffice.getOffice();
                allvalues.put("address", addressTemp);
                // All rows in one batch share a single timestamp.
                allvalues.put("lastUseTimestamp", now);
                allvalues.put("office", officeTemp);
                recipientAddresses[j] = allvalues;
                j++;
            }
            if (updateOffice) {
                LogUtils.info("RecipientAddressesTask",
                        "RecipientAddressesTask--->begin to update office ");
                mContext.getContentResolver().bulkInsert(
                        RecipientAddress.UPDATE_ADDRESS_WITH_OFFICE_CONTENT_URI, recipientAddresses);
            }

            if (insertOffice) {
                LogUtils.info("RecipientAddressesTask",
                        "RecipientAddressesTask--->begin to  insert office");
                mContext.getContentResolver().bulkInsert(
                        RecipientAddress.INSERT_ADDRESS_WITH_OFFICE_CONTENT_URI, recipientAddresses);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.warn("RecipientAddressesTask",
                    "RecipientAddressesTask--->ArrayIndexOutOfBoundsException!");
        }

    }

    /**
     * Rows from this path carry no office column, only name, address and timestamp.
     */
    private void insertOrUpdateContentUri() {
        ArrayList<Address> addresses = new ArrayList<Address>();
        makeAddresses(addresses);
        int count = addresses.size();
        // Returns before building the array, so no bulkInsert is made when no header yields an
        // address.
        if (0 == count) {
            LogUtils.debug("RecipientAddressesTask", "doInBackground->has no address!");
            return;
        }
        ContentValues[] recipientAddresses = new ContentValues[count];
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            String addressTemp = addresses.get(i).getAddress();
            String displayName = addresses.get(i).getPersonal();
            if (!TextUtils.isEmpty(displayName)) {
                values.put("name",
                        displayName);
            } else {
                values.put("name",
                        getAddressPrefix(addressTemp));
            }
            values.put("address", addressTemp);
            values.put("lastUseTimestamp", now);
            recipientAddresses[i] = values;
        }
        mContext.getContentResolver().bulkInsert(
                RecipientAddress.INSERT_OR_UPDATE_CONTENT_URI, recipientAddresses);
    }

    /**
     * make addresses
     * 
     * @param addresses
     */
    private void makeAddresses(ArrayList<Address> addresses) {
        if (null == addresses) {
            return;
        }
        // Absent keys return null and are skipped by the isEmpty checks. One header may hold
        // several addresses; they are added in from, to, cc, bcc order and duplicates are kept.
        String fromAddress = mExtras.getString("fromAddress");
        String toAddresses = mExtras.getString("toAddresses");
        String ccAddresses = mExtras.getString("ccAddresses");
        String bccAddresses = mExtras.getString("bccAddresses");
        if (!TextUtils.isEmpty(fromAddress)) {
            addresses.addAll(Arrays.asList(Address.fromHeader(fromAddress)));
        }
        if (!TextUtils.isEmpty(toAddresses)) {
            addresses.addAll(Arrays.asList(Address.fromHeader(toAddresses)));
        }
        if (!TextUtils.isEmpty(ccAddresses)) {
            addresses.addAll(Arrays.asList(Address.fromHeader(ccAddresses)));
        }
        if (!TextUtils.isEmpty(bccAddresses)) {
            addresses.addAll(Arrays.asList(Address.fromHeader(bccAddresses)));
        }
    }

    /**
     * get the part of an email address before the "@"
     * 
     * @param addressTemp email address
     * @return the prefix, or an empty string if there is no "@"
     */
    private String getAddressPrefix(String addressTemp) {
        int i = addressTemp.indexOf("@");
        if (-1 == i) {
            return "";
        }
        // Takes the text before the first "@", e.g. "bob@host" gives "bob" and "@host" gives "".
        String text = addressTemp.substring(0, i);
        return text;
    }

    /**
     * create and start a RecipientAddressesTask if need.
     * 
     * @param context
     * @param message
     * @param size sync state
     */
    public static void creatRecipientTaskAndRunIfNeeded(Context context, EmailContent.Message message, int size) {
        // Any other sync state starts nothing. Because size has only one value, the bundle gets
        // either the sender or the To list, never both, and no office flag, so run takes the
        // header path.
        if (size == 0 || 5 == size) {
            Bundle bundle = new Bundle();
            if (size == 0) {
                bundle.putString("fromAddress", message.mFrom);
            }
            if (5 == size) {
                bundle.putString("toAddresses", message.mTo);
            }
            RecipientAddressesTask task = new RecipientAddressesTask(context, bundle);
            // The task runs on its own thread and is not joined, so the caller returns before the
            // rows are written.
            task.start();
        }

    }

}
