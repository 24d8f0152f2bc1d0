/*
 * Holds one parsed global configuration: the country codes and area pairs that
 * GlobalCfgCacheManager queries, plus version fields that appear only in toString. Both
 * collections are copy-on-write sets, so readers can iterate while entries are added.
 */
package com.huawei.hms.network.networkkit.api;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GlobalCfgBean {
    private Set<String> countryCodes = new CopyOnWriteArraySet<>();

    private Set<AccountInfo2> areaPairs = new CopyOnWriteArraySet<>();

    private String version;

    private String versionCode;

    private String updateTime;

    /**
     * Returns the live set rather than a copy, so changes made through it are seen by every reader
     * of this bean.
     */
    public Set<AccountInfo2> getAreaPairs() {
        return this.areaPairs;
    }

    public Set<String> getCountryCodes() {
        return this.countryCodes;
    }

    public void setCacheTime(long cacheTime) {
    }

    public void setCountryHint(String countryHint) {
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return "GlobalCfgBean{version='" + this.version + '\'' + ", versionCode='" + this.versionCode + '\'' + ", updateTime='" + this.updateTime + '\'' + ", pairList=" + this.areaPairs + '}';
    }

    public synchronized void addAreaPair(AccountInfo2 pair) {
        if (pair == null) {
            return;
        }
        this.areaPairs.add(pair);
    }

    public synchronized void addCountryCode(String countryCode) {
        if (StringUtil.isEmpty(countryCode)) {
            return;
        }
        // Codes are stored lower-cased with Locale.ROOT, so "CN" and "cn" collapse into one entry;
        // null or empty codes are dropped.
        this.countryCodes.add(countryCode.toLowerCase(Locale.ROOT));
    }
}
