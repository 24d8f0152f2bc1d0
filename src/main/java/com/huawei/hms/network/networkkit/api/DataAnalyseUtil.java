package com.huawei.hms.network.networkkit.api;

/**
 * Basic information collection
 */
public class DataAnalyseUtil {
    /**
     * Only read in this class, so it stays at its default of false.
     */
    private static boolean overSeaFlag;

    /**
     * Returns the overseas universal flag.
     *
     * @return the overseas universal flag.
     */
    public static boolean isOverSea() {
        NetworkLogger.logInfo("DataAnalyseUtil", "overSeaUniversalFlag is " + overSeaFlag, true);
        return overSeaFlag;
    }
}
