/*
 * Looks up, on a background thread, the phone numbers and names of device contacts that have any
 * of the given email addresses, and hands the result to a callback on the main thread.
 * doInBackground first queries the contacts data table for the raw contact ids of matching email
 * rows. It then fetches every data row of those raw contacts, ordered by raw contact id.
 * parseHiCallMemberResult turns those rows into one entry per distinct phone number in mQryResult.
 * onPostExecute passes mQryResult to the callback with whatever was collected, possibly nothing.
 */
package com.huawei.mail.conversation.hilink;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class HiCallMemberRequest extends AsyncTask<Void, Void, Void> {

    /**
     * Filled only by parseHiCallMemberResult and read in onPostExecute, after the background work
     * has finished.
     */
    private HiCallMemberInfos mQryResult = new HiCallMemberInfos();

    private HashSet<String> mEmailSet;

    private Context mContext;

    private String mEmailAddress;

    private Callback mCallback;

    /**
     * The single-address form wraps the email in a one-element set, so both constructors feed the
     * same query path.
     */
    public HiCallMemberRequest(Context context, String email, Callback callback) {
        mContext = context;
        mEmailAddress = email;
        mEmailSet = new HashSet<String>();
        mEmailSet.add(mEmailAddress);
        mCallback = callback;
    }

    public HiCallMemberRequest(Context context, HashSet<String> emailSet, Callback callback) {
        mContext = context;
        mEmailSet = emailSet;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor contactsIdCursor = null;
        Cursor contactsCursor = null;

        try {
            // query raw contact ids for the email addresses
            final String questionMarksExpression = appendQuestionMarksSelection(mEmailSet.size());
            // The addresses are bound as selection arguments, one placeholder each, while the
            // mimetype restriction is a literal so only email data rows are compared against
            // data1.
            contactsIdCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                    "mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND data1 IN ("
                            + questionMarksExpression + " )",
                    appendQuestionMarksSelectionArgs(), null);

            if (contactsIdCursor != null && contactsIdCursor.getCount() > 0 && contactsIdCursor.moveToFirst()) {
                // One slot per row, so a raw contact that matches several of the addresses
                // contributes its id more than once.
                String rawContactIds[] = new String[contactsIdCursor.getCount()];
                LogUtils.info("HiCallMemberRequest",
                        "doInBackground contactsIdCursor getCount:" + contactsIdCursor.getCount());
                int i = 0;
                do {
                    int columnIndex = contactsIdCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    int contactIds = contactsIdCursor.getInt(columnIndex);
                    // Ids are turned into strings because they become the selection arguments of
                    // the second query.
                    rawContactIds[i++] = Integer.toString(contactIds);
                } while (contactsIdCursor.moveToNext());

                final String rawContactIdsExpression = appendQuestionMarksSelection(rawContactIds.length);
                // Ordering by raw_contact_id keeps all rows of one raw contact together, which
                // parseHiCallMemberResult needs in order to start a new entry only when the id
                // changes.
                contactsCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.Data.RAW_CONTACT_ID + " in (" + rawContactIdsExpression + ")", rawContactIds,
                        " raw_contact_id ");
                parseHiCallMemberResult(contactsCursor);
            }
        } catch (SecurityException e) {
            LogUtils.error("HiCallMemberRequest", "doInBackground SecurityException");
        } catch (Exception e) {
            LogUtils.error("HiCallMemberRequest", "doInBackground Exception:");
        } finally {
            if (contactsIdCursor != null) {
                contactsIdCursor.close();
            }
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Called unconditionally, so the callback given to the constructor must not be null.
        mCallback.setHiCallPhoneNumber(mQryResult);
    }

    /**
     * Builds a comma-separated list of count selection placeholders.
     */
    private String appendQuestionMarksSelection(int count) {
        // For a count of 3 the loop builds " ? , ? , ? ," and the trailing comma is cut, giving "
        // ? , ? , ? "; a count of 0 gives an empty string.
        final StringBuilder questionMarksExpression = new StringBuilder();
        for (int i = 0; i < count; i++) {
            questionMarksExpression.append(" ? ");
            questionMarksExpression.append(',');
        }
        // remove last comma
        return (!TextUtils.isEmpty(questionMarksExpression) ?
                questionMarksExpression.toString().substring(0, questionMarksExpression.length() - 1) : "");
    }

    private String[] appendQuestionMarksSelectionArgs() {
        final ArrayList<String> emailAddressSet = new ArrayList<>();
        for (String emailAddress : mEmailSet) {
            emailAddressSet.add(emailAddress);
        }

        // Arguments come from mEmailSet in its iteration order; an IN clause ignores order and
        // only needs one argument per placeholder, and the placeholders were counted from the same
        // set's size.
        return mEmailSet.toArray(new String[mEmailSet.size()]);
    }

    /**
     * Walks the rows grouped by raw contact id, reusing one Contact for all rows of the same id so
     * phone, name and email rows fill the same entry, and records each number the first time it is
     * seen. One Contact may be stored under several numbers while its phone field keeps only the
     * last one, so the final loop copies each entry and restores the phone from the map key.
     * Example: raw contact 7 with phones 111 and 222 yields two results, one with 111 and one with
     * 222, sharing the same name.
     */
    private void parseHiCallMemberResult(Cursor hicallNumberCursor) {
        HiCallMemberInfos.Contact contactInfo = null;
        HashMap<String, HiCallMemberInfos.Contact> hicallNumbers = new HashMap<>();
        if (hicallNumberCursor != null && hicallNumberCursor.getCount() > 0 && hicallNumberCursor.moveToFirst()) {
            LogUtils.info("HiCallMemberRequest",
                    "parseHiCallMemberResult hicallNumberCursor getCount:" + hicallNumberCursor.getCount());
            do {
                int columnIndex = hicallNumberCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                int rawContactId = hicallNumberCursor.getInt(columnIndex);

                // A new entry starts only when the raw contact id differs from the previous row's,
                // which depends on the sort order of the second query.
                if (contactInfo == null || contactInfo.getId() != rawContactId) {
                    LogUtils.debug("HiCallMemberRequest", "new HiCallMemberInfo id:" + rawContactId);
                    contactInfo = new HiCallMemberInfos.Contact();
                    contactInfo.setId(rawContactId);
                }

                String mimeType = hicallNumberCursor
                        .getString(hicallNumberCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    contactInfo.setPhone(hicallNumberCursor
                            .getString(hicallNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    // The first contact seen with a number keeps it; the stored object is the live
                    // entry, so a name row that comes after the phone row still reaches it.
                    if (!hicallNumbers.containsKey(contactInfo.getPhone())) {
                        hicallNumbers.put(contactInfo.getPhone(), contactInfo);
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    contactInfo.setName(hicallNumberCursor.getString(
                            hicallNumberCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)));
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    contactInfo.setEmail(hicallNumberCursor
                            .getString(hicallNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
                } else {
                    LogUtils.debug("HiCallMemberRequest", "parseHiCallMemberResult useless columns");
                }
            } while (hicallNumberCursor.moveToNext());
        }

        // HashMap iteration order is unspecified, so the result's order does not follow the cursor
        // order; entries whose number is empty are skipped.
        for (Map.Entry<String, HiCallMemberInfos.Contact> hicallNumber : hicallNumbers.entrySet()) {
            HiCallMemberInfos.Contact info = hicallNumber.getValue().copy();
            if (!TextUtils.isEmpty(hicallNumber.getKey())) {
                info.setPhone(hicallNumber.getKey());
                mQryResult.addContact(info);
            }
        }
    }

    public interface Callback {
        public void setHiCallPhoneNumber(HiCallMemberInfos hiCallMemberInfos);
    }
}
