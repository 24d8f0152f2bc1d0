/*
 * Checked exception that carries only a message, with no cause or other state.
 */
package com.huawei.hms.network.networkkit.api;

public class ApiException2 extends Exception {
    private static final long serialVersionUID = 7381617621721409424L;

    public ApiException2(String message) {
        super(message);
    }
}
