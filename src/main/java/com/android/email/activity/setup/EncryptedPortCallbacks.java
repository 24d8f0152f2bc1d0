/*
 * Holds the callback a dialog uses to report setup, settings results or cancellation.
 */
package com.android.email.activity.setup;

public class EncryptedPortCallbacks {

    public interface SetupCallback {
        void onDialogSetupCompleted(int result);
        void onDialogSettingsCompleted(int result);
        void onDialogCancelled();
    }
}
