/*
 * Shows a date picker for the account's birthday. When a picked date passes a network check and a
 * not-in-the-future check, it sends the date through SetBirthdayUserCase on the use-case thread
 * pool. The fragment must be built with newInstance, which stores the account fields and the
 * ResultCallback that gets the outcome. It dismisses itself only after a response with code 0.
 * Dates are compared as eight-digit yyyyMMdd numbers built by getPickedDate and getCurrentDate,
 * and the current date is taken in GMT+8.
 */
package com.huawei.hms.network.networkkit.api;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Time;

import com.huawei.panshi.foundation.usecase.UseCase;
import com.huawei.panshi.foundation.usecase.UseCaseHandler;
import com.huawei.panshi.foundation.usecase.UseCaseThreadPoolScheduler;
import com.huawei.panshi.network.usecase.SetBirthdayUserCase;
import com.huawei.petalmail.R;
import com.huawei.uikit.hwdatepicker.widget.HwDatePicker;

public class BirthdayDialogFragment extends BaseShowDialogFragment {
    /**
     * Each instance keeps the account data and callback that newInstance gave it. They are not
     * saved, so a dialog that the system restores without them is closed in onCreate.
     */
    private Activity activity;

    private String userId;

    private String appId;

    private String serviceToken;

    /**
     * Rebuilt each time onCreateDialog runs.
     */
    private BirthdayPickerDialog dialog;

    /**
     * Used raw: onFailure gets integer codes and onSuccess gets the string "success".
     */
    private ResultCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null callback means newInstance did not set this instance up. setShowsDialog(false)
        // stops onCreateDialog from building a picker that would have no callback to report to.
        if (callback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    // get current time
    private String getCurrentDate() {
        NetworkLogger.logInfo("BirthdayDialogFragment", " enter onPositiveButtonClick ", true);
        // The fixed GMT+8 zone means that near midnight this date can differ from the device's
        // local date.
        Time now = new Time("GMT+8");
        now.setToNow();
        // Time.month is zero-based, so one is added, and a one-digit month or day gets a leading
        // zero. For example, month index 2 and day 5 append "03" and then "05" to the year.
        String currentTime = "" + now.year;
        if (String.valueOf(now.month + 1).length() == 1) {
            currentTime = currentTime + "0" + (now.month + 1);
        } else {
            currentTime = currentTime + String.valueOf(now.month + 1);
        }
        if (String.valueOf(now.monthDay).length() == 1) {
            currentTime = currentTime + "0" + now.monthDay;
        } else {
            currentTime = currentTime + now.monthDay;
        }
        NetworkLogger.logInfo("BirthdayDialogFragment", " currentTime = " + currentTime, false);
        return currentTime;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NetworkLogger.logInfo("BirthdayDialogFragment", " enter onCreateDialog ", true);
        // The listener reads userId, appId, serviceToken and callback from the fields that
        // newInstance set.
        dialog = new BirthdayPickerDialog(getActivity(), new BirthdayPickerDialog.PickerListener() {
            @Override
            public void onPositiveButtonClick(HwDatePicker hwDatePicker) {
                NetworkLogger.logInfo("BirthdayDialogFragment", " enter onPositiveButtonClick ", true);
                String birthday = getPickedDate(hwDatePicker);
                // checkBirthday has already shown a toast explaining the rejection, so this
                // returns without sending a request or calling the callback.
                if (!checkBirthday(birthday)) {
                    NetworkLogger.logInfo("BirthdayDialogFragment", " no net or birthday is invalid ", true);
                    return;
                }
                UseCaseHandler useCaseHandler = new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance());
                // Each confirm press builds a new request with a fresh BaseUtil.randomUuid()
                // value.
                SetBirthdayUserCase.RequestValues requestValues = new SetBirthdayUserCase.RequestValues(BaseUtil.randomUuid(), birthday, userId, appId, serviceToken);
                useCaseHandler.execute(new SetBirthdayUserCase(),
                    requestValues, new UseCase.UseCaseCallback() {
                        @Override
                        public void onError(Bundle errBundle) {
                            // onError passes on whatever code the error bundle holds.
                            int code = errBundle.getInt("code");
                            String msg = errBundle.getString("msg");
                            NetworkLogger.logError("BirthdayDialogFragment", "onError: code: " + code + " ,msg = " + msg, true);
                            callback.onFailure(code);
                        }

                        @Override
                        public void onSuccess(Bundle bundle) {
                            int code = bundle.getInt("code");
                            String msg = bundle.getString("msg");
                            // A success bundle counts as success only when its code is 0. Any
                            // other code goes to onFailure, and the fragment stays in place.
                            if (code != 0) {
                                NetworkLogger.logError("BirthdayDialogFragment", "onError: code: " + code + " ,msg = " + msg, true);
                                callback.onFailure(code);
                                return;
                            }
                            // This is the only place where the fragment dismisses itself.
                            callback.onSuccess("success");
                            BirthdayDialogFragment.this.dismiss();
                        }
                    });
            }

            @Override
            public void onNegativeButtonClick(HwDatePicker hwDatePicker) {
                NetworkLogger.logInfo("BirthdayDialogFragment", " enter onNegativeButtonClick ", true);
                // Cancel reports onFailure(0). The success-bundle path never reports 0 as a
                // failure, but onError may pass any code.
                callback.onFailure(0);
            }
        });

        dialog.setDialogTitle(getString(R.string.mail_set_birthday));
        dialog.setPrimaryOption(false);
        dialog.setSecondaryOption(true);
        dialog.setCanceledOnTouchOutside(false);
        // The picker opens on the first day of the first month of 2000, because the month argument
        // is zero-based.
        final int initYear = 2000;
        final int initMonth = 0;
        final int initDay = 1;
        dialog.getDatePicker().init(initYear, initMonth, initDay, null);
        // Years from 1900 up to the current GMT+8 year can be picked. Future days in the current
        // year can still be chosen; checkBirthday rejects them.
        final int firstYear = 1900;
        Time now = new Time("GMT+8");
        now.setToNow();
        int currentYear = now.year;
        dialog.setYearRange(firstYear, currentYear);
        return dialog;
    }

