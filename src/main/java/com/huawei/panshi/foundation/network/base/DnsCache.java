/*
 * In-memory map from host name to one IP address, shared through INSTANCE, with both methods
 * synchronized on that object. lookup throws UnknownHostException for an empty or null host and
 * otherwise returns a new list with zero or one address. store ignores empty arguments and
 * replaces any address already kept for the host.
 */
package com.huawei.panshi.foundation.network.base;

import android.text.TextUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

interface DnsCache {

    DnsCache INSTANCE = new DnsCache() {

        HashMap<String, String> cache = new HashMap<>();

        @Override
        public synchronized List<String> lookup(String host) throws UnknownHostException {
            if (TextUtils.isEmpty(host)) {
                throw new UnknownHostException("hostname == null");
            }
            String ipAddress = cache.get(host);
            List<String> addresses = new ArrayList<String>();
            if (!TextUtils.isEmpty(ipAddress)) {
                addresses.add(ipAddress);
            }
            return addresses;
        }

        @Override
        public synchronized void store(String host, String ipAddress) {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ipAddress)) {
                return;
            }
            cache.put(host, ipAddress);
        }
    };

    List<String> lookup(String host) throws UnknownHostException;

    void store(String host, String ipAddress);
}
