/*
 * Turns a URL into the first address cached for its host, asking only DnsCache.INSTANCE.
 */
package com.huawei.panshi.foundation.network.base;

import com.huawei.hms.network.networkkit.api.NetworkLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DnsUtil {

    /**
     * Returns "" for a malformed URL, for a URL with an empty host (lookup throws and the
     * exception is caught), or for a host with nothing stored.
     */
    public static String resolveFirstAddress(String url) {
        try {
            URL url1 = new URL(url);
            List<String> addressList = DnsCache.INSTANCE.lookup(url1.getHost());
            if (addressList != null && addressList.size() > 0) {
                return addressList.get(0);
            }
        } catch (MalformedURLException e) {
            NetworkLogger.logInfo("DnsUtil", "MalformedURLException", true);
        } catch (Exception e) {
            NetworkLogger.logInfo("DnsUtil", "Exception" + e.getMessage(), true);
        }
        return "";
    }
}
