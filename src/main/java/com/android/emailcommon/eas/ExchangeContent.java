/*
 * Holds a set of out-of-office settings: an overall state and start and end time strings, plus an
 * enabled flag, a reply message and a body type for each of three audiences (internal, external
 * and external-unknown). The values travel in two forms. As a Parcel, writeToParcel writes them
 * and CREATOR rebuilds them through the private parcel constructor and readFromParcel. As a
 * Bundle, storeOofSettingsToBundle builds one and restoreBundleToOofSettings reads it back using
 * the KEY_ constants. equalsForUi compares every field, and transToSettingsValue maps a boolean to
 * the 1 or 0 int the flag fields can take. The two parcel methods must keep the same field order,
 * and the two bundle methods must use the same key for each field.
 */
package com.android.emailcommon.eas;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

/**
* ExchangeContent
* holds Exchange related content data.
*/
public abstract class ExchangeContent {
    /**
     * Out-of-office settings, with bundle and parcel conversion helpers.
     */
    public static final class OofSettings implements Parcelable{
        
        /**
         * Bundle keys, one per field. A value stored under one key and read under another comes
         * back as the Bundle default (0 or null), not as an error.
         */
        public static final String KEY_INTERNALENABLED = "InternalEnabled";
        public static final String KEY_INTERNALREPLYMESSAGE = "InternalReplyMessage";
        public static final String KEY_INTERNALBODYTYPE = "InternalBodyType";
        
        public static final String KEY_EXTERNALUNKNOWNENABLED = "ExternalUnknownEnabled";
        public static final String KEY_EXTERNALUNKNOWNREPLYMESSASGE = "ExternalUnknownReplyMessage";
        public static final String KEY_EXTERNALUNKNOWNBODYTYPE = "ExternalUnknownBodyType";
        
        public static final String KEY_EXTERNALENABLED = "ExternalEnabled";
        public static final String KEY_EXTERNALREPLYMESSAGE = "ExternalReplyMessage";
        public static final String KEY_EXTERNALBODYTYPE = "ExternalBodyType";
        /**
         * Keys for the fields outside the three audience groups: the overall state and the two
         * time strings.
         */
        public static final String KEY_OOFSTATE = "OofState";
        public static final String KEY_STARTTIME = "StartTime";
        public static final String KEY_ENDTIME = "EndTime";

        /**
         * Public and mutable, with no checks on assignment. The times stay as plain strings;
         * nothing here parses them, so any format passes through unchanged.
         */
        public int mOofState;
        public String mStartTime;
        public String mEndTime;
        public int mInternalEnabled;
        public String mInternalReplyMessage;
        public int mInternalBodyType;
        public int mExternalEnabled;
        public String mExternalReplyMessage;
        public int mExternalBodyType;
        public int mExternalUnknownEnabled;
        public String mExternalUnknownReplyMessage;
        public int mExternalUnknownBodyType;

        /**
         * Copy constructor.
         */
        public OofSettings(final OofSettings settings) {
            // Ints are copied by value. Strings are shared, which is fine because they are
            // immutable. A null argument throws NullPointerException on this first dereference.
            mOofState = settings.mOofState;
            mStartTime = (null == settings.mStartTime) ? null : settings.mStartTime;
            mEndTime = (null == settings.mEndTime) ? null : settings.mEndTime;
            mInternalEnabled = settings.mInternalEnabled;
            mInternalReplyMessage = 
                (null == settings.mInternalReplyMessage) ? null : settings.mInternalReplyMessage;
            mInternalBodyType = settings.mInternalBodyType;
            mExternalEnabled = settings.mExternalEnabled;
            mExternalReplyMessage = 
                (null == settings.mExternalReplyMessage) ? null : settings.mExternalReplyMessage;
            mExternalBodyType = settings.mExternalBodyType;
            mExternalUnknownEnabled = settings.mExternalUnknownEnabled;
            mExternalUnknownReplyMessage = 
                (null == settings.mExternalUnknownReplyMessage) ? null : 
                    settings.mExternalUnknownReplyMessage;
            mExternalUnknownBodyType = settings.mExternalUnknownBodyType;
        }
        
        /**
         * Constructor.
         */
        public OofSettings() {}
        
        /**
         * Creates the settings from a parcel.
         */
        private OofSettings(final Parcel in) {
            // Private, so it is reached only through CREATOR. All the work is in readFromParcel.
            readFromParcel(in);
        }
        
        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The flags are ignored. The one-argument overload does the writing and can also be
            // called directly.
            writeToParcel(dest);
        }

