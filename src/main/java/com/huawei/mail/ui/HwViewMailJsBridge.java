package com.huawei.mail.ui;

import android.webkit.JavascriptInterface;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.MailJsBridge;
import com.android.mail.ui.SecureConversationViewController;

import java.util.regex.Pattern;

/***
 * This class is responsible for providing js callbacks for embedded browsers on View Mail page.
 */
public final class HwViewMailJsBridge extends MailJsBridge {
    private static final String TAG = "HwViewMailJsBridge";
    /**
     * Matched case-insensitively at the end of the whole src, so "a.JPG" matches but "a.jpg?w=10"
     * does not.
     */
    private static final Pattern IMG_PATTERN = Pattern.compile("\\.(png|jpg|jpeg|gif|bmp)$", Pattern.CASE_INSENSITIVE);

    public HwViewMailJsBridge(SecureConversationViewController conversationViewController) {
        super(conversationViewController);
    }

    @JavascriptInterface
    public void linkBody(String body) {
        LogUtils.debug(TAG, "linkBody->thread id=" + Thread.currentThread().getId());
        mCallback.startHyperlinkTask(body);
    }

    @JavascriptInterface
    public String getLinkedBody() {
        return mCallback.getLinkedBody();
    }

    @JavascriptInterface
    public String getPendingUpdateInlineImgContentUri(String srcName) {
        LogUtils.debug(TAG, "getPendingUpdateInlineImgContentUri->thread id=" + Thread.currentThread().getId() + ", cid=" + srcName);
        return mCallback.getPendingUpdateInlineImgContentUri(srcName);
    }

    @JavascriptInterface
    public void showImgPromptButton() {
        LogUtils.debug(TAG, "showImgPromptButtonIfNeeded->thread id=" + Thread.currentThread().getId());
        mCallback.showImgPromptButtonIfNeeded();
    }

    @JavascriptInterface
    public int getWebviewWidthInDp() {
        LogUtils.debug(TAG, "getWebviewWidthInDp->thread id=" + Thread.currentThread().getId());
        return mCallback.getWebViewWidthInDpInController();
    }

    @JavascriptInterface
    public void scalePageToFitScreen(float zoom) {
        LogUtils.debug(TAG, "scalePageToFitScreen->thread id=" + Thread.currentThread().getId());
        mCallback.scalePage(zoom);
    }

    @JavascriptInterface
    public float getWebviewDensity() {
        LogUtils.debug(TAG, "getWebviewDensity->thread id=" + Thread.currentThread().getId());
        return mCallback.getWebviewDensityInController();
    }

    /**
     * The controller's method name indicates that it moves the work onto the UI thread.
     */
    @JavascriptInterface
    public void setWebviewHeight() {
        mCallback.setWebviewHeightOnUiThread();
    }

    /**
     * To determine whether the img src points to a picture file.
     *
     * @param src src attribute value of the img in the mail body
     * @return 1 if src ends with a known image extension, otherwise 0
     */
    @JavascriptInterface
    public int checkImgSrc(String src) {
        int result = 0;
        if (IMG_PATTERN.matcher(src).find()) {
            result = 1;
        }
        return result;
    }


    /**
     * notify controller that replacing the body is finished
     */
    @JavascriptInterface
    public void notifyReplaceBodyFinished() {
        mCallback.setLinkingBody(false);
    }
}
