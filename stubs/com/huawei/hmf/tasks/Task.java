// Stands in for the vendor's module framework task API: the result of an asynchronous operation.
package com.huawei.hmf.tasks;

/**
 * Unlike the vendor's Task, this stub has no listeners and no cancellation.
 */
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    synchronized void complete(TResult value, Exception error) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        result = value;
        exception = error;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
