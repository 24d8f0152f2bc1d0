/*
 * Bridges the editor's JavaScript to the Android side: page script can call each
 * @JavascriptInterface method, and those calls run off the UI thread. Methods that touch views
 * therefore post their work through runOnUiThread or View.post. The class shares one HtmlContent
 * with other code: getHtml stores the page's markup and wakes a thread waiting on that object,
 * while the range and content callbacks set its changed flag and notify listeners. The remaining
 * methods answer page queries by checking the web view's context type, theme attributes or
 * dimension resources.
 */
package com.huawei.mail.compose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;

import com.android.baseutils.LogUtils;
import com.huawei.darkmode.TextModeUtils;
import com.huawei.email.R;
import com.huawei.email.activity.AccountSettingsSignature;
import com.huawei.email.activity.MessageCompose;
import com.huawei.emailcommon.utility.HwUtils;

/**
 *@Class: JavaScriptInterface
 *@Description: JS交互对象
 *
 */
public class JavaScriptInterface {
    private final static String TAG = "JavaScriptInterface";

    private EditableWebView mWebView;
    private final HtmlContent mHtmlContent;

    public JavaScriptInterface(EditableWebView webView, HtmlContent htmlBody) {
        this.mWebView = webView;
        // synchronized needs a non-null monitor, so a null htmlBody throws a NullPointerException
        // here.
        synchronized (htmlBody) {
            this.mHtmlContent = htmlBody;
        }
    }

