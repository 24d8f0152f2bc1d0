/*
 * Holds the editor's latest HTML snapshot and a changed flag, and passes change events to
 * registered listeners in registration order. The object also serves as the monitor that
 * JavaScriptInterface.getHtml notifies after storing a new snapshot.
 */
package com.huawei.mail.compose;

import java.util.ArrayList;
import java.util.List;

/**
 *@Class: HtmlContent: JS交互对象，主要是获取JS 编辑页面内容的HTML
 *
 */
public class HtmlContent {
    private String mHtml = null;

    /**
     * Only callers set this flag. Nothing here resets it, and setting it does not notify
     * listeners.
     */
    private boolean mIsChanged = false;
    private List<ContentListener> mContentListener = new ArrayList<>();

    public void addContentListener(ContentListener listener) {
        mContentListener.add(listener);
    }

    public void removeContentListener(ContentListener listener) {
        mContentListener.remove(listener);
    }

    public void notifyContentChange() {
        for (ContentListener listener : mContentListener) {
            listener.onContentChange();
        }
    }

    public String getHtml() {
        return mHtml;
    }

    public void setHtml(String html) {
        this.mHtml = html;
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    public void setIsChanged(boolean isChanged) {
        this.mIsChanged = isChanged;
    }
}
