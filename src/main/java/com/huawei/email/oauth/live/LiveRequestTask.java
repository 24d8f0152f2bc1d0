/*
 * Runs one LiveRequest off the main thread and delivers its LiveResponse to the receiver on the
 * main thread through onPostExecute. An IOException triggers one retry; a LiveAuthException, or a
 * second IOException, becomes an ErrorResponse carrying the exception message.
 */
package com.huawei.email.oauth.live;

import android.os.AsyncTask;

import com.android.baseutils.LogUtils;

import java.io.IOException;

public class LiveRequestTask extends AsyncTask<Void, Void, LiveResponse> {
    private LiveRequest mRequest;
    private LiveResponse.Receiver mCallback;

    public LiveRequestTask(final LiveRequest request, final LiveResponse.Receiver callback) {
        mRequest = request;
        mCallback = callback;
    }

    @Override
    protected LiveResponse doInBackground(Void... accessToken) {
        return execute(true);
    }

    /**
     * doInBackground passes true and the retry passes false, which limits a request to two
     * attempts.
     */
    private LiveResponse execute(boolean shouldRetryIfFailed) {
        LiveResponse result = null;

        try {
            result = mRequest.execute();
        } catch (LiveAuthException e) {
            LogUtils.error("LiveRequestTask", "LiveAuthException while execute request");
            result = new ErrorResponse(e.getMessage());
        } catch (IOException e) {
            LogUtils.error("LiveRequestTask", "IOException while execute request");
            if (shouldRetryIfFailed) {
                result = execute(false);
            } else {
                result = new ErrorResponse(e.getMessage());
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(LiveResponse result) {
        super.onPostExecute(result);
        // Receiver callbacks such as LiveAuthClient.onAuthSuccess therefore run on the main
        // thread.
        result.notifyResult(mCallback);
    }
}
