package com.huawei.mail.vcalendar;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.calendar.CommonUtils;

import java.util.List;

/**
 * Fields of one parsed calendar event. putInfoToValues copies them into CalendarContract.Events
 * columns.
 */
public class EventInfo {
    private String description;

    private long dtend;

    private long dtstart;

    private String duration;

    private String hasAlarm;

    private long lastDate;

    private String rrule;

    private String status;

    private String title;

    private String eventLocation;

    // Time zone
    private String tz;

    private List<String> reminderList;

    private boolean isAllday;

    private int visibilty;

    // time picture type
    private String eventImageType;

    /**
     * 0 is both the initial value and the value reset() restores.
     */
    private int eventCalendarType = 0;

    /**
     * reset method
     */
    public void reset() {
        description = null;
        dtend = -1;
        dtstart = -1;
        duration = null;
        hasAlarm = null;
        lastDate = -1;
        rrule = null;
        status = null;
        title = null;
        eventLocation = null;
        tz = null;
        visibilty = -1;
        isAllday = false;
        eventImageType = null;
        eventCalendarType = 0;
    }

    /**
     * eventCalendarType getter method
     * @return eventCalendarType
     */
    public int getEventCalendarType() {
        return eventCalendarType;
    }

    /**
     * description getter method
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * dtend getter method
     * @return the date
     */
    public long getEventDtend() {
        return dtend;
    }

    /**
     * dtstart getter method
     * @return dtstart
     */
    public long getEventDtstart() {
        return dtstart;
    }

    /**
     * duration getter method
     * @return duration
     */
    public String getDuration() {
        return duration;
    }

    /**
     * hasAlarm getter method
     * @return hasAlarm
     */
    public String getHasAlarm() {
        return hasAlarm;
    }

    /**
     * lastDate getter method
     * @return lastDate
     */
    public long getLastDate() {
        return lastDate;
    }

    /**
     * rrule getter method
     * @return rrule
     */
    public String getRrule() {
        return rrule;
    }

    /**
     * status getter method
     * @return status
     */
    public String getStatus() {
        return status;
    }

    /**
     * title getter method
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * eventLocation getter method
     * @return eventLocation
     */
    public String getEventLocation() {
        return eventLocation;
    }

    /**
     * reminderList getter method
     * @return reminderList
     */
    public List<String> getReminderList() {
        return reminderList;
    }

    /**
     * tz getter method
     * @return tz
     */
    public String getTz() {
        return tz;
    }

    /**
     * isAllday getter method
     * @return isAllday
     */
    public boolean isAlldayEvent() {
        return isAllday;
    }

    /**
     * eventImageType getter method
     * @return eventImageType
     */
    public String getEventImageType() {
        return eventImageType;
    }

    /**
     * description setter method
     * @param description description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * dtend setter method
     * @param dtend dtend
     */
    public void setDtend(long dtend) {
        this.dtend = dtend;
    }

    /**
     * dtstart setter method
     * @param dtstart dtstart
     */
    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    /**
     * duration setter method
     * @param duration duration
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * hasAlarm setter method
     * @param hasAlarm hasAlarm
     */
    public void setHasAlarm(String hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    /**
     * lastDate setter method
     * @param lastDate lastDate
     */
    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    /**
     * rrule setter method
     * @param rrule rrule
     */
    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    /**
     * status setter method
     * @param status status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * title setter method
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * eventLocation setter method
     * @param eventLocation eventLocation
     */
    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    /**
     * reminderList setter method
     * @param reminderList reminderList
     */
    public void setReminderList(List<String> reminderList) {
        this.reminderList = reminderList;
    }

    /**
     * tz setter method
     * @param tz tz
     */
    public void setTz(String tz) {
        this.tz = tz;
    }

    /**
     * isAllday setter method
     * @param isAllday isAllday
     */
    public void setAlldayEvent(boolean isAllday) {
        this.isAllday = isAllday;
    }

    /**
     * eventImageType setter method
     * @param eventImageType eventImageType
     */
    public void setEventImageType(String eventImageType) {
        this.eventImageType = eventImageType;
    }

    /**
     * eventCalendarType setter method
     * @param eventCalendarType eventCalendarType
     */
    public void setEventCalendarType(int eventCalendarType) {
        this.eventCalendarType = eventCalendarType;
    }

    /**
     * check whether rrule is empty
     * @return TextUtils.isEmpty(rrule)
     */
    public boolean isEmptyRrule() {
        return TextUtils.isEmpty(rrule);
    }

    /**
     * check if equals alarm
     * @param alarm alarm
     * @return boolean
     */
    public boolean isEqualsAlarm(String alarm) {
        if (alarm == null) {
            LogUtils.error("EventInfo", "isEqualsAlarm invalid params");
            return false;
        }
        return alarm.equals(hasAlarm);
    }

    /**
     * tz and isAllday are not included in this text.
     */
    @Override
    public String toString() {
        return "EventInfo [description=" + description + ", dtend=" + dtend + ", dtstart=" + dtstart + ", duration=" + duration
                + ", hasAlarm=" + hasAlarm + ", lastDate=" + lastDate + ", rrule=" + rrule + ", status=" + status + ", title=" + title
                + ", eventLocation=" + eventLocation + ", visibilty = " + visibilty + ", reminderList=" + reminderList + ", eventImageType=" + eventImageType
                + ", eventCalendarType=" + eventCalendarType + "]";
    }

    /**
     * put info to values
     * @param values values
     */
    public void putInfoToValues(ContentValues values) {
        if (values == null) {
            LogUtils.error("EventInfo", "putInfoToValues invalid params");
            return;
        }
        values.put(Events.DTSTART, getEventDtstart());
        if (isAlldayEvent()) {
            values.put(Events.ALL_DAY, 1);
        } else {
            values.put(Events.ALL_DAY, 0);
        }
        if (!isEmptyRrule()) {
            if (getDuration() == null) {
                // The derived duration is stored back into this object, so later calls reuse it
                // and do not recompute it from dtend.
                setDuration(CommonUtils.getDuration(getEventDtstart(), getEventDtend()));
            }
            values.put(Events.DURATION, getDuration());
            values.put(Events.DTEND, 0);
            values.put(Events.LAST_DATE, "");
        } else {
            values.put(Events.DTEND, getEventDtend());
            values.put(Events.DURATION, "");
            values.put(Events.LAST_DATE, getLastDate());
        }
        values.put(Events.EVENT_LOCATION, getEventLocation());
        values.put(Events.TITLE, getTitle());
        values.put(Events.STATUS, getStatus());
        // The description is limited to 5000 by CommonUtils.substring. When that returns null, the
        // description column is not put at all.
        String description = CommonUtils.substring(getDescription(), 5000);
        if (description != null) {
            values.put(Events.DESCRIPTION, description);
        }
        values.put(Events.RRULE, getRrule());
        values.put(Events.EVENT_TIMEZONE, getTz());
        values.put(Events.HAS_ALARM, getHasAlarm());
        // These two keys are raw column names outside CalendarContract.Events.
        values.put("event_calendar_type", getEventCalendarType());
        values.put("event_image_type", getEventImageType());
    }
}
