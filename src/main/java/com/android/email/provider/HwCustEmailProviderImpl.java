/*
 * Overrides the default hooks with carrier- and roaming-dependent behavior. A backed-up
 * meeting-info string is copied onto a message. A sync is treated as manual or already scheduled
 * while roaming. When HwCustUtilityImpl.IS_ATT is set, account queries are narrowed to validated
 * accounts, or the opposite set is queried directly from the database. Each method reads only its
 * arguments, static flags and the Context stored at construction, so the methods can be called in
 * any order.
 */
package com.android.email.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.email.HwCustUtilityImpl;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.email.activity.setup.HwCustSyncScheduleActivityImpl;

import java.util.List;

public class HwCustEmailProviderImpl extends HwCustEmailProvider {
    /**
     * Match code for which getValidAccountSelection adds the validation filter.
     */
    private static final int ACCOUNT_URI_MATCH = 0;
    /**
     * Sync-interval sentinels: AUTO_POLL maps to KICK_SYNC_INTERVAL_TIME seconds, MANUAL_POLL
     * short-circuits to true.
     */
    private static final int AUTO_POLL = -2;
    private static final String ACCOUNT_IS_VALIDATED = "=1";
    private static final long KICK_SYNC_INTERVAL_TIME = 1680;
    private static final int MANUAL_POLL = -1;
    private Context mContext;

    public HwCustEmailProviderImpl(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Leaves the message untouched when the bundle has no "meetinginfo" string or it is empty.
     * backupData must not be null, since it is read before any check.
     */
    public void uiSaveMessageField(EmailContent.Message localMsg, Bundle backupData){
        String meetingInfo = backupData.getString("meetinginfo");
        if(localMsg != null && !TextUtils.isEmpty(meetingInfo)) {
            localMsg.mMeetingInfo = meetingInfo;
        }
    }

    /**
     * Returns true at once for a manual interval. Otherwise it returns true only when the active
     * network is roaming and the account already has a periodic sync on this authority with the
     * same period. Every case falls to false when the roaming-manual-sync feature is off or
     * context or account is null.
     */
    public boolean isManualOrSameSync(Context context, Account account, int syncInterval) {
        if(HwCustSyncScheduleActivityImpl.isSupportManualSyncInRoaming() && context != null && account != null) {
            if(syncInterval == MANUAL_POLL) {
                return true;
            }

            ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkinfo = cm.getActiveNetworkInfo();
            if(networkinfo != null && networkinfo.isRoaming()) {
                List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(account, "com.android.email.provider");
                // interval is in minutes, sync period in seconds
                long pollFreq = (syncInterval == AUTO_POLL) ? KICK_SYNC_INTERVAL_TIME : syncInterval * 60000L / 1000;
                for(PeriodicSync periodic : periodicSyncs) {
                    if(periodic.period == pollFreq) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the match code 0 is filtered. For example, "type=1" becomes "type=1 AND isValidated=1",
     * and an empty selection becomes "isValidated=1".
     */
    public String getValidAccountSelection(String selection, int match) {
        if(HwCustUtilityImpl.IS_ATT && match == ACCOUNT_URI_MATCH) {
            selection = TextUtils.isEmpty(selection) ?
                                "isValidated=1" :
                                (selection + " AND isValidated=1");
        }

        return selection;
    }

    /**
     * Queries the table directly for accounts whose isValidated is 0, appending that clause the
     * same way getValidAccountSelection does. Null is returned when the flag is off or mEP, db or
     * table is null.
     */
    public Cursor getInvalidAccountCursor(EmailProvider mEP, SQLiteDatabase db, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder, String limit) {
        if(HwCustUtilityImpl.IS_ATT && mEP != null && db != null && table != null) {
        	selection = TextUtils.isEmpty(selection) ?
        			"isValidated=0" :
        			(selection + " AND isValidated=0");
        	// Groups and having clauses are not used; sortOrder and limit are passed through as
        	// given.
        	return db.query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
        }

        return null;
    }

    /**
     * A non-empty selection is replaced by a fixed SQL statement selecting validated account ids.
     * An empty or null selection, or the flag being off, returns the input unchanged.
     */
    public String getUiAccountsQueryString(String selection) {
        if(HwCustUtilityImpl.IS_ATT && !TextUtils.isEmpty(selection)) {
            return "select _id from Account WHERE isValidated=1";
        }

        return selection;
    }
}
