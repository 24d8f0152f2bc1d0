/*
 * A lazily created singleton that, on first use, parses the bundled assets XML into areaConfig and
 * the internal data-file XML into dataConfig. Both beans are static and shared by all callers.
 * resolveArea and getAreaCodes read from dataConfig when it has entries and from areaConfig
 * otherwise, and reload the assets when the chosen bean is empty.
 */
package com.huawei.hms.network.networkkit.api;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class GlobalCfgCacheManager {
    /**
     * Marked volatile so the double-checked locking in getInstance does not publish a partly built
     * instance to another thread.
     */
    private static volatile GlobalCfgCacheManager instance;

    private static GlobalCfgBean areaConfig = new GlobalCfgBean();

    private static GlobalCfgBean dataConfig = new GlobalCfgBean();

    private Context context;

    private GlobalCfgCacheManager() {
        this.context = AppContextHolder.getInstance().getContext();
        loadXmlAssets();
        loadXmlData();
    }

    public static GlobalCfgCacheManager getInstance() {
        if (instance == null) {
            synchronized (GlobalCfgCacheManager.class) {
                if (instance == null) {
                    instance = new GlobalCfgCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加载asset下的区域文件
     */
    private void loadXmlAssets() {
        String xmlStr = GlobalCfgXmlReader.readFromAssets(this.context);
        int AssetsFileCode = 0;
        if (!StringUtil.isEmpty(xmlStr)) {
            // The version code is read only for the log line below; it does not control whether
            // parsing happens.
            AssetsFileCode = GlobalCfgXmlReader.getVersionCode(xmlStr, false);
            GlobalCfgXmlReader.parse(xmlStr.getBytes(StandardCharsets.UTF_8), areaConfig);

        }
        NetworkLogger.logInfo("GlobalCfgCacheManager", "The newest version-code is xmlAssetsFileCode " + AssetsFileCode, true);
    }

    /**
     * 解析国家码是否在区域内
     *
     * @param defaultArea 默认的区域
     * @param countryCode 国家码
     */
    public String resolveArea(String countryCode, String defaultArea) {
        NetworkLogger.logInfo("GlobalCfgCacheManager", "countryCode is " + countryCode, true);
        if (TextUtils.isEmpty(countryCode)) {
            return defaultArea;
        }
        // The data file config is used when it has pairs; otherwise the assets config is used.
        GlobalCfgBean config = StringUtil.isEmpty(dataConfig.getAreaPairs()) ? areaConfig : dataConfig;
        if (StringUtil.isEmpty(config.getAreaPairs())) {
            loadXmlAssets();
        }
        String area = "";
        // Matching ignores case and stops at the first pair whose first field equals the code,
        // returning that pair's fourth field; for example, "de" against a pair with first field
        // "DE" and fourth field "eu" gives "eu".
        for (AccountInfo2 area2 : config.getAreaPairs()) {
            if (countryCode.equalsIgnoreCase(area2.getFirst())) {
                area = area2.getFourth();
                break;
            }
        }
        // An unmatched code and a match with an empty fourth field both fall back to defaultArea.
        if (StringUtil.isEmpty(area)) {
            area = defaultArea;
        }
        NetworkLogger.logInfo("GlobalCfgCacheManager", "uses default area." + area, true);
        return area;
    }

    /**
     * 加载内部数据文件
     */
    public void loadXmlData() {

        String xmlStr = GlobalCfgXmlReader.readFromDataFile(this.context);
        int AssetsFileCode = 0;
        if (!StringUtil.isEmpty(xmlStr)) {
            AssetsFileCode = GlobalCfgXmlReader.getVersionCode(xmlStr, true);
            GlobalCfgXmlReader.parse(xmlStr.getBytes(StandardCharsets.UTF_8), dataConfig);

        }
        NetworkLogger.logInfo("GlobalCfgCacheManager", "The newest version-code is xmlDataFileCode " + AssetsFileCode, true);
    }

    public String[] getAreaCodes() {
        GlobalCfgBean config = StringUtil.isEmpty(dataConfig.getCountryCodes()) ? areaConfig : dataConfig;
        if (StringUtil.isEmpty(config.getCountryCodes())) {
            loadXmlAssets();
        }
        // Returns a fresh array, so callers may change it without affecting the cached set; its
        // entries are lower-case.
        return config.getCountryCodes().toArray(new String[0]);
    }
}