    /**
     * Use this instead of the constructor. The fields set here are the ones onCreate checks and
     * the ones the request sends.
     */
    public static BirthdayDialogFragment newInstance(Activity actContext, String accountId,
                                                     String accountName, String packageName, String accToken, ResultCallback result) {
        BirthdayDialogFragment fragment = new BirthdayDialogFragment();
        fragment.activity = actContext;
        fragment.callback = result;
        fragment.userId = accountId;
        fragment.appId = packageName;
        fragment.serviceToken = accToken;
        return fragment;
    }

    // get picked date
    private String getPickedDate(HwDatePicker hwDatePicker) {
        NetworkLogger.logInfo("BirthdayDialogFragment", " enter getPickDate  ", true);
        // Builds yyyyMMdd the same way getCurrentDate does, so the two strings compare correctly
        // as integers. The picker's year range starting at 1900 keeps the year at four digits.
        String date = "" + hwDatePicker.getYear();
        if (String.valueOf(hwDatePicker.getMonth() + 1).length() == 1) {
            date = date + "0" + (hwDatePicker.getMonth() + 1);
        } else {
            date = date + String.valueOf(hwDatePicker.getMonth() + 1);
        }
        if (String.valueOf(hwDatePicker.getDayOfMonth()).length() == 1) {
            date = date + "0" + hwDatePicker.getDayOfMonth();
        } else {
            date = date + hwDatePicker.getDayOfMonth();
        }
        NetworkLogger.logInfo("BirthdayDialogFragment", " pick date = " + date, false);
        return date;
    }

    // checks the network state and that the picked birthday is not after the current date
    private boolean checkBirthday(String birthday) {
        NetworkLogger.logInfo("BirthdayDialogFragment", " enter checkSetBirthday", true);
        String currentDate = getCurrentDate();
        // The network is checked first, so an offline user sees the network toast even when the
        // picked date is in the future.
        boolean isConnected = NetworkUtils.isNetworkConnected(AppContextHolder.getInstance().getContext());
        if (!isConnected) {
            NetworkLogger.logInfo("BirthdayDialogFragment", " net is not connected", true);
            UiUtil.showToast(activity, getString(R.string.petal_mail_dialog_network_error));
            return false;
        } else {
            try {
                // Both values have eight digits, so integer order is date order. For example,
                // 20000102 > 20000101 counts as a future birthday and is rejected.
                if (Integer.parseInt(birthday) > Integer.parseInt(currentDate)) {
                    NetworkLogger.logInfo("BirthdayDialogFragment", " birthday > current time  ", true);
                    UiUtil.showToast(activity, getString(R.string.mail_birthday_30_days));
                    return false;
                }
            } catch (IllegalArgumentException exception) {
                NetworkLogger.logError("BirthdayDialogFragment", "  valueOf exception  ", true);
            }

        }
        return true;
    }
}
