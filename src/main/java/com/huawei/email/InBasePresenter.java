package com.huawei.email;

import android.os.Bundle;

/**
 * Presenter contract driven by BaseActivity. onAttachView comes first, in onCreate, and
 * onDetachView always precedes onDestroy.
 */
public interface InBasePresenter <V extends BaseView>{
    /**
     * attach presenter to view
     * @param view view
     * @param saveInstanceState Bundle
     */
    void onAttachView(V view, Bundle saveInstanceState);

    /**
     * detach view from presenter
     */
    void onDetachView();

    /**
     * onStart, life cycle
     */
    void onStart();

    /**
     * onResume, life cycle
     */
    void onResume();

    /**
     * onDestroy, life cycle
     */
    void onDestroy();

    /**
     * onStop, life cycle
     */
    void onStop();

    /**
     * onPause, life cycle
     */
    void onPause();

    /**
     * onSaveInstanceState
     * @param outState Bundle
     */
    void onSaveInstanceState(Bundle outState);
}
