/*
 * Acts as the web content child of the enclosing scroll view: every touch sets a flag the scroll
 * view clears before it dispatches an event and reads afterwards, and a public field records
 * whether the page is scrolled to its top. It also scrolls the page when it is dragged with the
 * primary mouse button, runs a page script on double tap, and accepts only drag start and end
 * events. After a size change that matches the expected content width, it re-normalizes the page
 * once through the callback if the config-changed flag was set. A nested chrome client cancels
 * JavaScript dialogs and logs console output.
 */
package com.android.mail.browse;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.SecureConversationViewController;
import com.android.mail.utils.Utils;
import com.huawei.darkmode.DarkThemeUtils;
import com.huawei.email.R;
import com.huawei.work.email.EmailModuleController;

public class MessageWebView extends WebView implements MessageScrollView.Touchable {
    private final int mViewportWidth;
    private final float mDensity;
    /**
     * Starts true and is refreshed in onScrollChanged; the scroll view reads it on ACTION_DOWN to
     * decide whether it should take the touch itself.
     */
    public boolean mIsWebViewScrolledToTop = true;
    /**
     * Set on every onTouchEvent and reset only by clearTouched, so it tells whether this view
     * received the current event.
     */
    private boolean mTouched;
    private boolean mConfigChanged = false;
    private float mDownY;
    private float mCurrentY;
    private float mDownX;
    private float mCurrentX;
    private GestureDetector mGesture;
    private SecureConversationViewController mCallback;
    private boolean isLinkClickable = true;

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = getResources();
        mViewportWidth = res.getInteger(R.integer.conversation_webview_viewport_px);
        mDensity = res.getDisplayMetrics().density;
        res.getDimensionPixelSize(R.dimen.min_web_view_height);
        // A double tap calls the page's selectAll() function; returning true marks the double tap
        // as handled by the detector.
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LogUtils.info("MessageWebView", "double click");
                loadUrl("javascript:selectAll()");
                return true;
            }
        });
        // initialize webview dark mode
        DarkThemeUtils.initWebviewIfNeed(context, this);
    }

    public MessageWebView(Context context) {
        this(context, null);
    }

    @Override
    public boolean wasTouched() {
        return mTouched;
    }

    @Override
    public void clearTouched() {
        mTouched = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any new touch turns link clicking back on, so a disabled state lasts only until the next
        // touch.
        if (!isLinkClickable) {
            setLinkClickable(true);
        }

        // Set before the detector and the superclass run, so the flag is true even if later
        // handling returns false.
        mTouched = true;
        mGesture.onTouchEvent(event);

        // A mouse drag scrolls by the movement since the last event. For example, a press at y=300
        // and a move to y=260 give scrollBy(0, 40), and the anchor moves to 260 so the next move
        // is measured from there.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)
                && event.isButtonPressed(MotionEvent.BUTTON_PRIMARY)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mCurrentX = event.getX();
                    mCurrentY = event.getY();
                    // The int casts truncate fractional deltas, so sub-pixel movement is dropped.
                    scrollBy((int) (mDownX - mCurrentX), (int) (mDownY - mCurrentY));
                    mDownX = mCurrentX;
                    mDownY = mCurrentY;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Only handle drag start and drag end events.
        int action = event.getAction();
        // Start and end are passed to WebView and reported as handled. All other drag events
        // return false without reaching the superclass.
        if (action == DragEvent.ACTION_DRAG_STARTED || action == DragEvent.ACTION_DRAG_ENDED) {
            super.onDragEvent(event);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getScrollY() <= 0) {
            mIsWebViewScrolledToTop = true;
        } else {
            mIsWebViewScrolledToTop = false;
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        super.onGenericMotionEvent(event);
        // The event still reaches WebView, but it is always reported as unhandled.
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // only act when the new width is close to the expected content width
        if (isValidWidth(w)) {
            performReNormalizePage();
        }
    }

    private boolean isValidWidth(int w) {
        // The screen width in pixels is compared with the expected content width. For example,
        // 360dp at density 3 gives 1080. With a 16px edge distance, single pane gives 1080 − 32 =
        // 1048 and accepts w from 940 to 1156 (tolerance 108). Two pane, not full screen, gives
        // 648 − 32 = 616.
        int width = (int) (getResources().getConfiguration().screenWidthDp * mDensity);
        int messageEdgeDistance = 2
                * getResources().getDimensionPixelOffset(R.dimen.message_edge_distance);
        int screenWidth;
        // Reads mCallback with no null check, so setCallback must run before the first size
        // change.
        EmailModuleController emailModuleController = mCallback.getEmailModuleController();
        if (emailModuleController != null && emailModuleController.isTwoPane()
                && !emailModuleController.isCurrentFullScreenMode()) {
            screenWidth = (int) (width * 0.6f - messageEdgeDistance);
        } else {
            screenWidth = width - messageEdgeDistance;
        }
        return Math.abs(w - screenWidth) <= 0.1f * width;
    }


    /**
     * Returns the desired width for the conversation webview in pixels.
     *
     * @return Width of the conversation webview in pixels.
     */
    public int getViewportWidth() {
        return mViewportWidth;
    }

    /**
     * Given a horizontal padding in pixels, returns the equivalent DIP accounting for the screen
     * density.
     *
     * @param horizontalPaddingPx Horizontal padding in pixels.
     * @return Horizontal padding in DIPs.
     */
    public int getWidthInDp(int horizontalPaddingPx) {
        // Subtracts padding on both sides and then converts to dp. For example, width 1080,
        // padding 40 and density 3 give (1080 − 80) / 3 = 333.
        return (int) ((getWidth() - (2 * horizontalPaddingPx)) / mDensity);
    }

    public void setConfigChanged(boolean flag) {
        mConfigChanged = flag;
    }

    public boolean isConfigChaned() {
        return mConfigChanged;
    }

    public void setCallback(SecureConversationViewController callback) {
        mCallback = callback;
    }

    /**
     * Re-normalizes the page once after a configuration change.
     */
    private void performReNormalizePage() {
        // Runs only while the flag from setConfigChanged(true) is set and a callback exists. Later
        // size changes do nothing until the flag is set again.
        if (isConfigChaned() && mCallback != null) {
            LogUtils.debug(MessageWebView.class.getSimpleName(), "performReNormalizePage->invoke callback reNormalizeWebPage");
            Context context = getContext();
            // The zoom change is applied only when a context exists and Utils.isDisplayOnSelf
            // returns false. Otherwise only the log line runs.
            if (context != null && !Utils.isDisplayOnSelf(context)) {
                mCallback.changeWebViewZoom(context, null);
            } else {
                LogUtils.info(MessageWebView.class.getSimpleName(), "performReNormalizePage->changeWebViewZoom failed with null context");
            }
            // The flag is cleared before reNormalizeWebPage, so the re-normalization runs once per
            // configuration change.
            setConfigChanged(false);
            mCallback.reNormalizeWebPage();
        }
    }

    public float getDensity() {
        return mDensity;
    }

    @Override
    public void destroy() {
        // JavaScript is disabled and the view is detached from its parent before the superclass
        // releases the WebView.
        getSettings().setJavaScriptEnabled(false);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        super.destroy();
    }

    /**
     * Chrome client that cancels all JavaScript dialogs and logs console messages.
     */
    public static class JsResultWebChromeClient extends WebChromeClient {
        // JavaScript alerts are cancelled without notifying the user.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Cancelling the result and returning true tells WebView the alert was handled, so no
            // dialog is shown.
            result.cancel();
            return true;
        }

        // JavaScript confirms are cancelled without asking the user.
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The confirm is cancelled, so the page receives a cancelled result and no dialog
            // appears.
            result.cancel();
            return true;
        }

        // JavaScript prompts are cancelled without asking the user.
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            // The prompt is cancelled, so the default value is never returned to the page.
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            // ERROR messages are logged at error level and every other level at info. Returning
            // true marks each message as handled.
            if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                LogUtils.error("MessageWebView", "JS: %s (%s:%d)",
                        msg.message(), msg.sourceId(), msg.lineNumber());
            } else {
                LogUtils.info("MessageWebView", "JS: %s (%s:%d)",
                        msg.message(), msg.sourceId(), msg.lineNumber());
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView webview, int newprogress) {
            super.onProgressChanged(webview, newprogress);
            // Logs each progress value after the superclass handles it.
            LogUtils.debug("MessageWebView", "onProgressChanged " + newprogress);
        }
    }

    public boolean isLinkClickable() {
        return isLinkClickable;
    }

    /**
     * Cleared by callers and restored automatically on the next onTouchEvent.
     */
    public void setLinkClickable(boolean linkClickable) {
        isLinkClickable = linkClickable;
    }
}
