/*
 * Runs PrivacyRequest.exec on the AsyncTask background thread, then hands the PrivacyResponse to
 * the callback on the main thread through notifyResult.
 */
package com.huawei.aitranslation.privacy;

import android.os.AsyncTask;

public class PrivacyRequestTask extends AsyncTask<Void, Void, PrivacyResponse> {
    private PrivacyResponse.PrivacyVersionCallback mCallback;
    private PrivacyRequest mRequest;

    public PrivacyRequestTask(PrivacyRequest request, PrivacyResponse.PrivacyVersionCallback callback) {
        mRequest = request;
        mCallback = callback;
    }

    @Override
    protected PrivacyResponse doInBackground(Void... voids) {
        return mRequest.exec();
    }

    @Override
    protected void onPostExecute(PrivacyResponse response) {
        super.onPostExecute(response);
        // exec always returns an object, so response is not null here; the callback runs on the UI
        // thread.
        response.notifyResult(mCallback);
    }
}
