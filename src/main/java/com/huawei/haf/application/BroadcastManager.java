/*
 * Forwards broadcasts received from the system to LocalBroadcastManager, so local receivers in the
 * app can observe them, and keeps a static map of receivers keyed by string.
 */
package com.huawei.haf.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * to transfer broadcast from system to local broadcast receivers
 */
public final class BroadcastManager {
    private static class InnerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The context comes from BaseApplication, so setBaseContext must have run before any
            // broadcast arrives.
            LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    private static final HashMap<String, BroadcastReceiver> BROADCAST_RECEIVERS = new HashMap<>();

    private BroadcastManager() {
    }
}
