/*
 * Drives a timed, estimated sending progress for messages keyed by id. addListener prepares a
 * per-message Timer, task, listener and a starting progress of 10. startTimer then runs the task
 * once a second, and stopTimer cancels it and clears all four static maps for that id. Each tick
 * passes the stored progress to the listener and raises it by 3. addListener must come before
 * startTimer, or nothing is scheduled.
 */
package com.android.mail.ui;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.MessageSendingListenerBridge;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class EasSendingProgressController {

    private EasSendingProgressController() {

    }

    private static volatile HashMap<Long, Timer> sTimers = new HashMap<Long, Timer>();
    private static volatile HashMap<Long, TimerTask> sTasks = new HashMap<Long, TimerTask>();
    private static volatile HashMap<Long, MessageSendingListenerBridge> sListeners = new HashMap<Long, MessageSendingListenerBridge>();
    private static volatile HashMap<Long, Integer> sLastProgresses = new HashMap<Long, Integer>();

    private static synchronized MessageSendingListenerBridge getListener(Long id) {
        return sListeners.get(id);
    }

    private static void removeListener(Long id) {
        sListeners.remove(id);
    }

    private static Timer getTimer(Long id) {
        return sTimers.get(id);
    }

    private static void removeTimer(Long id) {
        sTimers.remove(id);
    }

    private static TimerTask getTask(Long id) {
        return sTasks.get(id);
    }

    private static void removeTask(Long id) {
        sTasks.remove(id);
    }

    private static synchronized int getLastProgress(Long id) {
        Integer progress = sLastProgresses.get(id);
        if (progress != null) {
            return progress.intValue();
        } else {
            // -1 means no entry for the id, which the timer task reads as the message having been
            // stopped.
            return -1;
        }
    }

    private static synchronized int setLastProgress(Long id, int progress) {
        Integer result = sLastProgresses.put(id, progress);
        if (result != null) {
            return result.intValue();
        } else {
            return -1;
        }
    }

    private static void removeLastProgress(Long id) {
        sLastProgresses.remove(id);
    }

    /**
     * Stops only if this task is still the registered one, so a leftover task from an earlier
     * addListener for the same id cannot tear down a newer one.
     */
    private static synchronized void stopTimerIfCurrent(long messageId, TimerTask task) {
        if (getTask(messageId) == task) {
            stopTimer(messageId);
        }
    }

    private static void updateSendingProgress(MessageSendingListenerBridge listener, int progress) {
        if (listener != null) {
            listener.loadSendingProgress(progress);
        }
    }

    public static synchronized void addListener(final long messageId, MessageSendingListenerBridge listener) {
        // Clears any earlier state for this id first, so re-adding restarts progress at 10 with a
        // fresh timer.
        stopTimer(messageId);

        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                int lastProgress = getLastProgress(messageId);
                // stopTimer removes the progress entry, so a tick that runs after a stop sees -1
                // and ends itself.
                if (lastProgress == -1) {//message sended or deleted
                   stopTimerIfCurrent(messageId, this);
                   LogUtils.error("EasSendingProgressController", "message " + messageId + " has removed not update progress");
                   return;
                }
                updateSendingProgress(getListener(messageId), lastProgress);
                setLastProgress(messageId, lastProgress + 3);
                // Progress goes 10, 13, …, 91, 94; the tick that sends 94 is the first with a
                // value above 92, so the listener gets 29 updates before the timer stops.
                if(lastProgress > 92) {
                    stopTimerIfCurrent(messageId, this);
                }
            }
        };
        sTimers.put(messageId, timer);
        sLastProgresses.put(messageId, 10);
        sTasks.put(messageId, task);
        // A null listener is not stored; ticks still advance progress, but updateSendingProgress
        // skips the call.
        if (listener != null) {
            sListeners.put(messageId, listener);
        }
    }

    public static synchronized void startTimer(final long messageId) {
        final Timer timer = getTimer(messageId);
        final TimerTask task = getTask(messageId);
        if (timer != null && task != null) {
            // Runs the task at once and then every 1000 ms; a task already scheduled cannot be
            // scheduled again, so Timer would throw IllegalStateException on a second call.
            timer.schedule(task, 0, 1000);
        }
    }

    public static synchronized void stopTimer(final long messageId) {
        Timer timer = getTimer(messageId);
        if (timer != null) {
            // Cancelling the Timer discards its pending runs, and removing every map entry makes
            // getLastProgress return -1 for this id.
            timer.cancel();
            removeTimer(messageId);
        }
        TimerTask task = getTask(messageId);
        if (task != null) {
            task.cancel();
            removeTask(messageId);
        }
        removeListener(messageId);
        removeLastProgress(messageId);
    }
}
