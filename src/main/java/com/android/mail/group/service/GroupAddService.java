/*
 * Adds a list of email addresses to one contacts group, run as an IntentService. onHandleIntent
 * checks the extras, lowercases the addresses into mEmailList and calls setGroupMember, which
 * starts a GroupContactsLoader and blocks on a latch until the load listener finishes. The
 * loader's own query finds address rows of "Phone"-account contacts outside the group.
 * getAddEmailGroupCursor merges those rows with the email rows of current group members and adds
 * placeholder rows with negative ids for addresses no contact holds. The listener turns each
 * merged row into a Member, and callDatabaseOperation inserts memberships for existing raw
 * contacts and creates new raw contacts for the placeholders. mGroupId, mEmailList,
 * mEmailDisplayNameList and mSaveFailed hold the state of the current intent and must be set
 * before the loader runs.
 */
package com.android.mail.group.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class GroupAddService extends IntentService {

    private static final String TAG = "AddGroupService";

    /**
     * Lowercase copies of the intent's addresses, filled in onHandleIntent, which clears the list
     * first.
     */
    private ArrayList<String> mEmailList = new ArrayList<String>();

    /**
     * Display names from the intent, index-aligned with mEmailList;
     * createNewContactWithGroupSpecific finds a name by the index of its lowercase address.
     */
    private ArrayList<String> mEmailDisplayNameList = null;

    /**
     * Group row id from the intent; the loader queries compare it as a string with the data1
     * column of group-membership rows.
     */
    private long mGroupId;

    /**
     * Set when a database write for the current intent fails.
     */
    private boolean mSaveFailed;

    /**
     * One row of the merged cursor. mContactId is read from the RAW_CONTACT_ID column, so it holds
     * a raw contact id, or a negative placeholder for an address that no contact has.
     */
    public static class Member {
        long mContactId;

        boolean mIsPresentInGroup;

        String mDisplayName;

        Member(long contactId, boolean isPresentInGroup, String displayName) {
            mContactId = contactId;
            mIsPresentInGroup = isPresentInGroup;
            mDisplayName = displayName;
        }
    }

    /**
     * Rebuilt from the merged cursor on every load and handed to saveToDatabase.
     */
    private ArrayList<Member> mEmailMembersList = new ArrayList<Member>();

    /**
     * Projection for both Data queries, 13 columns. dueDuplication and addMatrixFromCursor copy
     * values by position, so this order must match the first 13 names of the matrix projection.
     * Phone.NUMBER names the data1 column, which holds the address on email rows; that is how
     * getColumnIndex(Data.DATA1) finds it.
     */
    private final String[] mContactProtectionEmailAddGroup = new String[] {
            Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.CONTACT_PRESENCE,
            Contacts.CONTACT_STATUS, Contacts.PHOTO_ID, Contacts.PHOTO_THUMBNAIL_URI,
            Data.LOOKUP_KEY, Contacts.SORT_KEY_PRIMARY, "name_raw_contact_id",
            Contacts.TIMES_CONTACTED, Phone.NUMBER, Data.RAW_CONTACT_ID, Contacts.STARRED
    };

    /**
     * The Data projection plus one extra "is_present_in_group" column, filled with a Boolean that
     * says whether the row's contact is already in the group.
     */
    private String[] mContactProtectionEmailAddGroupMatrix = new String[] {
            Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.CONTACT_PRESENCE,
            Contacts.CONTACT_STATUS, Contacts.PHOTO_ID, Contacts.PHOTO_THUMBNAIL_URI,
            Data.LOOKUP_KEY, Contacts.SORT_KEY_PRIMARY, "name_raw_contact_id",
            Contacts.TIMES_CONTACTED, Phone.NUMBER, Data.RAW_CONTACT_ID,
            Contacts.STARRED, "is_present_in_group" };

    /**
     * Loader whose own query is set by configureUri, configureProjection and
     * setSelectionAndSelectionArgs; loadInBackground swaps that result for the merged cursor.
     */
    public class GroupContactsLoader extends CursorLoader {

        public GroupContactsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Rows of the addresses from the intent that belong to contacts not yet in the group.
            // addMatrixFromCursorPara closes this cursor after copying it.
            Cursor cursor = super.loadInBackground();
            return getAddEmailGroupCursor(getContext(), cursor);
        }

        /**
         * Builds the merged cursor in three passes that share matrixArrayValues as a row buffer.
         * The first pass adds group members' email rows marked present. The second adds the
         * loader's rows marked not present. The third adds placeholder rows for addresses that
         * were matched by neither pass.
         */
        public Cursor getAddEmailGroupCursor(Context context, Cursor cursor) {
            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<String>();
            // The account name, account type and null data set keep only raw contacts of the
            // device's "Phone" account.
            selection.append(RawContacts.ACCOUNT_NAME).append("=? AND ").append(RawContacts.ACCOUNT_TYPE).append("=? AND ");
            selectionArgs.add("Phone");
            selectionArgs.add("com.android.huawei.phone");
            selection.append(ContactsContract.RawContacts.DATA_SET).append(" IS NULL");
            selection.append(" AND ").append(Data.MIMETYPE).append("=?");
            selectionArgs.add(Email.CONTENT_ITEM_TYPE);

            // Limits rows to contacts that have a membership row for mGroupId. The addresses are
            // not filtered here, so every email row of every member is returned.
            selection.append(" AND ").append(ContactsContract.Data.CONTACT_ID).append(" IN (")
                    .append("SELECT ").append(ContactsContract.Data.CONTACT_ID).append(" FROM view_data WHERE ")
                    .append(ContactsContract.Data.MIMETYPE).append("=? AND ").append(ContactsContract.Data.DATA1).append("=?")
                    .append(")");
            selectionArgs.add(GroupMembership.CONTENT_ITEM_TYPE);
            // Placeholder args follow the order of the "?" marks: account name, account type,
            // email mimetype, membership mimetype, group id.
            selectionArgs.add(String.valueOf(mGroupId));

            MatrixCursor outCursor = new MatrixCursor(mContactProtectionEmailAddGroupMatrix);
            Object[] matrixArrayValues = new Object[mContactProtectionEmailAddGroupMatrix.length];
            // Rows for addresses without a contact get negative placeholder ids
            long mDefaultId = -1000L;
            boolean isPresent;

            // Null when the query throws; addMatrixFromCursor then adds nothing.
            Cursor emailContactFilterCursor = getContactCursor(context, selection, selectionArgs);
            // A clone, so passes can drop matched addresses without changing mEmailList, which
            // createNewContactWithGroupSpecific later searches by index.
            ArrayList<String> mMatrixTempEmailList = (ArrayList<String>) mEmailList.clone();
            HashSet<String> matrixEmailFilter = new HashSet<String>();
            // Group members go first, so their addresses are in matrixEmailFilter before the
            // loader rows are checked for duplicates.
            addMatrixFromCursor(mMatrixTempEmailList, matrixEmailFilter, outCursor, matrixArrayValues,
                    emailContactFilterCursor);
            addMatrixFromCursorPara(cursor, mMatrixTempEmailList, matrixEmailFilter, outCursor, matrixArrayValues);
            // Whatever is left matched no row. Example: input a@x, b@x, c@x, where a@x belongs to
            // a group member and b@x to an outside contact; only c@x is left, and it gets a row
            // with display name "c@x" and -1000 in every id column.
            int len = mMatrixTempEmailList.size();
            for (int i = 0; i < len; i++) {
                String strEmail = mMatrixTempEmailList.get(i);
                for (int j = 0; j < matrixArrayValues.length; j++) {
                    // For a placeholder row the display name is the address itself, which is how
                    // callDatabaseOperation passes addresses to createNewContactWithGroup.
                    if (Contacts.DISPLAY_NAME.equals(mContactProtectionEmailAddGroupMatrix[j])) {
                        matrixArrayValues[j] = strEmail;
                    } else if (Contacts.CONTACT_STATUS.equals(mContactProtectionEmailAddGroupMatrix[j])) {
                        matrixArrayValues[j] = "";
                    } else if ("is_present_in_group"
                            .equals(mContactProtectionEmailAddGroupMatrix[j])) {
                        isPresent = false;
                        matrixArrayValues[j] = isPresent;
                    } else {
                        // Every other column, RAW_CONTACT_ID included, gets the negative id;
                        // onLoadComplete reads it as mContactId and callDatabaseOperation treats
                        // it as a new contact.
                        matrixArrayValues[j] = mDefaultId;
                    }
                }
                // The next unknown address gets -1001, and so on, so no two placeholder rows share
                // an id.
                mDefaultId = mDefaultId - 1;
                outCursor.addRow(matrixArrayValues);
            }
            matrixEmailFilter.clear();
            return outCursor;
        }

        /**
         * Method for get contact cursor.
         * @param context context.
         * @param selection selection.
         * @param selectionArgs selectionArgs.
         * @return contact cursor.
         */
        private Cursor getContactCursor(Context context, StringBuilder selection,
                ArrayList<String> selectionArgs) {
            // Stays null if the query throws; each exception type is logged and then swallowed.
            Cursor emailContact = null;

            try {
                // Newest data rows first, by descending _ID.
                emailContact = context.getContentResolver().query(Data.CONTENT_URI,
                        mContactProtectionEmailAddGroup, selection.toString(),
                        selectionArgs.toArray(new String[]{}), ContactsContract.Data._ID + " DESC");

            } catch (IllegalStateException | IllegalArgumentException
                    | SQLException exception) {
                LogUtils.error(TAG, "getContactCursor->Exception Name:", exception
                        .getClass().getName());
            } catch (SecurityException exception) {
                LogUtils.warn(TAG,"performFiltering->happen SecurityException.");
            } catch (Exception e) {
                LogUtils.error(TAG, "getContactCursor Unknown exception", e.getClass().getName());
            }
            return emailContact;
        }

        /**
         * Copies the loader's rows into the merged cursor and closes that cursor in every case,
         * including when it is empty.
         */
        private void addMatrixFromCursorPara(Cursor cursor,
                ArrayList<String> mMatrixTempEmailList,
                HashSet<String> matrixEmailFilter,
                MatrixCursor outCursor, Object[] matrixArrayValues) {
            String strEmail;
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        // Lowercased with the same locale as mEmailList, so the contains and
                        // remove checks match.
                        strEmail = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Data.DATA1))
                                .toLowerCase(Locale.ENGLISH);
                        if (mMatrixTempEmailList.contains(strEmail)) {
                            // remove(Object) drops only the first equal entry, so an address given
                            // twice in the intent leaves one copy in the list.
                            mMatrixTempEmailList.remove(strEmail);
                        }

                        // Adds a row only for addresses not seen yet; the address is recorded
                        // right after, so a second contact with the same address gets no row.
                        dueDuplication(cursor, matrixEmailFilter, outCursor,
                                matrixArrayValues, strEmail);
                        matrixEmailFilter.add(strEmail);
                    } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Adds one row marked not present, copying the 13 Data columns by position, unless the
         * address is already in matrixEmailFilter.
         */
        private void dueDuplication(Cursor cursor,
                HashSet<String> matrixEmailFilter, MatrixCursor outCursor,
                Object[] matrixArrayValues, String strEmail) {
            boolean isPresent;
            if (!matrixEmailFilter.contains(strEmail)) {
                for (int i = 0; i < matrixArrayValues.length; i++) {
                    if ("is_present_in_group"
                            .equals(mContactProtectionEmailAddGroupMatrix[i])) {
                        isPresent = false;
                        matrixArrayValues[i] = isPresent;
                    } else if ("is_user_profile"
                            .equals(mContactProtectionEmailAddGroupMatrix[i])) {
                        matrixArrayValues[i] = -1;
                    } else {
                        matrixArrayValues[i] = cursor.getString(i);
                    }
                }
                outCursor.addRow(matrixArrayValues);
            }
        }

        /**
         * Copies every email row of current group members, marked present, and closes the cursor.
         * Rows are not checked against matrixEmailFilter, so a member with two email rows gives
         * two rows.
         */
        private void addMatrixFromCursor(ArrayList<String> mMatrixTempEmailList,
                HashSet<String> matrixEmailFilter, MatrixCursor outCursor,
                Object[] matrixArrayValues, Cursor emailContactFilterCursor) {
            boolean isPresent;
            String strEmail;
            if (emailContactFilterCursor != null && emailContactFilterCursor.moveToFirst()) {
                try {
                    do {
                        // The data1 column holds the address on these email rows.
                        strEmail = emailContactFilterCursor.getString(
                                emailContactFilterCursor.getColumnIndex(ContactsContract.Data.DATA1))
                                .toLowerCase(Locale.ENGLISH);
                        if (mMatrixTempEmailList.contains(strEmail)) {
                            mMatrixTempEmailList.remove(strEmail);
                        }
                        for (int i = 0; i < matrixArrayValues.length; i++) {
                            if ("is_present_in_group".equals(mContactProtectionEmailAddGroupMatrix[i])) {
                                isPresent = true;
                                matrixArrayValues[i] = isPresent;
                            } else if ("is_user_profile".equals(mContactProtectionEmailAddGroupMatrix[i])) {
                                matrixArrayValues[i] = -1;
                            } else {
                                matrixArrayValues[i] = emailContactFilterCursor.getString(i);
                            }
                        }
                        outCursor.addRow(matrixArrayValues);
                        // Records the address so dueDuplication skips loader rows with the same
                        // address.
                        matrixEmailFilter.add(strEmail);
                    } while (emailContactFilterCursor.moveToNext());
                } finally {
                    emailContactFilterCursor.close();
                }
            } else if (emailContactFilterCursor != null) {
                emailContactFilterCursor.close();
            }
        }
    }

    /**
     * constructor for add group service.
     */
    public GroupAddService() {
        // The name passed to super names the IntentService worker thread.
        super("AddGroupService");
        // If the process dies before onHandleIntent returns, the intent is delivered again.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isIllegalInput;
        // A missing extra yields -1, which fails the group id check below.
        mGroupId = intent.getLongExtra("extra_group_id", -1L);
        ArrayList<String> emailList = intent.getStringArrayListExtra("email_list");
        mEmailDisplayNameList = intent
                .getStringArrayListExtra("email_displayname_list");
        // Both lists must be present and the same size, since display names are looked up by the
        // index of the address.
        isIllegalInput = (emailList == null || emailList.size() <= 0
                || mEmailDisplayNameList == null || emailList.size() != mEmailDisplayNameList
                .size());
        if (mGroupId <= 0 || isIllegalInput) {
            LogUtils.warn(TAG,
                    "GroupId <= 0 or emailList.size < 0 or emailList.size != mEmailDisplayNameList.size, return");
            // We didn't do anything so there is nothing to finish
            stopService();
            return;
        }
        // convert all Email address to lowercase
        int len = emailList.size();

        // The same service instance handles intents one after another, so the previous intent's
        // addresses are dropped first.
        mEmailList.clear();
        for (int i = 0; i < len; i++) {
            // Locale.ENGLISH keeps lowercasing independent of the device locale and in line with
            // lower(data1) in the loader query.
            String strEmail = emailList.get(i).toLowerCase(Locale.ENGLISH);
            mEmailList.add(strEmail);
        }

        // Returns after loading finishes. The load listener does the writes and stops the
        // service.
        setGroupMember();
    }

    /**
     * Starts the loader and blocks the worker thread until the load listener has written to the
     * database and counted down the latch, so onHandleIntent does not return while work is
     * pending.
     */
    private void setGroupMember() {
        final CountDownLatch loadDone = new CountDownLatch(1);
        // The setup calls read mEmailList and mGroupId, so they must run after onHandleIntent has
        // filled both.
        CursorLoader loader = new GroupContactsLoader(getApplicationContext());
        configureUri(loader);
        configureProjection(loader);
        setSelectionAndSelectionArgs(loader);
        Loader.OnLoadCompleteListener<Cursor> loadComplete = new Loader.OnLoadCompleteListener<Cursor>() {

            @Override
            public void onLoadComplete(Loader<Cursor> loader,
                    Cursor cursor) {
                String displayName;
                boolean addIstated;
                Member mMember;
                mEmailMembersList.clear();
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        do {
                            // The merged cursor's raw contact id column; it is negative for
                            // placeholder rows.
                            long contactId = cursor.getLong(cursor
                                    .getColumnIndex(Data.RAW_CONTACT_ID));
                            displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                            // MatrixCursor returns the stored Boolean as "true" or "false", which
                            // parseBoolean turns back into the flag.
                            addIstated = Boolean.parseBoolean(cursor.getString(cursor
                                    .getColumnIndex("is_present_in_group")));
                            mMember = new Member(contactId, addIstated, displayName);
                            mEmailMembersList.add(mMember);
                        } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }
                }
                // Reset before the writes; each write step sets it on failure, and it decides
                // whether the success toast is shown.
                mSaveFailed = false;
                saveToDatabase(getApplicationContext(), mGroupId, mEmailMembersList);
                onCompleteOfEmailAddedInGroup();
                if (!mSaveFailed) {
                    HwUtils.showToastShort(getApplicationContext(), R.string.email_add_group_succeed_toast);
                }
                stopService();
                EmailBigDataReport.reportData(1152, "");
                // Releases onHandleIntent; this is the last step, after the writes and
                // stopService.
                loadDone.countDown();
            }

        };

        // Listener id 1; only this one listener is registered on this loader.
        loader.registerListener(1, loadComplete);
        loader.startLoading();
        try {
            loadDone.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void stopService() {
        stopSelf();
    }

    /**
     * configure Uri.
     * @param cursorLoader cursorLoader
     */
    public void configureUri(CursorLoader cursorLoader) {
        if (null == cursorLoader) {
            return;
        }
        // The Data table, one row per data item such as an email address.
        cursorLoader.setUri(Data.CONTENT_URI);
    }

    /**
     * configure Projection.
     * @param cursorLoader cursorLoader
     */
    public void configureProjection(CursorLoader cursorLoader) {
        if (null == cursorLoader) {
            return;
        }
        // The 13-column projection; GroupContactsLoader keeps its positions when it builds matrix
        // rows.
        cursorLoader.setProjection(mContactProtectionEmailAddGroup);
    }

    /**
     *  set Selection.
     *  @param cursorLoader cursorLoader
     */
    public void setSelectionAndSelectionArgs(CursorLoader cursorLoader) {
        // mEmailList is set at construction and only cleared and refilled, so this guards against
        // a null list without expecting one.
        if (null == mEmailList) {
            LogUtils.warn(TAG,"setSelectionAndSelectionArgs mEmailList is null");
            return;
        }
        StringBuilder selection;
        String ids;
        selection = new StringBuilder();

        // Keeps only data rows whose raw contact is not marked deleted.
        selection.append(GroupMembership.RAW_CONTACT_ID).append(" IN (").append("SELECT ")
                .append(BaseColumns._ID).append(" FROM view_raw_contacts WHERE ")
                .append(RawContacts.DELETED).append("=0 ").append(")");

        // One placeholder per address, for example three addresses give "?,?,?".
        ids = TextUtils.join(",", Collections.nCopies(mEmailList.size(), "?"));
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // With a zero group id the query keeps only the deleted check and gets no args.
        if (mGroupId != 0L) {
            selection.append(" AND ").append("lower(").append(Data.DATA1).append(")").append(" IN(")
                    .append(ids).append(")");
            // The email mimetype arg is added after the addresses in
            // buildSelectionAndSelectionArgs, so it matches this placeholder.
            selection.append(" AND ").append(Data.MIMETYPE).append("=?");
            buildSelectionAndSelectionArgs(selection, selectionArgs);
        }

        if (cursorLoader != null) {
            cursorLoader.setSelection(selection.toString());
            cursorLoader.setSelectionArgs(selectionArgs.toArray(new String[] {}));
        }
    }

    /**
     * builds selection and SelectionArgs for group insertion query
     * @param selection - StringBuilder object to build selection
     * @param selectionArgs - ArrayList<String> object to build Selection Args
     */
    private void buildSelectionAndSelectionArgs(StringBuilder selection,
            ArrayList<String> selectionArgs) {
        // Excludes contacts that already have a membership row for mGroupId; those come from the
        // member query in getAddEmailGroupCursor.
        selection.append(" AND ").append(ContactsContract.Data.CONTACT_ID).append(" NOT IN (")
                .append("SELECT ").append(ContactsContract.Data.CONTACT_ID).append(" FROM view_data WHERE ")
                .append(ContactsContract.Data.MIMETYPE).append("=? AND ").append(ContactsContract.Data.DATA1).append("=?")
                .append(")");
        // Args in placeholder order: the addresses, the email mimetype, the membership mimetype
        // and group id for the NOT IN subquery, then the three account args.
        selectionArgs.addAll(mEmailList);
        selectionArgs.add(Email.CONTENT_ITEM_TYPE);
        selectionArgs.add(GroupMembership.CONTENT_ITEM_TYPE);
        selectionArgs.add(String.valueOf(mGroupId));

        // Only raw contacts that have an email row in the "Phone" account with no data set are
        // kept.
        selection.append(" AND ").append(Data.RAW_CONTACT_ID).
                append(" IN (").append(" select ").
                append(Data.RAW_CONTACT_ID).append(" from view_data a where a.").
                append(RawContacts.ACCOUNT_NAME).append("=?")
                .append(" AND a.").append(RawContacts.ACCOUNT_TYPE).append("=?").append(" AND a.").
                append(Data.MIMETYPE).append("=? AND ").append(ContactsContract.RawContacts.DATA_SET).
                append(" IS NULL").append(")");
        selectionArgs.add("Phone");

        selectionArgs.add("com.android.huawei.phone");
        selectionArgs.add(Email.CONTENT_ITEM_TYPE);

    }

    /**
     * Forms and returns an intent which can be used to set email address to
     * group in service
     */
    public static Intent createGroupAddedByEmailServiceIntent(Context context, long groupId,
            ArrayList<String> email, ArrayList<String> displayName) {
        // Returns null when context is null; callers must check before starting the service.
        Intent serviceIntent = null;

        if (context != null) {
            serviceIntent = new Intent(context, GroupAddService.class);
            serviceIntent.putExtra("extra_group_id", groupId);
            serviceIntent.putStringArrayListExtra("email_list", email);
            serviceIntent.putStringArrayListExtra("email_displayname_list",
                    displayName);
        }

        return serviceIntent;
    }

    /**
     * Silently returns when the member list or context is null, leaving mSaveFailed unchanged.
     */
    private void saveToDatabase(Context context, long groupId, ArrayList<Member> selectedContacts) {
        if (selectedContacts == null || context == null) {
            return;
        }
        callDatabaseOperation(context, selectedContacts, groupId);
    }

    /**
     * This method will perform the Database operations of Adding a contact in a
     * Group and Removing a contact from a group and store the selected group
     * to the respective contacts.
     */
    private void callDatabaseOperation(Context context, ArrayList<Member> selectedContacts,
            long groupId) {
        // removeGroup starts as every member; the loop drops only those already in the group, so
        // new and outside contacts stay in it.
        ArrayList<Member> removeGroup = (ArrayList<Member>) selectedContacts.clone();
        ArrayList<Member> addGroup = null;
        ArrayList<String> newContact = null;
        int len = selectedContacts.size();

        for (int i = 0; i < len; i++) {
            Member selectedMember = selectedContacts.get(i);
            long mContactId = selectedMember.mContactId;
            boolean mIsPresentInGroup = selectedMember.mIsPresentInGroup;

            // Placeholder rows; their display name holds the address, which
            // createNewContactWithGroupSpecific uses to look up the real name.
            if (mContactId < 0) {
                if (newContact == null) {
                    newContact = new ArrayList<String>();
                }
                newContact.add(selectedMember.mDisplayName);
            } else if (mIsPresentInGroup) {
                removeGroup.remove(selectedMember);
            } else {
                if (addGroup == null) {
                    addGroup = new ArrayList<Member>();
                }

                addGroup.add(selectedMember);
            }
        }

        // Order of writes: remove, then insert memberships, then create new contacts. Each step
        // returns early on a null or empty list.
        removeGroupToExistingContact(removeGroup, groupId, context);
        addGroupToExistingContact(addGroup, groupId, context);
        createNewContactWithGroup(newContact, groupId, context);
    }

    /**
     * Creates new Contact with group
     */
    private void createNewContactWithGroup(ArrayList<String> newContactEmail, long groupId,
            Context context) {
        // Null when every address matched an existing contact.
        if (newContactEmail == null || context == null) {
            return;
        }
        // Only these two exception types set mSaveFailed; any other exception leaves this method
        // uncaught.
        try {
            createNewContactWithGroupSpecific(newContactEmail, groupId, context);
        } catch (RemoteException e) {
            mSaveFailed = true;
            LogUtils.error(TAG, "RemoteException in createNewContactWithGroup::" + e.getMessage());
        } catch (OperationApplicationException e) {
            mSaveFailed = true;
            LogUtils.error(TAG, "OperationApplicationException in createNewContactWithGroup::"
                    + e.getMessage());
        }
    }

    /**
     * Creates new Contacts with group
     */
    private void createNewContactWithGroupSpecific(ArrayList<String> newContactEmail, long groupId,
            Context context)
            throws OperationApplicationException, RemoteException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<android.content.ContentProviderOperation>();
        int len = newContactEmail.size();
        for (int i = 0; i < len; i++) {

            String strEmail = newContactEmail.get(i);
            // newContactEmail holds lowercase addresses taken from mEmailList, so the index points
            // at the matching display name.
            int index = mEmailList.indexOf(strEmail);
            String displayNme = mEmailDisplayNameList.get(index);
            if (displayNme.equals(strEmail) && displayNme.indexOf("@") >= 0) {
                displayNme = displayNme.substring(0, displayNme.indexOf("@"));
            }
            // Index of this raw contact insert inside the current batch; later inserts refer back
            // to it for the new row id.
            int rawContactInsertIndex = operations.size();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI);
            builder.withValue(RawContacts.ACCOUNT_NAME, "Phone");
            builder.withValue(RawContacts.ACCOUNT_TYPE, "com.android.huawei.phone");
            operations.add(builder.build());

            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValue(Data.MIMETYPE,
                    StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.DISPLAY_NAME, displayNme);
            builder.withValue(StructuredName.GIVEN_NAME, displayNme);
            // The back reference fills raw_contact_id with the id the raw contact insert produces
            // when the batch is applied.
            builder.withValueBackReference(StructuredName.RAW_CONTACT_ID,
                    rawContactInsertIndex);
            operations.add(builder.build());

            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            builder.withValue(Email.DATA, strEmail);
            builder.withValue(Email.TYPE, Email.TYPE_HOME);
            builder.withValueBackReference(Phone.RAW_CONTACT_ID,
                    rawContactInsertIndex);
            operations.add(builder.build());

            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            // Membership row pointing at the target group.
            builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
            builder.withValueBackReference(
                    GroupMembership.RAW_CONTACT_ID, rawContactInsertIndex);
            operations.add(builder.build());

            // Each contact adds four operations, so the batch is applied every 13 contacts (52
            // operations); the whole group is flushed together, which keeps the back reference
            // indexes inside the same batch.
            if (operations.size() % 52 == 0) {
                context.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY, operations);
                operations.clear();
            }
        }
        LogUtils.info(TAG,"createNewContactWithGroupSpecific operations.size():" + operations.size());
        // Sends the contacts left over after the last full batch.
        if (operations.size() > 0) {
            context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, operations);
        }
    }

    /**
     * returns raw contact id list
     * @param selectedContacts - List of Selected Contacts
     * @param isPresentInGroup - whether only members already in the group are used
     * @return list of Raw Contact Ids
     */
    @SuppressWarnings("resource")
    private ArrayList<Long> getRawContactList(ArrayList<Member> selectedContacts,
            boolean isPresentInGroup) {
        // Returned empty when no ids qualify, when the query returns null, and also when any
        // exception occurs, since it is caught and only logged.
        ArrayList<Long> rawContactIds = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // With isPresentInGroup true only members already in the group contribute ids.
            StringBuilder ids = generateMemberId(selectedContacts, isPresentInGroup);
            StringBuilder selection = new StringBuilder();
            if (!(ids.length() > 0)) {
                return rawContactIds;
            }
            // The ids are numbers written directly into the SQL; the rest of the filter keeps
            // non-deleted raw contacts of the "Phone" account with no data set.
            selection.append(RawContacts._ID).append(" IN (").append(ids).append(")")
                    .append(" AND ").append(ContactsContract.RawContacts.DELETED).append("=0 AND ").
                    append(RawContacts.ACCOUNT_NAME).append("=?").
                    append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("=? AND ");
            ArrayList<String> selectionArgs = new ArrayList<String>();

            selectionArgs.add("Phone");
            selectionArgs.add("com.android.huawei.phone");
            selection.append(ContactsContract.RawContacts.DATA_SET).append(" IS NULL");
            cursor = getContentResolver().query(
                    RawContacts.CONTENT_URI,
                    new String[] {
                        RawContacts._ID
                    },
                    selection.toString(),
                    selectionArgs.toArray(new String[] {}),
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        rawContactIds.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            } else {
                return rawContactIds;
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "Unknown exception in getContactListToAddInGroup");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rawContactIds;

    }

    /**
     * Joins member ids with commas, for example ids 5 and 7 give "5,7". With isPresentInGroup
     * true, members not in the group are skipped.
     */
    private StringBuilder generateMemberId(ArrayList<Member> selectedContacts,
            boolean isPresentInGroup) {
        int len = selectedContacts.size();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < len; i++) {
            Member selectedMember = selectedContacts.get(i);
            if (isPresentInGroup) {
                if (selectedMember.mIsPresentInGroup) {
                    ids.append(selectedMember.mContactId);
                } else {
                    continue;
                }

            } else {
                ids.append(selectedMember.mContactId);
            }

            if (len > 1 && i < len - 1)
                ids.append(",");
        }
        return ids;
    }

    /**
     * Adds group in existing contact
     */
    private void addGroupToExistingContact(ArrayList<Member> copyOfSelectedContacts, long groupId,
            Context context) {
        // Null when every member was either new or already in the group.
        if (copyOfSelectedContacts == null || copyOfSelectedContacts.size() == 0
                || context == null) {
            return;
        }
        try {
            // False means every member in the list contributes an id; the query drops ids outside
            // the "Phone" account.
            ArrayList<Long> rawContactIds = getRawContactList(copyOfSelectedContacts, false);
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            int len = rawContactIds.size();
            for (int i = 0; i < len; i++) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI);
                builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
                // One membership row per raw contact, pointing at the group.
                builder.withValue(GroupMembership.RAW_CONTACT_ID, rawContactIds.get(i));
                operationList.add(builder.build());

                // One operation per raw contact, so batches of 52 are applied.
                if (operationList.size() % 52 == 0) {
                    context.getContentResolver()
                            .applyBatch(ContactsContract.AUTHORITY, operationList);
                    operationList.clear();
                }
            }
            LogUtils.info(TAG,"addGroupToExistingContact operationList.size(): " + operationList.size());
            if (operationList.size() > 0) {
                context.getContentResolver()
                        .applyBatch(ContactsContract.AUTHORITY, operationList);
            }
        } catch (Exception e) {
            // Any failure, including a failed batch, marks the save failed; batches already
            // applied stay applied.
            mSaveFailed = true;
            LogUtils.error(TAG, "Unknown exception in addGroupToExistingContact");
        }
    }

    /**
     * Removes group from existing contact
     */
    private void removeGroupToExistingContact(ArrayList<Member> copyOfSelectedContacts,
            long groupId, Context context) {
        if (copyOfSelectedContacts == null || copyOfSelectedContacts.size() == 0
                || context == null) {
            return;
        }
        // True keeps only members flagged as already in the group.
        ArrayList<Long> groupIds = getRawContactList(copyOfSelectedContacts, true);
        if (groupIds.size() != 0) {
            // Resolve the intended group selection parameters
            StringBuilder groupSelection = new StringBuilder();
            groupSelection.append(Data.RAW_CONTACT_ID).
                    append(" IN (");
            int len = groupIds.size();
            for (int i = 0; i < len; i++) {
                // Each id is followed by a comma; setLength below drops the last one, for example
                // "3,4," becomes "3,4".
                groupSelection.append(groupIds.get(i)).append(",");
            }
            groupSelection.setLength(groupSelection.length() - 1);
            groupSelection.append(")").
                    append(" AND ").append(RawContacts.ACCOUNT_NAME).
                    append("=?").
                    append(" AND ").
                    append(RawContacts.ACCOUNT_TYPE).append("=? AND ");
            ArrayList<String> macthedArrayList = new ArrayList<String>();
            macthedArrayList.add("Phone");
            macthedArrayList.add("com.android.huawei.phone");
            groupSelection.append(ContactsContract.RawContacts.DATA_SET).append(" IS NULL ");

            // Deletes only membership rows whose data1 equals this group id, leaving memberships
            // in other groups.
            groupSelection.append(" AND ").append(Data.MIMETYPE).append("=?").append(" AND ")
                    .append(Data.DATA1).append("=?");
            macthedArrayList.add(GroupMembership.CONTENT_ITEM_TYPE);
            macthedArrayList.add(String.valueOf(groupId));
            try {
                context.getContentResolver()
                        .delete(Data.CONTENT_URI, groupSelection.toString(),
                                macthedArrayList.toArray(new String[] {}));
            } catch (RuntimeException e) {
                LogUtils.error(TAG, "exception in removeGroupToExistingContact ::" + e.getMessage());
            }
        }

    }

    /**
     * Called after the writes; true also removes the service's notification.
     */
    private void onCompleteOfEmailAddedInGroup() {
        // Change the service as Background
        stopForeground(true);
    }
}
