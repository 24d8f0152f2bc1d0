package com.android.mail.utils;

import android.os.AsyncTask;

/**
 * Implementations run submitted AsyncTasks and may group or manage them by tag.
 */
public interface AsyncTaskExecutor {
    /**
     * Run a background task.
     *
     * @param tag A tag that can be used to manage the task's execution
     * @param task The task to run
     * @param params The params to be passed to the task
     * @return The AsyncTask instance for the submitted task.
     */
    public <T> AsyncTask<T, ?, ?> submit(Object tag, AsyncTask<T, ?, ?> task, T ... params);
}