        /**
         * Write the element to a parcel.
         */
        public void writeToParcel(final Parcel dest) {
            // A Parcel carries no field names, only a sequence of typed values, so readFromParcel
            // must read these twelve values in exactly this order and with these types. Swapping
            // two writes here would shift every later read.
            dest.writeInt(mOofState);
            dest.writeString(mStartTime);
            dest.writeString(mEndTime);
            dest.writeInt(mInternalEnabled);
            dest.writeString(mInternalReplyMessage);
            dest.writeInt(mInternalBodyType);
            dest.writeInt(mExternalEnabled);
            dest.writeString(mExternalReplyMessage);
            dest.writeInt(mExternalBodyType);
            dest.writeInt(mExternalUnknownEnabled);
            dest.writeString(mExternalUnknownReplyMessage);
            dest.writeInt(mExternalUnknownBodyType);
        }
        
        /**
         * Read the elements from the parcel.
         */
        public void readFromParcel(final Parcel parcel) {
            // Mirrors writeToParcel step for step. Every field is overwritten, so calling this on
            // an existing object replaces all of its previous values.
            mOofState = parcel.readInt();
            mStartTime = parcel.readString();
            mEndTime = parcel.readString();
            mInternalEnabled = parcel.readInt();
            mInternalReplyMessage = parcel.readString();
            mInternalBodyType = parcel.readInt();
            mExternalEnabled = parcel.readInt();
            mExternalReplyMessage = parcel.readString();
            mExternalBodyType = parcel.readInt();
            mExternalUnknownEnabled = parcel.readInt();
            mExternalUnknownReplyMessage = parcel.readString();
            mExternalUnknownBodyType = parcel.readInt();
        }
        
        /**
         * Creator.
         */
        public static final Parcelable.Creator<OofSettings> CREATOR =
                new Parcelable.Creator<OofSettings>() {
                    
                    /**
                     * Create a OofSettings.
                     */
                    @Override
                    public OofSettings createFromParcel(final Parcel in) {
                        // The Android Parcelable mechanism finds this static CREATOR field by name
                        // to rebuild objects from a parcel.
                        return new OofSettings(in);
                    }

                    /**
                     * Create an array of OofSettings.
                     */
                    @Override
                    public OofSettings[] newArray(final int size) {
                        // Returns an array of the requested size whose slots are all null.
                        return new OofSettings[size];
                    }
                };

        /**
         * Compare 2 oofsettings.
         * 
         * @param settingsToTest
         * @return true if equality, false if inequality.
         */
        public boolean equalsForUi(final Object settingsToTest) {
            // A null argument or an object of another type gives false.
            if (!(settingsToTest instanceof OofSettings)) {
                return false;
            }
            
            final OofSettings settings = (OofSettings) settingsToTest;
            
            // TextUtils.equals counts two nulls as equal but null and "" as different. For
            // example, both start times null gives true, while one null and one "" gives false.
            final boolean isEqualTime = 
                TextUtils.equals(mStartTime, settings.mStartTime)
                && TextUtils.equals(mEndTime, settings.mEndTime);
            
            // Each audience group compares its enabled flag, reply message and body type together.
            final boolean isEqualInternal = 
                (mInternalEnabled == settings.mInternalEnabled)
                && TextUtils.equals(mInternalReplyMessage, settings.mInternalReplyMessage)
                && (mInternalBodyType == settings.mInternalBodyType);
            
            final boolean isEqualExternal = 
                (mExternalEnabled == settings.mExternalEnabled)
                && TextUtils.equals(mExternalReplyMessage, settings.mExternalReplyMessage) 
                && (mExternalBodyType == settings.mExternalBodyType);
            
            final boolean isEqualExtUnknown =
                (mExternalUnknownEnabled == settings.mExternalUnknownEnabled)
                && TextUtils.equals(mExternalUnknownReplyMessage, 
                    settings.mExternalUnknownReplyMessage)
                && (mExternalUnknownBodyType == settings.mExternalUnknownBodyType);
            // Every field must match. For example, if only mExternalBodyType differs (1 against
            // 2), isEqualExternal is false and the result is false.
            return (mOofState == settings.mOofState)
                && isEqualTime && isEqualInternal && isEqualExternal && isEqualExtUnknown;
        }
        
