/*
 * Drives the footer at the bottom of a conversation list, which shows a load-more label, a loading
 * label with a progress bar, or nothing. Cursor extras (status, error code, server total count)
 * feed updateStatus and hideLoading, which pick the state, while a tap runs triggerLoadMoreAction
 * and hands the folder to the registered listener. The progress bar's visibility doubles as the
 * "request in flight" flag, so a second tap is ignored until a later update hides it. setAccount,
 * setFolder and setClickListener must be called before a tap can start a request, and setFolder
 * also supplies the URI that enables the load-more state.
 */
package com.android.mail.browse;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.SearchHelper;

import java.util.Locale;

public final class ConversationListFooterView extends LinearLayout implements View.OnClickListener {
    /**
     * Copied from the folder in setFolder; while null, the count checks in updateStatus and
     * hideLoading never offer load more.
     */
    private Uri mLoadMoreUri;

    private Account mAccount;

    private Folder mFolder;

    private FooterViewClickListener mClickListener;

    private View mLoadMoreContainer;

    private ProgressBar mLoadMoreProgressBar;

    private TextView mLoadMoreTextView;

    /**
     * Error code from the last cursor update, reset to 0 when the extra is absent; in search mode
     * a nonzero value leaves the footer as it is.
     */
    private int mErrorStatus;

    /**
     * Only read by setLoadMoreViewImportantForAccessibility.
     */
    private boolean mIsEnterSearchMode = false;

