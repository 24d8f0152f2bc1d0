/*
 * Wraps Bundle getters so that a null bundle, or any exception raised while reading it, returns a
 * fallback value instead of propagating. BadParcelableException is one such exception, raised when
 * unparcelling fails. Each getter logs a warning, and only BadParcelableException is logged with
 * its stack. The fallback is the caller's default where one is passed, and otherwise null, "", 0
 * or an empty int array.
 */
package com.huawei.emailcommon.utility;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;

public class SafeBundle {
    /**
     * Returns null for a null bundle or a failure, and whatever Bundle.getBundle returns for a
     * missing key.
     */
    public static Bundle getBundle(Bundle bundle, String key) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getBundle -> Invalid param.");
                return null;
            }

            return bundle.getBundle(key);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getBundle -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getBundle -> Exception");
        }
        return null;
    }
    public static long getLong(Bundle bundle, String key, long defaultValue) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getLong -> Invalid param.");
                return defaultValue;
            }

            // Bundle.getLong returns defaultValue when the key is absent or not a long, so callers
            // see the same value for missing and failed reads.
            return bundle.getLong(key, defaultValue);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getLong -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getLong -> Exception");
        }

        return defaultValue;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getBoolean -> Invalid param.");
                return defaultValue;
            }

            return bundle.getBoolean(key, defaultValue);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getBoolean -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getBoolean -> Exception");
        }

        return defaultValue;
    }

    /**
     * Defaults to "" rather than null.
     */
    public static String getString(Bundle bundle, String key) {
        return getString(bundle, key, "");
    }

    public static String getString(Bundle bundle, String key, String defaultValue) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getString -> Invalid param.");
                return defaultValue;
            }

            // Bundle.getString with a default returns that default only when the key is absent or
            // maps to null.
            return bundle.getString(key, defaultValue);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getString -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getString -> Exception");
        }

        return defaultValue;
    }

    /**
     * The generic return type lets callers assign the result to their own Parcelable type without
     * a cast; null is returned for a null bundle or a failure.
     */
    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getParcelable -> Invalid param.");
                return null;
            }

            return bundle.getParcelable(key);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getParcelable -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getParcelable -> Exception");
        }

        return null;
    }

    /**
     * A null bundle or a failure gives a new empty array. A missing key, however, gives whatever
     * Bundle.getIntArray returns, which is null, so callers still need a null check.
     */
    public static int[] getIntArray(Bundle bundle, String key) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getString -> Invalid param.");
                return new int[0];
            }

            return bundle.getIntArray(key);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getIntArray -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getIntArray -> Exception");
        }

        return new int[0];
    }

    /**
     * Bundle.getInt without a default returns 0 for a missing key, matching the 0 returned for a
     * null bundle or a failure.
     */
    public static int getInt(Bundle bundle, String key) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getInt -> Invalid param.");
                return 0;
            }

            return bundle.getInt(key);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getInt -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getInt -> Exception");
        }

        return 0;
    }

    /**
     * Uses the caller's fallback for a missing key, a null bundle and a failed read alike.
     */
    public static int getInt(Bundle bundle, String key, int defaultValue) {
        try {
            if (bundle == null) {
                LogUtils.warn("SafeBundle", "getInt -> Invalid param.");
                return defaultValue;
            }
            return bundle.getInt(key, defaultValue);
        } catch (BadParcelableException e) {
            LogUtils.warn("SafeBundle", "getInt -> BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.warn("SafeBundle", "getInt -> Exception");
        }
        return defaultValue;
    }
}
