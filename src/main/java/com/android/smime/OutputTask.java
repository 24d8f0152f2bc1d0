/*
 * Completion callbacks for encrypt, decrypt, sign and verify tasks, each given the result stream
 * and a TaskError; verification also gets a state code.
 */
package com.android.smime;

import java.io.OutputStream;

public interface OutputTask {
    void onEncTaskCompleted(OutputStream result, TaskError taskError);

    void onDecTaskCompleted(OutputStream result, TaskError taskError);

    void onSigTaskCompleted(OutputStream result, TaskError taskError);

    void onVerTaskCompleted(OutputStream result, TaskError taskError, int verifyState);
}
