package com.huawei.email;

/**
 * A view that a presenter can cover with a blocking waiting page and later reveal.
 */
public interface BaseView {
    /**
     * show page on waiting view
     */
    void showWaitingPage();

    /**
     * dismiss waiting view
     */
    void dismissWaitingPage();
}
