package com.android.mail.utils;

/**
 * Holds whether the device storage is low and notifies the handler when it changes.
 *
 */
public final class StorageLowState {
    private StorageLowState(){

    }
    private static boolean sIsStorageLow = false;
    private static LowStorageHandler sHandler;

    /**
     * Set Storage Low state or not
     * @param storageLow new state
     */
    public static void setIsStorageLow(boolean storageLow) {
        // The handler is notified only when the state changes. Without a handler the new state is
        // still stored.
        if (sIsStorageLow == storageLow) { // state not change
            return;
        }
        sIsStorageLow = storageLow;
        if (sHandler == null) {
            return;
        }
        if (storageLow) {
            sHandler.onStorageLow();
        } else {
            sHandler.onStorageOk();
        }
    }

    /**
     * The interface of storage state handler
     *
     */
    public interface LowStorageHandler {
        /**
         * Storage Low state handle
         */
        void onStorageLow();
        /**
         * Storage Not Low state handle
         */
        void onStorageOk();
    }

}
