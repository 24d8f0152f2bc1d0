/*
 * Carries a plain error message, such as an exception text from LiveRequestTask, and passes it to
 * the receiver's onError when notified.
 */
package com.huawei.email.oauth.live;

public class ErrorResponse extends LiveResponse {
    private String mErrorMessage;

    public ErrorResponse(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    void notifyResult(Receiver receiver) {
        receiver.onError(mErrorMessage);
    }

    @Override
    public String toString() {
        return mErrorMessage;
    }
}
