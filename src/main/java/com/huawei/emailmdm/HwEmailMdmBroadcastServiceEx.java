/*
 * Base hook for S/MIME policy broadcasts whose methods do nothing; getInstance asks
 * HwExtensionUtils.createObj for an instance of this class and falls back to this no-op base when
 * it returns null.
 */
package com.huawei.emailmdm;

import android.content.Context;
import android.os.Bundle;

import com.huawei.extension.HwExtensionUtils;

public class HwEmailMdmBroadcastServiceEx {

    public static synchronized HwEmailMdmBroadcastServiceEx getInstance() {
        HwEmailMdmBroadcastServiceEx instance =
                (HwEmailMdmBroadcastServiceEx) HwExtensionUtils.createObj(HwEmailMdmBroadcastServiceEx.class);
        return instance == null ? new HwEmailMdmBroadcastServiceEx() : instance;
    }

    public void handleSmimePolicy(Context context, Bundle bundle, String action) {
    }

    public void addSmimeToExchangeAccount(Context context, ExchangeAccount account) {
    }
}
