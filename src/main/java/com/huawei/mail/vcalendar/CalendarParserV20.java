/*
 * Turns one VEVENT component into EventInfo fields. parseEvent gathers the properties of the
 * event's last subcomponent and then the event's own properties. It passes each one to
 * setEventInfo1 for times, status, recurrence and alarms, and to setEventInfo2 for text, duration
 * and calendar type. The mutable mTime is shared: its zone is set from CalendarInfo at
 * construction, each start, end or completion time replaces or reparses it, and its zone ID is
 * copied into the event after every property. AALARM values are gathered and handed to
 * ParseEventReminds after the loop, while TRIGGER durations become minute counts here.
 */
package com.huawei.mail.vcalendar;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.Constants;
import com.huawei.emailcommon.calendar.CommonUtils;
import com.huawei.emailcommon.calendar.CustTime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mime4j.codec.DecoderUtil;

public class CalendarParserV20 implements CalendarParser {
    private static final String TAG = "CalendarParserV20";

    private static final String DESCRIPTION = "DESCRIPTION";

    private static final String SUMMARY = "SUMMARY";

    private static final String DUE = "DUE";

    private static final String EVENTCALENDARTYPE = "EVENTCALENDARTYPE";

    private static final String SOLAR = "SOLAR";

    private static final String EVENTIMAGETYPE = "EVENTIMAGETYPE";

    private static final String DTEND = "DTEND";

    private static final String DTSTART = "DTSTART";

    private static final String COMPLETED = "COMPLETED";

    private static final String RRULE = "RRULE";

    private static final String STATUS = "STATUS";

    private static final String AALARM = "AALARM";

    private static final String TRIGGER = "TRIGGER";

    private CalendarInfo mInfo;

    /**
     * Reused across properties and across parseEvent calls on the same instance, so the zone it
     * ends with carries into later calls.
     */
    private CustTime mTime = new CustTime();

    public CalendarParserV20(CalendarInfo md) {
        mInfo = md;
        // A zone Java does not list leaves CustTime in its default zone.
        if (CalendarInfo.isVaildTimezone(mInfo.getTimezone())) {
            mTime.setTimeZone(mInfo.getTimezone());
        }
    }

    /**
     * parse ics or vcs event
     * 
     * @param baseComponent File event to be parsed
     * @param info Analytic data storage
     * @param calendarInfo File information
     * @return true if the parsing is successful otherwise return false.
     */
    @Override
    public boolean parseEvent(VcsCalParser.Component baseComponent, EventInfo info, CalendarInfo calendarInfo) {
        // Rejected input returns false before reset, leaving info untouched.
        if ((baseComponent == null) || (info == null) || (calendarInfo == null)) {
            return false;
        }
        if (!"VEVENT".equals(baseComponent.getName())) {
            return false;
        }

        info.reset();

        Set<String> propNames = null;
        List<VcsCalParser.Property> props = new ArrayList<VcsCalParser.Property>();
        // Alarm properties go first, so they are handled before the event's own properties.
        addAlarmProperty(baseComponent, props);

        propNames = baseComponent.getPropertyNames();
        for (final String propName : propNames) {
            final Iterable<VcsCalParser.Property> propss = baseComponent.getProperties(propName);
            for (VcsCalParser.Property prop : propss) {
                props.add(prop);
            }
        }
        String value = null;
        String name = null;
        ArrayList<String> reminderList = new ArrayList<String>();

        String charset = null;
        String encoding = null;

        for (final VcsCalParser.Property prop : props) {
            name = prop.getName();
            value = prop.getValue();
            // LOCATION is read from the component rather than from prop, so it is set on every
            // pass of the loop, whichever property is current.
            VcsCalParser.Property property1 = baseComponent.getFirstProperty("LOCATION");
            if (property1 != null) {
                info.setEventLocation(getPropertyText(property1));
            }
            // encoding and charset are refreshed only here and read in setEventInfo2 only for
            // DESCRIPTION and SUMMARY, so each text property uses its own parameters.
            if (DESCRIPTION.equals(name) || SUMMARY.equals(name)) {
                encoding = getEncoding(prop.getParameters("ENCODING"));
                charset = getCharSet(prop.getParameters("CHARSET"));
            }

            setEventInfo1(info, calendarInfo, reminderList, name, value);

            setEventInfo2(info, name, value, encoding, charset);

            // Written on every pass, so the stored zone is that of mTime after the last property.
            info.setTz(mTime.getTimeZone().getID());
        }

        // TRIGGER reminders were already set inline; only the collected AALARM values are applied
        // here.
        ParseEventReminds.parseEventReminds(reminderList, info);
        return true;
    }

