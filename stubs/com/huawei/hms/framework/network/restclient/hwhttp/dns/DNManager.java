// Stands in for the vendor's REST client DNS manager: holds the DNS keeper chosen at start-up.
package com.huawei.hms.framework.network.restclient.hwhttp.dns;

import android.content.Context;

import com.huawei.hms.framework.network.restclient.dnkeeper.DefaultDNKeeper;

public final class DNManager {
    private static final DNManager INSTANCE = new DNManager();

    private DefaultDNKeeper dnKeeper;

    private DNManager() {
    }

    public static DNManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, DefaultDNKeeper keeper) {
        this.dnKeeper = keeper;
    }
}
