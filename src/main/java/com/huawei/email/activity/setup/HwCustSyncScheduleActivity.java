package com.huawei.email.activity.setup;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.android.emailcommon.provider.Account;

/**
 * Default hooks for manual sync while roaming. Each is a no-op, returns false, or returns the
 * given default, so the standard sync settings apply unchanged.
 */
public class HwCustSyncScheduleActivity {

    /**
     * to initialize the view for manual sync setting while roaming
     */
    public void initManualSyncInRoamingSetting(SyncScheduleActivity syncScheduleActivity){
        // do nothing
    }

    /**
     * to handle click event of sync setting view
     */
    public void handleOnClick(View view){
        // do nothing
    }

    /**
     * to update ui when manual sync while in roaming state has been set
     */
    public void setManualInRoamingSummary(){
        //do nothing
    }

    /**
     * to get string id of title for non-roaming settings
     */
    public int getNonRoamingTitleString(int defValue){
        // The caller's title resource id is returned unchanged.
        return defValue;
    }

    /**
     * refresh periodical sync
     */
    public void refreshPeriodicSyncs(Context context, long accountId){
        // do nothing
    }

    /**
     * retrieve settings of manual sync while roaming
     */
    public void retriveRoamingSetting(Account account){
        // do nothing
    }

    /**
     * to check if roaming settings has been edited
     */
    public boolean isRoamingSettingEdited(Context context, Account account){
        // do nothing
        return false;
    }

    /**
     * to add roaming settings to contentvalue
     */
    public void putRoamingSetting(ContentValues contentvalue){
        // do nothing
    }
}