    /**
     * The first CHARSET parameter wins; without one, the SoftBank operator build defaults to
     * SHIFT_JIS and all others to UTF_8.
     */
    private String getCharSet(List<VcsCalParser.Parameter> params) {
        String charSet = "UTF_8";
        if (params != null && params.size() > 0) {
            charSet = params.get(0).value;
            return charSet;
        }
        if (Constants.IS_OPERATOR_SOFTBANK) {
            charSet = "SHIFT_JIS";
        } else {
            charSet = "UTF_8";
        }
        return charSet;
    }

    /**
     * Used for LOCATION. With no parameters the encoding is empty and the charset UTF_8, so
     * decodeParameterValue takes its plain-text branch, turning a literal backslash-n into a
     * newline and unfolding continuation lines.
     */
    private String getPropertyText(VcsCalParser.Property prop) {
        String encoding = getParameterValue(prop.getParameters("ENCODING"), "");
        String charset = getParameterValue(prop.getParameters("CHARSET"), "UTF_8");
        return decodeParameterValue(prop.getValue(), encoding, charset);
    }

    private String getParameterValue(List<VcsCalParser.Parameter> params, String defaultValue) {
        if (params != null && params.size() > 0) {
            return params.get(0).value;
        }
        return defaultValue;
    }

    /**
     * DUE is stored as given. For DESCRIPTION and SUMMARY, any exception is logged and leaves that
     * field unset. EVENTCALENDARTYPE maps the exact, case-sensitive SOLAR to 0 and any other value
     * to 1.
     */
    private void setEventInfo2(EventInfo info, String name, String value, String encoding, String charset) {
        if (DUE.equals(name)) {
            info.setDuration(value);
        } else if (DESCRIPTION.equals(name)) {
            try {
                String stringValue = null;
                // With an encoding named, the value is decoded directly; with an empty one it
                // first goes through convertStringCharset from ISO-8859-1 to charset.
                if (!TextUtils.isEmpty(encoding)) {
                    stringValue = decodeParameterValue(value, encoding, charset);
                } else {
                    String convertString = CommonUtils.convertStringCharset(value, "ISO-8859-1", charset);
                    stringValue = decodeParameterValue(convertString, encoding, charset);
                }
                info.setDescription(stringValue);
            } catch (final IllegalArgumentException e) {
                LogUtils.error(TAG, "Error decoding desc!! IllegalArgumentException.");
            } catch (final Exception e) {
                LogUtils.error(TAG, "Error decoding desc!!");
            }
        } else if (SUMMARY.equals(name)) {

            try {
                String stringValue = null;
                if (!TextUtils.isEmpty(encoding)) {
                    stringValue = decodeParameterValue(value, encoding, charset);
                } else {
                    String convertString = CommonUtils.convertStringCharset(value, "ISO-8859-1", charset);
                    stringValue = decodeParameterValue(convertString, encoding, charset);
                }
                info.setTitle(stringValue);
            } catch (final IllegalArgumentException e) {
                LogUtils.error(TAG, "Error decoding desc!! IllegalArgumentException.");
            } catch (final Exception e) {
                LogUtils.error(TAG, "Error decoding title!!");
            }
        } else if (EVENTCALENDARTYPE.equals(name)) {
            if(SOLAR.equals(value)){
                info.setEventCalendarType(0);
            } else {
                info.setEventCalendarType(1);
            }
        } else if (EVENTIMAGETYPE.equals(name)) {
            info.setEventImageType(value);
        } else {
            LogUtils.debug(TAG, "no need else case");
        }
    }