    public ConversationListFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The later methods use these three views without null checks, so the inflated layout must
        // contain all three ids.
        mLoadMoreContainer = findViewById(R.id.load_more_container);
        mLoadMoreProgressBar = (ProgressBar) findViewById(R.id.progress);
        mLoadMoreTextView = (TextView) findViewById(R.id.load_more_button);
        // With a large system font scale, the label switches to a fixed pixel size taken from a
        // dimension resource.
        if (Utils.isBigFontScale()) {
            mLoadMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(
                R.dimen.empty_image_text_large_font));
        }

        // The whole container is the tap target; onClick matches on its id.
        mLoadMoreContainer.setOnClickListener(this);
    }

    public void isEnterSearchMode(boolean isEnterSearch) {
        mIsEnterSearchMode = isEnterSearch;
    }

    public void setClickListener(FooterViewClickListener footerViewclickListenr) {
        mClickListener = footerViewclickListenr;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.load_more_container) {
            // The usage event is sent only when the label reads load more, not the loading text,
            // but the load-more action runs either way.
            if(isLoadMore()) {
                EmailBigDataReport.reportData(1047, "");
            }
            triggerLoadMoreAction();
        }
    }

    /**
     * Checks run in order: account and folder set, automatic sync on, no request already loading,
     * network reachable; only then is loading shown and the listener called.
     */
    public void triggerLoadMoreAction() {
        if (mAccount == null || mFolder == null) {
            LogUtils.warn("ConversationListFooterView", "account or folder is null");
        }
        else {
            Account localeAccount = mAccount;
            android.accounts.Account accountManagerAccount = localeAccount.getAccountManagerAccount();
            // An empty sync authority skips this check; otherwise, with automatic sync off for
            // that account, a toast naming the address is shown and no request is made.
            if (!TextUtils.isEmpty(localeAccount.syncAuthority)
                && !(ContentResolver.getSyncAutomatically(
                        accountManagerAccount,
                        localeAccount.syncAuthority))) {
                HwUtils.showToastShort(getContext(), R.string.email_sync_disabled,
                        mAccount.getEmailAddress());
                return;
            }

            // A visible progress bar means a request is already running, so repeated taps are
            // dropped here.
            if (!isShowLoading()) {
                if (!HwUtils.isNetworkInfoAccessable(getContext())) {
                    LogUtils.warn("ConversationListFooterView",
                            "onClick->Network is not available.-syncstatus-");
                    HwUtils.showToastShort(getContext(), R.string.notification_failed_tips_ex_toast);
                    return;
                }
                // Showing loading before calling the listener makes the progress bar visible
                // first, so any later tap sees it and returns early.
                showLoading();
                mClickListener.onFooterViewLoadMoreClick(mFolder);

                // Announces the refreshing text to screen-reader users.
                if (getContext() != null) {
                    AccessibilityUtils.sendTalkBackEvent(getContext(), getContext()
                            .getResources().getString(R.string.refreshing_tip));
                }
            } else {
                LogUtils.debug("ConversationListFooterView",
                        "loadmore button is loading..., won't process load more operation.");
            }
        }
    }

    /**
     * A null folder keeps the previous folder and URI; the folder is also stored as the
     * container's tag.
     */
    public void setFolder(Folder folder) {
        if (folder != null) {
            mFolder = folder;
            mLoadMoreContainer.setTag(mFolder);
            mLoadMoreUri = mFolder.loadMoreUri;
        }
        else {
            LogUtils.warn("ConversationListFooterView", "folder is null");
        }
    }

    /**
     * Returns whether the footer should count as visible. A null cursor shows loading (except in
     * search results) and returns false. Example: status not waiting, localTotalCount 20,
     * cursor_total_count 50 and a load-more URI set gives showLoadMore and true, provided the
     * cursor has rows. When there is nothing more, the views are left unchanged here.
     */
    public boolean updateStatus(ConversationCursor cursor) {
        boolean isFooterVisible = false;
        if (cursor == null || cursor.mUnderlyingCursor == null) {
            if (!SearchHelper.isInsearchResult()) {
                showLoading();
            }
            return isFooterVisible;
        }

        if (SearchHelper.isInsearchResult()) {
            return updateSearchStatus(cursor);
        } else {
            final Bundle extras = cursor.getExtras();
            // Missing int extras read as 0 from the Bundle.
            final int status = extras.getInt("cursor_status");

            if (extras.containsKey("cursor_error")) {
                mErrorStatus = extras.getInt("cursor_error");
            }
            else {
                mErrorStatus = 0;
            }
            final int totalCount = extras.getInt("cursor_total_count");
            boolean isLoadMore = false;
            if (UIProvider.CursorStatus.isWaitingForResults(status)) {
                // show loading footer view immediately, no matter whether has more or not.
                LogUtils.debug("ConversationListFooterView",
                        "updateStatus->isWaitingForResults:true; showLoading... -syncstatus-");
                showLoading();
                isLoadMore = true;
            } else {
                if (mLoadMoreUri != null && mFolder != null
                        && mFolder.localTotalCount < totalCount) {// more messages exist
                                                                  // than are stored locally
                    isLoadMore = true;
                    showLoadMore();
                } else {
                    isLoadMore = false;
                }
            }
            // Even while loading is shown, an empty cursor reports the footer as not visible.
            isFooterVisible = isLoadMore && (cursor.getCount() != 0);
            return isFooterVisible;
        }
    }

    /**
     * The return value comes only from SearchHelper for the protocol and mailbox type (defaults
     * "unknown" and -1), independent of which state gets displayed.
     */
    private boolean updateSearchStatus(ConversationCursor cursor) {
        final Bundle extras = cursor.getExtras();
        final String protocol = extras.getString(
                "account_protocol", "unknown");
        boolean isLoadMore = SearchHelper.isShowFooter(protocol, extras.getInt(
                "mailbox_type", -1));
        boolean isHideFooter = SearchHelper.isHideFooterInExchange(protocol);
        final int status = extras.getInt("cursor_status");
        if (extras.containsKey("cursor_error")) {
            mErrorStatus = extras.getInt("cursor_error");
        }
        else {
            mErrorStatus = 0;
        }
        // Precedence: a protocol that hides the footer wins, then waiting shows loading, then any
        // error leaves the display alone, then complete shows load more, else nothing.
        if (isHideFooter) {
            showNone();
        } else {
            if (UIProvider.CursorStatus.isWaitingForResults(status)) {
                // show loading footer view immediately, no matter whether has
                // more
                // or not.
                LogUtils.debug("ConversationListFooterView",
                        "updateSearchStatus->isWaitingForResults:true; showLoading... -syncstatus-");
                showLoading();
            } else if (mErrorStatus != 0) {
                LogUtils.debug("ConversationListFooterView",
                        "updateSearchStatus->isWaitingForResults: not success; do nothing");
            } else if (UIProvider.CursorStatus.isComplete(status)) {
                LogUtils.debug("ConversationListFooterView",
                        "updateSearchStatus->isComplete:true; showLoadMore... -syncstatus-");

                // mark load more visible only when status is complete and
                // doesn't has
                // error code.
                showLoadMore();
            } else {
                // there is no need to show footer if cursor status is not
                // working, error or complete.
                LogUtils.debug("ConversationListFooterView",
                        "updateSearchStatus->showNone... -syncstatus-");
                showNone();
            }

        }
        return isLoadMore;
    }

    /**
     * The text colour comes from a theme attribute, falling back to the given colour resource.
     */
    private void updateFooterText() {
        int explicitResId = HwUtils.getAttrResId(getContext(),
                33620227, R.color.functional_blue_text);
        mLoadMoreTextView.setTextColor(getContext().getColor(explicitResId));
        String textMax = "";
        if (SearchHelper.isInsearchResult()) {
            textMax = getResources()
                    .getString(R.string.message_list_search_on_server_action);
        } else {
            textMax = getResources().getString(R.string.load_more);
        }
        Configuration cfgNew = getResources().getConfiguration();
        Locale localeNow = cfgNew.locale;
        // The check uses the language code, so an English label is shown upper-cased. isLoadMore
        // therefore has to compare ignoring case.
        if (localeNow != null && localeNow.getLanguage().endsWith("en")) {
            textMax = textMax.toUpperCase(Locale.ENGLISH);
        }
        mLoadMoreTextView.setText(textMax);
    }

    /**
     * The grey secondary colour and the "searching" or "loading" text mark the in-progress state.
     */
    private void updateFooterLoadingText() {
        mLoadMoreTextView.setTextColor(getContext().getColor(
                R.color.secondary_text_color));
        if (SearchHelper.isInsearchResult()) {
            mLoadMoreTextView
                    .setText(R.string.message_list_searching_on_server_action);
        } else {
            mLoadMoreTextView.setText(R.string.loading_conversations);
        }
    }

    /**
     * Hiding the progress bar also clears the loading flag, so taps work again.
     */
    private void showLoadMore() {
        updateFooterText();
        mLoadMoreContainer.setVisibility(View.VISIBLE);
        mLoadMoreProgressBar.setVisibility(View.GONE);
    }

    /**
     * A visible progress bar is what isShowLoading reports as busy.
     */
    private void showLoading() {
        updateFooterLoadingText();
        mLoadMoreContainer.setVisibility(View.VISIBLE);
        mLoadMoreProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * In search mode the footer and its children are removed from the accessibility tree;
     * otherwise all are included.
     */
    public void setLoadMoreViewImportantForAccessibility() {
        mLoadMoreContainer
                .setImportantForAccessibility(mIsEnterSearchMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mLoadMoreTextView
                .setImportantForAccessibility(mIsEnterSearchMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mLoadMoreProgressBar
                .setImportantForAccessibility(mIsEnterSearchMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setImportantForAccessibility(!mIsEnterSearchMode ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private boolean isShowLoading() {
        return mLoadMoreProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The progress bar is told directly that it is no longer visible, alongside hiding the
     * container.
     */
    public void showNone() {
        mLoadMoreProgressBar.setVisibility(View.GONE);
        mLoadMoreProgressBar.onVisibilityAggregated(false);
        mLoadMoreContainer.setVisibility(View.GONE);
    }

    /**
     * Acts only while loading is shown. It keeps loading while the cursor waits and the folder
     * reports a sync in progress. Otherwise it applies the same local-versus-total count check as
     * updateStatus, but hides the footer when nothing more exists.
     */
    public void hideLoading(ConversationCursor cursor) {
        if (!isShowLoading()) {
            LogUtils.warn("ConversationListFooterView",
                    "hideLoading->is not show loading");
            return;
        }
        if (cursor == null) {
            LogUtils.warn("ConversationListFooterView",
                    "hideLoading->cursor == null");
            return;
        }
        final Bundle extras = cursor.getExtras();
        final int status = extras.getInt("cursor_status");
        LogUtils.info("ConversationListFooterView",
                "hideLoading->cursorStatus... " + status);
        final int totalCount = extras
                .getInt("cursor_total_count");
        boolean isLoadMore = false;
        if (UIProvider.CursorStatus.isWaitingForResults(status)
                && mFolder != null && mFolder.isSyncInProgress()) {
            showLoading();
            return;
        }
        if (mLoadMoreUri != null && mFolder != null
                && mFolder.localTotalCount < totalCount) {
            isLoadMore = true;
        } else {
            isLoadMore = false;
        }
        if (isLoadMore) {
            LogUtils.info("ConversationListFooterView",
                    "hideLoading->showLoadMore");
            showLoadMore();
        } else {
            LogUtils.info("ConversationListFooterView",
                    "hideLoading->showNone()");
            showNone();
        }
    }

    /**
     * Compares the label with the load-more string ignoring case, because updateFooterText may
     * have upper-cased it.
     */
    private boolean isLoadMore() {
        if (mLoadMoreTextView == null) {
            return false;
        }

        if (mLoadMoreTextView.getText() != null) {
            return mLoadMoreTextView.getText().toString()
                    .equalsIgnoreCase(getResources().getString(R.string.load_more));
        }
        return false;
    }

    /**
     * A null account is logged and the previous account is kept.
     */
    public void setAccount(Account account) {
        if (account != null) {
            mAccount = account;
        }
        else {
            LogUtils.warn("ConversationListFooterView", "account is null");
        }
    }

    /**
     * Receives the current folder when the user asks to load more.
     */
    public interface FooterViewClickListener {
        void onFooterViewLoadMoreClick(Folder folder);
    }
}
