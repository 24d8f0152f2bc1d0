/*
 * Lets the user edit one account's sync schedule: the normal sync frequency, a peak frequency,
 * peak start and end times and the peak weekdays, with a switch that shows or hides the peak
 * controls. onCreate reads the protocol and account id from the intent, builds the frequency label
 * arrays from the service info and wires the views, then an AsyncTask loads the account into
 * fields and copies them into the views. Dialogs, day toggles and time pickers change only the
 * fields. onPause compares those fields with a fresh read of the account and, if any differ,
 * writes them in a background task and restarts the peak scheduling service. Weekdays are kept as
 * a 7-bit mask, Sunday highest, stored as binary text; an optional customization object adds
 * roaming settings at each stage when present.
 */
package com.huawei.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.android.baseutils.LogUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;
import com.android.mail.ui.BaseActionbarActivity;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.service.PeakSchedulingService;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.text.DateFormat;
import java.util.Date;

public class SyncScheduleActivity extends BaseActionbarActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, EmailContent.AccountColumns {
    private static final String TAG = "SyncScheduleActivity";

    /**
     * Set to this activity in onCreate and used by the tasks, dialogs and time formatting.
     */
    private Context mContext;

    /**
     * The value set in onCreate is replaced by a resource color in initSyncScheduleView.
     */
    private int mCheckedToggleButtonColor;

    /** For Peak Schedule */
    private ToggleButton mSunToggleButton;

    private ToggleButton mMonToggleButton;

    private ToggleButton mTueToggleButton;

    private ToggleButton mWedToggleButton;

    private ToggleButton mThuToggleButton;

    private ToggleButton mFfriToggleButton;

    private ToggleButton mSatToggleButton;

    private Switch mPeakScheduleSwitch;

    private LinearLayout mPeakScheduleChildItemLayout;

    private TextView mCheckSyncFrequencyView;

    private TextView mCheckPeakFrequencyView;

    /**
     * Labels shown in the sync frequency dialog, index-aligned with mSyncFrequencyValues; assigned
     * straight from serviceInfo.syncIntervalStrings, so updateCheckFrequencyEntries writes its
     * labels into that same array.
     */
    private CharSequence[] mSyncFrequencyEntries;

    private CharSequence[] mSyncFrequencyValues;

    /**
     * Assigned the same array objects as the sync arrays, so the peak and sync dialogs offer the
     * same choices.
     */
    private CharSequence[] mPeakFrequencyEntries;

    private CharSequence[] mPeakFrequencyValues;

    private RelativeLayout mAccountSyncActivitySyncFrequency;

    private RelativeLayout mAccountSyncActivityPeakFrequency;

    /**
     * Stored sync interval as decimal text, set by the load task and written back as is when the
     * stored value has no listed position.
     */
    private String mSyncInterval;

    private boolean mPeakSyncEnabled;

    private String mPeakSyncInterval;

    private int mPeakSyncStartTimeHour;

    private int mPeakSyncEndTimeHour;

    private int mPeakSyncStartTimeMinute;

    private int mPeakSyncEndTimeMinute;

    private String mPeakSyncDays;

    /**
     * Peak weekday bitmask, Sunday 64 down to Saturday 1; parsed from mPeakSyncDays on load and
     * turned back into binary text before saving.
     */
    private int mPeakDays;

    /**
     * Comes from the intent extra and is -1 when the extra is absent; an id that finds no account
     * makes the load task close the activity.
     */
    private long mAccountId;

    private int mUncheckedToggleButtonColor;

    /**
     * The latest save task, kept so the next save can cancel it before starting its own.
     */
    private UpdatePeakScheduleDataAsync mUpdatePeakScheduleDataAsync;

    private Resources mResources;

    private Button mStartTimeButton;

    private Button mEndTimeButton;

    /**
     * Shared by reference with the time listeners; only hour, minute and second are changed on
     * these Dates.
     */
    private Date mStartTime;

    private Date mEndTime;

    private TimeClickListener mStartTimeClicklistener;

    private TimeClickListener mEndTimeClicklistener;

    private AlertDialog mAlertDlg;

    /**
     * Tell updateFrequencyValue which setting the open dialog edits; showSyncFrequencyDialog
     * clears both and then sets at most one.
     */
    private boolean mIsSyncFrequencySelected = false;

    private boolean mIsPeakFrequencySelected = false;

    /**
     * Index checked in the open dialog; copied into the sync or peak index when an item is picked.
     */
    private int mFrequencySelected;

