/*
 * Drives a group picker: it loads the phone's contact groups through a LoaderManager into
 * mGroupList and hands them to the view. It then either adds the stored email and name lists to a
 * chosen group or first inserts a new group and adds them to that. startToCreateNewGroup only
 * detects an existing title once getGroupData has loaded mGroupList. The members themselves are
 * added by GroupAddService, started with the group id, and the view is finished once that start
 * has been attempted.
 */
package com.android.mail.group.adapter;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.group.model.GroupDataInfo;
import com.android.mail.group.service.GroupAddService;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;

public class GroupSelectPresenter {
    private static final String TAG = "GroupSelectPresenter";

    private ArrayList<String> mEmailIdList;

    private ArrayList<String> mNameList;

    private ArrayList<GroupDataInfo> mGroupList;

    private GroupLoader mGroupLoader;

    private Context mContext;

    private GroupFragmentViewInterface mView;

    public interface GroupFragmentViewInterface {
        void refreshUserInterface(ArrayList<GroupDataInfo> list);

        void finish();

        void setSelectedPosition(int pos);
    }

    /**
     * Rebuilds mGroupList from scratch on every load; a null cursor still pushes the emptied list
     * to the view.
     */
    private class GroupLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new GroupListLoader(mContext);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mGroupList.clear();
            if (cursor == null) {
                LogUtils.warn(TAG, "GroupLoader onLoadFinished cursor == null");
            } else if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position in COLUMNS: 3 is "_id" and 4 is "title".
                    int id = cursor.getInt(GroupListLoader.CONTACT_GROUP_ID);
                    String title = cursor.getString(GroupListLoader.CONTACT_GROUP_NAME);
                    GroupDataInfo group = new GroupDataInfo(id, title);
                    mGroupList.add(group);
                } while (cursor.moveToNext());
            }
            mView.refreshUserInterface(mGroupList);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Queries the groups summary with distinct contact counts, limited to groups of the local
     * phone account that are neither favorites, deleted nor the one excluded predefined title,
     * sorted by localized title.
     */
    public static class GroupListLoader extends CursorLoader {
        private static final String[] COLUMNS = new String[] {
                "account_name", "account_type", "data_set",
                "_id", "title", "summ_count",
                "group_is_read_only", "title_res",
                "res_package", "sync4",
                "sync1", "SUMMARY_WITH_EMAIL"
        };

        /**
         * Must match the positions of "title" and "_id" in COLUMNS.
         */
        private static final int CONTACT_GROUP_NAME = 4;

        private static final int CONTACT_GROUP_ID = 3;

        private static final Uri GROUP_LIST_URI = ContactsContract.Groups.CONTENT_SUMMARY_URI.buildUpon()
                .appendQueryParameter("count_distinct_contact", "true")
                .build();

        public static final String GROUP_LIST_SORT_ORDER = "title" + " COLLATE LOCALIZED ASC";

        public GroupListLoader(Context context) {
            super(context, GROUP_LIST_URI, COLUMNS,
                    "account_type NOT NULL AND account_type"
                            + " = 'com.android.huawei.phone'" + " AND " + "title"
                            + " != 'PREDEFINED_HUAWEI_GROUP_CCARD'" + " AND "
                            + "account_name" + " = 'Phone' AND " + "favorites"
                            + "=0 AND " + "deleted" + "=0", null, GROUP_LIST_SORT_ORDER);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = super.loadInBackground();
            if (cursor == null) {
                LogUtils.info(TAG, "GroupListLoader loadInBackground cursor is null");
            }
            return cursor;
        }
    }

    public GroupSelectPresenter(GroupFragmentViewInterface view, Context context,
            ArrayList<String> emailIdList, ArrayList<String> nameList) {
        mGroupLoader = new GroupLoader();
        mGroupList = new ArrayList<GroupDataInfo>();
        mContext = context;
        mView = view;
        mEmailIdList = emailIdList;
        mNameList = nameList;
    }

    /**
     * Needs both lists non-null, of equal nonzero size, and a positive group id; otherwise it only
     * logs and the view stays open. Once the start is attempted, finally closes the view even if
     * the start threw.
     */
    public void startGroupByEmailService(long groupId) {
        if (mEmailIdList == null || mNameList == null) {
            LogUtils.warn(TAG, "startGroupByEmailService mEmailIdList == null or mNameList == null");
        } else if (groupId <= 0 || mEmailIdList.size() <= 0
                || mEmailIdList.size() != mNameList.size()) {
            LogUtils.warn(TAG,
                    "startGroupByEmailService groupId <=0 or emailIdList.size <= 0 or emailIdList.size != nameList.size");
        } else {
            try {
                Intent intent = GroupAddService.createGroupAddedByEmailServiceIntent(mContext,
                        groupId, mEmailIdList, mNameList);
                mContext.startService(intent);
            } catch (Exception e) {
                LogUtils.info(TAG, "startGroupByEmailService Unknown exception");
            } finally {
                mView.finish();
            }
        }
    }

    /**
     * Title match is exact and case-sensitive, and the first match wins. An existing title selects
     * that group in the view and shows a toast instead of creating another.
     */
    public void startToCreateNewGroup(String groupTitle) {
        boolean groupExist = false;
        int groupCount = mGroupList.size();
        int groupIndex = 0;
        for (int i = 0; i < groupCount; i++) {
            GroupDataInfo group = mGroupList.get(i);
            if (!TextUtils.isEmpty(group.getGroupTitle()) && group.getGroupTitle().equals(groupTitle)) {
                groupExist = true;
                groupIndex = i;
                break;
            }
        }
        if (groupExist) {
            mView.setSelectedPosition(groupIndex);
            HwUtils.showToastShort(mContext, R.string.group_existed);
        } else {
            createOneNewGroup(groupTitle);
        }
    }

    /**
     * Inserts on a new thread. The account type and name match the loader's filter, so the group
     * shows up in later loads. The id parsed from the returned URI goes to
     * startGroupByEmailService, so the view is finished from this worker thread. Any failure in
     * the insert or parse is logged.
     */
    public void createOneNewGroup(final String groupName) {
        Thread insert = new Thread(new Runnable() {

            @Override
            public void run() {
                ContentValues gValues = new ContentValues();
                gValues.put("account_type", "com.android.huawei.phone");
                gValues.put("account_name", "Phone");
                gValues.put("title", groupName);
                gValues.put("group_visible", 0);
                ContentResolver cr = mContext.getContentResolver();
                Uri grpUri = ContactsContract.Groups.CONTENT_URI.buildUpon()
                        .appendQueryParameter("DO_VISIBLE_TOUCHED", "0")
                        .build();
                try {
                    Uri uri = cr.insert(grpUri, gValues);
                    long id = ContentUris.parseId(uri);
                    startGroupByEmailService(id);
                } catch (Exception e) {
                    LogUtils.error(TAG, "createOneNewGroup UnKnown exception");
                }
            }
        });
        insert.start();
    }

    /**
     * Loader id 1; initLoader reuses an existing loader with that id and its last result rather
     * than starting a new query.
     */
    public void getGroupData(LoaderManager manager) {
        if (manager == null) {
            return;
        }
        int flag = 1;
        manager.initLoader(flag, Bundle.EMPTY, mGroupLoader);
    }
}
