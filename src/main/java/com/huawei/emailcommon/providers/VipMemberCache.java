package com.huawei.emailcommon.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class VipMemberCache {
    private static final Uri CONTENT_URI = Uri.parse("content://com.android.email.provider/vipmember");
    private static final String[] EMAIL_ADDRESS_PROJECTION = new String[]{"emailAddress"};
    private static final Object LOCK = new Object();
    private static HashSet<String> mAddressList = new HashSet<>();
    private static boolean mIsRefreshNeeded = true;

    public static void setNeedRefresh(boolean isRefreshNeeded) {
        synchronized (LOCK) {
            setRefreshNeeded(isRefreshNeeded);
        }
    }

    private static void setRefreshNeeded(boolean isRefreshNeeded) {
        mIsRefreshNeeded = isRefreshNeeded;
    }

    private static synchronized boolean isNeedToRefresh() {
        return mIsRefreshNeeded;
    }

    public static String getVipFilter(SQLiteDatabase db) {
        String selection;
        synchronized (LOCK) {
            if (isNeedToRefresh()) {
                LogUtils.debug("VipMemberCache", "getVipFilter->isNeedToRefresh");
                setRefreshNeeded(false);
                getAllVipAddresses(db);
            }
            selection = getSelection();
        }
        return selection;
    }

    public static String getVipFilter(Context context) {
        String selection;
        synchronized (LOCK) {
            if (isNeedToRefresh()) {
                LogUtils.debug("VipMemberCache", "getVipFilter->isNeedToRefresh");
                setRefreshNeeded(false);
                getAllVipAddresses(context);
            }
            selection = getSelection();
        }
        return selection;
    }

    // Matches a VIP address either as the first \u0002-separated entry of fromList or as the whole value.
    private static String getSelection() {
        StringBuilder builder = new StringBuilder(" AND ( ");
        Iterator<String> it = mAddressList.iterator();
        while (it.hasNext()) {
            String address = it.next().replace("'", "''");
            builder.append("lower(fromList)");
            builder.append(" LIKE '");
            builder.append(address);
            builder.append("\u0002");
            builder.append("%' OR ");
            builder.append("lower(fromList)");
            builder.append(" = '");
            builder.append(address);
            builder.append("' OR ");
        }
        builder.append(" NULL )");
        return builder.toString();
    }

    private static HashSet<String> getAllVipAddresses(SQLiteDatabase db) {
        mAddressList.clear();
        Cursor cursor = null;
        String addr;
        try {
            cursor = db.rawQuery(" SELECT emailAddress FROM VipMember", null);
            if (!(cursor == null || cursor.getCount() == 0)) {
                LogUtils.debug("VipMemberCache", "getAllVipAddresses db->has vip address");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LogUtils.debug("VipMemberCache", "getAllVipAddresses sAddressList.add- db>");
                    addr = cursor.getString(cursor.getColumnIndex("emailAddress")).toLowerCase(Locale.US);
                    mAddressList.add(addr);
                    cursor.moveToNext();
                }
            }
            return mAddressList;
        } catch (RuntimeException ex) {
            LogUtils.error("VipMemberCache", "getAllVipAddresses db->ex:", ex);
            setRefreshNeeded(true);
            return mAddressList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static HashSet<String> getAllVipAddresses(Context context) {
        mAddressList.clear();
        Cursor cursor = null;
        String addr;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, EMAIL_ADDRESS_PROJECTION, null, null, null);
            if (!(cursor == null || cursor.getCount() == 0)) {
                LogUtils.debug("VipMemberCache", "getAllVipAddresses context->has vip address");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    addr = cursor.getString(cursor.getColumnIndex("emailAddress")).toLowerCase(Locale.ENGLISH);
                    mAddressList.add(addr);
                    cursor.moveToNext();
                }
            }
            return mAddressList;
        } catch (RuntimeException ex) {
            LogUtils.error("VipMemberCache", "getAllVipAddresses context->ex:", ex);
            setRefreshNeeded(true);
            return mAddressList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int isContained(String from) {
        if (TextUtils.isEmpty(from)) {
            LogUtils.warn("VipMemberCache", "isContainted-> error from");
            return 0;
        } else if (containsAddress(from.toLowerCase(Locale.US))) {
            return 1;
        } else {
            return 0;
        }
    }

    private static boolean containsAddress(String address) {
        synchronized (LOCK) {
            return mAddressList.contains(address);
        }
    }

    public static HashSet<String> getVipAddressesFromDB(Context context) {
        HashSet<String> addressList = new HashSet<>();
        if (context == null) {
            LogUtils.warn("VipMemberCache", "getVipAddressesFromDB->context is null and return");
            return addressList;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, EMAIL_ADDRESS_PROJECTION, null, null, null);
            if (!(cursor == null || cursor.getCount() == 0)) {
                LogUtils.debug("VipMemberCache", "getVipAddressesFromDB->has vip address");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    addressList.add(cursor.getString(cursor.getColumnIndex("emailAddress")).toLowerCase(Locale.US));
                    cursor.moveToNext();
                }
            }
            return addressList;
        } catch (RuntimeException ex) {
            LogUtils.error("VipMemberCache", "getVipAddressesFromDB->ex:", ex);
            return addressList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