    /**
     * 根据参数设置输入框所在的位置(这样可以软键盘弹出时，输入框不被遮挡)
     *
     * @param left    左边界
     * @param top     上边界
     * @param right   右边界
     * @param bottom  下边界
     * @param isTextChanged  内容有改变
     */
    @JavascriptInterface
    public void updateRangePosition(final int left, final int top, final int right, final int bottom,
                                    final boolean isTextChanged) {
        // When the context is not an Activity the call is dropped, and so is the change-flag
        // update.
        if (mWebView.getContext() instanceof Activity) {
            ((Activity) (mWebView.getContext())).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float scale = mWebView.getContext().getResources().getDisplayMetrics().density;
                    // Page coordinates are scaled by display density into pixels, so top 100 at
                    // density 3.0 becomes 300.
                    int adjustLeft = (int) (left * scale);
                    int adjustTop = (int) (top * scale);
                    int adjustRight = (int) (right * scale);
                    int adjustBottom = (int) (bottom * scale);
                    LogUtils.debug(TAG, "updateRangePosition->left: " + adjustLeft + " top: " + adjustTop + " right: "
                            + adjustRight + " bottom: " + adjustBottom);
                    mWebView.requestRectangleOnScreen(new Rect(adjustLeft, adjustTop, adjustRight, adjustBottom), true);
                    // Only the first edit after the flag is cleared notifies listeners. Later
                    // edits find the flag already set.
                    if (isTextChanged && !(mHtmlContent.isChanged())) {
                        mHtmlContent.setIsChanged(true);
                        mHtmlContent.notifyContentChange();
                    }
                }
            });
        }
    }

    /**
     * 获取网页的Html
     *
     * @param html 网页的Html内容
     */
    @JavascriptInterface
    public void getHtml(String html) {
        // The monitor must be held to call notify, otherwise IllegalMonitorStateException is
        // thrown. notify wakes one waiting thread.
        synchronized (mHtmlContent) {
            LogUtils.info(TAG, "getHtml html :"
                    + (html == null ? "null" : html.length()) + ", mHtmlContent : " + mHtmlContent);
            mHtmlContent.setHtml(html);
            mHtmlContent.notify();
        }
    }

    /**
     * webview：showSoftInput
     */
    @JavascriptInterface
    public void showSoftInput() {
        // Delegates using the web view's own context and runs on the calling script thread without
        // posting.
        HwUtils.showSoftInput(mWebView.getContext(), mWebView);
    }

    /**
     * WebView是否拥有焦点
     * @return true false
     */
    @JavascriptInterface
    public boolean isWebViewFocus() {
        return mWebView.hasFocus();
    }

    /**
     * 当前是否是设置签名
     * @return true false
     */
    @JavascriptInterface
    public boolean isSettingSignature() {
        return (mWebView.getContext() instanceof AccountSettingsSignature);
    }

    /**
     * 当前界面是否为草稿编辑界面
     * @return true false
     */
    @JavascriptInterface
    public boolean isEditingDraft() {
        // Any context other than MessageCompose counts as not editing a draft.
        Context context = mWebView.getContext();
        if (context instanceof MessageCompose) {
            return ((MessageCompose) context).isEdittingDraft();
        }
        return false;
    }

    @JavascriptInterface
    public String getCursorColor() {
        Context context = mWebView.getContext();
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        // The resolved resourceId, not the inline color data, is passed on for conversion to a hex
        // string.
        return TextModeUtils.changeColorToHexString(context,typedValue.resourceId);
    }

    /**
     *
     *用来标识html是否正在填充图片
     *
     */
    @JavascriptInterface
    public void setImageProcessStatus(boolean isChangeImage) {
        // Passes the flag to whichever of the two host screens owns the web view. Other contexts
        // ignore it.
        Context context = mWebView.getContext();
        if (context instanceof AccountSettingsSignature) {
            ((AccountSettingsSignature) context).setImageProcessStatus(isChangeImage);
        }
        if (context instanceof MessageCompose) {
            ((MessageCompose) context).setImageProcessStatus(isChangeImage);
        }
    }

    /**
     *获取图片框的最大宽度
     *
     */
    @JavascriptInterface
    public float getImageMaxWidth() {
        Context context = mWebView.getContext();
        if (context instanceof AccountSettingsSignature) {
            return ((AccountSettingsSignature) context).getImageMaxWidth();
        } else if (context instanceof MessageCompose) {
            return ((MessageCompose) context).getImageMaxWidth();
        }
        // Zero means the host is neither the signature settings screen nor the compose screen.
        return 0;
    }

    /**
     * 标记内容已改变并通知监听者
     *
     */
    @JavascriptInterface
    public void notifyContentChange() {
        // Unlike updateRangePosition, this notifies on every call, even when already changed. The
        // work is posted to the UI thread through the web view.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mHtmlContent.setIsChanged(true);
                mHtmlContent.notifyContentChange();
            }
        });
    }

    /**
     * 获取图片被选中时框的颜色
     *
     * @return color 颜色值
     */
    @JavascriptInterface
    public String getImageSelectedFrameColor() {
        Context context = mWebView.getContext();
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorControlHighlight, typedValue, true);
        // Uses the same resolution as getCursorColor, but with the highlight attribute.
        return TextModeUtils.changeColorToHexString(context,typedValue.resourceId);
    }

    /**
     * 获取需要动态添加的WebView左右内边距的dp值
     *
     * @return  内边距dp值
     */
    @JavascriptInterface
    public int getWebViewLeftRightPadding() {
        // Both padding getters return dp through getPadding, so the page receives
        // density-independent values.
        return EditableWebViewUtils.getPadding(R.dimen.emui_dimens_max_start);
    }

    /**
     * 获取需要动态添加的WebView上下内边距的dp值
     *
     * @return  内边距dp值
     */
    @JavascriptInterface
    public int getWebViewTopBottomPadding() {
        return EditableWebViewUtils.getPadding(R.dimen.padding_s);
    }

    /**
     * 更新、修改编辑栏状态
     *
     * @param flag  状态标识
     * @param fontSize 字体大小
     * @param foreColor 前景色
     */

    @JavascriptInterface
    public void updateRichEditStateFinished(final int flag, final int fontSize, final String foreColor) {
        // Toolbar state is applied on the UI thread. Non-Activity contexts drop the update.
        if (mWebView.getContext() instanceof Activity) {
            ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.updateRichEditStateFinished(flag,fontSize,foreColor);
                }
            });
        }

    }

    @JavascriptInterface
    public void excutePaste(final boolean isJsText) {
        Context context = mWebView.getContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.paste(isJsText);
                }
            });
        }
    }
}
