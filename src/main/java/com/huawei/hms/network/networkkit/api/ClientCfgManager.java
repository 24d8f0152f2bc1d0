/*
 * Starts a background fetch of client configuration only when the stored sync state says one is
 * due, sending the last saved data version and a fresh random transaction id. ClientCfgSp holds
 * the gate and the version; GetClientCfgUseCase runs on the shared thread-pool scheduler, and both
 * callbacks here only log the outcome.
 */
package com.huawei.hms.network.networkkit.api;

import android.os.Bundle;

import com.huawei.panshi.foundation.usecase.UseCase;
import com.huawei.panshi.foundation.usecase.UseCaseHandler;
import com.huawei.panshi.foundation.usecase.UseCaseThreadPoolScheduler;
import com.huawei.panshi.network.usecase.GetClientCfgUseCase;

/**
 * ClientCfgManager for client config data.
 *
 */
public abstract class ClientCfgManager {
    public static void syncClientCfg() {
        // isNeedSyncOneTime is true when the stored flag is not 1, or when more than one hour
        // (1000*60*60 ms) separates now from the last success timestamp in either direction.
        if (!ClientCfgSp.getInstance().isNeedSyncOneTime()) {
            NetworkLogger.logInfo(TAG, "enter isNeedSyncOneTime false", true);
            return;
        }

        // With no stored version the request carries 0.
        long dataVer = ClientCfgSp.getInstance().getDataVer(0L);
        NetworkLogger.logInfo(TAG, "enter isNeedSyncOneTime dataVer" + dataVer, true);
        String transId = BaseUtil.randomUuid();

        GetClientCfgUseCase.RequestValues requestValues = new
            GetClientCfgUseCase.RequestValues("", dataVer, transId);

        new UseCaseHandler(UseCaseThreadPoolScheduler.getInstance())
            .execute(new GetClientCfgUseCase(), requestValues,
            new UseCase.UseCaseCallback() {
                @Override
                public void onSuccess(Bundle response) {
                    NetworkLogger.logInfo(TAG, " GetClientCfgRequest onSuccess ", true);
                }

                @Override
                public void onError(Bundle errorResponse) {
                    // Bundle.getInt yields 0 when retCode is absent from the error bundle.
                    NetworkLogger.logInfo(TAG, " GetClientCfgRequest onError: code: "
                            + errorResponse.getInt("retCode"), true);
                }
            });
    }

    private static final String TAG = "ClientCfgManager";
}
