/*
 * Hosts an editable HTML mail body inside a WebView and drives it through an editor template and
 * injected JavaScript. Content is loaded either by marking an existing body tag contentEditable or
 * by rebuilding the page around a fixed head that pulls in the editor scripts. Reading the content
 * back is a two-step handshake: getHtmlByJs clears the shared HtmlContent and asks the page to
 * post its markup through the "aliasInHtml" bridge, then getHtml blocks on that object's monitor
 * until a value arrives. On the first focus gain the body is captured as the baseline for later
 * dirty checks, and the cursor is placed according to the hosting screen. Formatting commands,
 * paste handling, drag handling and the toolbar callbacks all go through evaluateJavascript or
 * loadUrl calls into the page.
 */
package com.huawei.mail.compose;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.baseutils.LogUtils;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.mail.browse.MessageWebView;
import com.android.mail.utils.HtmlSanitizer;
import com.android.mail.utils.Utils;
import com.huawei.darkmode.DarkThemeUtils;
import com.huawei.email.activity.AccountSettingsSignature;
import com.huawei.email.activity.MessageCompose;
import com.huawei.emailcommon.report.EmailBigDataReport;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditableWebView extends WebView implements View.OnFocusChangeListener {
    private static final String TAG = "EditableWebView";
    /**
     * Must stay declared above DEFAULT_HEAD_TAG: static fields are set up in textual order, and
     * getDefaultHeadTag loops over this array while DEFAULT_HEAD_TAG is being initialized.
     */
    private static final String[] JS_FILES = {"file:///android_asset/htmleditor/HtmlEditor.js",
                                              "file:///android_asset/htmleditor/ImageProcessor.js",
                                              "file:///android_asset/htmleditor/ImageScaleController.js",
                                              "file:///android_asset/htmleditor/TextFormatManager.js"};

    private static final String DEFAULT_HEAD_TAG = getDefaultHeadTag();

    /**
     * Shared buffer and lock between the page bridge and Java code. Every access in this class is
     * synchronized on it, and getHtml waits on its monitor for a new value.
     */
    private final HtmlContent mHtmlContent = new HtmlContent();

    /**
     * Baseline body with contentEditable removed, captured once on the first focus gain. It stays
     * null until then, which keeps mIsBodyDirty false.
     */
    private String mOriginalBody;

    private boolean mIsBodyDirty;

    private MessageWebView.JsResultWebChromeClient mChromeClient = new MessageWebView.JsResultWebChromeClient();

    private HandleDragDataCallback mHandleDragDataCallback;

    /**
     * Becomes true on the first focus gain and is never cleared. Until then both isBodyChanged and
     * isBodyDirty report false.
     */
    private boolean mIsFocusChanged;

    /**
     * Used only when the context is MessageCompose, to choose the message-content-end cursor
     * position over the body-begin one.
     */
    private boolean mIsHasMessageContent;

    /**
     * Defaults to true so focus requests work before setWindowFocused is ever called.
     */
    private boolean mIsWindowFocused = true;

    /**
     * Holds only the most recently started paste task, which is the one onDetachedFromWindow
     * cancels.
     */
    private PasteHtmlTextTask mPasteHtmlTextTask = null;

    private ClipboardAttachmentPasteCallback mClipboardAttachmentPasteCallback;

    /**
     * callback to handle rich text state changed
     */
    public interface RichTextStateChangedCallback {
        /**
         * change toolbar enable state
         *
         * @param enable enable state
         */
        void setToolbarEnable(boolean enable);

        /**
         * rich text style changed
         *
         * @param styleState current cursor position style state
         * @param fontSize   current cursor position font size
         * @param color      current cursor position color
         */
        void onStateChanged(int styleState, int fontSize, String color);
    }

    /**
     * callback to handle web view drag
     */
    public interface HandleDragDataCallback {
        /**
         * web view location when drag runing.
         *
         * @param drop drag Evevt
         * @param view html editor web view.
         */
        void onWebViewActionLocation(DragEvent drop, EditableWebView view);

        /**
         * handle the drop on the web view.
         *
         * @param drop drag Event
         */
        void onWebViewActionDrop(DragEvent drop);
    }

    private RichTextStateChangedCallback mRichTextStateChangedCallback;

    public EditableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EditableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditableWebView(Context context) {
        super(context);
        init();
    }

    /**
     * load html data
     *
     * @param htmlData html data
     */
    public void loadHtmlData(String htmlData) {
        // Loads with a null base URL, so the body tag is rewritten to contentEditable=true first,
        // or the markup is wrapped when no body tag exists.
        loadDataWithBaseURL(null, insetContentEditableTag(htmlData), "text/html", "utf-8", null);
    }

    public final void loadSecureHtmlData(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        // Empty input returns without loading anything, so the current page stays as it is.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        String editingData = convertHtmlToEditingFormat(data);
        if (TextUtils.isEmpty(editingData)) {
            return;
        }
        loadDataWithBaseURL(baseUrl, editingData, mimeType, encoding, historyUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        setSoundEffectsEnabled(false);
        WebSettings settings = getSettings();
        // The editor template and the rich-text commands run entirely as JavaScript, so it must be
        // enabled before the template loads.
        settings.setJavaScriptEnabled(true);
        synchronized (mHtmlContent) {
            // Registered under the name "aliasInHtml", which getHtmlByJs calls as
            // window.aliasInHtml.getHtml. The bridge gets the same HtmlContent this view locks and
            // waits on.
            JavaScriptInterface jsInterface = new JavaScriptInterface(this, mHtmlContent);
            addJavascriptInterface(jsInterface, "aliasInHtml");
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps every navigation request from loading in the editor, so
                // clicking a link never replaces the draft.
                return true;
            }
        });
        loadUrl("file:///android_asset/htmleditor/EditorTemplate.html");
        setWebChromeClient(mChromeClient);
        this.setOnFocusChangeListener(this);
        DarkThemeUtils.initWebviewIfNeed(getContext(), this);
    }

    /**
     * mark the body tag as contentEditable
     */
    private String insetContentEditableTag(String html) {
        String newHtmlString = "";
        // Matches the first opening body tag with any attributes, case-insensitively, for example
        // "<BODY class=x>".
        String bodyTag = "<\\s*body[^>]*>";
        Pattern pattern = Pattern.compile(bodyTag, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(html);
        if (m.find()) {
            String bodyTagContent = m.group();

            // Existing contentEditable="true" or "false" attributes are stripped first so the
            // inserted attribute is the only one. For example, <body class="x"
            // contentEditable="false"> becomes <body class="x">, then <body contentEditable=true
            // class="x">.
            String bodyTagText = bodyTagContent
                    .replaceAll("\\s+(?i)contentEditable\\s*=\\s*\"?(?i)true\"?", "")
                    .replaceAll("\\s+(?i)contentEditable\\s*=\\s*\"?(?i)false\"?", "");

            try {
                bodyTagText = bodyTagText.replaceFirst("(?i)body", "$0 contentEditable=true");

                bodyTagContent = m.group();
                // The markup is spliced around the first occurrence of the matched tag text, so
                // only that one tag changes. If an exception is caught, the method returns an
                // empty string.
                String begin = html.substring(0, html.indexOf(bodyTagContent));
                String end = html.substring(html.indexOf(bodyTagContent) + bodyTagContent.length());
                newHtmlString = begin + bodyTagText + end;
            } catch (PatternSyntaxException ex) {
                LogUtils.error(TAG, "insetContentEditableTag->replace html failed, PatternSyntaxException ex: ", ex);
            } catch (Exception ex) {
                LogUtils.error(TAG, "insetContentEditableTag->replace bodyTagContent failed, Exception ex: ", ex);
            }
        } else {
            // With no body tag at all, building the page is handed to
            // EditableWebViewUtils.getHtmlData.
            newHtmlString = EditableWebViewUtils.getHtmlData(getContext(), html);
        }
        return newHtmlString;
    }

    /**
     * get html by js
     */
    public void getHtmlByJs() {
        synchronized (mHtmlContent) {
            // Clearing to null first is what makes getHtml wait for a fresh value instead of
            // returning a stale one. Call this before getHtml.
            mHtmlContent.setHtml(null);
            loadUrl("javascript:window.aliasInHtml.getHtml(document.documentElement.outerHTML);");
        }
    }

    /**
     * get html
     *
     * @return html
     */
    public String getHtml() {
        String getHtmlString;
        synchronized (mHtmlContent) {
            // Waits on the monitor until the bridge stores a value. After a normal wake-up the
            // loop stops even if the value is still null. removeContentEditableTag then turns a
            // null into an empty string.
            while (mHtmlContent.getHtml() == null) {
                try {
                    LogUtils.info(TAG, "mHtmlContent wait : " + mHtmlContent);
                    mHtmlContent.wait();
                } catch (InterruptedException e) {
                    LogUtils.error(TAG, "getHtml-->InterruptedException" + e.toString());
                    continue;
                } catch (Exception e) {
                    LogUtils.error(TAG, "getHtml Unknown exception");
                    continue;
                }
                // stop waiting once notified
                break;
            }
            getHtmlString = mHtmlContent.getHtml();
        }
        // Compares the html without the contentEditable attribute with mOriginalBody, which holds
        // the first such result; nothing is dirty before that capture.
        String newHtmlString = removeContentEditableTag(getHtmlString);
        // When this runs from the first-focus thread, mOriginalBody is still null, so the result
        // is false and that same string becomes the baseline.
        mIsBodyDirty = mOriginalBody != null && !TextUtils.equals(mOriginalBody, newHtmlString);
        return newHtmlString;
    }

    /**
     * check body change status
     *
     * @return change status
     */
    public boolean isBodyChanged() {
        synchronized (mHtmlContent) {
            // Needs both a focus gain and the change flag kept by HtmlContent, which
            // resetBodyContentStatus clears.
            return mIsFocusChanged && mHtmlContent.isChanged();
        }
    }

    /**
     * Is body dirty
     *
     * @return boolean
     */
    public boolean isBodyDirty() {
        return mIsFocusChanged ? mIsBodyDirty : false;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        LogUtils.info(TAG, "onFocusChanged isFocus = [" + focused + "], this = " + this);
        // The toolbar is enabled exactly while the view holds focus. The page is then asked to
        // report the style at the cursor so the toolbar shows it.
        if (focused) {
            if (mRichTextStateChangedCallback != null) {
                mRichTextStateChangedCallback.setToolbarEnable(true);
            }
        } else {
            if (mRichTextStateChangedCallback != null) {
                mRichTextStateChangedCallback.setToolbarEnable(false);
            }
        }
        updateRichTextState();
    }

    /**
     * on first focus, record the original body and place the cursor.
     *
     * @param view  the view whose focus changed.
     * @param focus focus status.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        LogUtils.info(TAG, "onFocusChange isHasFocus = [" + focus);
        // Losing focus does nothing here. Only gaining focus records the baseline and moves the
        // cursor.
        if (!focus) {
            return;
        }
        mIsFocusChanged = true;
        getHtmlByJs();
        // getHtml blocks until the page answers, so the wait runs on a separate thread. Once the
        // baseline is captured, the listener is removed so later focus gains skip this method.
        new Thread(() -> {
            if (mOriginalBody == null) {
                mOriginalBody = getHtml();
                this.setOnFocusChangeListener(null);
            }
        }).start();
        // Cursor placement follows the host: the signature settings screen goes to the body end,
        // compose with original message content goes to the message content end, and anything else
        // goes to the body start.
        if (isSettingSignature(view)) {
            loadUrl("javascript:setCursorAtBodyEndIfNeed()");
        } else if (isMessageCompose(view)) {
            loadUrl("javascript:setCursorAtMessageContentEnd()");
        } else {
            loadUrl("javascript:setCursorAtBodyBeginIfNeed(false)");
        }
    }

    /**
     * set flag of is has a original message.
     */
    public void setHasMessageContent(boolean hasMessageContent) {
        this.mIsHasMessageContent = hasMessageContent;
    }

    /**
     * return current context is message Compose
     *
     * @param view view
     * @return true else false.
     */
    private boolean isMessageCompose(View view) {
        Context context = view.getContext();
        // Returns true only when the context is MessageCompose and setHasMessageContent(true) was
        // called.
        if (context instanceof MessageCompose) {
            return mIsHasMessageContent;
        }
        return false;
    }

    /**
     * Decide if current context is in setting
     */
    private boolean isSettingSignature(View v) {
        Context context = v.getContext();
        if (context instanceof AccountSettingsSignature) {
            return true;
        }
        return false;
    }

    /**
     * remove contentEditable Attribute in BodyTag
     *
     * @return String
     */
    private String removeContentEditableTag(String htmlString) {
        String newHtmlString = "";
        // A null input becomes an empty string, so the comparison in getHtml still works.
        if (htmlString == null) {
            LogUtils.warn(TAG, "removeContentEditableTag---->html is null!");
            return newHtmlString;
        }

        String bodyTag = "<\\s*body[^>]*>";
        Pattern pattern = Pattern.compile(bodyTag, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(htmlString);
        // Without a body tag the result is an empty string, not the input.
        if (m.find()) {
            String bodyTagString = m.group();
            // remove contentEditable Attribute
            String bodyContentString = bodyTagString
                    .replaceAll("\\s+(?i)contentEditable\\s*=\\s*\"?(?i)true\"?", "")
                    .replaceAll("\\s+(?i)contentEditable\\s*=\\s*\"?(?i)false\"?", "");
            String begin = htmlString.substring(0, htmlString.indexOf(bodyTagString));
            String end = htmlString.substring(htmlString.indexOf(bodyTagString) + bodyTagString.length());
            newHtmlString = begin + bodyContentString + end;
            LogUtils.debug(TAG, "removeContentEditableTag");
        }
        return newHtmlString;
    }

    @Override
    public void destroy() {
        // Scripts and bridge calls are stopped, and the view is detached from its parent, before
        // the native WebView is destroyed. The drag callback is dropped so it is no longer held by
        // this view.
        getSettings().setJavaScriptEnabled(false);
        ViewGroup viewGroup = (ViewGroup) this.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
        mHandleDragDataCallback = null;
        super.destroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        super.onGenericMotionEvent(event);
        // Whatever the WebView does with the event, the caller is always told it was not consumed.
        return false;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Vertical delta and vertical scroll position are passed as zero, so the WebView processes
        // only horizontal movement here.
        return super.overScrollBy(deltaX, 0, scrollX, 0, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }

    /**
     * add content Listener for mHtmlContent mListeners
     */
    public void addContentListenerToHtmlContent(final ContentListener contentListener) {
        synchronized (mHtmlContent) {
            mHtmlContent.addContentListener(contentListener);
        }
    }

    /**
     * remove content Listener for mHtmlContent mListeners
     */
    public void removeContentListenerFromHtmlContent(final ContentListener contentListener) {
        synchronized (mHtmlContent) {
            mHtmlContent.removeContentListener(contentListener);
        }
    }

    /**
     * reset body content flag
     */
    public void resetBodyContentStatus() {
        synchronized (mHtmlContent) {
            mHtmlContent.setIsChanged(false);
        }
    }

    /**
     * callback drag from someone where
     *
     * @param event drag Event
     * @return if is drop
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        // Recipient chip drags are refused so the body never accepts them. Returning false here
        // stops further events for that drag.
        if (Utils.isChipRecipientDrag(event)) {
            return false;
        }
        // A drop with no clip data is consumed before the WebView or the drop callback sees it.
        if (event.getAction() == DragEvent.ACTION_DROP && event.getClipData() == null) {
            LogUtils.info(TAG, "action drop and clip data is null");
            return true;
        }
        super.onDragEvent(event);
        switch (event.getAction()) {
            // Every action returns true, so the view keeps receiving events for the whole drag.
            // Only location and drop are forwarded to the callback, if one is set.
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (mHandleDragDataCallback != null) {
                    mHandleDragDataCallback.onWebViewActionLocation(event, this);
                }
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                return true;
            case DragEvent.ACTION_DROP:
                if (mHandleDragDataCallback != null) {
                    mHandleDragDataCallback.onWebViewActionDrop(event);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * iniit callback.
     *
     * @param callback call method.
     */
    public void initHandleDragDataCallBack(HandleDragDataCallback callback) {
        this.mHandleDragDataCallback = callback;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // While setWindowFocused(false) is in effect, every focus request fails and the editor
        // cannot take focus.
        if (!mIsWindowFocused) {
            LogUtils.warn(TAG, "current window is not focus, could not request focus");
            return false;
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * set window focused status.
     * @param windowFocus window focus, true focus else not.
     */
    public void setWindowFocused(boolean windowFocus) {
        this.mIsWindowFocused = windowFocus;
    }

    /**
     * init callback
     *
     * @param callback impl
     */
    public void initRichTextStateChangedCallback(RichTextStateChangedCallback callback) {
        mRichTextStateChangedCallback = callback;
    }

    /**
     * update rich text state
     */
    private void updateRichTextState() {
        // Asks the page to report the style at the cursor. The result arrives through
        // updateRichEditStateFinished.
        loadUrl("javascript:updateRichTextState()");
    }

    /**
     * make current select text bold
     */
    public void bold() {
        // Each formatting command runs through the page's command function. The state refresh
        // afterwards lets the toolbar show the new style.
        evaluateJavascript("javascript:command('bold')", null);
        updateRichTextState();
    }

    /**
     * make current select text italic
     */
    public void italic() {
        evaluateJavascript("javascript:command('italic')", null);
        updateRichTextState();
    }

    /**
     * make current select text underline
     */
    public void underline() {
        evaluateJavascript("javascript:command('underline')", null);
        updateRichTextState();
    }

    /**
     * change font size of current select text
     *
     * @param value font size
     */
    public void changeFontSize(int value) {
        // The value is placed inside a single-quoted JavaScript string. Unlike the style commands,
        // no state refresh follows.
        evaluateJavascript("javascript:setFontSize('" + value + "');", null);
    }

    /**
     * change color of current selected text.
     *
     * @param color the color of text
     */
    public void changeForeColor(String color) {
        // The color string is placed unescaped inside single quotes in the script.
        evaluateJavascript("javascript:setForeColor('" + color + "');", null);
    }

    /**
     * move content righter
     */
    public void indent() {
        evaluateJavascript("javascript:command('indent')", null);
    }

    /**
     * move content lefter
     */
    public void outdent() {
        evaluateJavascript("javascript:command('outdent')", null);
    }

    /**
     * make current selected text ordered
     */
    public void insertOrderedList() {
        evaluateJavascript("javascript:command('insertOrderedList')", null);
        updateRichTextState();
    }

    /**
     * make current selected text unordered
     */
    public void insertUnorderedList() {
        evaluateJavascript("javascript:command('insertUnorderedList')", null);
        updateRichTextState();
    }

    /**
     * make current selected text align left
     */
    public void alignLeft() {
        evaluateJavascript("javascript:command('justifyLeft')", null);
        updateRichTextState();
    }

    /**
     * make current selected text align right
     */
    public void alignRight() {
        evaluateJavascript("javascript:command('justifyRight')", null);
        updateRichTextState();
    }

    /**
     * make current selected text align center
     */
    public void alignCenter() {
        evaluateJavascript("javascript:command('justifyCenter')", null);
        updateRichTextState();
    }

    /**
     * Entry point for the page's style report. It passes the values to the rich-text callback and
     * ignores them when no callback is set.
     */
    public void updateRichEditStateFinished(int styleState, int fontSize, String color) {
        if (mRichTextStateChangedCallback != null) {
            mRichTextStateChangedCallback.onStateChanged(styleState, fontSize, color);
        }
    }

    /**
     * make current selected text undo
     */
    public void onUndo() {
        evaluateJavascript("javascript:command('undo')", null);
        updateRichTextState();
    }

    /**
     * make current selected text recover
     */
    public void onRedo() {
        evaluateJavascript("javascript:command('redo')", null);
        updateRichTextState();
    }

    private static String getDefaultHeadTag() {
        // Builds the fixed head used by convertHtmlToEditingFormat: a UTF-8 charset meta, a
        // non-zoomable viewport, a left-border blockquote style and one script tag per JS_FILES
        // entry, in array order.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<head>\r\n");
        buffer.append("    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n");
        buffer.append("    <meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1.0, user-scalable=no, maximum-scale=1.0\">\r\n");
        buffer.append("    <style>");
        buffer.append("blockquote{margin:0; padding: 0 0 0 4px; border-left:1px #ccc solid}");
        buffer.append("</style>");

        for (String item : JS_FILES) {
            buffer.append("    <script src=\"");
            buffer.append(item);
            buffer.append("\"></script>\r\n");
        }
        buffer.append("</head>");
        return buffer.toString();
    }

    private String convertHtmlToEditingFormat(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        // Finds "<body" case-insensitively, then moves to the '>' that closes it. If there is no
        // '>', the index becomes -1 and the whole input is used.
        int indexOfBodyStart = html.toLowerCase(Locale.ENGLISH).indexOf("<body");
        if (indexOfBodyStart >= 0) {
            indexOfBodyStart = html.indexOf(">", indexOfBodyStart);
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append(DEFAULT_HEAD_TAG);
        // Every page gets the same body tag with id "main" and an onload call to load(). Any
        // attributes of the original body tag are not carried over.
        buffer.append("<body id=\"main\" style=\"padding:0\""
                + " onload=\"load()\" dir=\"auto\">");
        int indexOfEndBody = html.toLowerCase(Locale.ENGLISH).lastIndexOf("</body>");
        // The inner content is used only when both tags are found and "</body>" comes after the
        // '>'. For example, in "<html><body a=1>Hi</body></html>" the '>' is at 15 and "</body>"
        // at 18, so "Hi" (16 to 18) is kept. "<body></body>" keeps an empty string.
        boolean isVaild = indexOfBodyStart >= 0 && indexOfEndBody >= 0 && indexOfEndBody >= indexOfBodyStart + 1;
        if (isVaild) {
            CharSequence originalBody = getExistingBodyContent(html, indexOfBodyStart, indexOfEndBody);
            buffer.append(originalBody);
        } else {
            buffer.append(html);
        }
        buffer.append("</body>");
        buffer.append("</html>");
        return buffer.toString();
    }

    private CharSequence getExistingBodyContent(String html, int start, int end) {
        CharSequence originalBody;
        try {
            // Copies the text from just after the '>' up to the closing tag. Bad bounds fall back
            // to an empty body.
            originalBody = html.subSequence(start + 1, end);
        } catch (StringIndexOutOfBoundsException e) {
            LogUtils.warn(TAG, "getExistingBodyContent StringIndexOutOfBoundsException");
            originalBody = "";
        }
        return originalBody;
    }

    /**
     * handle clipboard data to convert to html format and insert to webview
     *
     * @param pasteAsText paste clipbroad as text
     */
    public void paste(boolean pasteAsText) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (null == clip) {
            LogUtils.warn(TAG, "paste: there is no clipdata!");
            return;
        }
        ArrayList<Uri> urilist = new ArrayList<>();
        // Per item, HTML text is checked first, then plain text, then a URI, so an item carrying
        // both HTML and a URI is pasted as HTML only.
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            if (null == item) {
                LogUtils.warn(TAG, "paste: clip item is null continue!");
                continue;
            }
            String htmlString = item.getHtmlText();
            CharSequence ctext = item.getText();
            Uri uri = item.getUri();
            if (null != htmlString) {
                // In paste-as-text mode the plain text is escaped for display and wrapped in a
                // div. This happens only when the item has non-empty plain text; otherwise the
                // HTML path runs.
                if (pasteAsText && !TextUtils.isEmpty(ctext)) {
                    String text = EmailHtmlUtil.escapeCharacterToDisplay(ctext.toString());
                    insertPastedContent("<div>" + text + "</div>");
                } else {
                    // strip line-height styles and sanitize the html in the background
                    mPasteHtmlTextTask = new PasteHtmlTextTask(htmlString);
                    mPasteHtmlTextTask.execute();
                    EmailBigDataReport.reportWithoutData(1176);
                }
            } else if (null != ctext) {
                String text = EmailHtmlUtil.escapeCharacterToDisplay(ctext.toString());
                insertPastedContent("<div>" + text + "</div>");
            } else if (null != uri) {
                urilist.add(uri);
            } else {
                LogUtils.warn(TAG, "paste: text is empty!");
            }
        }
        // URI items go to the attachment callback as one list, only when at least one was found
        // and a callback is set.
        if (urilist.size() == 0) {
            LogUtils.warn(TAG, "paste: uri is empty!");
            return;
        }

        if (mClipboardAttachmentPasteCallback != null) {
            mClipboardAttachmentPasteCallback.onWebViewPasteActionClipboard(urilist);
        }
    }

    private void insertPastedContent(String htmlString) {
        // The markup is placed in a single-quoted JavaScript literal, so it must be escaped first.
        // The position argument is passed as a quoted string.
        evaluateJavascript("javascript:insertContentForPasting('" + escapeSpecialCharacter(htmlString)
                + "','InsertionPosition.INSERT_AT_CURSOR');", null);
    }

    /**
     * escape some special character
     */
    private String escapeSpecialCharacter(String content) {
        // Null or empty content gives an empty string. For example, it's followed by a newline
        // becomes it\'s\n.
        if (TextUtils.isEmpty(content)) {
            return "";
        } else {
            // Quotes and control characters become escape sequences so the literal stays on one
            // line and unbroken. Backslashes are doubled first so they stay literal and are not
            // read as escapes.
            content = content.replace("\\", "\\\\");
            content = content.replace("'", "\\'");
            content = content.replace("\n", "\\n");
            content = content.replace("\r", "\\r");
            content = content.replace("\t", "\\t");
            content = content.replace("\b", "\\b");
            content = content.replace("\f", "\\f");
            return content;
        }
    }

    /**
     * Cleans the pasted HTML off the UI thread, then inserts the result at the cursor on the UI
     * thread.
     */
    private class PasteHtmlTextTask extends AsyncTask<Void, Void, String> {
        String mHtmlText;

        PasteHtmlTextTask(String htmltext) {
            this.mHtmlText = htmltext;
        }

        @Override
        protected String doInBackground(Void... param) {
            // css["line-height"]:  14pt;
            mHtmlText = mHtmlText.replaceAll("(?i)(?:(l|L)(i|I)(n|N)(e|E))(-)(h|H)(e|E)(i|I)(g|G)(h|H)(t|T)" +
                    "[\\s]*[\\=\\:][\\s]*([a-zA-Z]+|[0-9]+([a-zA-Z]+|%)|[0-9]+((.)[0-9]+|))[;\\s]?", "");
            return HtmlSanitizer.sanitizeHtml(mHtmlText);
        }

        @Override
        protected void onPostExecute(String html) {
            super.onPostExecute(html);
            // AsyncTask does not call this after cancel, so a task cancelled on detach inserts
            // nothing.
            insertPastedContent(html);
        }
    }

    /**
     * to init ClipboardAttachmentPasteCallback
     *
     * @param callback ClipboardAttachmentPasteCallback
     */
    public void initClipboardAttachmentPasteCallback(ClipboardAttachmentPasteCallback callback) {
        this.mClipboardAttachmentPasteCallback = callback;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPasteHtmlTextTask != null) {
            // Stops a pending paste so its result is not inserted into a view that has left the
            // window.
            mPasteHtmlTextTask.cancel(true);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting true lets the input method treat this view as a text editor.
        return true;
    }

    /**
     * notify jsBridge needToUpdateToolbarState
     */
    public void needToUpdateToolbarState() {
        // Only triggers the page function. Any resulting state comes back through the bridge, as
        // with the other page calls.
        evaluateJavascript("javascript:needToUpdateToolbarState()", null);
    }
}