        @Override
        public String toString() {
            StringBuilder mOofBuilder = new StringBuilder();
            return mOofBuilder.toString();
        }
        
        /**
         * Restore the bundle to OofSettings.
         * 
         * @param bundle
         */
        public static OofSettings restoreBundleToOofSettings(final Bundle bundle) {
            // A null bundle is logged as a warning and gives null rather than a default object, so
            // callers must check the result.
            if (bundle == null) {
                LogUtils.warn("ExchangeContent", "restoreBundleToOofSettings--->return OofSettings = null");
                return null;
            }
            
            OofSettings oofSettings = new OofSettings();
            // Bundle.getInt returns 0 and getString returns null when a key is missing. A partial
            // bundle therefore gives an object with those defaults for the absent fields.
            oofSettings.mOofState = bundle.getInt(KEY_OOFSTATE);
            
            oofSettings.mStartTime = bundle.getString(KEY_STARTTIME);
            oofSettings.mEndTime = bundle.getString(KEY_ENDTIME);
            
            oofSettings.mInternalEnabled = bundle.getInt(KEY_INTERNALENABLED);
            oofSettings.mInternalReplyMessage = bundle.getString(KEY_INTERNALREPLYMESSAGE);
            oofSettings.mInternalBodyType = bundle.getInt(KEY_INTERNALBODYTYPE);

            oofSettings.mExternalEnabled = bundle.getInt(KEY_EXTERNALENABLED);
            oofSettings.mExternalReplyMessage = bundle.getString(KEY_EXTERNALREPLYMESSAGE);
            oofSettings.mExternalBodyType = bundle.getInt(KEY_EXTERNALBODYTYPE);
            
            oofSettings.mExternalUnknownEnabled = bundle.getInt(KEY_EXTERNALUNKNOWNENABLED);
            oofSettings.mExternalUnknownReplyMessage = 
                bundle.getString(KEY_EXTERNALUNKNOWNREPLYMESSASGE);
            oofSettings.mExternalUnknownBodyType = bundle.getInt(KEY_EXTERNALUNKNOWNBODYTYPE);
            
            return oofSettings;
        }
        
        /**
         * Store every element in OofSettings to a bundle. 
         * 
         * @param settings
         */
        public static Bundle storeOofSettingsToBundle(final OofSettings settings) {
            // A null argument is logged as a warning and gives null, so callers must check the
            // result.
            if (settings == null) {
                LogUtils.warn("ExchangeContent", "storeOofSettingsToBundle--->return bundle = null");
                return null;
            }
            
            // A fresh Bundle is built on each call. Changing the settings object afterwards does
            // not alter a bundle already returned.
            Bundle bundle = new Bundle();
            
            // Every field is stored, including null strings. A null put with putString comes back
            // as null from getString, so nulls survive the round trip through
            // restoreBundleToOofSettings.
            bundle.putInt(KEY_OOFSTATE, settings.mOofState);
            bundle.putString(KEY_STARTTIME, settings.mStartTime);
            bundle.putString(KEY_ENDTIME, settings.mEndTime);
            
            bundle.putInt(KEY_INTERNALENABLED, settings.mInternalEnabled);
            bundle.putString(KEY_INTERNALREPLYMESSAGE, settings.mInternalReplyMessage);
            bundle.putInt(KEY_INTERNALBODYTYPE, settings.mInternalBodyType);
            
            bundle.putInt(KEY_EXTERNALENABLED, settings.mExternalEnabled);
            bundle.putString(KEY_EXTERNALREPLYMESSAGE, settings.mExternalReplyMessage);
            bundle.putInt(KEY_EXTERNALBODYTYPE, settings.mExternalBodyType);
            
            bundle.putInt(KEY_EXTERNALUNKNOWNENABLED, settings.mExternalUnknownEnabled);
            bundle.putString(KEY_EXTERNALUNKNOWNREPLYMESSASGE,
                settings.mExternalUnknownReplyMessage);
            bundle.putInt(KEY_EXTERNALUNKNOWNBODYTYPE, settings.mExternalUnknownBodyType);
            
            return bundle;
        }
        
        /**
         * Turns a boolean into the 1/0 settings value.
         * 
         * @param targetBool
         * @return 1 if true, 0 otherwise.
         */
        public static int transToSettingsValue(final boolean targetBool) {
            // True gives 1 and false gives 0. For example, assigning transToSettingsValue(true) to
            // mInternalEnabled stores 1.
            return targetBool ? 1 : 0;
        }
    }
}
