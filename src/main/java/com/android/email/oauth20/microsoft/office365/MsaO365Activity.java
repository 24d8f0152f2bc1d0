package com.android.email.oauth20.microsoft.office365;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.email.oauth20.LoginBaseActivity;
import com.android.email.oauth20.LoginBasePresenter;

/**
 * Signs in to an Office 365 account with OAuth 2.0 (through ADAL), then adds the account.
 * Started with the address in the "extra_emailaddress" extra.
 */
public class MsaO365Activity extends LoginBaseActivity {
    private MsaO365Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new MsaO365Presenter(getApplicationContext(), this);
        if (savedInstanceState == null) {
            mPresenter.doAuthentication(getIntent().getStringExtra("extra_emailaddress"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.onAuthenticationFinished(requestCode, resultCode, data);
    }

    @Override
    public void showConversationList() {
        // Saving the account writes to the provider, so it runs off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> mPresenter.showConversationList());
    }

    @Override
    protected LoginBasePresenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }
}
