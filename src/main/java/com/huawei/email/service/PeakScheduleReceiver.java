/*
 * Forwards system time broadcasts and other actions to PeakSchedulingService, carrying the account
 * id along. onReceive reads the "account" extra and passes it with the action to
 * startPeakScheduleService. That method maps the two time broadcasts to the service's own actions
 * and drops the request when peak scheduling is disabled. Otherwise it sends an intent marked as
 * coming from the receiver through the service's singleton.
 */
package com.huawei.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtility;

public class PeakScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug("PeakScheduleReceiver", "PeakScheduleReceiver onReceive");
        if (intent == null) {
            return;
        }
        try {
            LogUtils.debug("PeakScheduleReceiver",
                    "PeakScheduleReceiver onReceive actionType: " + intent.getAction());
            // A missing extra gives -1, which is forwarded unchanged.
            long id = intent.getLongExtra("account", -1);
            startPeakScheduleService(intent.getAction(), id, context);
        } catch (BadParcelableException e) {
            LogUtils.error("PeakScheduleReceiver",
                    "onReceive->getLongExtra, BadParcelableException " + e.toString());
        } catch (RuntimeException e) {
            // may have IllegalArgumentException|ClassCastException|NullPointerException here
            LogUtils.error("PeakScheduleReceiver", "onReceive->RuntimeException: " + e.toString());
        } catch (Exception e) {
            // Any other exception is logged without detail, so onReceive never throws.
            LogUtils.error("PeakScheduleReceiver", "onReceive Unkown exception");
        }
    }

    private void startPeakScheduleService(String actionType, long id, Context context) {
        LogUtils.debug("PeakScheduleReceiver", "startPeakScheduleService: " + actionType);

        if (actionType == null) {
            LogUtils.debug("PeakScheduleReceiver",
                    "startPeakScheduleService -> ation is null return directly");
            return;
        }

        String action;
        // Only the two system time actions are renamed; any other action passes through unchanged.
        if (actionType.equals("android.intent.action.TIME_SET")) {
            action = "com.huawei.email.service.PEAK_TIME_SET";
        } else if (actionType.equals("android.intent.action.TIMEZONE_CHANGED")) {
            action = "com.huawei.email.service.PEAK_TIMEZONE_CHANGED";
        } else {
            action = actionType;
        }
        // The mapping above runs before this check, but when peak scheduling is disabled nothing
        // is sent.
        if (!HwUtility.isPeakScheduleEnabled()) {
            LogUtils.debug("PeakScheduleReceiver", "peak Schedule not enable ");
            return;
        }
        Intent peakSchedulerIntent = new Intent(context, PeakSchedulingService.class);
        peakSchedulerIntent.setAction(action);
        peakSchedulerIntent.putExtra("account", id);
        peakSchedulerIntent.putExtra("IsFromReciever", true);
        // Delivered through the service singleton's sendIntent rather than by starting the service
        // component.
        PeakSchedulingService.getInstance().sendIntent(peakSchedulerIntent);
    }
}
