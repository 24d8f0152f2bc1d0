/*
 * Holds a fixed 3x2x3 table of bundled avatar image resource IDs, filled once when the class
 * loads. It maps a group, row and column to one ID, and any out-of-range index falls back to the
 * default cell [2][0][0].
 */
package com.huawei.mail.avatar;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class Configs {

    /**
     * Indexed as [group][item][color]. AvatarUtils.getPhotoCoordinate yields indices in exactly
     * these ranges.
     */
    private static final int[][][] MODEL = new int[3][2][3];

    private Configs() {
    }

    static {
        MODEL[0] = new int[][] {
            {
                R.mipmap.mountain_tree_01_06,
                R.mipmap.mountain_tree_01_07,
                R.mipmap.mountain_tree_01_08
            },
            {
                R.mipmap.mountain_tree_02_06,
                R.mipmap.mountain_tree_02_07,
                R.mipmap.mountain_tree_02_08
            }
        };
        MODEL[1] = new int[][] {
            {
                R.mipmap.snow_mountain_01_06,
                R.mipmap.snow_mountain_01_07,
                R.mipmap.snow_mountain_01_08
            },
            {
                R.mipmap.snow_mountain_02_06,
                R.mipmap.snow_mountain_02_07,
                R.mipmap.snow_mountain_02_08
            }
        };
        MODEL[2] = new int[][] {
            {
                R.mipmap.river_01_06,
                R.mipmap.river_01_07,
                R.mipmap.river_01_08
            },
            {
                R.mipmap.river_02_06,
                R.mipmap.river_02_07,
                R.mipmap.river_02_08
            }
        };
    }

    static int getModelValue(int groupCount, int groupRowCount, int rowColumnCount) {
        // Each index is checked against its own dimension (3, 2, 3), so a bad coordinate cannot
        // throw ArrayIndexOutOfBoundsException.
        boolean isInvalued = groupCount < 0 || groupCount >= 3 || groupRowCount < 0
            || groupRowCount >= 2 || rowColumnCount < 0 || rowColumnCount >= 3;
        if (isInvalued) {
            LogUtils.warn("Configs", "index out of bound groupCount: " + groupCount
                + " groupRowCount: " + groupRowCount + " rowColumnCount: " + rowColumnCount);
            // Example: (3, 0, 0) fails the first bound and returns the same ID as (2, 0, 0).
            return MODEL[2][0][0];
        }
        return MODEL[groupCount][groupRowCount][rowColumnCount];
    }
}
