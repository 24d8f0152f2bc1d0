/*
 * Extracts timezone data from a parsed calendar component and keeps it for event parsing. The
 * constructor does all the work once: it reads VERSION and TZ, then takes TZID and the STANDARD
 * offset from the first VTIMEZONE child. It falls back to the device timezone when neither was
 * found, and for version 1.0 with a TZ value it replaces the result with UTC, the device zone or
 * the sender's zone. CalendarParserV20 uses getTimezone and isVaildTimezone to choose between
 * plain parsing and the offset-based parsing done here through CalendarDateParser.
 */
package com.huawei.mail.vcalendar;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.calendar.CalendarDateParser;
import com.huawei.emailcommon.calendar.CommonUtils;
import com.huawei.emailcommon.calendar.CustTime;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class CalendarInfo {
    private static final String TIME_ZONE_STANDARD = "STANDARD";

    private static final String TIME_ZONE_OFFSET_TO = "TZOFFSETTO";

    private String mVersion;

    /*
     * support timezone, save ID.
     */
    private String mTimezone = "";

    private String mTz = "";

    private String mTZOffSetTo = "";

    public CalendarInfo(VcsCalParser.Component component) {
        // A null component leaves every field at its default, so mTimezone stays empty and the
        // device-timezone fallback below is skipped.
        if (component == null) {
            return;
        }
        // set version, it can be 1.0 and 2.0
        VcsCalParser.Property versionProp = component.getFirstProperty("VERSION");
        if (versionProp != null) {
            mVersion = versionProp.getValue();
        }
        VcsCalParser.Property tzProp = component.getFirstProperty("TZ");
        if (tzProp != null) {
            mTz = tzProp.getValue();
        }

        List<VcsCalParser.Component> comps = component.getComponents();
        for (VcsCalParser.Component comp : comps) {
            if (comp == null) {
                continue;
            }
            // Only the first VTIMEZONE is read; null entries are skipped.
            if (comp.nameEquals("VTIMEZONE")) {
                setTimezoneFromFiles(comp);
                break;
            }
        }

        // When only an offset was found, mTimezone stays empty and the offset handed out through
        // getOffSet describes the zone.
        if (TextUtils.isEmpty(mTimezone) && TextUtils.isEmpty(mTZOffSetTo)) {
            mTimezone = CommonUtils.getCurrentTimezone();
        }

        // For 1.0 files a non-empty TZ overrides any earlier choice. The UTC label is tested
        // first, so a TZ matching both labels gives UTC; a match with the device label alone gives
        // the device timezone, and any other TZ goes through getSenderTimezone.
        if ("1.0".equals(mVersion) && (!"".equals(mTz))) {
            TimeZone tZone = TimeZone.getTimeZone(CommonUtils.getCurrentTimezone());
            TimeZone utcTimeZone = new SimpleTimeZone(0, "UTC");
            String timezoneParam = CommonUtils.getTimezoneLabel(tZone.getID());
            String timezone = CommonUtils.getTimezoneLabel(utcTimeZone.getID());
            if (timezoneParam.equals(mTz) || timezone.equals(mTz)) {
                if (timezone.equals(mTz)) {
                    mTimezone = "UTC";
                } else {
                    mTimezone = CommonUtils.getCurrentTimezone();
                }
            } else {
                mTimezone = CommonUtils.getSenderTimezone(mTz);
            }
        }
    }

    private void setTimezoneFromFiles(VcsCalParser.Component comp) {
        // A TZID that Java does not list as an available ID is ignored, keeping mTimezone as it
        // was.
        VcsCalParser.Property timezoneProp = comp.getFirstProperty("TZID");
        if (timezoneProp != null) {
            if ("TZID".equals(timezoneProp.getName())) {
                String timeZoneValue = timezoneProp.getValue();
                if (isVaildTimezone(timeZoneValue)) {
                    mTimezone = timeZoneValue;
                }
            }
        }
        List<VcsCalParser.Component> comps = comp.getComponents();
        if (comps == null) {
            return;
        }
        // Only the first STANDARD subcomponent supplies the offset; other subcomponents are not
        // read.
        for (VcsCalParser.Component standardComp : comps) {
            if (TIME_ZONE_STANDARD.equals(standardComp.getName())) {
                getOffsetValue(standardComp, standardComp.getPropertyNames());
                break;
            }
        }
    }

    private void getOffsetValue(VcsCalParser.Component component, Set<String> propNames) {
        Iterator<String> iterator = propNames.iterator();
        while (iterator.hasNext()) {
            // The break ends only this inner loop, so a TZOFFSETTO met under a later property name
            // would overwrite the value.
            final Iterable<VcsCalParser.Property> props = component.getProperties(iterator.next());
            for (VcsCalParser.Property prop : props) {
                if (TIME_ZONE_OFFSET_TO.equals(prop.getName())) {
                    mTZOffSetTo = prop.getValue();
                    break;
                }
            }
        }
    }

    /**
     * Membership test against TimeZone.getAvailableIDs, rebuilt on every call; a null argument is
     * not in that list and returns false after the warning.
     */
    public static boolean isVaildTimezone(String timeZone) {
        final List<String> timeZoneLst = Arrays.asList(TimeZone.getAvailableIDs());
        if (timeZoneLst.contains(timeZone)) {
            return true;
        } else {
            LogUtils.warn("CalendarInfo", " vcs TZID is not support");
            return false;
        }
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getOffSet() {
        return mTZOffSetTo;
    }

    /**
     * Colons are stripped, so a TZ of +08:00 is returned as +0800.
     */
    public String getTz() {
        if (mTz != null) {
            return mTz.replace(":", "");
        }
        return "";
    }

    /**
     * A new CalendarDateParser per call; the caller's time and tz are passed through with the
     * stored offset and colon-free TZ.
     */
    public CustTime parseStartAndEndTime(String time, final CustTime c, String tz) {
        CalendarDateParser parser = new CalendarDateParser();
        return parser.parseStartAndEndTime(time, c, tz, getOffSet(), getTz());
    }
}
