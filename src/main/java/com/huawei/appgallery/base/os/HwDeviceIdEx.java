/*
 * Picks one device identifier by falling through sources in order: the Huawei UDID, the IMEI from
 * TelephonyManager, a SHA256/HEX hash of the build serial, and finally a hash of a random UUID
 * kept in private shared preferences so later calls return the same value. Each source returns
 * null when it has nothing, which moves on to the next, and the result is wrapped in UniqueId
 * together with its source type.
 */
package com.huawei.appgallery.base.os;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.appgallery.base.utils.HEX;
import com.huawei.appgallery.base.utils.SHA256;

import java.util.UUID;

public class HwDeviceIdEx {
    private static final String KEY_UUID_HASH = "uuid.hash";
    private static final String PREFERENCES_NAME = "com.huawei.appgallery.os.HwDeviceIdEx";
    private final Context context;

    /**
     * A null context is rejected here because the IMEI and UUID lookups read through it.
     */
    public HwDeviceIdEx(Context context) {
        if (context != null) {
            this.context = context;
            return;
        }
        throw new NullPointerException("context must not be null.");
    }

    public UniqueId getUniqueId() {
        String udid = HwBuildEx.getUDID();
        // Trace: a null UDID (class or method missing) tries the IMEI; an empty UDID skips the
        // IMEI and goes to the serial hash; any other UDID is used as is.
        UniqueId deviceId = udid == null ? getDeviceId() : !udid.isEmpty() ? new UniqueId(UniqueId.REAL_TYPE_UDID, udid) : null;
        if (deviceId == null) {
            deviceId = getSerialHash();
        }
        return deviceId == null ? getUUIDHash() : deviceId;
    }

    public UniqueId getDeviceId() {
        String deviceId;
        // "phone" is the telephony service name. A missing service, or a SecurityException (read
        // as ""), ends in null.
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        if (telephonyManager == null) {
            return null;
        }
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException ignored) {
            deviceId = "";
        }
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        return new UniqueId(UniqueId.REAL_TYPE_IMEI, deviceId);
    }

    private UniqueId getSerialHash() {
        String serial = HwBuildEx.getSerial();
        if (serial.isEmpty()) {
            return null;
        }
        return new UniqueId(UniqueId.REAL_TYPE_SERIAL_HASH, HEX.encodeString(SHA256.digest(serial)));
    }

    private UniqueId getUUIDHash() {
        // Mode 0 is private. The hash is generated only when none is stored and is written with
        // apply, so later calls read the same value until the app data is cleared.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(PREFERENCES_NAME, 0);
        String uuidHash = sharedPreferences.getString(KEY_UUID_HASH, "");
        if (TextUtils.isEmpty(uuidHash)) {
            uuidHash = HEX.encodeString(SHA256.digest(UUID.randomUUID().toString()));
            sharedPreferences.edit().putString(KEY_UUID_HASH, uuidHash).apply();
        }
        return new UniqueId(UniqueId.REAL_TYPE_UUID_HASH, uuidHash);
    }

    public static class UniqueId {
        public static final int REAL_TYPE_IMEI = 2;
        public static final int REAL_TYPE_SERIAL_HASH = 3;
        public static final int REAL_TYPE_UDID = 1;
        public static final int REAL_TYPE_UUID_HASH = 4;
        public static final int TYPE_IMEI = 0;
        public static final int TYPE_UDID = 9;
        public final String id;
        public final int realType;
        public final int type;

        /**
         * Private, so only the enclosing class creates ids; type is derived from realType.
         */
        private UniqueId(int realType, String id) {
            this.realType = realType;
            this.type = readTypeToType(realType);
            this.id = id;
        }

        @Override
        public String toString() {
            // Example: a serial-hash id prints as "serial_hash/9: " followed by the hash.
            return readTypeToString(this.realType) + '/' + this.type + ": " + this.id;
        }

        private static String readTypeToString(int realType) {
            if (realType == REAL_TYPE_UDID) {
                return "udid";
            }
            if (realType == REAL_TYPE_IMEI) {
                return "imei|meid";
            }
            if (realType != REAL_TYPE_SERIAL_HASH) {
                return realType != REAL_TYPE_UUID_HASH ? "unknown" : "uuid_hash";
            }
            return "serial_hash";
        }

        private int readTypeToType(int realType) {
            // Only the IMEI maps to TYPE_IMEI (0); the UDID, serial hash and UUID hash all report
            // TYPE_UDID (9).
            return realType != REAL_TYPE_IMEI ? TYPE_UDID : TYPE_IMEI;
        }
    }
}