    /**
     * Labels listed by the open dialog, taken from the sync or peak entries array.
     */
    private CharSequence[] mFrequencyValues;

    /**
     * Position in the frequency arrays, or -1 when the stored interval is not listed; also used to
     * index the label arrays.
     */
    private int mSyncFrequencySelected;

    private int mPeakFrequencySelected;

    private String mFrequencyDialogTitle;

    /**
     * When the caller sets it, each sync frequency pick sets a result telling whether position 0
     * was chosen.
     */
    private boolean mIsWifiAutoSyncRequested;

    /** Set once the account's schedule is shown; until then the fields hold no account's values. */
    private boolean mIsDataLoaded;
    
    /**
     * Null when HwCustUtils supplies no customization object; each use checks for that.
     */
    private HwCustSyncScheduleActivity mHwCustSyncScheduleActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_schedule_layout);
        EmailServiceUtils.EmailServiceInfo serviceInfo;
        // Both colors are replaced by resource colors in initSyncScheduleView.
        mCheckedToggleButtonColor = Color.argb(255, 0, 125, 255);
        mUncheckedToggleButtonColor = Color.argb(128, 0, 0, 0);
        try {
            // Without an intent there is no account to edit, so the activity closes at once.
            if (getIntent() == null) {
                finish();
                return;
            }
            // The protocol picks the service info whose interval arrays feed both frequency
            // dialogs.
            String protocol = getIntent().getStringExtra("protocol");
            mAccountId = getIntent().getLongExtra("accountId", -1);
            mIsWifiAutoSyncRequested = getIntent().getBooleanExtra("is_autosync_wifi_request", false);

            // Both Dates start at the current time and are handed by reference to the listeners,
            // so picker edits and the later load change these same objects.
            mStartTime = new Date();
            mEndTime = new Date();
            mStartTimeButton = (Button) findViewById(R.id.peak_start_time);
            mStartTimeClicklistener = new TimeClickListener(mStartTime, false);
            mStartTimeButton.setOnClickListener(mStartTimeClicklistener);
            mEndTimeButton = (Button) findViewById(R.id.peak_end_time);
            mEndTimeClicklistener = new TimeClickListener(mEndTime, true);
            mEndTimeButton.setOnClickListener(mEndTimeClicklistener);

            mResources = getResources();
            mContext = this;

            // No service info means no frequency arrays, so the screen cannot be built.
            serviceInfo = EmailServiceUtils.getServiceInfo(mContext, protocol);
            if (serviceInfo == null) {
                LogUtils.error(TAG, "onCreate, serviceInfo is null ");
                finish();
                return;
            }
            initCheckFrequency(serviceInfo);

        } catch (BadParcelableException e) {
            LogUtils.error(TAG, "onCreate, BadParcelableException " + e.toString());
            finish();
            return;
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "onCreate->RuntimeException: " + e.toString());
            finish();
            return;
        } catch (Exception e) {
            LogUtils.error(TAG, "onCreate Unkown exception");
            finish();
            return;
        }
        // The views must be found before the load task starts, because its onPostExecute writes
        // into them.
        initSyncScheduleView();
        InitPeakScheduleDataAsync initPeakScheduleDataAsync = new InitPeakScheduleDataAsync();
        initPeakScheduleDataAsync.execute();
    }

    /**
     * Initialize the sync schedule
     *
     * @param serviceInfo email service info
     */
    private void initCheckFrequency(EmailServiceUtils.EmailServiceInfo serviceInfo) {
        // Arrays are assigned, not copied: sync and peak fields point at the service info's
        // arrays, so both updateCheckFrequencyEntries calls write into one labels array.
        mSyncFrequencyEntries = serviceInfo.syncIntervalStrings;
        mSyncFrequencyValues = serviceInfo.syncIntervals;
        mPeakFrequencyEntries = mSyncFrequencyEntries;
        mPeakFrequencyValues = mSyncFrequencyValues;
        updateCheckFrequencyEntries(mSyncFrequencyEntries, serviceInfo.name);
        updateCheckFrequencyEntries(mPeakFrequencyEntries, serviceInfo.name);
    }

    private void initSyncScheduleView() {
        mCheckSyncFrequencyView = (TextView) findViewById(R.id.account_check_sync_frequency);
        mCheckPeakFrequencyView= (TextView) findViewById(R.id.account_check_peak_frequency);
        // createObj may give null; every later use of this object is guarded.
        mHwCustSyncScheduleActivity = (HwCustSyncScheduleActivity)HwCustUtils.createObj(HwCustSyncScheduleActivity.class, new Object[] {});
        if(mHwCustSyncScheduleActivity!=null){
            mHwCustSyncScheduleActivity.initManualSyncInRoamingSetting(this);
        }
        mPeakScheduleChildItemLayout = (LinearLayout) findViewById(R.id.peak_schedule_child_item);
        // Peak controls start hidden; the switch listener shows them once the load task checks the
        // switch.
        mPeakScheduleChildItemLayout.setVisibility(View.GONE);
        mAccountSyncActivitySyncFrequency = (RelativeLayout) findViewById(R.id.account_sync_activity_sync_frequency);
        mAccountSyncActivitySyncFrequency.setOnClickListener(this);
        mAccountSyncActivityPeakFrequency = (RelativeLayout) findViewById(R.id.account_sync_activity_peak_frequency);
        mAccountSyncActivityPeakFrequency.setVisibility(View.GONE);
        mAccountSyncActivityPeakFrequency.setOnClickListener(this);
        mPeakScheduleSwitch = (Switch) findViewById(R.id.peak_schedule_enable_switch);
        mPeakScheduleSwitch.setOnCheckedChangeListener(this);
        // Resource colors replace the ones set in onCreate.
        mUncheckedToggleButtonColor = getColor(R.color.recurrence_bubble_text_color);
        mCheckedToggleButtonColor = getColor(R.color.emui_accent);
        mSunToggleButton = (ToggleButton) findViewById(R.id.sun_toggle_button);
        mSunToggleButton.setOnCheckedChangeListener(this);
        mMonToggleButton = (ToggleButton) findViewById(R.id.mon_toggle_button);
        mMonToggleButton.setOnCheckedChangeListener(this);
        mTueToggleButton = (ToggleButton) findViewById(R.id.tue_toggle_button);
        mTueToggleButton.setOnCheckedChangeListener(this);
        mWedToggleButton = (ToggleButton) findViewById(R.id.wed_toggle_button);
        mWedToggleButton.setOnCheckedChangeListener(this);
        mThuToggleButton = (ToggleButton) findViewById(R.id.thu_toggle_button);
        mThuToggleButton.setOnCheckedChangeListener(this);
        mFfriToggleButton = (ToggleButton) findViewById(R.id.fri_toggle_button);
        mFfriToggleButton.setOnCheckedChangeListener(this);
        mSatToggleButton = (ToggleButton) findViewById(R.id.sat_toggle_button);
        mSatToggleButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
		// The customization sees every click first; both frequency rows then open the same dialog,
		// which tells them apart by view id.
		if(mHwCustSyncScheduleActivity != null){
            mHwCustSyncScheduleActivity.handleOnClick(v);
        }
        switch (v.getId()) {
            case R.id.account_sync_activity_sync_frequency:
            case R.id.account_sync_activity_peak_frequency:
                showSyncFrequencyDialog(v.getContext(), v).show();
                break;
            default :
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Day toggles update the peak-day mask and the switch updates mPeakSyncEnabled and the
        // peak views; setChecked calls from the load task also land here whenever they change a
        // button's state.
        if (buttonView instanceof ToggleButton) {
            // Peak days bitmask: Sunday is 64, down to Saturday as 1
            switch (buttonView.getId()) {
                case R.id.sun_toggle_button:
                    setToggleButtonTextColor(isChecked, 64,
                            mSunToggleButton);
                    break;
                case R.id.mon_toggle_button:
                    setToggleButtonTextColor(isChecked, 32, mMonToggleButton);
                    break;
                case R.id.tue_toggle_button:
                    setToggleButtonTextColor(isChecked, 16, mTueToggleButton);
                    break;
                case R.id.wed_toggle_button:
                    setToggleButtonTextColor(isChecked, 8,
                            mWedToggleButton);
                    break;
                case R.id.thu_toggle_button:
                    setToggleButtonTextColor(isChecked, 4, mThuToggleButton);
                    break;
                case R.id.fri_toggle_button:
                    setToggleButtonTextColor(isChecked, 2, mFfriToggleButton);
                    break;
                case R.id.sat_toggle_button:
                    setToggleButtonTextColor(isChecked, 1, mSatToggleButton);
                    break;
                default :
                    break;
            }
        } else if (buttonView instanceof Switch) {
            if (buttonView.isChecked()) {
                mPeakSyncEnabled = true;
                mAccountSyncActivityPeakFrequency.setVisibility(View.VISIBLE);
                mPeakScheduleChildItemLayout.setVisibility(View.VISIBLE);
            } else {
                mPeakSyncEnabled = false;
                mAccountSyncActivityPeakFrequency.setVisibility(View.GONE);
                mPeakScheduleChildItemLayout.setVisibility(View.GONE);
            }
        } else {
            LogUtils.debug(TAG, "unknown widget, do nothing");
        }
    }

    /**
     * Sets the date toggle button check text view color
     *
     * @param isChecked toggle button check status
     * @param weekDayMask mask enum value
     * @param toggleButton date toggle button
     */
    private void setToggleButtonTextColor(boolean isChecked, int weekDayMask,
            ToggleButton toggleButton) {
        // Checking ORs the day bit into mPeakDays, e.g. 0 with Monday 32 gives 32; unchecking XORs
        // the bit, so a set Monday bit is cleared, e.g. 96 ^ 32 gives 64.
        if (isChecked) {
            mPeakDays = mPeakDays | weekDayMask;
            toggleButton.setTextColor(mCheckedToggleButtonColor);
        } else {
            mPeakDays = mPeakDays ^ weekDayMask;
            toggleButton.setTextColor(mUncheckedToggleButtonColor);
        }
    }

    /**
     * Creates show sync frequency dialog
     *
     * @param context context for the dialog
     * @param v sync scheduled item view
     * @return The dialog will be display
     */
    private Dialog showSyncFrequencyDialog(final Context context, View v) {
        // Both flags are cleared first so a pick cannot be applied to the setting of an earlier
        // dialog.
        mIsSyncFrequencySelected = false;
        mIsPeakFrequencySelected = false;
        if (R.id.account_sync_activity_sync_frequency == v.getId()) {
            mIsSyncFrequencySelected = true;
            int titleId = R.string.sync_schedule;
            // The customization may swap the title resource for the normal sync dialog.
            if(mHwCustSyncScheduleActivity!=null){
                titleId = mHwCustSyncScheduleActivity.getNonRoamingTitleString(titleId);
            }
            mFrequencyDialogTitle = mResources.getString(titleId);
            mFrequencyValues = mSyncFrequencyEntries;
            mFrequencySelected = mSyncFrequencySelected;
        } else if (R.id.account_sync_activity_peak_frequency == v.getId()) {
            mIsPeakFrequencySelected = true;
            mFrequencyDialogTitle = mResources.getString(R.string.sync_schedule_peak);
            mFrequencyValues = mPeakFrequencyEntries;
            mFrequencySelected = mPeakFrequencySelected;
        } else {
            LogUtils.debug(TAG, "showSyncFrequencyDialog-> do nothing");
        }

        return new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(mFrequencyDialogTitle)
                .setNegativeButton(android.R.string.cancel, null)
                .setSingleChoiceItems(mFrequencyValues, mFrequencySelected,
                        (dialog, which) -> {
                            // The picked index is applied at once and the dialog closes; Cancel
                            // leaves every field as it was.
                            mFrequencySelected = which;
                            updateFrequencyValue();
                            dialog.cancel();
                        }).create();
    }

    /**
     * Reads the account off the main thread into the activity's fields, then on the main thread
     * copies them into the views, or closes the activity when loading fails.
     */
    private class InitPeakScheduleDataAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            // Null when no account has mAccountId, which includes the -1 default.
            Account account = Account.restoreAccountWithId(mContext, mAccountId);
            if (account == null) {
                LogUtils.error(TAG, "Account object is null for the id::" + mAccountId);
            } else {
                // Intervals are kept as decimal text so they can be matched against the string
                // values arrays.
                mSyncInterval = Integer.toString(account.getSyncInterval());
                mPeakSyncInterval = Integer.toString(account.getPeakSyncInterval());
                mPeakSyncStartTimeHour = account.getPeakSyncStartTimeHour();
                mPeakSyncStartTimeMinute = account.getPeakSyncStartTimeMinute();
                mPeakSyncEndTimeHour = account.getPeakSyncEndTimeHour();
                mPeakSyncEndTimeMinute = account.getPeakSyncEndTimeMinute();
                mPeakSyncDays = account.getPeakSyncDays();
                mPeakSyncEnabled = account.getPeakSyncEnabled() == 1 ? true : false;
                try {
                    // Peak days are stored as binary text: "1111100" parses to 124, Sunday to
                    // Thursday (64+32+16+8+4); text that is not binary fails the whole load.
                    mPeakDays = Integer.parseInt(mPeakSyncDays, 2);
                } catch (NumberFormatException e) {
                    LogUtils.warn(TAG, "AsyncTask->doInBackground->NumberFormatException: " + e.getMessage());
                    // Returning false here closes the activity in onPostExecute even though the
                    // account exists.
                    return result;
                }
                if(mHwCustSyncScheduleActivity != null){
                    mHwCustSyncScheduleActivity.retriveRoamingSetting(account);
                }
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // mIsDataLoaded is set only after the views hold the account's values, which from then
            // on lets onPause save.
            if (result) {
                setViewsValue();
                mIsDataLoaded = true;
            } else {
                LogUtils.error(TAG, "account is null, hence no user interaction is possible:");
                finish();
            }
        }
    }

    /**
     * Returns the index of the first String equal to interval, or -1 when none matches.
     * Non-String entries are never matched.
     */
    private int getFreqPositionFromInterval(String interval, CharSequence[] values) {
        // The loop stops at the first match; with no match i ends equal to values.length. For
        // values {"5","15"}, "15" gives 1 and "30" gives -1.
        int i = 0;
        for (CharSequence value : values) {
            if ((value instanceof String) && (((String)value).equals(interval))){
                break;
            }
            i++;
        }
        return (i < values.length) ? i : -1;
    }

    /**
     * The position must lie within values, or be -1 for a stored interval that values doesn't
     * list, which gives that stored interval.
     */
    private String getFreqIntervalFromPosition(int position, CharSequence[] values, String stored) {
        // Position -1 with stored "45" returns "45", so an unlisted stored interval is saved back
        // unchanged; position 1 with {"5","15"} returns "15".
        return (position < 0) ? stored : values[position].toString();
    }

    /**
     * Applies the frequency picked in the dialog to the sync or peak setting
     */
    private void updateFrequencyValue() {
        // The index is stored first and then the label at that index is shown; the dialog listed
        // this same labels array, so the index lies within it.
        if (mIsSyncFrequencySelected) {
            mSyncFrequencySelected = mFrequencySelected;
            if(!isEmptyArray(mSyncFrequencyEntries)) {
                mCheckSyncFrequencyView.setText(mSyncFrequencyEntries[mSyncFrequencySelected]);
            }
            if (mIsWifiAutoSyncRequested) {
                Intent intent = new Intent();
                // Position 0 of the sync list is reported to the caller as is_sync_autopush; the
                // result is set on each pick, so the last pick wins.
                intent.putExtra("is_sync_autopush", (mSyncFrequencySelected == 0));
                setResult(RESULT_OK, intent);
            }
        } else if (mIsPeakFrequencySelected) {
            mPeakFrequencySelected = mFrequencySelected;
            if(!isEmptyArray(mPeakFrequencyEntries)) {
                mCheckPeakFrequencyView.setText(mPeakFrequencyEntries[mPeakFrequencySelected]);
            }

        } else {
            LogUtils.debug(TAG, "updateFrequencyValue-> do nothing");
        }
    }

    /**
     * Fills the frequency entries with localized minute labels
     *
     * @param frequencyEntries entries to fill in
     * @param serviceName name of the email service
     */
    private void updateCheckFrequencyEntries(CharSequence[] frequencyEntries, String serviceName) {
        // Leading slots are kept as the service gave them, one slot normally and two for the
        // service named Exchange; generated labels fill the slots after them.
        int arrayLength = 1;
        if ("Exchange".equals(serviceName)) {
            arrayLength = 2;
        }
        int[] frequencyValues = getResources().getIntArray(
                R.array.account_settings_check_frequency_value);
        // Resource minute value j becomes a plural label at index arrayLength + j, e.g. for
        // Exchange with three values the labels land in slots 2, 3 and 4; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int j = 0; j < frequencyValues.length; j++) {
            frequencyEntries[arrayLength + j] = getResources()
                    .getQuantityString(R.plurals.account_setup_options_mail_check_frequency_min,
                            frequencyValues[j], frequencyValues[j]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving and restarting the peak schedule service happen only once the account was loaded
        // and when some field differs from the stored account, so leaving the screen unchanged or
        // unloaded writes nothing.
        if (mIsDataLoaded && getDataEditStatus()) {
            // The save runs in a background task, while the service is started right here on the
            // main thread.
            updatePeakScheduleData(mAccountId);
            PeakSchedulingService.startPeakScheduleService(this, "modify", mAccountId);
        }
    }

    /**
     * Reads the account again and compares it with the edited values, returning true at the first
     * difference, in this order: customization roaming settings, peak days, start and end times,
     * sync interval, peak interval, peak enabled. Returns false when the account is missing, a
     * frequency array is empty or an interval does not parse, so onPause saves nothing in those
     * cases.
     */
    private boolean getDataEditStatus() {
    	boolean result = false;
        Account account = Account.restoreAccountWithId(this, mAccountId);
        if (account == null) {
            LogUtils.error(TAG, "Account object is null for the id::" + mAccountId);
            return result;
        } else {
            if(mHwCustSyncScheduleActivity != null &&
                   mHwCustSyncScheduleActivity.isRoamingSettingEdited(this, account)) {
                return true;
            }
            // Compared as text: toBinaryString writes no leading zeros, so 124 gives "1111100" and
            // 1 gives "1", and the stored text must match exactly to count as unchanged.
            if (!Integer.toBinaryString(mPeakDays).equals(account.getPeakSyncDays())) {
                return true;
            }
            if (mPeakSyncStartTimeHour != account.getPeakSyncStartTimeHour()) {
                return true;
            }
            if (mPeakSyncStartTimeMinute != account.getPeakSyncStartTimeMinute()) {
                return true;
            }
            if (mPeakSyncEndTimeHour != account.getPeakSyncEndTimeHour()) {
                return true;
            }
            if (mPeakSyncEndTimeMinute != account.getPeakSyncEndTimeMinute()) {
                return true;
            }
            if (isEmptyArray(mSyncFrequencyValues) || isEmptyArray(mPeakFrequencyValues)) {
                LogUtils.error(TAG, "mSyncFrequencyValues or mPeakFrequencyValues is null ");
                return result;
            } else {
                int edittedPeakSyncInterval;
                int accountPeakSyncInterval;
                int accountSyncInterval;
                int edittedSyncInterval;
                try {
                    // Position -1 falls back to the loaded interval text, so an unlisted stored
                    // interval compares equal to the account.
                    edittedSyncInterval = Integer.parseInt(
                            getFreqIntervalFromPosition(mSyncFrequencySelected,
                                    mSyncFrequencyValues, mSyncInterval).trim());
                    accountSyncInterval = account.getSyncInterval();
                    if (edittedSyncInterval != accountSyncInterval) {
                        return true;
                    }
                    edittedPeakSyncInterval = Integer.parseInt(
                            getFreqIntervalFromPosition(mPeakFrequencySelected,
                                    mPeakFrequencyValues, mPeakSyncInterval).trim());
                    accountPeakSyncInterval = account.getPeakSyncInterval();
                    if (edittedPeakSyncInterval != accountPeakSyncInterval) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.warn(TAG, "getDataEditStatus->NumberFormatException: " + e.getMessage());
                    return result;
                }
                // Reached only after every other field matched.
                int edittedPeakSyncEnabled = (mPeakSyncEnabled) ? 1 : 0;
                int accountPeakSyncEnabled = account.getPeakSyncEnabled();
                if (edittedPeakSyncEnabled != accountPeakSyncEnabled) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Cancels an earlier save task that may still be running, then turns the mask into binary text
     * on this thread before the new task reads it.
     */
    private void updatePeakScheduleData(long accountId) {
        if (mUpdatePeakScheduleDataAsync != null) {
            Utility.cancelTaskInterrupt(mUpdatePeakScheduleDataAsync);
        }
        mUpdatePeakScheduleDataAsync = new UpdatePeakScheduleDataAsync();
        mPeakSyncDays = Integer.toBinaryString(mPeakDays);
        mUpdatePeakScheduleDataAsync.execute(accountId);
    }

    /**
     * Writes the edited fields to the account row as one ContentValues update, then lets the
     * customization refresh periodic syncs.
     */
    private class UpdatePeakScheduleDataAsync extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            long accountId = params[0];
            // Ids of zero or less write nothing, though the refresh below still runs.
            if (accountId > 0) {
                ContentValues cv = new ContentValues();
                // Intervals are added only when their arrays are non-empty; otherwise those
                // columns keep their stored values.
                if (!isEmptyArray(mSyncFrequencyValues)) {
                    cv.put("syncInterval", getFreqIntervalFromPosition(mSyncFrequencySelected, mSyncFrequencyValues, mSyncInterval));
                }
                if (!isEmptyArray(mPeakFrequencyValues)) {
                    cv.put("peakSyncInterval", getFreqIntervalFromPosition(mPeakFrequencySelected, mPeakFrequencyValues, mPeakSyncInterval));
                }
                cv.put("peakSyncStartTimeHour", mPeakSyncStartTimeHour);
                cv.put("peakSyncStartTimeMinute", mPeakSyncStartTimeMinute);
                cv.put("peakSyncEndTimeHour", mPeakSyncEndTimeHour);
                cv.put("peakSyncEndTimeMinute", mPeakSyncEndTimeMinute);
                cv.put("peakSyncDays", mPeakSyncDays);
                cv.put("peakSyncEnabled", (mPeakSyncEnabled) ? 1 : 0);
                if(mHwCustSyncScheduleActivity != null){
                    mHwCustSyncScheduleActivity.putRoamingSetting(cv);
                }
                // The URI uses the mAccountId field; onPause, the only caller, passes that same
                // field as params[0].
                SyncScheduleActivity.this.getContentResolver().update(
                        ContentUris.withAppendedId(Account.CONTENT_URI, mAccountId), cv, null, null);
            } else {
                LogUtils.error(TAG, "error in doInBackground ,invalid accoun id:" + accountId);
            }
            if(mHwCustSyncScheduleActivity != null){
                mHwCustSyncScheduleActivity.refreshPeriodicSyncs(mContext, mAccountId);
            }
            return null;
        }

    }

    /**
     * Click listener for start and end time dialogs
     */
    private class TimeClickListener implements View.OnClickListener {
        /**
         * Holds one of the shared Dates, so each picker opens at the time last loaded or set.
         */
        private Date mTime;
        private boolean mIsEnd;
        TimeClickListener (Date time,boolean end) {
            this.mTime = time;
            this.mIsEnd = end;
        }
        @Override
        public void onClick(View view) {
            // The false argument asks for a 12-hour picker; TimeListener gets the clicked button
            // to tell start from end.
            TimePickerDialog d = new TimePickerDialog(view.getContext(), new TimeListener(view),
                    mTime.getHours(), mTime.getMinutes(), false);
            d.setTitle(mIsEnd ? R.string.end_time : R.string.start_time);
            d.show();
        }
    }

    /**
     * Listener for start and end time dialogs; keeps the end time
     * not earlier than the start time
     */
    private class TimeListener implements TimePickerDialog.OnTimeSetListener {
        private final View mView;

        TimeListener(View view) {
            mView = view;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Setting the start past the end moves the end up to the start with no alert, e.g.
            // start 10:00 with end 9:00 makes the end 10:00.
            if (mView == mStartTimeButton) {
                mStartTime.setHours(hourOfDay);
                mStartTime.setMinutes(minute);
                mStartTime.setSeconds(0);
                if(mEndTime.before(mStartTime)){
                    mEndTime.setHours(mStartTime.getHours());
                    mEndTime.setMinutes(mStartTime.getMinutes());
                    mEndTime.setSeconds(mStartTime.getSeconds());
                }
            } else {
                // An end earlier than the start is reset to the start and an alert with code -1 is
                // shown: start 9:00 and end picked as 8:30 gives end 9:00.
                mEndTime.setHours(hourOfDay);
                mEndTime.setMinutes(minute);
                mEndTime.setSeconds(0);
                if (mEndTime.before(mStartTime)) {
                    int code = 0;
                    // Error
                    if (mEndTime.before(mStartTime)) {
                        code = -1;
                        mEndTime.setHours(mStartTime.getHours());
                        mEndTime.setMinutes(mStartTime.getMinutes());
                        mEndTime.setSeconds(mStartTime.getSeconds());
                    }
                    showAlertDialog(code);
                }
            }
            // Runs for both buttons so the fields and button text always follow the Dates.
            updateTimeControls();
        }
    }

    /**
     * Copies the Dates' hour and minute into the fields that onPause compares and saves, then
     * shows both times in the system time format.
     */
    private void updateTimeControls() {
        mPeakSyncStartTimeHour= mStartTime.getHours();
        mPeakSyncEndTimeHour = mEndTime.getHours();
        mPeakSyncStartTimeMinute = mStartTime.getMinutes();
        mPeakSyncEndTimeMinute = mEndTime.getMinutes();
        DateFormat format = getSystemTimeFormat(mContext);
        mStartTimeButton.setText(format.format(mStartTime));
        mEndTimeButton.setText(format.format(mEndTime));
    }

    /**
     * Only code -1 adds a message; any other code shows an alert with just the icon and button.
     */
    private void showAlertDialog(int code) {
        mAlertDlg = new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, null)
                .create();

        switch(code) {
            case -1:
                mAlertDlg.setMessage(getResources().getString(R.string.error_end_time_later_start_time));
                break;
            default:
                break;
        }
        mAlertDlg.show();
    }

    public static DateFormat getSystemTimeFormat(Context context) {
        // Follows the user's 12- or 24-hour system setting.
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Check date toggle button
     *
     * @param dayOfWeek day of week, 1 (Sunday) to 7 (Saturday)
     * @param peakDays peak days of account setting value
     * @return date whether checked
     */
    public boolean isPeakDay(int dayOfWeek, int peakDays) {
        // Days 1 to 7 map to mask bits 64 down to 1, the same bits onCheckedChanged uses; any
        // other number changes nothing and returns false.
        switch (dayOfWeek) {
            case 1:
                return setPeakDayChecked(peakDays, 64, mSunToggleButton);
            case 2:
                return setPeakDayChecked(peakDays, 32, mMonToggleButton);
            case 3:
                return setPeakDayChecked(peakDays, 16, mTueToggleButton);
            case 4:
                return setPeakDayChecked(peakDays, 8, mWedToggleButton);
            case 5:
                return setPeakDayChecked(peakDays, 4, mThuToggleButton);
            case 6:
                return setPeakDayChecked(peakDays, 2, mFfriToggleButton);
            case 7:
                return setPeakDayChecked(peakDays, 1, mSatToggleButton);
            default :
                break;

        }
        return false;
    }

    /**
     * Sets toggle button as checked
     *
     * @param peakDays peak days
     * @param weekDayMask bit of the day in the peak days mask
     * @param toggleButton toggle button of the day
     */
    private boolean setPeakDayChecked(int peakDays, int weekDayMask, ToggleButton toggleButton) {
        // Checking a button that was unchecked fires onCheckedChanged, which ORs the already set
        // bit into mPeakDays and sets the checked color, so only the unchecked branch sets a color
        // here.
        if ((peakDays & weekDayMask) == weekDayMask) {
            toggleButton.setChecked(true);
            return true;
        } else {
            toggleButton.setChecked(false);
            toggleButton.setTextColor(mUncheckedToggleButtonColor);
            return false;
        }
    }

    /**
     * Called once the load succeeds to push the loaded fields into every view.
     */
    private void setViewsValue() {
        int dayOfWeek;
        for (dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek++) {
            isPeakDay(dayOfWeek, mPeakDays);
        }

        if (!(isEmptyArray(mSyncFrequencyValues) || isEmptyArray(mSyncFrequencyEntries))) {
            // A stored interval the list lacks gives -1: the label keeps its layout text and the
            // dialog opens with nothing checked.
            mSyncFrequencySelected = getFreqPositionFromInterval(mSyncInterval, mSyncFrequencyValues);
            if (mSyncFrequencySelected >= 0) {
                mCheckSyncFrequencyView.setText(mSyncFrequencyEntries[mSyncFrequencySelected]);
            }
        }
        if (!(isEmptyArray(mPeakFrequencyValues) || isEmptyArray(mPeakFrequencyEntries))) {
            mPeakFrequencySelected = getFreqPositionFromInterval(mPeakSyncInterval, mPeakFrequencyValues);
            if (mPeakFrequencySelected >= 0) {
                mCheckPeakFrequencyView.setText(mPeakFrequencyEntries[mPeakFrequencySelected]);
            }
        }
        //set the initial value
        mStartTime.setHours(mPeakSyncStartTimeHour);
        mStartTime.setMinutes(mPeakSyncStartTimeMinute);
        // Like the start Date, the end Date gets only hour and minute, so its day and seconds
        // remain from onCreate.
        mEndTime.setHours(mPeakSyncEndTimeHour);
        mEndTime.setMinutes(mPeakSyncEndTimeMinute);

        DateFormat format = getSystemTimeFormat(mContext);
        mStartTimeButton.setText(format.format(mStartTime));
        mEndTimeButton.setText(format.format(mEndTime));

        // If this changes the switch state, onCheckedChanged shows the peak views; when peak sync
        // is off and the switch is already off, no callback fires and the views stay hidden.
        mPeakScheduleSwitch.setChecked(mPeakSyncEnabled);
        if(mHwCustSyncScheduleActivity != null){
            mHwCustSyncScheduleActivity.setManualInRoamingSummary();
        }
    }

    /**
     * Treats null and zero length alike, so callers skip their work on either.
     */
    private boolean isEmptyArray(CharSequence[] array) {
        return (array == null) || (array.length == 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs before super so the refreshed resources are in place when the framework handles the
        // change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