    /**
     * DTSTART and DTEND go through parseTime, which also sets the all-day flag; COMPLETED is
     * parsed straight into mTime in its current zone. STATUS maps case-insensitively to 0, 1 or 2
     * and leaves other values unset. Each TRIGGER replaces the reminder list with a single minute
     * count, so the last one wins.
     */
    private void setEventInfo1(EventInfo info, CalendarInfo calendarInfo, ArrayList<String> reminderList, String name,
            String value) {
        if (DTEND.equals(name)) {
            // mTime becomes whatever parseTime returns, which may be a CustTime built by
            // CalendarDateParser.
            mTime = parseTime(calendarInfo, value, info);
            info.setDtend(mTime.toMillis(false));
        } else if (DTSTART.equals(name)) {
            mTime = parseTime(calendarInfo, value, info);
            info.setDtstart(mTime.toMillis(false));
        } else if (COMPLETED.equals(name)) {
            mTime.parse(value);
            info.setLastDate(mTime.toMillis(false));
        } else if (RRULE.equals(name)) {
            info.setRrule(value);
        } else if (STATUS.equals(name)) {
            if ("TENTATIVE".equalsIgnoreCase(value)) {
                info.setStatus("0");
            } else if ("CONFIRMED".equalsIgnoreCase(value)) {
                info.setStatus("1");
            } else if ("CANCELLED".equalsIgnoreCase(value) || "DECLINED".equalsIgnoreCase(value)) {
                info.setStatus("2");
            } else {
                LogUtils.debug(TAG, "no need else case");
            }
        } else if (AALARM.equals(name)) {
            reminderList.add(value);
        } else if (TRIGGER.equals(name)) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(parseAlarmTime(value));
            info.setReminderList(list);
            info.setHasAlarm("1");
        } else {
            LogUtils.debug(TAG, "no need else case");
        }
    }

    private CustTime parseTime(CalendarInfo calendarInfo, String valueS, EventInfo info) {
        boolean isAllDay = isAllDayEvent(valueS);
        info.setAlldayEvent(isAllDay);
        // Validity is checked on the constructor's mInfo, but the fallback parses through the
        // calendarInfo argument; info.getTz() there is the zone recorded after the previous
        // property.
        if (CalendarInfo.isVaildTimezone(mInfo.getTimezone())) {
            mTime.parse(valueS);
            mTime.setMillsecond(0);
        } else {
            mTime = calendarInfo.parseStartAndEndTime(valueS, mTime, info.getTz());
        }
        return mTime;
    }

    /**
     * True only when the whole value is exactly eight digits, a date with no time part; a value
     * with a T time part or a trailing Z does not match.
     */
    private boolean isAllDayEvent(String eventTime) {
        String regular = "\\d{8}";
        Pattern pattern = Pattern.compile(regular);
        Matcher m = pattern.matcher(eventTime);
        return m.matches();
    }

    /**
     * Defaults to UTF_8, not empty. With no ENCODING and no CHARSET on a non-SoftBank build, both
     * are UTF_8, so setEventInfo2 takes the direct branch and decodeParameterValue returns the
     * text unchanged because charset equals encoding.
     */
    private String getEncoding(List<VcsCalParser.Parameter> params) {
        String encoding = "UTF_8";
        if (params != null && params.size() > 0) {
            encoding = params.get(0).value;
        }
        return encoding;
    }

    /**
     * The loop leaves alarmCom at the last subcomponent, so only that one's properties are added,
     * whatever its name; with no subcomponents nothing is added.
     */
    private void addAlarmProperty(VcsCalParser.Component baseComponent, List<VcsCalParser.Property> props) {
        List<VcsCalParser.Component> alarms = baseComponent.getComponents();
        if (alarms == null) {
            return;
        }
        Set<String> alarmsProp = null;
        VcsCalParser.Component alarmCom = null;
        for (int i = alarms.size(), j = 0; j < i; j++) {
            alarmCom = alarms.get(j);
            alarmsProp = alarmCom.getPropertyNames();
        }
        if (alarmsProp == null || alarmCom == null) {
            return;
        }

        for (final String propName : alarmsProp) {
            final Iterable<VcsCalParser.Property> propss = alarmCom.getProperties(propName);
            for (VcsCalParser.Property prop : propss) {
                props.add(prop);
            }
        }
    }

    private String decodeParameterValue(String value, String encoding, String charset) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Nothing is decoded when charset is empty or equals encoding ignoring case.
        if (!TextUtils.isEmpty(charset) && !charset.equalsIgnoreCase(encoding)) {
            try {
                if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding)) {
                    // Line breaks and tabs from folding are removed and doubled equals signs
                    // collapsed before the bytes are decoded and read in charset.
                    String source = value.replaceAll("\n", "");
                    source = source.replaceAll("\t", "");
                    String destination = source.replace("==", "=");
                    value = new String(DecoderUtil.decodeQuotedPrintable(destination), charset);

                } else if ("BASE64".equalsIgnoreCase(encoding)) {

                    value = new String(DecoderUtil.decodeBase64(value), charset);
                } else {
                    // Plain text: a literal backslash-n becomes a newline, then CRLF followed by a
                    // space or tab is removed to unfold lines.
                    value = value.replace("\\n", "\n");
                    value = value.replaceAll("\r\n ", "");
                    value = value.replaceAll("\r\n\t", "");
                }
            } catch (final UnsupportedEncodingException e) {
                LogUtils.error(TAG, "unsupported encoding " + encoding + " target " + charset);
            }
        }
        return value;
    }

    /**
     * Returns minutes summed over each number and the unit after it: M is 1, H is 60, D is 1440,
     * W is 10080. For example "-PT15M" gives "15", "-PT1H30M" gives "90" and "-P1D" gives "1440".
     * A last character of P gives DEFAULT_DAY_REMINDER, and a last character other than M, H, D
     * or W gives DEFAULT_REMINDER.
     */
    private String parseAlarmTime(String alarmStrH) {
        if (alarmStrH == null || alarmStrH.length() <= 0) {
            return Constants.DEFAULT_REMINDER;
        }
        char[] alarmToCharArrays = alarmStrH.toCharArray();
        // Index of the last character, which decides the unit check below.
        int alarmLength = alarmToCharArrays.length - 1;
        StringBuilder builder = new StringBuilder(4);

        if ("P".equals(String.valueOf(alarmToCharArrays[alarmLength]))) {
            return Constants.DEFAULT_DAY_REMINDER;
        } else if (unitMinutes(alarmToCharArrays[alarmLength]) == 0) {
            return Constants.DEFAULT_REMINDER;
        }

        // Each run of digits is multiplied by the unit letter after it and the results are summed.
        // No digits, or too many for an int, gives DEFAULT_REMINDER.
        int total = 0;
        boolean hasDigits = false;
        for (int i = 0; i <= alarmLength; i++) {
            char c = alarmToCharArrays[i];
            if (c >= '0' && c <= '9') {
                builder.append(c);
                continue;
            }
            if (builder.length() > 0) {
                try {
                    // Worked example: -P1DT2H buffers 1 and adds 1×1440 at D, skips T, then
                    // buffers 2 and adds 2×60 at H, giving 1560. The sign, P and T arrive with an
                    // empty buffer and are skipped, so +PT15M also gives 15.
                    total += Integer.parseInt(builder.toString()) * unitMinutes(c);
                    hasDigits = true;
                } catch (NumberFormatException e) {
                    LogUtils.error(TAG, "parseAlarmTime has NumberFormatException !");
                    return Constants.DEFAULT_REMINDER;
                }
                builder.setLength(0);
            }
        }
        return hasDigits ? String.valueOf(total) : Constants.DEFAULT_REMINDER;
    }

    /**
     * Zero marks a character that is not a unit: it rejects such a last character above, and a
     * digit run ending at one adds nothing.
     */
    private int unitMinutes(char unit) {
        switch (unit) {
            case 'W':
                return 7 * 24 * 60;
            case 'D':
                return 24 * 60;
            case 'H':
                return 60;
            case 'M':
                return 1;
            default:
                return 0;
        }
    }
}
