package com.huawei.emailcommon.utility;

import com.android.baseutils.LogUtils;
import com.huawei.gson.Gson;
import com.huawei.gson.JsonSyntaxException;

/**
 * GSON JSON Utility for email. used to switch java bean and json string.
 *
 */
public final class GsonUtil {
    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    /**
     * Returns the javabean parsed from the given json string.
     *
     * @param classOfT java bean
     * @param <T> java bean type
     * @param jsonStr string containing a json string.
     * @return this javabean, or null if the json string is malformed
     */
    public static <T> T fromJson(String jsonStr, Class<T> classOfT) {
        // Returns null only for malformed JSON. Other exceptions propagate to the caller.
        try {
            return GSON.fromJson(jsonStr, classOfT);
        } catch (JsonSyntaxException e) {
            LogUtils.error("GsonUtil", "fromJson exception");
            return null;
        }
    }

    /**
     * Returns a string containing a Json representation of the given javabean
     * src.
     *
     * @param src java bean
     * @return string containing a json string.
     */
    public static String toJson(Object src) {
        try {
            // Falls back to "" if serialization throws JsonSyntaxException.
            return GSON.toJson(src);
        } catch (JsonSyntaxException e) {
            LogUtils.error("GsonUtil", "fromJson exception");
            return "";
        }
    }

}
