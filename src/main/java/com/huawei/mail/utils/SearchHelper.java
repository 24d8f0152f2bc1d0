/*
 * Keeps the mail search state in static fields and uses it to decide what search results show and
 * how. Search parameters are parsed from a URI or Bundle into SearchUriParams and stored with
 * setCurrentSearchUriParams. From then on, the highlight methods read the current query and search
 * type to colour matches in subjects, snippets, senders, attachments and HTML bodies, and
 * isShowFooter reads the same parameters. Separate flags track local versus server search. A
 * listener list is told when the search type changes. Because all state is static, every caller in
 * the process shares it, and clearSearchStatusInHelper returns it to its defaults.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.browse.ConversationCursor;
import com.google.common.collect.Lists;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HanziToPinyin;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SecureUriUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchHelper {
    private static final String TAG = "hwsearch";

    private static int sHighlightColor = -16777216;

    /**
     * Null means no search result is being shown: isInsearchResult, getCurrentQuery,
     * getCurrentSearchType and both footer checks all fall back to their "no search" answers while
     * this is null.
     */
    private static SearchUriParams sSearchUriParams;

    private static SearchStatus sSearchStatus;

    /**
     * Server-search flags; updateSearchFlagStatus and clearSearchStatusInHelper reset them
     * together, so the defaults here must match the values those methods restore.
     */
    private static boolean sSearchOnServer = false;

    private static boolean sIsFirstSearchOnServer = true;

    private static boolean sIsDoLocalSearch = true;

    private static boolean sIsFocusSearchView = true;

    /**
     * Kept apart from the type inside sSearchUriParams: getSearchType reads this field,
     * getCurrentSearchType reads the parameters, and setting one does not change the other. It
     * stays -1 until setSearchType or setDefaultSearchType runs.
     */
    private static int sSearchType = -1;

    private static ArrayList<Callbacks> sSearchTypeChangeListener = Lists.newArrayList();

    /**
     * Uri.getQueryParameter throws on a non-hierarchical URI such as "mailto:x", so that case is
     * caught and reported as false. A present but empty value ("?query=") returns "" rather than
     * null, so it still counts as having a query.
     */
    public static boolean hasQueryInUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if (uri.getQueryParameter("query") != null) {
                return true;
            }
        } catch (Exception e) {
            w(TAG, "hasQueryInUri Unknown exception");
            return false;
        }

        return false;
    }

    public static boolean isShowFooter(String accountKey, int mailboxType) {
        if (sSearchUriParams == null) {
            return false;
        }

        return isShowFooter(sSearchUriParams, accountKey, mailboxType);
    }

    /**
     * True only for an EAS account while a search is active and its type is anything other than 0.
     */
    public static boolean isHideFooterInExchange(String accountKey) {
        if (sSearchUriParams == null) {
            return false;
        }
        return HwUtils.isEasAccount(accountKey) && !isAllType(sSearchUriParams.getSearchType());
    }

    /**
     * The footer is shown only when every condition passes: the mailbox is not a draft or outbox,
     * the mailbox id is not virtual, the account is not the combined one, the account is IMAP or
     * EAS, and the query is not empty. An EAS account is then excluded again when
     * HwUtils.isMoxierEngine() is true.
     */
    private static boolean isShowFooter(SearchUriParams searchUriParams, String account, int mailboxType) {
        boolean shouldShowFooter = true;
        long virtualMailboxId = searchUriParams.getVirtualMailboxId();
        boolean isCombinedAccount = searchUriParams.isCombinedAccount();
        boolean isVirtualMailbox = HwUtils.isVirtualMailbox(virtualMailboxId);
        boolean isDraftOrOutbox = HwUtils.isDraftOrOutbox(mailboxType);
        boolean isImapOrEasAccount = HwUtils.isImapAccount(account) || HwUtils.isEasAccount(account);
        boolean isQueryEmpty = searchUriParams.isQueryEmpty();

        if (isDraftOrOutbox || isVirtualMailbox || isCombinedAccount || !isImapOrEasAccount ||
                isQueryEmpty) {
            shouldShowFooter = false;
        }
        if (shouldShowFooter && HwUtils.isEasAccount(account) && HwUtils.isMoxierEngine()) {
            shouldShowFooter = false;
        }

        return shouldShowFooter;
    }

    /**
     * The keys written here are the ones SearchUriParams(Bundle) reads back, so a bundle built
     * here round-trips into the same parameters.
     */
    public static Bundle constructBundle(String query, long accountId, long virtualMailboxId, long folderId, int searchType) {
        Bundle bundle = new Bundle(5);
        bundle.putString("query", query);
        bundle.putLong("account_id", accountId);
        bundle.putLong("virtual_mailbox_id", virtualMailboxId);
        bundle.putLong("folder_id", folderId);
        bundle.putInt("search_type", searchType);
        return bundle;
    }

    /**
     * Highlights only for search types 1 and 0. Matches are kept only inside the first
     * snippet.length() characters of the spannable. If the snippet is longer than the spannable
     * text, highlight rejects the range and nothing is coloured.
     */
    public static void highlightSubject(Spannable spannable, String snippet, Context context) {
        if (TextUtils.isEmpty(snippet) || spannable == null || !isHighlightSubject()) {
            return;
        }
        String query = getCurrentQuery();

        highlight(spannable.toString(), 0, snippet.length(), spannable, query, context);
    }

    public static void highlightSnippet(Spannable spannable, String snippet, Context context) {
        if (TextUtils.isEmpty(snippet) || spannable == null || !isHighlightSnippet()) {
            return;
        }
        String query = getCurrentQuery();
        highlight(spannable.toString(), 0, snippet.length(), spannable, query, context);
    }

    /**
     * The mailbox type comes from the cursor's extras and defaults to -1 when absent.
     * isHighlightSender then refuses -1, so a cursor without that extra gets no highlighting.
     */
    public static void highlightSender(Spannable spannable, Cursor cursor, Context context) {
        if (spannable == null || !(cursor instanceof ConversationCursor)) {
            return;
        }
        int mailboxType = ((ConversationCursor) cursor).getExtras().getInt("mailbox_type", -1);
        if (!isHighlightSender(mailboxType)) {
            return;
        }
        String senders = spannable.toString();
        String query = getCurrentQuery();
        highlight(senders, 0, senders.length(), spannable, query, context);
    }

    /**
     * Unlike the other highlight entry points, this uses the caller's query rather than the
     * current search query, and it runs even when no search is active.
     */
    public static void highlightAttachment(Context context, Spannable spannable, String attachmentString, String query) {
        if (TextUtils.isEmpty(attachmentString) || TextUtils.isEmpty(query) || spannable == null) {
            return;
        }
        highlight(spannable.toString(), 0, attachmentString.length(), spannable, query, context);
    }

    /**
     * Bounds are inclusive of strLen because a match end is exclusive, so e == strLen is a valid
     * end.
     */
    private static boolean isLegal(int strLen, int start, int end) {
        return start >= 0 && start <= strLen && end >= 0 && end <= strLen;
    }

    /**
     * Colours every case-insensitive match of the escaped query, then every match of its pinyin
     * form. Only matches lying wholly inside [start, start + length) are coloured. Bad input and
     * pattern failures are logged, and the text is left unchanged.
     */
    private static void highlight(String totalString, int start, int length, Spannable result, String query, Context context) {
        if (TextUtils.isEmpty(totalString) || result == null || TextUtils.isEmpty(query) || length <= 0) {
            LogUtils.warn(TAG, "invaild parmas");
            return;
        }

        // end is inclusive, so matches are accepted when their exclusive end is at most end + 1.
        // For example, start 0 and length 5 give end 4, so a match at [3,5) is coloured and one at
        // [4,6) is not.
        int end = start + length - 1;
        if (start < 0 || start >= totalString.length() || end < 0 || end >= totalString.length()) {
            LogUtils.warn(TAG, "start or end is invaild");
            return;
        }

        // Prefers the immersion control colour. A result of 0 falls back to a theme attribute, and
        // then to functional_blue_text if that attribute is missing.
        int curColor = ImmersionStyleHelper.getControlColor(context.getResources());
        if (curColor == 0) {
            int theme = context.getColor(HwUtils.getAttrResId(context, 33620228,
                    R.color.functional_blue_text));
            curColor = theme;
        }

        String queryPattern = formatRegexMetaCharactor(query);
        String queryPinyin = HanziToPinyin.getInstance().getFullPinYinWithSeparator(query);
        String queryPinyinPattern = formatRegexMetaCharactor(queryPinyin);
        int strLength = totalString.length();
        try {
            // Flag 2 is Pattern.CASE_INSENSITIVE, so "ab" matches "AB". Span flag 33 is
            // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not coloured.
            Matcher m = Pattern.compile(queryPattern, 2).matcher(totalString);
            while (m.find()) {
                int s = m.start();
                int e = m.end();
                if (isLegal(strLength, s, e) && s >= start && e <= end + 1) {
                    result.setSpan(new ForegroundColorSpan(curColor), s, e, 33);
                }
            }
            // The pinyin pass adds its own spans even where the literal pass already matched;
            // overlapping spans of the same colour look the same.
            Matcher pinyinMatcher = Pattern.compile(queryPinyinPattern, 2).matcher(totalString);
            while (pinyinMatcher.find()) {
                int pinyinStart = pinyinMatcher.start();
                int pinyinEnd = pinyinMatcher.end();
                if (isLegal(strLength, pinyinStart, pinyinEnd) && pinyinStart >= start &&
                        pinyinEnd <= end + 1) {
                    result.setSpan(new ForegroundColorSpan(curColor), pinyinStart, pinyinEnd, 33);
                }
            }
        } catch (Exception e) {
            w(TAG, "highlight->pattern exception");
        }
    }

    /**
     * Escapes regex metacharacters so the query is matched literally: "a.b" becomes "a\.b" and no
     * longer matches "axb". The backslash is escaped first; if it came later, the backslashes
     * added for the other characters would be doubled again. A null or empty query is returned
     * unchanged.
     */
    private static String formatRegexMetaCharactor(String query) {
        if (query == null || query.length() == 0) {
            return query;
        }
        String regexMetachar = "\\.^$|*+?()[{}";
        int i = 0;
        int metaCharCnt = regexMetachar.length();
        while (i < metaCharCnt) {
            try {
                char metaChar = regexMetachar.charAt(i);
                query = query.replace(String.valueOf(metaChar), "\\" + String.valueOf(metaChar));
            } catch (Exception e) {
                w(TAG, "formatRegexMetaCharactor Unknown exception");
            }
            i++;
        }
        return query;
    }

    /**
     * Holds one search request (query, account, virtual mailbox, folder and type). It can be built
     * from a URI or a Bundle and written back to a URI with appendQueryParameter.
     */
    public static class SearchUriParams {
        private String mQuery = "";

        private long mAccountId = -1L;

        private long mVirtualMailboxId = -1L;

        private long mFolderId = -1L;

        private int mSearchType = 2;

        /**
         * Values missing from the URI or not parseable fall back to type 2 and id -1; a null URI
         * leaves the field defaults, which are the same.
         */
        public SearchUriParams(Uri searchUri) {
            if (searchUri == null) {
                return;
            }
            String query = SecureUriUtils.getQueryParameter(searchUri, "query");
            String folderId = SecureUriUtils.getQueryParameter(searchUri, "folder_id");
            String searchType = SecureUriUtils.getQueryParameter(searchUri, "search_type");
            String virtualMailboxId = SecureUriUtils.getQueryParameter(searchUri, "virtual_mailbox_id");
            String accountId = SecureUriUtils.getQueryParameter(searchUri, "account_id");
            int searchTypeTemp = parseInt(searchType, 2);
            long folderIdTemp = parseLong(folderId, -1L);
            long virtualMailboxIdTemp = parseLong(virtualMailboxId, -1L);
            long accountIdTemp = parseLong(accountId, -1L);
            init(query, accountIdTemp, virtualMailboxIdTemp, folderIdTemp, searchTypeTemp);
        }

        /**
         * Bundle getters return 0 for absent numeric keys, so a bundle lacking an id gives 0 here,
         * not the -1 the URI constructor uses, and an absent type gives 0 rather than 2.
         */
        public SearchUriParams(Bundle bundle) {
            String query = bundle.getString("query");
            long folderId = bundle.getLong("folder_id");
            int searchType = bundle.getInt("search_type");
            long virtualMailboxId = bundle.getLong("virtual_mailbox_id");
            long accountId = bundle.getLong("account_id");
            init(query, accountId, virtualMailboxId, folderId, searchType);
        }

        public String getQuery() {
            return mQuery;
        }

        public boolean isQueryEmpty() {
            return TextUtils.isEmpty(mQuery);
        }

        /**
         * Compares against one fixed account id; only that exact value counts, and isShowFooter
         * uses this to hide the footer.
         */
        public boolean isCombinedAccount() {
            return mAccountId == 268435456L;
        }

        public long getAccountId() {
            return this.mAccountId;
        }

        public void setAccountId(long accountId) {
            this.mAccountId = accountId;
        }

        public long getVirtualMailboxId() {
            return mVirtualMailboxId;
        }

        public long getFolderId() {
            return this.mFolderId;
        }

        public void setFolderId(long folderId) {
            this.mFolderId = folderId;
        }

        public int getSearchType() {
            return mSearchType;
        }

        /**
         * A null or non-numeric string makes Long.parseLong throw, so the caller's default des is
         * returned, e.g. parseLong("abc", -1) gives -1.
         */
        public static long parseLong(String number, long des) {
            try {
                des = Long.parseLong(number);
            } catch (Exception e) {
                w(TAG, "parseLong Exception");
            }
            return des;
        }

        public static int parseInt(String number, int des) {
            int id;
            try {
                id = Integer.parseInt(number);
                return id;
            } catch (Exception e) {
                w(TAG, "parseInt Unknown exception");
                return des;
            }
        }

        /**
         * The query may be null when the key is missing; isQueryEmpty treats null the same as "".
         */
        private void init(String query, long accountId, long virtualMailboxId, long folderId, int searchType) {
            this.mQuery = query;

            this.mFolderId = folderId;
            this.mSearchType = searchType;
            this.mVirtualMailboxId = virtualMailboxId;
            this.mAccountId = accountId;
        }

        /**
         * Writes the same five keys the URI constructor reads, so parsing the built URI restores
         * these values.
         */
        public void appendQueryParameter(Uri.Builder builder) {
            builder.appendQueryParameter("query", this.mQuery);
            builder.appendQueryParameter("folder_id", String.valueOf(this.mFolderId));
            builder.appendQueryParameter("search_type", String.valueOf(this.mSearchType));
            builder.appendQueryParameter("virtual_mailbox_id",
                    String.valueOf(this.mVirtualMailboxId));
            builder.appendQueryParameter("account_id", String.valueOf(this.mAccountId));
        }

        @Override
        public String toString() {
            return "mSearchType:" + mSearchType + " ;mFolderId:" + mFolderId +
                    "; mVirtualMailboxId:" + mVirtualMailboxId + "; mAccountId:" + mAccountId;
        }
    }

    public static void setCurrentSearchUriParams(SearchUriParams searchUriParams) {
        sSearchUriParams = searchUriParams;
    }

    public static SearchUriParams getCurrentSearchUriParams() {
        return sSearchUriParams;
    }

    public static void resetSearchUriParams() {
        sSearchUriParams = null;
    }

    public static String getCurrentQuery() {
        return sSearchUriParams != null ? sSearchUriParams.getQuery() : "";
    }

    public static boolean isInsearchResult() {
        return sSearchUriParams != null;
    }

    /**
     * Body highlighting happens only during an active search of type 0.
     */
    public static boolean isHighlightBody() {
        return isInsearchResult() && getCurrentSearchType() == 0;
    }

    /**
     * The query is highlighted twice, raw and HTML-encoded, because body HTML holds special
     * characters as entities: "a<b" appears in the body as "a&lt;b". The second pass runs on the
     * output of the first. On an exception the text as far as it got is returned.
     */
    public static String highlightHtml(String bodyText) {
        if (TextUtils.isEmpty(bodyText)) {
            return bodyText;
        }
        try {
            String query = getCurrentQuery();
            String queryWithHtmlCode = encodeQuery(query);
            bodyText = TextUtilities.highlightTermsInHtml(bodyText, query);
            bodyText = TextUtilities.highlightTermsInHtml(bodyText, queryWithHtmlCode);
        } catch (Exception e) {
            w(TAG, "highlightHtml Unknown exception");
        }
        return bodyText;
    }

    /**
     * Produces the HTML-entity form of the query so that highlightHtml can also match text stored
     * as entities.
     */
    private static String encodeQuery(String string) {
        StringBuilder out = new StringBuilder();
        withinStyle(out, string, 0, string.length());
        return out.toString();
    }

    /**
     * Escapes text[start, end) as HTML. Characters outside ' '..'~' become numeric entities, so
     * 'é' becomes "&#233;". In a run of spaces all but the last become "&nbsp;", so three spaces
     * give "&nbsp;&nbsp; " and the run keeps its width after HTML whitespace collapsing.
     */
    private static void withinStyle(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c > '~' || c < ' ') {
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(c);
            }

        }
    }

    /**
     * Returns -1 when no search is active, so every type-based highlight check below answers false
     * then.
     */
    public static int getCurrentSearchType() {
        SearchUriParams currentSearchUriParams = getCurrentSearchUriParams();
        return currentSearchUriParams != null ? currentSearchUriParams.getSearchType() : -1;
    }

    private static boolean isHighlightSubject() {
        int searchType = getCurrentSearchType();
        return searchType == 1 || searchType == 0;
    }

    private static boolean isHighlightSnippet() {
        return getCurrentSearchType() == 0;
    }

    /**
     * Type 0 highlights senders in every mailbox. Type 2 highlights only outside draft, sent and
     * outbox. Type 3 highlights only inside them. Any other type, or the -1 "unknown mailbox"
     * value, gives no highlight.
     */
    private static boolean isHighlightSender(int mailboxType) {
        if (mailboxType == -1) {
            return false;
        }
        int searchType = getCurrentSearchType();
        if (searchType == 0) {
            return true;
        } else if (searchType == 2) {
            return !HwUtils.isDraftOrSentOrOutbox(mailboxType);
        } else if (searchType == 3) {
            return HwUtils.isDraftOrSentOrOutbox(mailboxType);
        }

        return false;
    }

    /**
     * Integer.toHexString of a negative ARGB value yields eight hex digits, e.g. 0xFF0000FF
     * becomes "#ff0000ff", which TextUtilities then uses for HTML highlights.
     */
    public static void setHighlightColor(int highlightColor) {
        sHighlightColor = highlightColor;
        TextUtilities.setHighlightColor("#" + Integer.toHexString(sHighlightColor));
    }

    public static void clearFocusOnSearchView(View view) {
        LogUtils.debug(TAG, "clearFocusOnSearchView->");
        if (view != null) {
            view.clearFocus();
        }
    }

    public static boolean getSearchOnSeverFlag() {
        return sSearchOnServer;
    }

    public static void setSearchOnSeverFlag(boolean flag) {
        sSearchOnServer = flag;
    }

    public static boolean getIsFirstSearchOnServer() {
        return sIsFirstSearchOnServer;
    }

    public static void setIsFirstSearchOnServer(boolean flag) {
        sIsFirstSearchOnServer = flag;
    }

    public static String combinedUriString(String baseurl, String accountId, String folderId) {
        return "content://" + baseurl + "/" + accountId + "/" + folderId;
    }

    public static void setSearchStatus(SearchStatus status) {
        sSearchStatus = status;
    }

    public static SearchStatus getSearchStatus() {
        return sSearchStatus;
    }

    /**
     * Logs only when LogUtils.getHwLog() is on and returns 0 otherwise; the warn variants always
     * log.
     */
    public static int i(String tag, String msg) {
        if (LogUtils.getHwLog()) {
            return LogUtils.info(tag, "hwsearch->" + msg);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        return LogUtils.warn(tag, "hwsearch->" + msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return LogUtils.warn(tag, msg, tr);
    }

    public static void setIsDoLocalSearch(boolean isDoLocal) {
        sIsDoLocalSearch = isDoLocal;
    }

    public static boolean getIsDoLocalSearch() {
        return sIsDoLocalSearch;
    }

    /**
     * Consumes a one-shot skip. When local search is enabled, the server flags are reset (server
     * off, next server search counts as first). When local search was disabled, it is only
     * re-enabled and the server flags stay as they are for this round.
     */
    public static void updateSearchFlagStatus() {
        if (getIsDoLocalSearch()) {
            setSearchOnSeverFlag(false);
            setIsFirstSearchOnServer(true);
        } else {
            setIsDoLocalSearch(true);
        }
    }

    /**
     * Looks up the framework's search edit frame by name and removes its padding. A missing view
     * is ignored, and a failed lookup or cast is caught and logged, so a platform with a different
     * layout just keeps its padding.
     */
    public static void updateSearchFramePadding(SearchView searchView) {
        if (searchView == null) {
            LogUtils.warn(TAG, "updateSearchFramePadding->searchView is null.");
            return;
        }
        try {
            Context context = searchView.getContext();
            int searchEditFrameResId =
                    context.getResources().getIdentifier("android:id/search_edit_frame",
                            null, null);
            LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(searchEditFrameResId);
            if (searchEditFrame != null) {
                searchEditFrame.setPadding(0, 0, 0, 0);
            }
        } catch (Exception ex) {
            LogUtils.error(TAG, "updateSearchFramePadding->ex:", ex);
        }
    }

    public static void setIsFocusSearchView(boolean isFocus) {
        i(TAG, "setIsFocusSearchView->flag:" + isFocus);
        sIsFocusSearchView = isFocus;
    }

    public static boolean getIsFocusSearchView() {
        return sIsFocusSearchView;
    }

    /**
     * Returns all search state to its defaults; afterwards isInsearchResult is false and every
     * highlight check stops colouring.
     */
    public static void clearSearchStatusInHelper() {
        setSearchStatus(null);
        resetSearchUriParams();
        setSearchOnSeverFlag(false);
        setIsFirstSearchOnServer(true);
    }


    /**
     * Holds only a query and search type, separate from sSearchUriParams; setSearchStatus and
     * getSearchStatus store and read it.
     */
    public static class SearchStatus {
        private String mQuery = "";
        private int mSearchType = 2;

        public SearchStatus(String query, int searchType) {
            this.mQuery = query;
            this.mSearchType = searchType;
        }

        public String getQuery() {
            return mQuery;
        }

        public int getSearchType() {
            return mSearchType;
        }

        @Override
        public String toString() {
            return "mSearchType:" + mSearchType;
        }
    }

    /**
     * Adds an aggregation id to the usual parameters; both constructors read it and
     * appendQueryParameter writes it, using the same key.
     */
    public static class AggregationSearchParams extends SearchUriParams {
        private String mAggregationId = "";

        public AggregationSearchParams(Uri searchUri) {
            super(searchUri);
            if (searchUri != null) {
                this.mAggregationId = SecureUriUtils.getQueryParameter(searchUri,
                        "aggregation_id");
            }
        }

        public AggregationSearchParams(Bundle bundle) {
            super(bundle);
            // Bundle.getString returns null when the key is absent, replacing the "" field
            // default.
            this.mAggregationId = bundle.getString("aggregation_id");
        }

        public String getAggregationId() {
            return mAggregationId;
        }

        @Override
        public void appendQueryParameter(Uri.Builder builder) {
            super.appendQueryParameter(builder);
            builder.appendQueryParameter("aggregation_id", this.mAggregationId);
        }
    }

    public static Bundle constructBundleForAggregationGroup(String query, long accountId,
            long virtualMailboxId, long folderId, int searchType, String agId) {
        Bundle bundle = constructBundle(query, accountId, virtualMailboxId,
                folderId, searchType);
        bundle.putString("aggregation_id", agId);
        return bundle;
    }

    /**
     * True only when the URI carries a non-empty aggregation_id; a null URI or an empty value
     * gives false.
     */
    public static boolean isAggregationGroupSearchUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String aggregationId = SecureUriUtils.getQueryParameter(uri, "aggregation_id");
        if (!TextUtils.isEmpty(aggregationId)) {
            return true;
        }
        return false;
    }

    public static int getSearchType() {
        return sSearchType;
    }

    public static void setSearchType(int searchType) {
        LogUtils.debug(TAG, "setSearchType : " + searchType);
        sSearchType = searchType;
    }

    public static void setDefaultSearchType() {
        setSearchType(0);
    }

    /**
     * Duplicates are detected with equals through contains, so registering the same callback twice
     * still gives one notification per change.
     */
    public static void addSearchTypeChangeListener(Callbacks callbacks) {
        if (!sSearchTypeChangeListener.contains(callbacks)) {
            sSearchTypeChangeListener.add(callbacks);
        }
    }

    /**
     * Removes every listener, not one; callers cannot remove a single callback.
     */
    public static void removeSearchTypeChangeListener() {
        sSearchTypeChangeListener.clear();
    }

    /**
     * Iterates over a copy, so a callback that adds or clears listeners during dispatch does not
     * cause a ConcurrentModificationException; changes take effect on the next dispatch.
     */
    public static void dispatchSearchTypeChange() {
        for (Callbacks callbacks : new ArrayList<>(sSearchTypeChangeListener)) {
            LogUtils.debug(TAG, "dispatchSearchTypeChange-->callbacks : " + callbacks);
            callbacks.onSearchTypeChange();
        }
    }

    /**
     * Type 0 is the value that setDefaultSearchType selects and that enables body, snippet and
     * all-mailbox sender highlighting.
     */
    public static boolean isAllType(int searchType) {
        return searchType == 0;
    }

    public interface Callbacks {
        void onSearchTypeChange();
    }
}
