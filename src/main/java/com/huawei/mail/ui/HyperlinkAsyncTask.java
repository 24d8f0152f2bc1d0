/*
 * Turns plain text inside the HTML nodes of a mail body into hyperlinks off the UI thread, then
 * hands the result to a Callback. onPreExecute cancels the task when there is no callback or the
 * body is empty. doInBackground runs linkBody and yields null if it throws. onPostExecute delivers
 * only a non-empty result, and only when the body changed length or overview mode was requested.
 */
package com.huawei.mail.ui;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.regex.Matcher;

/**
 * HyperlinkAsyncTask is used to linked body
 */
public class HyperlinkAsyncTask extends AsyncTask<Void, Void, String> {

    private final Callback mCallback;

    private final String mBody;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs them in that order.
     */
    private boolean mIsBodyChanged = false;

    private boolean mIsOverviewMode = false;

    /**
     * callback
     */
    public interface Callback {
        /**
         * add link finished
         * @param body with link
         */
        void onAddHyperlinkFinished(String body);
    }

    public HyperlinkAsyncTask(Callback callback, String body, boolean isOverviewMode) {
        mCallback = callback;
        mBody = body;
        mIsOverviewMode = isOverviewMode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallback == null || TextUtils.isEmpty(mBody)) {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String linkBody = null;
        try {
            linkBody = linkBody(mBody);
        } catch (Exception e) {
            LogUtils.warn("HyperlinkAsyncTask", e, "doInBackground->");
        }
        return linkBody;
    }

    @Override
    protected void onPostExecute(String body) {
        super.onPostExecute(body);
        if (!TextUtils.isEmpty(body) && (mIsBodyChanged || mIsOverviewMode)) {
            mCallback.onAddHyperlinkFinished(body);
        }
    }

    /**
     * link hyperlink
     * @param body  body
     * @return  body with hyperlink
     */
    public String linkBody(String body) {
        String linkResult;
        if (HwUtils.containsUnsupportedCharacters(body)) {
            linkResult = body;
        } else {
            long length = body.length();
            linkResult = linkHtmlNodeContent(body);
            // A change is detected only by length, so an equal-length substitution counts as
            // unchanged.
            mIsBodyChanged = length != linkResult.length();
        }
        return linkResult;
    }

    private String linkHtmlNodeContent(String body) {
        StringBuffer stringBuffer = new StringBuffer("");
        Matcher linkNodeMatcher = HyperLinker.HTML_CONTENT_PATTERN.matcher(body);
        long startTime = System.currentTimeMillis();
        while (linkNodeMatcher.find()) {
            // On cancellation the original body is returned, and any partial replacements are
            // discarded.
            if (isCancelled()) {
                LogUtils.warn("LogUtils", "task is cancelled, return directly");
                return body;
            }
            String text = linkNodeMatcher.group();
            int contentLength = text.length();
            // content of two characters or less is left unlinked
            if (contentLength <= 2) {
                // A skipped match is not lost: the next appendReplacement or appendTail copies it
                // over verbatim.
                continue;
            }
            String linkBody = HwCustUtility.getInstance().customLinkBody(text);
            linkBody = HyperLinker.link(linkBody);
            linkBody = HyperLinker.highlightBody(HwCustUtility.getInstance().customLinkDate(linkBody));
            // The length is taken before escaping, so the added escapes never count as a change.
            int newLength = linkBody.length();
            // escape backslashes first, then dollar signs, for appendReplacement
            linkBody = linkBody.replaceAll("\\\\", "\\\\\\\\");
            linkBody = linkBody.replaceAll("\\$", "\\\\\\$");
            // Matches whose linking did not change the length are left as they were.
            if (newLength != contentLength) {
                linkNodeMatcher.appendReplacement(stringBuffer, linkBody);
            }
        }
        linkNodeMatcher.appendTail(stringBuffer);
        LogUtils.info("LogUtils", "linkHtmlNodeContent end " + (System.currentTimeMillis() - startTime));
        return stringBuffer.toString();
    }
}
