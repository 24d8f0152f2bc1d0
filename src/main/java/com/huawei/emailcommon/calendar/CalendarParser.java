/*
 * Reads an iCalendar or vCalendar file from a content URI and packs its first VEVENT into a
 * PackedString for a meeting card. The raw text goes through VCalParser; then the calendar-level
 * VERSION and TZ properties and the first VTIMEZONE set the instance's timezone fields, which
 * formatCalendarTime reads later, so they must be set before any event property is added. Start
 * and end times are converted through CalendarDateParser and CustTime into meeting date strings,
 * while organizer, attendees, UID, summary and location are copied with their transfer encodings
 * undone. Read errors and FormatException yield an empty string.
 */
package com.huawei.emailcommon.calendar;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.utility.Utility;
import com.huawei.emailcommon.calendar.VCalParser.Component;
import com.huawei.emailcommon.calendar.VCalParser.FormatException;
import com.huawei.emailcommon.calendar.VCalParser.Parameter;
import com.huawei.emailcommon.calendar.VCalParser.Property;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.DecoderUtil;

public class CalendarParser {
    /**
     * Java timezone ID given to each CustTime; it ends up as a valid VTIMEZONE TZID, the device
     * zone, UTC or the zone CommonUtils derives from a vCalendar TZ.
     */
    private String mTimezone = "";

    /**
     * Raw TZ property of a vCalendar, such as +08:00; getTz strips its colons before use.
     */
    private String mTz = "";

    /**
     * TZOFFSETTO of the first STANDARD block, appended to local times by CalendarDateParser.
     */
    private String mTZOffSetTo = "";

    private String mVersion;

    /**
     * Returns an empty string for null arguments, for an unreadable stream, or for malformed
     * calendar text.
     */
    public String parse(Context context, Uri uri) {
        if (context == null || uri == null) {
            LogUtils.warn("CalendarParser", "context or uri is null");
            return "";
        }
        try {
            String data = read(context, uri);
            return parse(data);
        } catch (IOException e) {
            LogUtils.error("CalendarParser", "read failed");
        } catch (FormatException ex) {
            LogUtils.error("CalendarParser", "calendar parse error");
        }
        return "";
    }

