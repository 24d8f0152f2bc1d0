package com.android.exchange;

/**
 * Custom command status errors.
 */
public class HwCustCommandStatusError {
    /**
     * custom CommandStatus
     */
    public static class HwCustCommandStatus {
        /**
         * Comparisons against this status depend on the exact value 110.
         */
        public static final int SERVER_STATUS_ERROR_CODE = 110;
    }
}
