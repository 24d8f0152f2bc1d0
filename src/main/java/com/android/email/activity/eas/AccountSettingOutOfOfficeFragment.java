/*
 * Shows and edits an Exchange account's automatic out-of-office reply. On first creation it may
 * show a warning dialog, then checks the network and loads the current settings from the server in
 * a background task. It keeps that result in mOofSetting as a baseline and puts a copy in the
 * hosting activity's mOofSettings for editing. The two switches, the time-range row and the start
 * and end pickers rewrite the activity's copy, and the save button is enabled only while that copy
 * differs from the baseline; saving sends the copy back in a second background task. Outcomes go
 * to Callback.onComplete as 0 after a successful save, 1 on cancel, dismissal or error, and 2 when
 * there is no network at load time.
 */
package com.android.email.activity.eas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.email.activity.setup.SetupDataFragment;
import com.android.email.mail.Store;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.Utility;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.mail.utils.ColumnsLayoutUtils;
import com.huawei.uikit.hwdateandtimepicker.widget.HwDateAndTimePicker;
import com.huawei.uikit.hwdateandtimepicker.widget.HwDateAndTimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Acts as its own click and checked-change listener, telling views apart by id so the normal and
 * large-font layouts share one set of handlers.
 */
public class AccountSettingOutOfOfficeFragment extends Fragment
        implements DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    protected static final String TAG = "AccountSettingOutOfOfficeFragment";

    /**
     * Null object, so results reported before setCallback or after detach do nothing; setCallback
     * and onDetach keep this field non-null.
     */
    protected Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * Set from the attached activity in onAttach and again in setCallback; every dialog is built
     * with it, and the network and preference helpers read it.
     */
    protected Context mContext;

    private LinearLayout mOofButtonsLayout;
    /**
     * Checkbox inside the warning dialog; it is read by the dialog's OK button and by
     * onSaveInstanceState, and cleared once OK is pressed.
     */
    private CheckBox mNoLongerNotify;
    private SetupDataFragment mSetupData;
    /**
     * The running load task, cancelled before a new one starts, when the progress dialog is
     * cancelled and in onDestroy.
     */
    private AsyncTask<?, ?, ?> mLoadOutOfOfficeTask;
    /**
     * Settings as last loaded from or sent to the server. They are compared with the activity's
     * edited copy to decide whether save is enabled, and kept in saved state across recreation.
     */
    private ExchangeContent.OofSettings mOofSetting;
    /**
     * Non-null while the warning dialog is pending, because its buttons set it back to null;
     * onSaveInstanceState uses this to decide whether to show the warning again.
     */
    private AlertDialog mOofWarning;
    /**
     * Hosting activity, cast in onCreateView; its mOofSettings field is the working copy that
     * every control edits.
     */
    private AccountSettingOutOfOfficeActivity mAccountSettings;
    private Switch mUseOof;
    private LinearLayout mTimeRangeGroup;
    private TextView mTimeRangeView;
    private TextView mTimeRangeSummaryView;
    private Switch mUseTimeBase;
    private LinearLayout mEditMessageLayout;
    private LinearLayout mEditMessageParentLayout;

    private TextView mEditMessageSubLabel;

    private TextView mEditMessagePrimaryLabel;

    private View mContentView;

    private View mStartTimeLayout;
    private View mEndTimeLayout;
    private TextView mStartTimeLabel;
    private TextView mEndTimeLabel;
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    private Resources mResources;
    private ProgressDialog mPdlg;
    private AlertDialog mErrorDlg;
    private AsyncTask<?, ?, ?> mSaveOutOfOfficeTask;
    private AlertDialog mAlertDlg;
    /**
     * Start and end in local time. The pickers change these objects in place, and the two
     * DateTimeClickListeners share them, so replacing either object needs a matching setDate call
     * on its listener.
     */
    private Date mStartTime;
    private Date mEndTime;
    /**
     * Prints local-zone fields followed by a literal Z. Dates are therefore shifted with
     * convertGMTZeroTimeZone before formatting and with convertLocalTimeZone after parsing.
     */
    private SimpleDateFormat mOofDateTimeFormat;
    private DateTimeClickListener mStartTimeClicklistener;
    private DateTimeClickListener mEndTimeClicklistener;
    private Button mSaveButton;
    private PanelPaddingController mPanelPaddingController;
    /**
     * Root view, inflated once; later onCreateView calls return this same view.
     */
    private View mView;

    /**
     * Read in onCreateView; decides which of the two id sets initView binds.
     */
    private boolean mIsBigFontScale = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = getResources();
        setHasOptionsMenu(true);

        LogUtils.debug(TAG, "onCreate->" + "savedInstanceState is null:" + (savedInstanceState == null));
        // Restores the times and the server baseline so a recreated fragment can rebuild its
        // controls without reloading; the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mStartTime = (Date) savedInstanceState.getSerializable("start_time");
            mEndTime = (Date) savedInstanceState.getSerializable("end_time");
            mOofSetting = savedInstanceState.getParcelable("original_oof_setting");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows none.
        menu.clear();
    }

    /**
     * Copies start's calendar fields into the existing end Date instead of replacing it, so
     * mEndTimeClicklistener keeps pointing at the object that is shown.
     */
    private void setEndTimeFromStartTime()
    {
        mEndTime.setYear(mStartTime.getYear());
        mEndTime.setMonth(mStartTime.getMonth());
        mEndTime.setDate(mStartTime.getDate());
        mEndTime.setHours(mStartTime.getHours());
        mEndTime.setMinutes(mStartTime.getMinutes());
        mEndTime.setSeconds(mStartTime.getSeconds());
    }

    /**
     * Moves end to the same hour on the next day, with minutes and seconds zeroed. For example,
     * 14:37 on 31 January gives 14:00 on 1 February, because Date normalises the day overflow.
     */
    private void setEndTime(Date now)
    {
        mEndTime.setYear(now.getYear());
        mEndTime.setMonth(now.getMonth());
        mEndTime.setDate((now.getDate()) + 1);
        mEndTime.setHours(now.getHours());
        mEndTime.setMinutes(0);
        mEndTime.setSeconds(0);
    }
    
    /**
     * Returns true when end is before start, before the current moment, or exactly equal to start;
     * on true, the picker callback adjusts the end and shows a warning.
     */
    private boolean isBeforeOrEqualesTime(Date startTime, Date endTime)
    {
        Date now = new Date();
        
        boolean bBefore = endTime.before(startTime);
        boolean bLaterNow = endTime.before(now);
        if (bBefore)
        {
            return true;
        }
        if (bLaterNow)
        {
            return true;
        }
        
        boolean bequal = endTime.equals(startTime);
        if (bequal)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Does nothing until both times exist. If end precedes start, start is pulled back to end with
     * its milliseconds dropped: an end of 1,000,500 ms gives a start of 1,000,000 ms. Both times
     * are then shown with date, year and time.
     */
    private void updateTimeControls() {
        if (null == mEndTime || null == mStartTime) {
            LogUtils.debug(TAG, "updateTimeControls->no need to update");
            return;
        }
        if (mEndTime.before(mStartTime)) {
            mStartTime.setTime(mEndTime.getTime() - (mEndTime.getTime() % 1000));
        }
        mStartTimeText.setText(DateUtils.formatDateTime(getActivity(), mStartTime.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
        mEndTimeText.setText(DateUtils.formatDateTime(getActivity(), mEndTime.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
    }

    /**
     * Code -1 shows the end-before-start message and -2 the end-before-now message; any other code
     * shows the dialog with no message.
     */
    private void showTimeSelectionAlertDialog(int errorType) {
        mAlertDlg = new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, null).create();
        switch (errorType) {
            case -1:
                mAlertDlg.setMessage(mResources.getString(R.string.error_end_time_later_start_time));
                break;
            case -2:
                mAlertDlg.setMessage(mResources.getString(R.string.error_end_time_earlier_now_time));
            default:
        }
        mAlertDlg.show();
    }

    /**
     * Listeners are attached before setChecked is called. Any state change made below therefore
     * also runs onCheckedChanged, which re-derives the activity's state and refreshes the save
     * button.
     */
    private void initControls() {
        mUseOof.setOnCheckedChangeListener(this);                // 是否启用脱机设置
        mUseTimeBase.setOnCheckedChangeListener(this);           // 是否基于时间段启用
        mTimeRangeGroup.setOnClickListener(this);                // 基于时间段启用

        // if the setting in activity is null ,return directly.
        if (null == mAccountSettings.mOofSettings) {
            LogUtils.error(TAG, "initControls->" + "settings is null");
            return;
        }
        LogUtils.debug(TAG, "initControls->" + "state:" + mAccountSettings.mOofSettings.mOofState);
        // State 0 turns everything off and 1 enables the reply without a time range; any other
        // value is treated as time-based and checks both switches.
        switch (mAccountSettings.mOofSettings.mOofState) {
            case 0:
                mUseOof.setChecked(false);
                enableTimeRangeGroup(false);
                setTimeBaseControlsEnabled(false);
                enableEditMessageLayout(false);

                break;
            case 1:
                mUseOof.setChecked(true);
                enableTimeRangeGroup(true);

                setTimeBaseControlsEnabled(false);
                enableEditMessageLayout(true);

                break;
            default:
                mUseOof.setChecked(true);
                mUseTimeBase.setChecked(true);
                enableTimeRangeGroup(true);
                enableEditMessageLayout(true);
                break;
        }
        updateTimeControls();
    }

    /**
     * Enables or disables both time rows together, labels and values alike.
     */
    private void setTimeBaseControlsEnabled(boolean enabled) {
        mStartTimeLabel.setEnabled(enabled);
        mEndTimeLabel.setEnabled(enabled);
        mStartTimeLayout.setEnabled(enabled);
        mStartTimeText.setEnabled(enabled);
        mEndTimeText.setEnabled(enabled);
        mEndTimeLayout.setEnabled(enabled);
    }

    /**
     * Maps the server status to a message; dismissing this dialog reaches onDismiss and so
     * completes with code 1.
     */
    private void showErrorDialog(int errorCode) {
        mErrorDlg = new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, null).create();
        mErrorDlg.setTitle(getString(R.string.oof_error_title));
        int id = getOofErrorMsg(errorCode);
        mErrorDlg.setMessage(getString(id));

        mErrorDlg.setOnDismissListener(this);
        mErrorDlg.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onDetach() {
        // With the callback reset, tasks or dialogs that finish after detach report to no one.
        super.onDetach();
        mCallback = EmptyCallback.INSTANCE;
    }

    @Override
    public void onDestroy() {
        // Cancels both tasks and dismisses each tracked dialog, so none of them outlives the
        // fragment.
        super.onDestroy();
        Utility.cancelTaskInterrupt(mSaveOutOfOfficeTask);
        Utility.cancelTaskInterrupt(mLoadOutOfOfficeTask);
        if (mPdlg != null) {
            mPdlg.dismiss();
        }
        if (mErrorDlg != null) {
            mErrorDlg.dismiss();
        }
        if (mAlertDlg != null) {
            mAlertDlg.dismiss();
        }
        if (mOofWarning != null) {
            mOofWarning.dismiss();
        }
    }

    // Sets the callback.
    /* package */void setCallback(Callback callback) {
        // A null argument becomes EmptyCallback, so mCallback can be called without checks; the
        // context is also refreshed from the current activity.
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug(TAG,
                "onCreateView-> savedInstanceState is null:" + (savedInstanceState == null) + ",mView is null:"
                        + (mView == null));
        // Read on every call, but only the first inflation uses it, because the view is cached and
        // returned below.
        mIsBigFontScale = Utils.isBigFontScale();
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.account_settings_out_of_office_fragment, container, false);
        mAccountSettings =  (AccountSettingOutOfOfficeActivity) getActivity();
        // Both times must exist before initView, which hands them to the click listeners; end
        // starts equal to start but as a separate object.
        if (mStartTime == null) {
            mStartTime = new Date();
        }
        if (mEndTime == null) {
            mEndTime = new Date(mStartTime.getTime());
        }
        mOofDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        initView();
        resetViewBackgroundWithEink();
        // The hosting activity must implement SetupDataContainer; load, save and the warning check
        // all take the account from here.
        mSetupData = ((SetupDataFragment.SetupDataContainer) getActivity()).getSetupData();
        // On a fresh start it either shows the warning first or loads straight away, with save
        // disabled until edits differ from the loaded data.
        if (savedInstanceState == null) {
            if (shouldShowWarningDialog()) {
                showOofWaringDialog(false);
            } else {
                loadOofSettingsIfNetworkOk();
            }
            enableSaveButton(false);
        } else {
            // A missing flag defaults to true, so the warning comes back unless the saved state
            // says it was not pending. Otherwise the controls are rebuilt from the restored times
            // and the activity's settings, without a server reload.
            if (savedInstanceState.getBoolean("oof_warning_shown", true)) {
                boolean notifyWarning =
                        savedInstanceState.getBoolean("oof_warning_checkbox_checked", false);
                showOofWaringDialog(notifyWarning);
            } else {
                initControls();
                updateTimeControls();
                setTimeBaseControlsEnabled(mAccountSettings.isTimeBased());
            }
            enableSaveButtonIfNeed();
        }
        mPanelPaddingController = new PanelPaddingController(getActivity());
        mPanelPaddingController.onCreateView(mView);
        // 启动响应式多列
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), mContentView, 3, true);
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), mView, 3, true);

        // Rounds the root card's corners using the card radius and padding dimensions.
        int perchBgRadius = getResources().getDimensionPixelOffset(R.dimen.card_radius);
        int topOffset = getResources().getDimensionPixelOffset(R.dimen.card_padding);
        CardDrawer.setClipViewCornerRadius(mView, perchBgRadius, topOffset, false, true, true);
        return mView;
    }

    private void resetViewBackgroundWithEink() {
        // The content background is swapped only on e-ink devices; elsewhere the layout's own
        // background stays.
        if (!HwUtils.isEink()) {
            return;
        }
        mContentView.setBackgroundResource(R.drawable.card_full_coner_window_bg_eink);
    }

    // 当编辑消息单击
    /* package */void onEditMessageClicked() {
        mAccountSettings.showEditMessageFragment();
    }

    /**
     * Starts the save task only when network info is accessible. Otherwise it shows a disconnect
     * message and returns false, leaving the settings untouched.
     */
    private boolean save() {
        // 检查网络信息是否可访问
        if (HwUtils.isNetworkInfoAccessable(mContext)) { //检查网络状态
            startSaveOutOfOffice();
            return true;
        } else
        {
            AlertDialog errorDlg = new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, null)
                    .setMessage(mResources.getString(R.string.error_network_disconnect_4_0))
                    .create();
            errorDlg.show();
            return false;
        }

    }

    /**
     * Back can cancel this dialog but a touch outside cannot; cancelling stops both tasks and
     * completes with code 1.
     */
    private void showProgressDlg(String msg) {
        mPdlg = new ProgressDialog(mContext);
        mPdlg.setMessage(msg);
        mPdlg.setCancelable(true);
        mPdlg.setCanceledOnTouchOutside(false);
        mPdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Utility.cancelTaskInterrupt(mLoadOutOfOfficeTask);
                Utility.cancelTaskInterrupt(mSaveOutOfOfficeTask);

                mCallback.onComplete(1);
            }
        });
        mPdlg.show();
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing.
     */
    private void destroyProgressDlg() {
        if (mPdlg != null) {
            mPdlg.dismiss();
            mPdlg = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the title, both times, the baseline, and whether the warning dialog was still
        // pending together with its checkbox state.
        outState.putString("AccountServerBaseFragment.title", (String) getActivity().getTitle());
        outState.putSerializable("start_time", mStartTime);
        outState.putSerializable("end_time", mEndTime);
        outState.putParcelable("original_oof_setting", mOofSetting);
        if (mOofWarning != null) {
            outState.putBoolean("oof_warning_shown", true);
            outState.putBoolean("oof_warning_checkbox_checked", mNoLongerNotify.isChecked());
        } else {
            outState.putBoolean("oof_warning_shown", false);
        }
        LogUtils.debug(TAG, "onSaveInstanceState->");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mCallback.onComplete(1);
    }

    void startLoadOutOfOffice() {
        // Cancels any earlier load first, so only the newest task's result reaches the UI.
        Utility.cancelTaskInterrupt(mLoadOutOfOfficeTask);
        mLoadOutOfOfficeTask = new LoadOutOfOfficeTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void startSaveOutOfOffice() {
        // Cancels any earlier save before starting another on the thread pool.
        Utility.cancelTaskInterrupt(mSaveOutOfOfficeTask);
        mSaveOutOfOfficeTask = new SaveOutOfOfficeTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadOutOfOfficeTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDlg(mResources.getString(R.string.get_info));
        }

        @Override
        protected Bundle doInBackground(Void... args) {
            Account account = mSetupData.getAccount();
            Context context = mContext.getApplicationContext();
            try {

                Store currentStore = Store.getInstance(account, context);
                return currentStore.exGetOOF(account.mId, 0);
            } catch (MessagingException e) {
                LogUtils.error(TAG, "Error while getting oof settings");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle response) {
            destroyProgressDlg();
            // Only a non-null response from a task that was not cancelled updates the screen.
            if (response != null && !isCancelled()) {
                int status = response.getInt("oof_status");
                mOofSetting = response.getParcelable("oof_data");
                if (mOofSetting != null) {

                    String startTimeStr = mOofSetting.mStartTime;
                    if (startTimeStr != null) {
                        try {
                            // The server's string is parsed as local fields and then shifted back
                            // to local time. The start listener is rebound to the new Date; a
                            // parse failure leaves the previous time and listener in place.
                            mStartTime = convertLocalTimeZone(mOofDateTimeFormat.parse(startTimeStr));
                            mStartTimeClicklistener.setDate(mStartTime);
                        } catch (ParseException e) {
                            LogUtils.error(TAG, "Error while getting oof settings" + e);
                        }
                    }
                    String endTimeStr = mOofSetting.mEndTime;
                    if (endTimeStr != null) {
                        try {
                            mEndTime = convertLocalTimeZone(mOofDateTimeFormat.parse(endTimeStr));
                            mEndTimeClicklistener.setDate(mEndTime);
                        } catch (ParseException e) {
                            LogUtils.error(TAG, "Error while getting oof settings" + e);
                        }
                    }
                    LogUtils.debug(TAG, "load->origin state:" + mOofSetting.mOofState);
                    // The activity gets its own copy to edit, while mOofSetting stays as the
                    // baseline for enableSaveButtonIfNeed.
                    mAccountSettings.mOofSettings = new ExchangeContent.OofSettings(mOofSetting);
                }

                destroyProgressDlg();
                // Only status 1 counts as success and builds the controls; any other code is
                // turned into a message by getOofErrorMsg.
                if (status != 1) {
                    showErrorDialog(status);
                } else {
                    initControls();
                }
            } else if (!isCancelled())
            {
                // A null response uses code 0, which shows the default network message.
                showErrorDialog(0);
            }
        }

    }

    private class SaveOutOfOfficeTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDlg(mResources.getString(R.string.set_info));
        }

        @Override
        protected Integer doInBackground(Void... args) {
            Account account = mSetupData.getAccount();
            Context context = mContext.getApplicationContext();
            mOofSetting = new ExchangeContent.OofSettings(mAccountSettings.mOofSettings);
            int status = 0;
            try {
                Store currentStore = Store.getInstance(account, context);
                // When feature 100 is effective the settings travel as a Bundle; otherwise the
                // settings object is passed directly.
                if (HwUtils.isFeatrueEffective(100)) {
                    Bundle bundle = ExchangeContent.OofSettings.storeOofSettingsToBundle(mOofSetting);
                    status = currentStore.exSetOOFExWithBundle(account.mId, bundle);
                } else {
                    status = currentStore.exSetOOF(account.mId, mOofSetting);
                }
                LogUtils.debug(TAG, "=======================================");
                LogUtils.debug(TAG, "OOF SETTING SET");
                LogUtils.debug(TAG, "=======================================");
            } catch (MessagingException e) {
                LogUtils.error(TAG, "Error while setting oof settings"+e);
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            destroyProgressDlg();
            if (status != null && !isCancelled()) {
                if (status != 1) {
                    showErrorDialog(status);
                } else {
                    mCallback.onComplete(0);
                }
            } else if (!isCancelled()) {
                showErrorDialog(0);
            }
        }

    }

    /**
     * Subtracts the local offset at that instant, so the local-zone formatter prints UTC fields.
     * At UTC+8, 10:00 local becomes 02:00 and is written with a Z.
     */
    static Date convertGMTZeroTimeZone(Date date) {
        TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
        int offset = localTimeZone.getOffset(date.getTime());
        long newTime = date.getTime() - offset;

        return new Date(newTime);
    }

    /**
     * Reverses convertGMTZeroTimeZone for parsed strings. A server value of 02:00Z is parsed as
     * 02:00 local, and at UTC+8 adding the offset gives 10:00 local.
     */
    static Date convertLocalTimeZone(Date date) {
        TimeZone localTimeZone = Calendar.getInstance().getTimeZone();
        int offset = localTimeZone.getOffset(date.getTime());
        long newTime = date.getTime() + offset;

        return new Date(newTime);
    }

    private void doCancel() {
        mCallback.onComplete(1);
    }

    private void doUseOofSwitchStateChanged(boolean isChecked) {
        enableTimeRangeGroup(isChecked);
        enableEditMessageLayout(isChecked);
        // The time rows become editable only when the reply is on and the time-based switch is
        // also checked.
        setTimeBaseControlsEnabled(isChecked && mUseTimeBase.isChecked());
    }

    /**
     * Derives the state from the switches: reply on and time-based gives 2, reply on alone gives
     * 1, and reply off gives 0. mInternalEnabled is 1 when the reply is on and 0 otherwise.
     */
    private void refreshSettingInActivity() {
        if (null == mAccountSettings.mOofSettings) {
            LogUtils.error(TAG, ("refreshSettinsStatusInActivity->" + "oof settings in activity is null"));
            return;
        }
        if (mUseOof.isChecked()) {
            if (mUseTimeBase.isChecked()) {
                mAccountSettings.mOofSettings.mOofState = 2;
            } else {
                mAccountSettings.mOofSettings.mOofState = 1;
            }
            mAccountSettings.mOofSettings.mInternalEnabled = 1;
        } else {
            mAccountSettings.mOofSettings.mOofState = 0;
            mAccountSettings.mOofSettings.mInternalEnabled = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Each large-font id maps to the same action as its normal counterpart.
        switch (v.getId()) {
            case R.id.cancel:
            case R.id.cancel_large_font://取消
                doCancel();
                break;
            case R.id.done: //完成
            case R.id.done_large_font:
                // An equal start and end is refused with the end-before-start message; otherwise
                // save runs, which still requires network.
                if (mStartTime.equals(mEndTime))
                {
                    showTimeSelectionAlertDialog(-1);
                }
                else
                {
                    save();
                }
                break;
            case R.id.edit_message_layout://编辑外发邮件信息
            case R.id.edit_message_layout_large_font:
                onEditMessageClicked();
                break;
            case R.id.time_range_group:
            case R.id.time_range_group_large_font:
                // Tapping the row toggles the switch, which in turn runs onCheckedChanged.
                mUseTimeBase.setChecked(!mUseTimeBase.isChecked());
                break;
            default:
                LogUtils.error(TAG, "onClick->" + "unknown view");
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every branch ends with a save-button refresh, since each change may make the activity's
        // settings differ from the baseline.
        switch (buttonView.getId()) {
            case R.id.time_base_check:
            case R.id.time_base_check_large_font:
                // The time rows follow the switch only while the switch itself is enabled, that
                // is, while the reply is on.
                setTimeBaseControlsEnabled(isChecked && buttonView.isEnabled());
                refreshSettingInActivity();
                break;
            case R.id.use_oof:
                doUseOofSwitchStateChanged(isChecked);
                refreshSettingInActivity();
                break;
            default:
                LogUtils.error(TAG, "onCheckedChanged->" + "unknown view,checked:" + isChecked);
                break;
        }
        enableSaveButtonIfNeed();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        // Sets the title again and refreshes the button and the time texts each time the screen
        // comes back.
        super.onResume();
        AccountSettingOutOfOfficeActivity.setSettingsActivityTitle(getActivity(),
                R.string.auto_reply);
        enableSaveButtonIfNeed();
        updateTimeControls();
        LogUtils.debug(TAG, "onResume");
    }

    /**
     * Stays disabled while nothing has been loaded, since mOofSetting is still null; otherwise
     * save is enabled exactly when equalsForUi finds a difference.
     */
    private void enableSaveButtonIfNeed() {
        boolean change = false;
        if (null != mOofSetting && !mOofSetting.equalsForUi(mAccountSettings.mOofSettings)) {
            change = true;
        }
        enableSaveButton(change);
    }

    private void enableSaveButton(boolean enable) {
        mSaveButton.setEnabled(enable);
    }

    private void enableEditMessageLayout(boolean enable) {
        mEditMessagePrimaryLabel.setEnabled(enable);
        mEditMessageSubLabel.setEnabled(enable);
        mEditMessageParentLayout.setEnabled(enable);
        mEditMessageLayout.setEnabled(enable);
    }

    /**
     * Making the row unclickable keeps onClick from toggling the time-based switch while the reply
     * is off.
     */
    private void enableTimeRangeGroup(boolean enable) {
        mUseTimeBase.setEnabled(enable);
        mTimeRangeView.setEnabled(enable);
        mTimeRangeGroup.setClickable(enable);
        mTimeRangeSummaryView.setEnabled(enable);
    }

    /**
     * Pattern.matches requires the whole address to match, so only addresses ending in one of the
     * two listed domains skip the warning. All other addresses show it unless the account
     * preference has been turned off.
     */
    private boolean shouldShowWarningDialog() {
        return !Pattern.matches(".*@((vendor\\.example)|(pushmail\\.example))", mSetupData.getAccount().mEmailAddress)
                && shouldNotifyOofWarningByPreference();
    }

    private void loadOofSettingsIfNetworkOk() {
        // Without network the screen cannot load anything, so dismissing the message completes
        // with code 2.
        if (HwUtils.isNetworkInfoAccessable(mContext)) {
            startLoadOutOfOffice();
        } else {
            AlertDialog errorDlg = new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, null)
                    .setMessage(mResources.getString(R.string.error_network_disconnect_4_0))
                    .create();
            errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mCallback.onComplete(2);
                }
            });
            errorDlg.show();
        }
    }

    /**
     * Rebuilt on recreation with the saved checkbox state. OK stores the do-not-notify choice if
     * the box is ticked and then goes on to load; Cancel and back both complete with code 1.
     */
    private void showOofWaringDialog(boolean noLongerNotify) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.account_settings_out_of_office_warning_dialog, null);
        mNoLongerNotify = (CheckBox) view.findViewById(R.id.oof_no_longer_nofify);
        mNoLongerNotify.setChecked(noLongerNotify);
        mOofWarning = new AlertDialog.Builder(mContext)
                .setTitle(R.string.email_notification)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOofWarning = null;
                        mCallback.onComplete(1);
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mNoLongerNotify != null && mNoLongerNotify.isChecked()) {
                            setNoLongerNotifyOofWarning();
                        }
                        mOofWarning = null;
                        mNoLongerNotify = null;
                        loadOofSettingsIfNetworkOk();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCallback.onComplete(1);
                    }
                })
                .create();
        mOofWarning.show();
    }

    private boolean shouldNotifyOofWarningByPreference() {
        // Preferences are looked up per account, keyed by its email address.
        Account account = mSetupData.getAccount();
        AccountPreferences pref = AccountPreferences.get(mContext, account.getEmailAddress());
        return pref.shouldNotifyOofWarning();
    }

    private void setNoLongerNotifyOofWarning() {
        Account account = mSetupData.getAccount();
        AccountPreferences pref = AccountPreferences.get(mContext, account.getEmailAddress());
        pref.setNoLongerNotify();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes padding and columns for the new configuration, since the view is not rebuilt
        // here.
        super.onConfigurationChanged(newConfig);
        if (mPanelPaddingController != null) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }

        // 启动响应式多列
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), mContentView, 3, true);
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), mView, 3, true);
    }

    /**
     * 初始化控件.
     */
    private void initView() {
        mContentView = UiUtilities.getView(mView, R.id.content);
        mUseOof = UiUtilities.getView(mView, R.id.use_oof);

        // Fields are bound from one of two id sets, so all later code works with either layout.
        if (mIsBigFontScale) {
            adaptLargeFontLayout();
        } else {
            adaptNormalFontLayout();
        }
        mStartTimeLayout.setVisibility(View.VISIBLE);
        // Each listener holds the current Date object; the flag only tells it which title to give
        // its picker.
        mStartTimeClicklistener = new DateTimeClickListener(mStartTime, false);
        mStartTimeLayout.setOnClickListener(mStartTimeClicklistener); // 开始时间
        mEndTimeLayout.setVisibility(View.VISIBLE);
        mEndTimeClicklistener = new DateTimeClickListener(mEndTime, true);
        mEndTimeLayout.setOnClickListener(mEndTimeClicklistener); // 结束时间
        mOofButtonsLayout.setVisibility(View.VISIBLE);
        mSaveButton.setOnClickListener(this);
        mEditMessageParentLayout.setVisibility(View.VISIBLE);
        mEditMessageParentLayout.setOnClickListener(this);
        mTimeRangeGroup.setVisibility(View.VISIBLE);
    }

    private void adaptLargeFontLayout() {
        mStartTimeLabel = UiUtilities.getView(mView, R.id.start_time_label_large_font);
        mEndTimeLabel = UiUtilities.getView(mView, R.id.end_time_label_large_font);
        mStartTimeText = UiUtilities.getView(mView, R.id.start_time_large_font);
        mStartTimeLayout = UiUtilities.getView(mView, R.id.start_time_layout_large_font);
        mEndTimeText = UiUtilities.getView(mView, R.id.end_time_large_font);
        mEndTimeLayout = UiUtilities.getView(mView, R.id.end_time_layout_large_font);
        mOofButtonsLayout = UiUtilities.getView(mView, R.id.out_of_office_buttons_layout_large_font);
        mSaveButton = UiUtilities.getView(mView, R.id.done_large_font);
        Button mCancelBtn = UiUtilities.getView(mView, R.id.cancel_large_font);
        mCancelBtn.setOnClickListener(this);
        mEditMessagePrimaryLabel = UiUtilities.getView(mView, R.id.edit_message_primary_label_large_font);
        mEditMessageSubLabel = UiUtilities.getView(mView, R.id.edit_message_sub_label_large_font);
        mEditMessageParentLayout = UiUtilities.getView(mView, R.id.edit_message_layout_large_font);
        mEditMessageLayout = UiUtilities.getView(mView, R.id.edit_message_large_font);
        mUseTimeBase = UiUtilities.getView(mView, R.id.time_base_check_large_font);
        mTimeRangeView = UiUtilities.getView(mView, R.id.time_range_text_large_font);
        mTimeRangeSummaryView = UiUtilities.getView(mView, R.id.time_range_summary_text_large_font);
        mTimeRangeGroup = UiUtilities.getView(mView, R.id.time_range_group_large_font);
    }

    private void adaptNormalFontLayout() {
        mStartTimeLabel = UiUtilities.getView(mView, R.id.start_time_label);
        mEndTimeLabel = UiUtilities.getView(mView, R.id.end_time_label);
        mStartTimeText = UiUtilities.getView(mView, R.id.start_time);
        mStartTimeLayout = UiUtilities.getView(mView, R.id.start_time_layout);
        mEndTimeText = UiUtilities.getView(mView, R.id.end_time);
        mEndTimeLayout = UiUtilities.getView(mView, R.id.end_time_layout);
        mOofButtonsLayout = UiUtilities.getView(mView, R.id.out_of_office_buttons_layout);
        mSaveButton = UiUtilities.getView(mView, R.id.done);
        Button mCancelBtn = UiUtilities.getView(mView, R.id.cancel);
        mCancelBtn.setOnClickListener(this);
        mEditMessagePrimaryLabel = UiUtilities.getView(mView, R.id.edit_message_primary_label);
        mEditMessageSubLabel = UiUtilities.getView(mView, R.id.edit_message_sub_label);
        mEditMessageParentLayout = UiUtilities.getView(mView, R.id.edit_message_layout);
        mEditMessageLayout = UiUtilities.getView(mView, R.id.edit_message);
        mUseTimeBase = UiUtilities.getView(mView, R.id.time_base_check);
        mTimeRangeView = UiUtilities.getView(mView, R.id.time_range_text);
        mTimeRangeSummaryView = UiUtilities.getView(mView, R.id.time_range_summary_text);
        mTimeRangeGroup = UiUtilities.getView(mView, R.id.time_range_group);
    }

    /**
     * Opens the date-time picker preset from its Date. The callback, not mIsEnd, decides which
     * time changes, by comparing the clicked view.
     */
    private class DateTimeClickListener implements View.OnClickListener {
        private Date mDate;
        private boolean mIsEnd;

        DateTimeClickListener(Date date, boolean isEnd) {
            this.mDate = date;
            this.mIsEnd = isEnd;
        }

        public void setDate(Date date) {
            this.mDate = date;
        }

        @Override
        public void onClick(View view) {
            HwDateAndTimePickerDialog dialog = new HwDateAndTimePickerDialog(getActivity(),
                    new CustomOnButtonClickCallback(view));
            // Date years count from 1900, so 1900 is added here and subtracted again in the
            // callback; the month passes through unchanged in both directions.
            dialog.updateDate(mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate(), mDate.getHours(),
                    mDate.getMinutes());
            dialog.setIsLunarTime(false);
            dialog.setIsLunarEnabled(true);
            if (mIsEnd) {
                dialog.setTitle(R.string.end_time);
            } else {
                dialog.setTitle(R.string.start_time);
            }
            dialog.show();
        }
    }

    /**
     * Applies the picked date and time, with seconds zeroed, to start or end depending on which
     * layout was clicked. It then writes the UTC strings into the activity's settings.
     */
    private class CustomOnButtonClickCallback implements HwDateAndTimePickerDialog.OnButtonClickCallback {
        private final View mView;

        public CustomOnButtonClickCallback(View view) {
            mView = view;
        }

        @Override
        public void onPositiveButtonClick(@NonNull HwDateAndTimePicker picker) {
            int year = picker.getYear();
            int month = picker.getMonth();
            int day = picker.getDayOfMonth();
            int hour = picker.getHour();
            int minute = picker.getMinute();
            // Without activity settings there is nowhere to store the choice, so the pick is
            // ignored.
            if (null == mAccountSettings.mOofSettings) {
                LogUtils.error(TAG, ("onDateSet->" + "settings is null"));
                return;
            }
            if (mView == mStartTimeLayout) {
                mStartTime.setYear(year - 1900);
                mStartTime.setMonth(month);
                mStartTime.setDate(day);
                mStartTime.setHours(hour);
                mStartTime.setMinutes(minute);
                mStartTime.setSeconds(0);
                // A start moved past the end drags the end along with it, which is why both
                // strings are rewritten.
                if (mEndTime.before(mStartTime)) {
                    setEndTimeFromStartTime();
                }
                mAccountSettings.mOofSettings.mStartTime = mOofDateTimeFormat.format(
                        convertGMTZeroTimeZone(mStartTime));
                mAccountSettings.mOofSettings.mEndTime = mOofDateTimeFormat.format(
                        convertGMTZeroTimeZone(mEndTime));
            } else {
                mEndTime.setYear(year - 1900);
                mEndTime.setMonth(month);
                mEndTime.setDate(day);
                mEndTime.setHours(hour);
                mEndTime.setMinutes(minute);
                mEndTime.setSeconds(0);
                Date now = new Date();
                // Trace with now at 11:00 and start at 10:00 today: an end of 09:00 today is
                // before now, so end becomes 11:00 tomorrow and message -2 is shown. With start at
                // 10:00 tomorrow, an end of 09:00 tomorrow is only before start, so end copies
                // start and message -1 is shown; an end exactly equal to start is kept and also
                // shows -1.
                if (isBeforeOrEqualesTime(mStartTime, mEndTime))
                {
                    int errorType = -1;
                    boolean bBefore = mEndTime.before(now);
                    if (bBefore)
                    {
                        setEndTime(now);
                        errorType = -2;
                    }
                    if (mEndTime.before(mStartTime))
                    {
                        setEndTimeFromStartTime();
                        errorType = -1;
                    }
                    
                    showTimeSelectionAlertDialog(errorType);
                }
                mAccountSettings.mOofSettings.mEndTime = mOofDateTimeFormat.format(
                        convertGMTZeroTimeZone(mEndTime));
            }
            updateTimeControls();
            enableSaveButtonIfNeed();
        }

        @Override
        public void onNegativeButtonClick(@NonNull HwDateAndTimePicker picker) {
        }
    }

    /**
     * Codes 2, 257, 5 and 6 each have their own message; 0 and any other code fall back to the
     * network-disconnect message.
     */
    private static int getOofErrorMsg(int errorCode) {
        int id;
        switch (errorCode) {
            case 2:
                id = R.string.exchange_server_error;
                break;
            case 257:
                id = R.string.oof_server_not_support;
                break;
            case 5:
                id = R.string.error_bad_request;
                break;
            case 6:
                id = R.string.oof_error_conflic_arguments;
                break;
            default:
                id = R.string.error_network_disconnect_4_0;
                break;
        }
        return id;
    }

    /**
     * Callback interface that owning activities must implement
     */
    public interface Callback {
        public void onComplete(int resultCode);
    }

    /**
     * Ignores every result; used whenever no real callback is set.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onComplete(int resultCode) {
        }
    }
}
