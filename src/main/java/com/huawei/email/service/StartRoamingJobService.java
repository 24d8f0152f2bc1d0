/*
 * Schedules the network-change job when the active network is roaming, and does nothing when there
 * is no active network or it is not roaming.
 */
package com.huawei.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.baseutils.LogUtils;

public class StartRoamingJobService extends IntentService {


    public StartRoamingJobService() {
        super("RoamingJobService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.info("RoamingJobService", "onHandleIntent");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        if ((ni == null) || (!ni.isRoaming())) {
            return;
        }
        NetworkChangeJobService.scheduleJob(this);
        LogUtils.info("RoamingJobService", "Job scheduled");
    }

}
