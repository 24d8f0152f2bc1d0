package com.huawei.mail.compose;

/**
 * Registered on the editor's HtmlContent through addContentListenerToHtmlContent.
 */
public interface ContentListener {
    /**
     * when the body is changed, implement the interface to callback.
     */
    void onContentChange();
}
