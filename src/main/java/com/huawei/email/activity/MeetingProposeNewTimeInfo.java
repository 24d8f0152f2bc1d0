/*
 * Holds one meeting's identity, original start and end, title, location and organizer, plus an
 * optional proposed new start and end, and packs them into a single PackedString. Times are stored
 * as strings and parsed to longs only when read. Any field still null is left out of the packed
 * output. The proposed times start as null and are filled only through setNewTime, so pack()
 * includes the PROPOSAL_ keys only after a proposal has been set.
 */
package com.huawei.email.activity;

import com.android.emailcommon.mail.PackedString;
import com.huawei.emailcommon.utility.HwUtils;

public final class MeetingProposeNewTimeInfo {
    private String mUid = null;

    private String mTitle = null;

    private String mStartTime = null;

    private String mEndTime = null;

    private String mPosition = null;

    private String mOrganizer = null;

    private String mNewStartTime = null;

    private String mNewEndTime = null;

    public MeetingProposeNewTimeInfo(String uid, String startTime, String endTime, String title, String organizer) {
        mUid = uid;
        mStartTime = startTime;
        mEndTime = endTime;
        mTitle = title;
        mOrganizer = organizer;
        mNewStartTime = null;
        mNewEndTime = null;
    }

    public void setMeetingLocation(String position) {
        mPosition = position;
    }

    /**
     * Reads the stored DTSTART or DTEND string. It yields 0 when that string is null, and
     * otherwise passes 0L to HwUtils.parseLong as the fallback.
     */
    public long getOriginalTime(boolean isStartTime) {
        if (isStartTime) {
            String startTime = mStartTime;
            if (startTime != null) {
                return HwUtils.parseLong(startTime, 0L);
            }
            return 0L;
        }
        String endTime = mEndTime;
        if (endTime != null) {
            return HwUtils.parseLong(endTime, 0L);
        }
        return 0L;
    }

    /**
     * Same as getOriginalTime but for the proposal, so it returns 0 until setNewTime has supplied
     * the matching side.
     */
    public long getNewTime(boolean isStartTime) {
        if (isStartTime) {
            String newStartTime = mNewStartTime;
            if (newStartTime != null) {
                return HwUtils.parseLong(newStartTime, 0L);
            }
            return 0L;
        }
        String newEndTime = mNewEndTime;
        if (newEndTime != null) {
            return HwUtils.parseLong(newEndTime, 0L);
        }
        return 0L;
    }

    /**
     * A null newTime is ignored rather than stored, so an earlier proposal cannot be cleared
     * through this method.
     */
    public void setNewTime(String newTime, boolean isStartTime) {
        if (newTime != null) {
            if (isStartTime) {
                mNewStartTime = newTime;
            } else {
                mNewEndTime = newTime;
            }
        }
    }

    /**
     * Skipping null values means a missing field produces no key at all, rather than a key holding
     * an empty value.
     */
    private void putString(PackedString.Builder builder, String key, String value) {
        if (value != null) {
            builder.put(key, value);
        }
    }

    /**
     * Readers look values up by key, so these key strings must match whatever unpacks the result;
     * the order of the put calls only affects layout.
     */
    public String pack() {
        PackedString.Builder builder = new PackedString.Builder();
        putString(builder, "UID", mUid);
        putString(builder, "TITLE", mTitle);
        putString(builder, "DTSTART", mStartTime);
        putString(builder, "DTEND", mEndTime);
        putString(builder, "LOC", mPosition);
        putString(builder, "ORGMAIL", mOrganizer);
        putString(builder, "PROPOSAL_DTSTART", mNewStartTime);
        putString(builder, "PROPOSAL_DTEND", mNewEndTime);
        return builder.toString();
    }
}
