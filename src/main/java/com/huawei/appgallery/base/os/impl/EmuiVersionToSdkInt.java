/*
 * Maps an EMUI version string to an EMUI SDK level. It takes the text after the first underscore
 * and matches it against a fixed, ordered table of version prefixes. The static block fills the
 * table once at class load. The lookup method walks the table in order and returns the first
 * match, or 0.
 */
package com.huawei.appgallery.base.os.impl;

import com.huawei.secure.android.common.util.SafeString;

import java.util.ArrayList;
import java.util.List;

public final class EmuiVersionToSdkInt {

    private static class Pair<F, S> {
        private final F first;
        private final S second;

        private Pair(F f, S s) {
            this.first = f;
            this.second = s;
        }
    }

    /**
     * Entries are tested top to bottom with startsWith, so the more specific "3.0.5" must stay
     * before "3.0"; otherwise a suffix such as "3.0.5" would match "3.0" and give 7 instead of 8.
     */
    private static final List<Pair<String, Integer>> VERSION_TO_SDK_INT = new ArrayList<Pair<String, Integer>>();

    static {
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("5.1", 13));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("5.0", 11));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("4.1", 10));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("4.0", 9));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("3.1", 8));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("3.0.5", 8));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("3.0", 7));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("2.3", 6));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("2.0", 5));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("1.6", 3));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("1.5", 2));
        VERSION_TO_SDK_INT.add(new Pair<String, Integer>("1.0", 1));
    }

    /**
     * Example: "abc_4.1.1" gives the suffix "4.1.1", which matches "4.1" and returns 10. A string
     * without an underscore, or with a suffix matching no prefix, returns 0. A null argument
     * throws NullPointerException at indexOf.
     */
    public static int getEmuiSdkIntByEmuiVersion(String emuiVersion) {
        int index = emuiVersion.indexOf('_');
        String versionSuffix;
        if (index != -1) {
            int start = index + 1;
            versionSuffix = SafeString.substring(emuiVersion, start);
            for (Pair<String, Integer> pair : VERSION_TO_SDK_INT) {
                if (versionSuffix.startsWith(pair.first)) {
                    return pair.second;
                }
            }
        }
        return 0;
    }
}
