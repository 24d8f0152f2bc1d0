/*
 * Wraps Intent extra getters so that a null Intent, or an exception thrown while reading extras
 * (such as BadParcelableException during unparcelling), is logged and turned into a fallback value
 * instead of propagating. Every method is static and stateless. Each one checks the Intent, calls
 * the matching Intent getter inside a try block, and on failure returns its own fallback: an empty
 * string, null, the caller's default or an empty list.
 */
package com.huawei.emailcommon.utility;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;

import java.util.ArrayList;

public class SafeIntent {
    private static final String TAG = "SafeIntent";

    /**
     * Returns "" for a null Intent or a failed read. Otherwise it passes through whatever
     * Intent.getStringExtra yields, which is null when the key is absent, so callers still need a
     * null check.
     */
    public static String getStringExtra(Intent intent, String name) {
        if (intent == null) {
            LogUtils.warn(TAG, "getStringExtra -> Invalid param");
            return "";
        }

        try {
            return intent.getStringExtra(name);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getStringExtra -> BadParcelableException: ", bpe);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getStringExtra -> Exception");
        }

        return "";
    }

    /**
     * Unlike getStringExtra, the fallback here is null for both a null Intent and a failed read,
     * which matches the absent-key result of Intent.getStringArrayExtra.
     */
    public static String[] getStringArrayExtra(Intent intent,String name) {
        if (intent == null) {
            LogUtils.warn(TAG, "getStringExtra -> Invalid param");
            return null;
        }

        try {
            return intent.getStringArrayExtra(name);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getStringExtra -> BadParcelableException: ", bpe);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getStringExtra -> Exception");
        }

        return null;
    }


    /**
     * Like getBooleanExtra and getLongExtra, this seeds the result with defVal, so the caller's
     * default comes back on all three paths: null Intent, exception or missing key.
     */
    public static int getIntExtra(Intent intent, String name, int defVal) {
        int val = defVal;

        if (intent == null) {
            LogUtils.warn(TAG, "getIntExtra -> Invalid params");
            return val;
        }

        try {
            val = intent.getIntExtra(name, defVal);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getIntExtra -> BadParcelableException: ", bpe);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getIntExtra -> Exception");

        }
        return val;
    }

    public static boolean getBooleanExtra(Intent intent, String name, boolean defVal) {
        boolean val = defVal;

        if (intent == null) {
            LogUtils.warn(TAG, "getBooleanExtra -> Invalid params");
            return val;
        }

        try {
            val = intent.getBooleanExtra(name, defVal);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getBooleanExtra -> BadParcelableException: ", bpe);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getBooleanExtra -> Exception");

        }

        return val;
    }

    public static long getLongExtra(Intent intent, String name, long defVal) {
        long val = defVal;

        if (intent == null) {
            LogUtils.warn(TAG, "getLongExtra -> Invalid params");
            return val;
        }

        try {
            val = intent.getLongExtra(name, defVal);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getLongExtra -> BadParcelableException: ", bpe);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getLongExtra -> Exception");
        }

        return val;
    }

    /**
     * T is inferred from the caller's assignment and the value comes back unchecked. A wrong T
     * therefore surfaces as a ClassCastException at the call site, outside this try. Null is
     * returned for a null Intent, a failed read or a missing key.
     */
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String name) {
        T parcelable = null;

        if (intent == null) {
            LogUtils.warn(TAG, "getParcelableExtra -> Invalid params");
            return parcelable;
        }

        try {
            parcelable = intent.<T>getParcelableExtra(name);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getParcelableExtra -> BadParcelableException: ", bpe);
        } catch(Exception e) {
            LogUtils.debug(TAG, "getParcelableExtra -> Exception");
        }

        return parcelable;
    }

    public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name) {
        // Allocated up front and returned on both the null-Intent and exception paths, as a fresh
        // list per call. An absent key still yields null from the Intent getter, not this list.
        ArrayList<T> defArr = new ArrayList<T>(0);
        if (intent == null)
            return defArr;

        try {
            return intent.<T>getParcelableArrayListExtra(name);
        } catch (BadParcelableException bpe) {
            LogUtils.warn(TAG, "getParcelableArrayListExtra -> BadParcelableException: ", bpe);
        } catch(Exception e) {
            LogUtils.debug(TAG, "getParcelableArrayListExtra -> Exception");
        }

        return defArr;
    }
}
