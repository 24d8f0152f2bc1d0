/*
 * Wraps a platform AsyncTask so that subclasses implement doInBackground and receive the outcome
 * through onSuccess or onCancelled, with the inner task forwarding each callback to the outer
 * object. A Tracker passed to the constructor holds the task from construction until one of those
 * callbacks unregisters it, so cancelAllInterrupt reaches every task that has not yet delivered
 * its outcome. Tasks run either on the shared thread pool or one at a time on the platform serial
 * executor. The static helper wraps a bare Runnable in an untracked task.
 */
package com.android.emailcommon.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * An AsyncTask whose result goes to onSuccess, or to onCancelled once cancelled. A Tracker
 * cancels all tasks of, e.g., one activity at once.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> {
    private static final Executor PARALLEL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /** Keeps the running tasks of one owner. */
    public static class Tracker {
        /**
         * Guarded by its own monitor, because tasks are added on whichever thread constructs them
         * and removed on the main thread when their callbacks arrive.
         */
        private final ArrayList<EmailAsyncTask<?, ?, ?>> mTasks = new ArrayList<EmailAsyncTask<?, ?, ?>>();

        void add(EmailAsyncTask<?, ?, ?> task) {
            synchronized (mTasks) {
                mTasks.add(task);
            }
        }

        void remove(EmailAsyncTask<?, ?, ?> task) {
            synchronized (mTasks) {
                mTasks.remove(task);
            }
        }

        /** Cancels every tracked task, interrupting the running ones. */
        public void cancelAllInterrupt() {
            ArrayList<EmailAsyncTask<?, ?, ?>> tasks;
            synchronized (mTasks) {
                // The snapshot is taken and the list cleared under the lock, and cancel runs
                // outside it. When each cancelled task later calls remove from onCancelled, that
                // call finds nothing and does not contend with this loop.
                tasks = new ArrayList<EmailAsyncTask<?, ?, ?>>(mTasks);
                mTasks.clear();
            }
            for (EmailAsyncTask<?, ?, ?> task : tasks) {
                task.cancel(true);
            }
        }
    }

    private final Tracker mTracker;
    private final InnerTask mInnerTask = new InnerTask();

    public EmailAsyncTask(Tracker tracker) {
        mTracker = tracker;
        if (mTracker != null) {
            mTracker.add(this);
        }
    }

    private class InnerTask extends AsyncTask<Params, Progress, Result> {
        @Override
        protected void onPreExecute() {
            EmailAsyncTask.this.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Result doInBackground(Params... params) {
            return EmailAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onCancelled(Result result) {
            // Unregistering before the subclass callback means the tracker no longer lists a task
            // whose outcome is already being delivered.
            unregister();
            EmailAsyncTask.this.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Result result) {
            unregister();
            EmailAsyncTask.this.onSuccess(result);
        }
    }

    private void unregister() {
        if (mTracker != null) {
            mTracker.remove(this);
        }
    }

    /** Runs a Runnable on the parallel executor. */
    public static EmailAsyncTask<Void, Void, Void> runAsyncParallel(Runnable runnable) {
        return runAsync(PARALLEL_EXECUTOR, runnable);
    }

    private static EmailAsyncTask<Void, Void, Void> runAsync(Executor executor,
            final Runnable runnable) {
        // A null tracker keeps these fire-and-forget tasks out of any Tracker.
        EmailAsyncTask<Void, Void, Void> task = new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };
        // The cast passes a null array rather than an array holding one null element.
        task.executeInternal(executor, (Void[]) null);
        return task;
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        mInnerTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mInnerTask.isCancelled();
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onCancelled(Result result) {
    }

    protected void onSuccess(Result result) {
    }

    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeInternal(PARALLEL_EXECUTOR, params);
    }

    /** Runs after the tasks that were started serially before it. */
    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeInternal(AsyncTask.SERIAL_EXECUTOR, params);
    }

    /** Waits for the result. */
    public final Result get() throws InterruptedException, ExecutionException {
        return mInnerTask.get();
    }

    private EmailAsyncTask<Params, Progress, Result> executeInternal(Executor executor,
            Params[] params) {
        // The platform lets an AsyncTask execute only once, so a second execute call on the same
        // EmailAsyncTask throws IllegalStateException.
        mInnerTask.executeOnExecutor(executor, params);
        return this;
    }
}
