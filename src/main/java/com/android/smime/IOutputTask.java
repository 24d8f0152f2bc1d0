/*
 * Callback for the end of encryption, decryption, signing and verification tasks; each method
 * receives the output stream and an error, and verification also gets an integer result.
 */
package com.android.smime;

import java.io.OutputStream;

public interface IOutputTask {
    void onEncTaskCompleted(OutputStream outputStream, TaskError taskError);
    void onDecTaskCompleted(OutputStream outputStream, TaskError taskError);
    void onSigTaskCompleted(OutputStream outputStream, TaskError taskError);
    void onVerTaskCompleted(OutputStream outputStream,
                            TaskError taskError, int verificationResult);
}