    /**
     * Reads the whole stream in 1024-byte chunks, and toString decodes the bytes with the platform
     * default charset. A denied permission or a null stream gives an empty string, which
     * parse(String) then rejects.
     */
    private String read(Context context, Uri uri) throws IOException {
        InputStream in = null;
        ByteArrayOutputStream baos = null;
        String data = "";
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    baos.write(buffer, 0, read);
                }
                data = baos.toString();
            } else {
                LogUtils.warn("CalendarParser", "cannot read the file");
            }
        } catch (SecurityException ex) {
            LogUtils.error("CalendarParser", "Permission Denial");
        } finally {
            // closeQuietly accepts null, so this also works when openInputStream threw or returned
            // null.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(baos);
        }
        return data;
    }

    private String parse(String data) throws FormatException {
        if (TextUtils.isEmpty(data)) {
            LogUtils.warn("CalendarParser", "data is empty");
            return "";
        }

        Component calComponent = VCalParser.parseCalendar(data);

        List<Component> components = calComponent.getComponents();
        // A calendar with no subcomponents has no event to show.
        if (components == null || components.isEmpty()) {
            LogUtils.warn("CalendarParser", "cannot parse the calendar");
            return "";
        }
        // Must run before addEventProperties, because formatCalendarTime reads the timezone fields
        // set here.
        parseCalendarInfoAndTimezone(calComponent);
        PackedString.Builder builder = new PackedString.Builder();
        // This VERSION is a fixed key of the packed result, separate from the calendar's own
        // VERSION read into mVersion.
        builder.put("VERSION", "1");
        // Only the first VEVENT is packed; any later events are ignored.
        for (Component comp : components) {
            if ("VEVENT".equals(comp.getName())) {
                addEventProperties(comp, builder);
                break;
            }
        }
        return builder.toString();
    }

    /*
     * parse the calendar info and time zone.
     */
    private void parseCalendarInfoAndTimezone(Component calComponent) {
        if (calComponent == null) {
            return;
        }

        Optional<Property> versionProp = calComponent.getFirstProperty("VERSION");
        if (versionProp.isPresent()) {
            mVersion = versionProp.get().getValue();
        }

        Optional<Property> tzProp = calComponent.getFirstProperty("TZ");
        if (tzProp.isPresent()) {
            mTz = tzProp.get().getValue();
        }

        List<Component> components = calComponent.getComponents();
        Component stdComponent = null;
        // Only the first VTIMEZONE is read.
        for (Component component : components) {
            if (component != null && component.nameEquals("VTIMEZONE")) {
                stdComponent = component;
                setTimezoneFromFiles(stdComponent);
                break;
            }
        }
        // Falls back to the device zone only when neither a valid TZID nor a TZOFFSETTO was found.
        if (TextUtils.isEmpty(mTimezone) && TextUtils.isEmpty(mTZOffSetTo)) {
            mTimezone = CommonUtils.getCurrentTimezone();
        }

        // For vCalendar 1.0 with a TZ property, this overrides any zone chosen above: a TZ equal
        // to the UTC label gives UTC, one equal to the device zone's label gives the device zone,
        // and any other value is mapped by CommonUtils.getSenderTimezone.
        if ("1.0".equals(mVersion) && !"".equals(mTz)) {
            TimeZone currentTimezone = TimeZone.getTimeZone(CommonUtils.getCurrentTimezone());
            SimpleTimeZone tzUTC = new SimpleTimeZone(0, "UTC");
            String currentTimeZoneLabel = CommonUtils.getTimezoneLabel(currentTimezone.getID());
            String tzUTCLabel = CommonUtils.getTimezoneLabel(tzUTC.getID());

            if (currentTimeZoneLabel.equals(mTz) || tzUTCLabel.equals(mTz)) {
                if (tzUTCLabel.equals(mTz)) {
                    mTimezone = "UTC";
                } else {
                    mTimezone = CommonUtils.getCurrentTimezone();
                }
            } else {
                mTimezone = CommonUtils.getSenderTimezone(mTz);
            }
        }
    }

    /**
     * set the time zone according the property.
     *
     * @param stdComponent standard component
     */
    private void setTimezoneFromFiles(Component stdComponent) {
        Optional<Property> option = stdComponent.getFirstProperty("TZID");
        Property prop = null;
        if (option.isPresent()) {
            prop = option.get();
        }
        if (prop != null && "TZID".equals(prop.getName())) {
            String timeParsed = prop.getValue();
            // An ID unknown to TimeZone is dropped, leaving mTimezone as it was.
            if (isVaildTimezone(timeParsed)) {
                mTimezone = timeParsed;
            }
        }
        List<Component> components = stdComponent.getComponents();
        if (components == null) {
            return;
        }
        Component standardComponent = null;
        for (Component component : components) {
            // Only the first STANDARD subcomponent supplies the offset; DAYLIGHT blocks are not
            // read.
            if ("STANDARD".equals(component.getName())) {
                standardComponent = component;
                getOffsetValue(standardComponent, standardComponent.getPropertyNames());
                break;
            }
        }
    }

    private void getOffsetValue(Component standardComponent, Set<String> propertyNames) {
        List<Property> properties = null;
        Property property;
        Iterator<String> it = propertyNames.iterator();
        // The break ends only the inner scan of one property list; the outer loop still visits
        // every remaining name.
        while (it.hasNext()) {
            properties = standardComponent.getProperties(it.next());
            Iterator<Property> iter = properties.iterator();
            while (iter.hasNext()) {
                property = iter.next();
                if ("TZOFFSETTO".equals(property.getName())) {
                    String tzOffVal = property.getValue();
                    mTZOffSetTo = tzOffVal;
                    break;
                }
            }
        }
    }

    private static boolean isVaildTimezone(String timezone) {
        // Linear search over every ID TimeZone knows; List.contains uses equals, so the match is
        // exact and case-sensitive.
        List<String> availableIDs = Arrays.asList(TimeZone.getAvailableIDs());
        if (availableIDs.contains(timezone)) {
            return true;
        } else {
            LogUtils.warn("CalendarParser", " vcs TZID is not support");
            return false;
        }
    }

    private String getTimezone() {
        return mTimezone;
    }

    private String getOffSet() {
        return mTZOffSetTo;
    }

    private String getTz() {
        if (mTz != null) {
            // Removes colons, so +08:00 becomes +0800, the form the Z letter of SimpleDateFormat
            // accepts.
            return mTz.replace(":", "");
        } else {
            return "";
        }
    }

    private void addEventProperties(Component event, PackedString.Builder builder) {
        addMeetingTime(event, builder);
        addMeetingAddresses(event, builder);

        // UID is copied raw, while SUMMARY and LOCATION go through getPropertyText to undo their
        // encoding.
        Optional<Property> property = event.getFirstProperty("UID");
        if (property.isPresent()) {
            builder.put("UID", property.get().getValue());
        }

        property = event.getFirstProperty("SUMMARY");
        if (property.isPresent()) {
            builder.put("TITLE", getPropertyText(property.get()));
        }

        property = event.getFirstProperty("LOCATION");
        if (property.isPresent()) {
            builder.put("LOC", getPropertyText(property.get()));
        }
    }

    private void addMeetingTime(Component event, PackedString.Builder builder) {
        Optional<Property> startTimeProp = event.getFirstProperty("DTSTART");
        if (startTimeProp.isPresent()) {
            String startTime = startTimeProp.get().getValue();
            builder.put("DTSTART", formatCalendarTime(startTime));

            // if the data format is YYYYMMDD, it is an all day event
            int strLength = 8;
            // A date-only value has 8 characters, while a date-time has 15, or 16 with the
            // trailing Z, so a length of at most 8 marks the event as all-day.
            if (startTime.length() <= strLength) {
                builder.put("ALLDAY", "1");
            }
        }

        Optional<Property> endTimeProp = event.getFirstProperty("DTEND");
        if (endTimeProp.isPresent()) {
            builder.put("DTEND",
                    formatCalendarTime(endTimeProp.get().getValue()));
        }
    }

    private String formatCalendarTime(String dateTime) {
        CustTime time = new CustTime(getTimezone());
        CalendarDateParser parser = new CalendarDateParser();
        // The same CustTime is filled in place, so the return value is not needed; getTz() serves
        // as both the zone string and the label.
        parser.parseStartAndEndTime(dateTime, time, getTz(), getOffSet(), getTz());
        // toMillis is read after parsing, so a value that fails to parse leaves the time as the
        // CustTime was constructed.
        return Utility.formatMillisToMeetingDate(time.toMillis(false));
    }

    private void addMeetingAddresses(Component event, PackedString.Builder builder) {
        Optional<Property> organizerProp = event.getFirstProperty("ORGANIZER");
        if (organizerProp.isPresent()) {
            builder.put("ORGMAIL", getAddress(organizerProp.get()).toString());
        }

        List<Property> attendeeProps = event.getProperties("ATTENDEE");
        if (attendeeProps != null && attendeeProps.size() > 0) {
            // Attendee order is kept, and Address.toString packs the array as one value.
            Address[] attendeeAddresses = new Address[attendeeProps.size()];
            for (int i = 0; i < attendeeAddresses.length; i++) {
                Property attendeeProp = attendeeProps.get(i);
                attendeeAddresses[i] = getAddress(attendeeProp);
            }
            builder.put("ATTENDEE", Address.toString(attendeeAddresses));
        }
    }

    private Address getAddress(Property prop) {
        String CN = null;
        List<Parameter> list = prop.getParameters("CN");
        if (list != null && !list.isEmpty()) {
            Parameter subProp = list.get(0);
            CN = subProp.value;
        }
        String add = prop.getValue();
        // Lowercasing before the replace means a MAILTO: prefix in any case is also stripped; the
        // CN display name keeps its case.
        add = add.toLowerCase(Locale.ENGLISH).replace("mailto:", "").trim();
        return new Address(add, CN);
    }

    private String getPropertyText(Property prop) {
        // Without ENCODING the value is handled as plain text; without CHARSET, UTF-8 is assumed.
        String encoding =
                getParameterValue(prop.getParameters("ENCODING"), "");
        String charset = getParameterValue(prop.getParameters("CHARSET"),
                "UTF-8");

        return decodeParameterValue(prop.getValue(), encoding, charset);
    }

    private String getParameterValue(List<Parameter> params, String defValue) {
        if (params != null && params.size() > 0) {
            Parameter param = params.get(0);
            return param.value;
        }
        return defValue;
    }

    private String decodeParameterValue(String rawValue, String encoding, String charset) {
        if (TextUtils.isEmpty(rawValue)) {
            return "";
        }
        String realValue = rawValue;
        // Decoding is skipped when charset is empty or equals the encoding name.
        if (!TextUtils.isEmpty(charset) && !charset.equalsIgnoreCase(encoding)) {
            try {
                if ("QUOTED-PRINTABLE".equalsIgnoreCase(encoding)) {
                    // Quoted-printable and Base64 text is decoded to bytes and then read in the
                    // declared charset.
                    realValue = new String(
                            DecoderUtil.decodeQuotedPrintable(realValue), charset);
                } else if ("BASE64".equalsIgnoreCase(encoding)) {
                    realValue = new String(DecoderUtil.decodeBase64(realValue), charset);
                } else {
                    // Plain text gets escaped \n sequences turned into newlines, and folded lines,
                    // a CRLF followed by a space or tab, joined back together.
                    realValue = realValue.replace("\\n", "\n")
                            .replaceAll("\r\n ", "")
                            .replaceAll("\r\n\t", "");
                }
            } catch (UnsupportedEncodingException ex) {
                // An unknown charset leaves realValue as it was before the failing decode.
                LogUtils.error("CalendarParser", "unsupported encoding " + encoding
                        + " target " + charset);
            }
        }

        return realValue;
    }
}
