/*
 * Shows a start and end date and time on four buttons and edits them through one shared date
 * picker dialog and one shared time picker dialog. mFromTime and mToTime hold the fields in the
 * zone captured at construction. A click sets mIsStartTime so the shared dialog's OK handler knows
 * which Time to write. Each edit redraws its button and pulls the end up to the start if it fell
 * earlier. Callers read the range as epoch milliseconds through getMillisTime, or as formatted
 * text through getStartAndEnd.
 */
package com.huawei.email.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.huawei.email.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeRangeView extends RelativeLayout implements View.OnClickListener {
    Context mContext;

    Time mFromTime;
    Time mToTime;

    /**
     * Zone id captured once when the view is built; every later formatting and Time creation uses
     * it.
     */
    String mTimeZone;

    Button mStartDate;
    Button mEndDate;
    Button mStartTime;
    Button mEndTime;

    /**
     * Tells the shared dialogs' OK handlers which Time to write; onClick sets it just before
     * showing a dialog.
     */
    boolean mIsStartTime;

    DatePickerDialog mDatePickerDialog;
    Dialog mTimePickerDialog;
    TimePicker mTimePicker;

    /**
     * Order matters: the zone must be set before parseDateTime builds Times in it, and both Times
     * must exist before init formats the buttons from them.
     */
    public DateTimeRangeView(Context context, long startTime, long endTime) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.date_time_range_view, this, true);
        setCurrentTimeZone();
        parseDateTime(startTime, true);
        parseDateTime(endTime, false);
        init();
    }

    private void setCurrentTimeZone() {
        mTimeZone = Calendar.getInstance().getTimeZone().getID();
    }

    private void parseDateTime(long dateTime, boolean isStart) {
        // Both Times are created on the first call, so the second call reuses them and only fills
        // the other one.
        if (mFromTime == null) {
            mFromTime = new Time(mTimeZone);
        }
        if (mToTime == null) {
            mToTime = new Time(mTimeZone);
        }
        Time time = new Time();
        time.timezone = mTimeZone;
        time.set(dateTime);
        time.normalize(true);
        if (isStart) {
            mFromTime.year = time.year;
            mFromTime.month = time.month;
            mFromTime.monthDay = time.monthDay;
            mFromTime.hour = time.hour;
            // Only year through minute are copied; seconds and other fields of the target Time are
            // not taken from the parsed value.
            mFromTime.minute = time.minute;
        } else {
            mToTime.year = time.year;
            mToTime.month = time.month;
            mToTime.monthDay = time.monthDay;
            mToTime.hour = time.hour;
            mToTime.minute = time.minute;
        }
    }

    private void init() {
        mStartDate = findViewById(R.id.start_date);
        mStartDate.setOnClickListener(this);
        setDate(mStartDate, mFromTime);
        mStartTime = findViewById(R.id.start_time);
        mStartTime.setOnClickListener(this);
        setTime(mStartTime, mFromTime);
        mEndDate = findViewById(R.id.end_date);
        mEndDate.setOnClickListener(this);
        setDate(mEndDate, mToTime);
        mEndTime = findViewById(R.id.end_time);
        mEndTime.setOnClickListener(this);
        setTime(mEndTime, mToTime);
        // datePickerDialog
        Calendar calendar = Calendar.getInstance(mContext.getResources().getConfiguration().locale);
        calendar.setTime(new Date());
        setDatePicker(calendar);
        // timePickerDialog
        mTimePicker = new TimePicker(mContext);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        mTimePicker.setCurrentHour(hour);
        int minute = calendar.get(Calendar.MINUTE);
        mTimePicker.setCurrentMinute(minute);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(mTimePicker);
        // Writes the picked hour and minute into whichever Time mIsStartTime selects, then
        // re-checks the order so an end now earlier than the start is corrected.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mIsStartTime) {
                    mFromTime.hour = mTimePicker.getCurrentHour();
                    mFromTime.minute = mTimePicker.getCurrentMinute();
                    setTime(mStartTime, mFromTime);
                } else {
                    mToTime.hour = mTimePicker.getCurrentHour();
                    mToTime.minute = mTimePicker.getCurrentMinute();
                    setTime(mEndTime, mToTime);
                }
                validateAndUpdateEndTime();
                mTimePickerDialog.dismiss();
            }
        });
        // Cancel only dismisses, leaving both Times unchanged.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> mTimePickerDialog.dismiss());
        mTimePickerDialog = builder.create();
        mTimePickerDialog.setTitle(R.string.time_picker_dialog_title);
    }

    private void setDatePicker(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // No date-set listener is passed; the custom OK button below reads the picker directly.
        mDatePickerDialog = new DatePickerDialog(mContext, null, year, month, day);
        mDatePickerDialog.setCancelable(true);
        mDatePickerDialog.setCanceledOnTouchOutside(true);
        mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDatePickerDialog.dismiss();
            }
        });
        mDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Months are zero-based in both the picker and Time, so March arrives and is
                // stored as 2 without conversion.
                int y = mDatePickerDialog.getDatePicker().getYear();
                int m = mDatePickerDialog.getDatePicker().getMonth();
                int d = mDatePickerDialog.getDatePicker().getDayOfMonth();
                if (mIsStartTime) {
                    mFromTime.year = y;
                    mFromTime.month = m;
                    mFromTime.monthDay = d;
                    setDate(mStartDate, mFromTime);
                } else {
                    mToTime.year = y;
                    mToTime.month = m;
                    mToTime.monthDay = d;
                    setDate(mEndDate, mToTime);
                }
                validateAndUpdateEndTime();
                mDatePickerDialog.dismiss();
            }
        });
    }

    private void validateAndUpdateEndTime() {
        // before compares the two instants. Example: start 10:00 on the 5th and end set to 09:30
        // on the 5th, so the end becomes 10:00 on the 5th and both end buttons are redrawn from
        // the start.
        if (null != mToTime && null != mFromTime && mToTime.before(mFromTime)) {
            mToTime.set(mFromTime.second, mFromTime.minute, mFromTime.hour, mFromTime.monthDay, mFromTime.month, mFromTime.year);
            setDate(mEndDate, mFromTime);
            setTime(mEndTime, mFromTime);
        }
    }

    private void setDate(Button button, Time time) {
        // normalize recomputes the millisecond value from the fields, and rolls overflowing fields
        // such as minute 60 into the next hour.
        long datetime = time.normalize(true);
        String ret;
        // Formatting uses the default time zone, so it is swapped temporarily
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(mTimeZone));
            ret = DateUtils.formatDateTime(mContext, datetime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
            // Passing null drops the temporary override so later lookups fall back to the system
            // default zone; the lock keeps other threads synchronized on TimeZone.class from
            // seeing the swap.
            TimeZone.setDefault(null);
        }
        button.setText(ret);
    }

    private void setTime(Button button, Time time) {
        int timeFormat = DateUtils.FORMAT_SHOW_TIME;
        // Follows the device's 24-hour setting on each call; otherwise the 12-hour form is
        // produced.
        if (DateFormat.is24HourFormat(mContext)) {
            timeFormat |= DateUtils.FORMAT_24HOUR;
        }
        long datetime = time.normalize(true);
        String ret;
        synchronized (TimeZone.class) {
            TimeZone.setDefault(TimeZone.getTimeZone(mTimeZone));
            ret = DateUtils.formatDateTime(mContext, datetime, timeFormat);
            TimeZone.setDefault(null);
        }
        button.setText(ret);
    }

    private String getDateTimeString(boolean isStart) {
        // The format takes the date text then the time text. If only one button exists, its text
        // is used alone; if neither exists, the result is empty.
        String propose = mContext.getResources().getString(R.string.format_propose_new_time);
        String dateTime = "";
        if (isStart) {
            if (mStartDate != null && mStartTime != null) {
                dateTime = String.format(propose, mStartDate.getText(), mStartTime.getText());
            } else if (mStartDate != null) {
                dateTime = mStartDate.getText().toString();
            } else if (mStartTime != null) {
                dateTime = mStartTime.getText().toString();
            }
        } else {
            if (mEndDate != null && mEndTime != null) {
                dateTime = String.format(propose, mEndDate.getText(), mEndTime.getText());
            } else if (mEndDate != null) {
                dateTime = mEndDate.getText().toString();
            } else if (mEndTime != null) {
                dateTime = mEndTime.getText().toString();
            }
        }
        return dateTime;
    }

    /**
     * Returns epoch milliseconds as a decimal string; normalize may also adjust out-of-range
     * fields of the stored Time.
     */
    public String getMillisTime(boolean isStart) {
        long datetime;
        if (isStart) {
            datetime = mFromTime.normalize(true);
        } else {
            datetime = mToTime.normalize(true);
        }
        return String.valueOf(datetime);
    }

    private String getTimeZoneString() {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // The pattern yields a GMT offset followed by the zone's long name, using the current
        // default zone.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("ZZZZ, zzzz");
        simpleFormat.setTimeZone(timeZone);
        return simpleFormat.format(new Date());
    }

    public String getStartAndEnd() {
        String propose = mContext.getResources().getString(R.string.format_propose_new_time_total);
        // The total format takes three arguments: the start text, the end text and the zone text.
        return String.format(propose, getDateTimeString(true), getDateTimeString(false), getTimeZoneString());
    }

    /**
     * Applies the same correction as validateAndUpdateEndTime, but returns false when it had to
     * move the end. It returns true when either Time is null or the order is already valid.
     */
    public boolean validStartAndEnd() {
        if (null != mFromTime && null != mToTime && mToTime.before(mFromTime)) {
            mToTime.set(mFromTime.second, mFromTime.minute, mFromTime.hour, mFromTime.monthDay, mFromTime.month, mFromTime.year);
            setDate(mEndDate, mFromTime);
            setTime(mEndTime, mFromTime);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Buttons are identified by tags compared against string resources; a tag matching none of
        // them does nothing.
        String tag = v.getTag().toString();
        if (null == tag || TextUtils.isEmpty(tag)) {
            return;
        }
        if (tag.equals(mContext.getResources().getString(R.string.start_date_tag))) {
            // The isShowing guard keeps a second tap from reopening the dialog. The dialog is
            // loaded with the stored start date before it is shown.
            if (mDatePickerDialog != null && !mDatePickerDialog.isShowing()) {
                mDatePickerDialog.updateDate(mFromTime.year, mFromTime.month, mFromTime.monthDay);
                mIsStartTime = true;
                mDatePickerDialog.show();
            }
        } else if (tag.equals(mContext.getResources().getString(R.string.start_time_tag))) {
            if (mTimePickerDialog != null && !mTimePickerDialog.isShowing()) {
                // The 24-hour mode is re-read on each open, so a setting change after construction
                // takes effect.
                mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
                mTimePicker.setCurrentHour(mFromTime.hour);
                mTimePicker.setCurrentMinute(mFromTime.minute);
                mIsStartTime = true;
                mTimePickerDialog.show();
            }
        } else if (tag.equals(mContext.getResources().getString(R.string.end_date_tag))) {
            if (mDatePickerDialog != null && !mDatePickerDialog.isShowing()) {
                mDatePickerDialog.updateDate(mToTime.year, mToTime.month, mToTime.monthDay);
                mIsStartTime = false;
                mDatePickerDialog.show();
            }
        } else if (tag.equals(mContext.getResources().getString(R.string.end_time_tag))) {
            // Same as the start time branch, but loads and targets the end time.
            if (mTimePickerDialog != null && !mTimePickerDialog.isShowing()) {
                mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
                mTimePicker.setCurrentHour(mToTime.hour);
                mTimePicker.setCurrentMinute(mToTime.minute);
                mIsStartTime = false;
                mTimePickerDialog.show();
            }
        }
    }
}
