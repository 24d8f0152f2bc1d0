package com.huawei.mail.ui;

import android.app.LoaderManager;

/**
 * Abstract class used to define POP load more controller.
 */
public abstract class AbstractLoadMoreController
        implements PopLoadMoreView.LoadMoreCallback {
    protected PopLoadMoreView mPopLoadMoreView;

    protected LoaderManager mLoaderManager;

    /**
     * Update the load more state.
     *
     * @param state load more state.
     */
    public void updateLoadMoreState(int state) {
        // The state is converted once here, so updateViewTitle and updateViewAction both receive
        // the subclass's code, not the caller's raw value.
        state = convertStateCode(state);
        updateViewTitle(state);
        updateViewAction(state);
    }

    /**
     * Maps the caller's state to the code that the title and action updates expect; it runs before
     * either of them.
     */
    protected abstract int convertStateCode(int state);

    protected abstract void updateViewTitle(int state);

    /**
     * Update the view action, such as drawable resource.
     *
     * @param state load more state.
     */
    protected abstract void updateViewAction(int state);

    /**
     * Used to init load more controller.
     */
    public abstract void initialize();

    /**
     * Used to destroy load more controller.
     */
    public abstract void destroy();

    /**
     * Used to bind load more view.
     *
     * @param loadMoreView load more view.
     */
    public abstract void bindView(PopLoadMoreView loadMoreView);

    /**
     * Used to set loader manager.
     *
     * @param loaderManager loader manager.
     */
    public abstract void setLoaderManager(LoaderManager loaderManager);

    /**
     * Define the load more state.
     */
    public static class States {
    }
}
