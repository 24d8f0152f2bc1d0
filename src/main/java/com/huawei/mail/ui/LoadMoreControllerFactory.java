package com.huawei.mail.ui;

import android.content.Context;

import com.android.mail.providers.Conversation;

/**
 * Returns a POP load-more controller only for the "pop3" protocol with a non-null context and
 * conversation; every other case yields null.
 */
public class LoadMoreControllerFactory {
    private LoadMoreControllerFactory() {
    }

    public static AbstractLoadMoreController createLoadMoreController(Context context,
            Conversation conversation, String protocol) {
        if ("pop3".equals(protocol) && context != null && conversation != null) {
            return new PopLoadMoreController(context, conversation);
        }
        return null;
    }
}
