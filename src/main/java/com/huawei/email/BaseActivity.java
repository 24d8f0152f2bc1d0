/*
 * Base activity for a presenter-driven screen: onCreate builds the presenter through the
 * subclass's initPresenter and attaches this activity to it as its view. Later lifecycle callbacks
 * and onSaveInstanceState reach the presenter after the platform call, and onDestroy detaches the
 * view before destroying the presenter. The waiting page is looked up lazily by id, so show and
 * dismiss do nothing in a layout without it.
 */
package com.huawei.email;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.mail.ui.BaseHwToolbarActivity;

public abstract class BaseActivity<P extends InBasePresenter> extends BaseHwToolbarActivity implements BaseView {
    protected Context mContext;

    protected P mPresenter;

    protected RelativeLayout mWaitingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // initPresenter must return non-null, since onAttachView is called without a check.
        mPresenter = initPresenter();
        mPresenter.onAttachView(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            // Detaching comes first, so the presenter no longer holds the view while it tears
            // down.
            mPresenter.onDetachView();
            mPresenter.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void showWaitingPage() {
        if (mWaitingPage == null) {
            mWaitingPage = findViewById(R.id.waiting_page);
        }
        if (mWaitingPage != null) {
            mWaitingPage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dismissWaitingPage() {
        // Only a page found by an earlier showWaitingPage can be hidden.
        if (mWaitingPage != null) {
            mWaitingPage.setVisibility(View.GONE);
        }
    }

    protected abstract P initPresenter();
}
