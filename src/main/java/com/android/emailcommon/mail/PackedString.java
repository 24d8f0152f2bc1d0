package com.android.emailcommon.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small key/value map kept in one string: entries are split by \u0001 and each key from its
 * value by \u0002.
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\u0001';
    private static final char DELIMITER_TAG = '\u0002';

    private final String mString;
    private Map<String, String> mExploded;

    public PackedString(String string) {
        mString = string;
    }

    public String get(String tag) {
        if (mExploded == null) {
            mExploded = explode(mString);
        }
        return mExploded.get(tag);
    }

    public boolean isEmpty() {
        if (mExploded == null) {
            mExploded = explode(mString);
        }
        return mExploded.isEmpty();
    }

    private static Map<String, String> explode(String packed) {
        Map<String, String> map = new LinkedHashMap<>();
        if (packed == null || packed.length() == 0) {
            return map;
        }
        for (String element : packed.split(String.valueOf(DELIMITER_ELEMENT))) {
            int d = element.indexOf(DELIMITER_TAG);
            if (d > 0) {
                map.put(element.substring(0, d), element.substring(d + 1));
            }
        }
        return map;
    }

    /** Collects entries and packs them with toString(); a null value removes the key. */
    public static class Builder {
        private final Map<String, String> mMap;

        public Builder() {
            mMap = new LinkedHashMap<>();
        }

        public Builder(String packed) {
            mMap = explode(packed);
        }

        public void put(String tag, String value) {
            if (value == null) {
                mMap.remove(tag);
            } else {
                mMap.put(tag, value);
            }
        }

        public String get(String tag) {
            return mMap.get(tag);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : mMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(DELIMITER_ELEMENT);
                }
                sb.append(entry.getKey()).append(DELIMITER_TAG).append(entry.getValue());
            }
            return sb.toString();
        }
    }
}
