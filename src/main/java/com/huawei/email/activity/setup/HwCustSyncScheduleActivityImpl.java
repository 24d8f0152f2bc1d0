/*
 * Adds an optional "manual sync while roaming" setting to the sync schedule screen, switched on by
 * a system property. initManualSyncInRoamingSetting stores the activity, builds the two option
 * labels and shows the setting row. retriveRoamingSetting loads the account's stored choice into
 * mIsManualInRoaming, and handleOnClick opens a single-choice dialog whose pick updates that flag
 * and the row's label. isRoamingSettingEdited writes the flag to account preferences and reports a
 * change, and putRoamingSetting copies it into ContentValues. A background Policy query locks the
 * row when a policy requires manual roaming sync, and with the property off every override behaves
 * like the base class.
 */
package com.huawei.email.activity.setup;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.ui.HwCustConversationSyncDisabledTipViewImpl;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustSyncScheduleActivityImpl extends HwCustSyncScheduleActivity {

    private static final String TAG = "HwCustSyncScheduleActivityImpl";

    /**
     * Read once when the class loads. Every gated method checks this value first.
     */
    private static final boolean IS_SUPPORT_MANUAL_SYNC_IN_ROAMING = "true"
            .equalsIgnoreCase((String)HwUtility.operateSystemPropertiesString("ro.config.email_manual_roam",
            "false", "get"));
    
    /**
     * The activity set by initManualSyncInRoamingSetting for this instance, which is what
     * updateUi and setManualInRoamingSummary read.
     */
    private SyncScheduleActivity mSyncScheduleActivity = null;

    /**
     * Selects the option label as flag ? 0 : 1, where index 0 is the manual label and index 1 is
     * the non-roaming label.
     */
    private boolean mIsManualInRoaming = false;

    /**
     * Stays null until initManualSyncInRoamingSetting runs with the feature on. handleOnClick,
     * updateUi and setManualInRoamingSummary return early while it is null.
     */
    CharSequence[] mRoamingOptions;

    /**
     * to check if the manual sync while roaming is supported
     */
    public static boolean isSupportManualSyncInRoaming() {
        return IS_SUPPORT_MANUAL_SYNC_IN_ROAMING;
    }

    /**
     * to initialize the view for manual sync setting while roaming
     */
    @Override
    public void initManualSyncInRoamingSetting(SyncScheduleActivity syncScheduleActivity){
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || syncScheduleActivity == null) {
            return;
        }
        mSyncScheduleActivity = syncScheduleActivity;

        // The order matters: the dialog's index 0 must be the manual option, because updateUi
        // turns which == 0 into mIsManualInRoaming = true.
        mRoamingOptions = new CharSequence[] { mSyncScheduleActivity.getString(R.string.account_settings_option_roaming_manual),
                mSyncScheduleActivity.getString(R.string.account_settings_option_non_roaming) };

        final RelativeLayout manualSyncInRoamingLayout =
                    (RelativeLayout) mSyncScheduleActivity.findViewById(R.id.account_manual_sync_in_roaming_layout);
        final ImageView view =
                (ImageView) mSyncScheduleActivity.findViewById(R.id.account_roaming_sync_divider);
        // The row and divider are shown only when the layout contains both views; otherwise the
        // setting stays hidden and no policy query runs.
        if (manualSyncInRoamingLayout != null && view != null) {
            manualSyncInRoamingLayout.setVisibility(View.VISIBLE);
            // Clicks on the row go to the activity itself as the listener.
            manualSyncInRoamingLayout.setOnClickListener(mSyncScheduleActivity);
            view.setVisibility(View.VISIBLE);
            final TextView roamingTitle = (TextView) mSyncScheduleActivity
                    .findViewById(R.id.account_manual_sync_in_roaming_label);
            TextView nonRoamingTitle = (TextView) mSyncScheduleActivity
                    .findViewById(R.id.account_check_sync_frequency_window_label);
            TextView roamingState = (TextView) mSyncScheduleActivity
                    .findViewById(R.id.account_manual_sync_in_roaming);
            roamingTitle.setText(R.string.account_settings_sync_while_roaming);
            nonRoamingTitle.setText(R.string.account_settings_sync_while_non_roaming);
            // Shows the current flag, which is still false here unless retriveRoamingSetting ran
            // before this call.
            roamingState.setText(mRoamingOptions[mIsManualInRoaming ? 0 : 1]);

            // The application context is captured so the background task and its callback use it
            // rather than the activity.
            final Context context = mSyncScheduleActivity.getApplicationContext();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs the Policy query off the UI thread.
                    return isManualInRoamingPolicySet(context);
                }

                @Override
                protected void onPostExecute(Boolean policySet) {
                    // When any policy row requires manual roaming sync, the row's click listener
                    // is removed and the title takes the disabled-text color, so the choice can no
                    // longer be opened.
                    if (policySet) {
                        manualSyncInRoamingLayout.setOnClickListener(null);
                        if (context != null )
                        roamingTitle.setTextColor(context.getColor(R.color.roaming_sync_settings_disable_text));
                    }
                }
            }.execute();
        }
    }

    /**
     * to handle click event of sync setting view
     */
    @Override
    public void handleOnClick(View view){
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || view == null || mRoamingOptions == null) {
            return;
        }
        final int viewId = view.getId();
        if (R.id.account_manual_sync_in_roaming_layout == viewId) {
            Context context = view.getContext();
            // Preselects the option that matches the current flag: 0 for manual, 1 for
            // non-roaming.
            int selection = mIsManualInRoaming ? 0 : 1;
            new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(context.getString(R.string.account_settings_sync_while_roaming))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setSingleChoiceItems(mRoamingOptions, selection,
                            new DialogInterface.OnClickListener() {
                                // which is the tapped option's index. The choice applies at once
                                // and the dialog closes, with no confirm button involved.
                                public void onClick(DialogInterface dialog, int which) {
                                    updateUi(which);
                                    dialog.cancel();
                                }
                            }).create().show();
        }
    }

    /**
     * to update ui when manual sync while in roaming state has been set
     */
    private void updateUi(int which) {
        android.app.Activity activity = mSyncScheduleActivity;
        if (activity == null || mRoamingOptions == null) {
            return;
        }

        TextView roamingState =
                (TextView) activity.findViewById(R.id.account_manual_sync_in_roaming);
        // For example, which == 0 sets the flag true and the label to mRoamingOptions[0]; which ==
        // 1 sets it false and the label to mRoamingOptions[1].
        mIsManualInRoaming = which == 0 ? true : false;
        roamingState.setText(mRoamingOptions[mIsManualInRoaming ? 0 : 1]);
    }

    /**
     * to update summary for manual sync while roaming
     */
    @Override
    public void setManualInRoamingSummary() {
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING) {
            return;
        }

        android.app.Activity activity = mSyncScheduleActivity;
        if (activity == null || mRoamingOptions == null) {
            return;
        }

        TextView roamingState =
                (TextView) activity.findViewById(R.id.account_manual_sync_in_roaming);
        // Brings the label back in line with the flag, for example after retriveRoamingSetting has
        // loaded a new value.
        roamingState.setText(mRoamingOptions[mIsManualInRoaming ? 0 : 1]);
    }

    /**
     * refresh period sync while roaming
     */
    @Override
    public void refreshPeriodicSyncs(Context context, long accountId) {
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || context == null) {
            return;
        }
        // Asks HwUtils to trigger the periodic sync for this account id.
        HwUtils.triggerPeriodSync(context, accountId);
    }

    /**
     * to retrive the setting for manual sync while in roaming
     */
    @Override
    public void retriveRoamingSetting(Account account){
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || account == null) {
            return;
        }

        // Copies the account's stored choice so the dialog and the label start from it.
        mIsManualInRoaming = account.getIsManualSyncInRoaming();
        return;
    }

    /**
     * to check if the setting for manual sync while in roaming are changed
     */
    @Override
    public boolean isRoamingSettingEdited(Context context, Account account){
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || context == null || account == null) {
            return false;
        }

        Context appContext = context.getApplicationContext();
        AccountPreferences accountPrefs =
                AccountPreferences.get(appContext, account.getEmailAddress());
        // The preference is written on every call, even when the choice matches the account's
        // stored value.
        accountPrefs.setManualSyncWhileRoaming(mIsManualInRoaming);

        // Only a switch from non-manual to manual resets the dismiss count for the
        // roaming-sync-off tip; a switch back to automatic leaves that count unchanged.
        if (mIsManualInRoaming && (mIsManualInRoaming != account.getIsManualSyncInRoaming())) {
            HwCustConversationSyncDisabledTipViewImpl
            .resetNumOfDismissesForAccountRoamingSyncOffInternal(context, accountPrefs);
        }
        // Returns true only when the choice differs from the value stored on the account.
        return  (mIsManualInRoaming != account.getIsManualSyncInRoaming());
    }

    /**
     * put the roaming setting into content value
     */
    @Override
    public void putRoamingSetting(ContentValues contentvalue){
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || contentvalue == null) {
            return;
        }
        // Stores the flag as 1 or 0 under the isManualSyncInRoaming key.
        contentvalue.put("isManualSyncInRoaming", (mIsManualInRoaming ? 1 : 0));
    }

    /**
     * Returns true when at least one Policy row has requireManualSyncRoaming set to 1. The method
     * runs a content-resolver query, so the init method calls it from an AsyncTask.
     */
    public static boolean isManualInRoamingPolicySet(Context context) {
        if (!IS_SUPPORT_MANUAL_SYNC_IN_ROAMING || context == null) {
            return false;
        }

        String[] selectColumns =  {"_id"};
        String selectWhere = "requireManualSyncRoaming=?";
        String[] selectArguments = { "1" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Policy.CONTENT_URI,
                    selectColumns, selectWhere, selectArguments, null);
            if (cursor == null) {
                return false;
            }

            // An empty cursor means no policy requires manual roaming sync.
            if(!cursor.moveToNext()) {
                return false;
            }

            return true;
        } finally {
            // The finally block closes the cursor on every return path, including the early
            // returns above.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getNonRoamingTitleString(int defValue){
        // Swaps in the non-roaming title when the feature is on; otherwise the caller's default
        // title id is returned.
        if (IS_SUPPORT_MANUAL_SYNC_IN_ROAMING) {
            return R.string.account_settings_sync_while_non_roaming;
        } else {
            return defValue;
        }
    }
}
