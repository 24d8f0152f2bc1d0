/*
 * Base presenter that holds its view only through a WeakReference, so the presenter does not keep
 * the view alive, and leaves every lifecycle hook empty for subclasses to override.
 */
package com.huawei.email;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V extends BaseView> implements InBasePresenter<V> {
    private WeakReference<V> weakReference;

    /**
     * Call only while attached: the reference is null before onAttachView and after onDetachView,
     * so check isAttachView first.
     */
    protected V getView() {
        return weakReference.get();
    }

    protected boolean isAttachView() {
        return weakReference != null && weakReference.get() != null;
    }

    @Override
    public void onAttachView(V view, Bundle savedInstanceState) {
        weakReference = new WeakReference<>(view);
    }

    @Override
    public void onDetachView() {
        if (isAttachView()) {
            weakReference.clear();
            weakReference = null;
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
