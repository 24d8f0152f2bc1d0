// Stands in for the vendor's REST client DNS keeper (HTTP DNS); here names resolve through the
// system resolver, so the keeper only marks that choice.
package com.huawei.hms.framework.network.restclient.dnkeeper;

import android.content.Context;

public final class DefaultDNKeeper {
    private static final DefaultDNKeeper INSTANCE = new DefaultDNKeeper();

    private DefaultDNKeeper() {
    }

    public static DefaultDNKeeper getInstance(Context context) {
        return INSTANCE;
    }
}
