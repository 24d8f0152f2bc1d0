package com.android.mail.ui;

import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class ViewMode {

    public static interface ModeChangeListener {
        public void onViewModeChanged(int newMode);
    }

    // user is on the conversation list screen
    public static final int CONVERSATION_LIST = 0x02;
    // user is on the conversation view screen
    public static final int CONVERSATION = 0x01;
    // user is on conversation list screen, showing search results
    public static final int SEARCH_RESULT_LIST = 0x03;
    // user is on conversation view screen showing search results
    public static final int SEARCH_RESULT_CONVERSATION = 0x04;
    //user is on enter search mode
    public static final int ENTER_SEARCH_MODE = 0x07;
    public final static int AGGREGATION_GROUP_LIST = 0x08;
    public final static int SEARCH_RESULT_AGGREGATION_GROUP_LIST = 0x09;

    public final static int CHAT_LIST = 0x0A;
    public final static int CHAT_CONVERSATION = 0x0B;

    public static final int UNKNOWN = 0x00;
    // waiting for sync to complete
    private static final int WAITING_FOR_SYNC = 0x05;
    private static final int AD = 0x06;

    /**
     * Indexed directly by mode value, so entry i must name the mode whose constant is i, from
     * UNKNOWN 0x00 to CHAT_CONVERSATION 0x0B. A new mode needs its name placed at its own index.
     */
    private static final String[] MODE_NAMES = new String[] { "Unknown", "Conversation",
            "Conversation list", "Search results list", "Search results conversation",
            "Waiting for sync", "Ad", "Enter search", "Aggregation group", "Search result aggregation group",
            "chat list", "chat conversation"};

    /** Current mode. */
    private int mMode = UNKNOWN;
    /**
     * Mode in effect before the latest change. It is UNKNOWN until the first change or after
     * resetPreviousMode.
     */
    private int mPreviousMode = UNKNOWN;

    private final ArrayList<ModeChangeListener> mListeners = Lists.newArrayList();

    public ViewMode() {
    }

    @Override
    public String toString() {
        // Both fields index MODE_NAMES unchecked, so they must stay within 0..MODE_NAMES.length-1.
        // getModeString(int) is the bounds-checked form.
        return "[mode=" + MODE_NAMES[mMode] + ", previousMode=" + MODE_NAMES[mPreviousMode] + "]";
    }

    public String getModeString() {
        return MODE_NAMES[mMode];
    }

    /**
     * The same listener may be added twice and is then notified twice. removeListener drops one
     * registration per call.
     */
    public void addListener(ModeChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Only clears the record; listeners are not notified.
     */
    public void resetPreviousMode() {
        mPreviousMode = UNKNOWN;
    }

    private void dispatchModeChange() {
        // Copy the listeners before traversing in case there's a listener
        // de-registering during onViewModeChanged().
        final ArrayList<ModeChangeListener> listeners = new ArrayList<ModeChangeListener>(mListeners);
        // Listeners added during this dispatch are not called until the next change.
        final int count = listeners.size();
        for (int i = 0; i < count; i++) {
            listeners.get(i).onViewModeChanged(mMode);
        }
    }

    public void enterConversationListMode() {
        setModeInternal(CONVERSATION_LIST);
    }

    public void enterConversationMode() {
        setModeInternal(CONVERSATION);
    }

    public void enterSearchResultsListMode() {
        setModeInternal(SEARCH_RESULT_LIST);
    }

    public void enterSearchResultsConversationMode() {
        setModeInternal(SEARCH_RESULT_CONVERSATION);
    }

    public void enterWaitingForInitializationMode() {
        setModeInternal(WAITING_FOR_SYNC);
    }

    public int getMode() {
        return mMode;
    }

    public boolean isListMode() {
        return isListMode(mMode);
    }

    public boolean isConversationMode() {
        return isConversationMode(mMode);
    }

    /**
     * @return whether the mode is only conversation view
     */
    public boolean isOnlyConversationMode() {
        return isOnlyConversationMode(mMode);
    }

    public boolean isWaitingForSync() {
        return isWaitingForSync(mMode);
    }

    public boolean isAdMode() {
        return isAdMode(mMode);
    }

    /**
     * @return whether the mode is in search or searchresult
     */
    public boolean isSearchMode() {
        return isSearchMode(mMode);
    }

    /**
     * @return whether the mode is only searchresult mode
     */
    public boolean isSearchResultListMode() {
        return isSearchResultListMode(mMode);
    }

    public boolean isSearchResultConversationMode() {
        return isSearchResultConversationMode(mMode);
    }

    /**
     * @return whether the current mode is enter search mode
     */
    public boolean isEnterSearchMode() {
        return isEnterSearchMode(mMode);
    }

    public static boolean isEnterSearchMode(int mode) {
        return mode == ENTER_SEARCH_MODE;
    }

    /**
     * @return whether the current mode is normal list mode
     */
    public boolean isConversationList() {
        return isConversationList(mMode);
    }

    public static boolean isConversationList(int mode) {
        return mode == CONVERSATION_LIST;
    }

    public void enterEnterSearchMode() {
        setModeInternal(ENTER_SEARCH_MODE);
    }

    /**
     * @return previous mode
     */
    public int getPreviousMode() {
        return mPreviousMode;
    }

    public static String getModeString(int mode) {
        // Out-of-range values, negative or 12 and up, map to "Unknown" instead of throwing.
        if (mode < 0 || mode >= MODE_NAMES.length) {
            return "Unknown";
        }
        return MODE_NAMES[mode];
    }

    public static boolean isListMode(int mode) {
        // CHAT_LIST is not a list mode here, although isConversationListMode counts it.
        return (mode == CONVERSATION_LIST || mode == SEARCH_RESULT_LIST || mode == AGGREGATION_GROUP_LIST || mode == SEARCH_RESULT_AGGREGATION_GROUP_LIST);
    }

    public static boolean isConversationMode(int mode) {
        // CHAT_CONVERSATION counts as conversation mode, which also affects isPreviousConversation
        // and isCurrentConversationModeAndPreviousAggregationGroupMode.
        return (mode == CONVERSATION || mode == SEARCH_RESULT_CONVERSATION || mode == CHAT_CONVERSATION);
    }

    public static boolean isOnlyConversationMode(int mode) {
        return mode == CONVERSATION;
    }

    public static boolean isAdMode(int mode) {
        return mode == AD;
    }

    public static boolean isAggregationGroupMode(int mode) {
        return mode == AGGREGATION_GROUP_LIST;
    }

    /**
     * @return whether the mode is in search or searchresult
     */
    public static boolean isSearchMode(int mode) {
        // Covers only the two result modes. ENTER_SEARCH_MODE and
        // SEARCH_RESULT_AGGREGATION_GROUP_LIST are excluded, and isAllSearchMode adds
        // ENTER_SEARCH_MODE.
        return mode == SEARCH_RESULT_LIST || mode == SEARCH_RESULT_CONVERSATION;
    }

    /**
     * @return whether the mode is only searchresult mode
     */
    public static boolean isSearchResultListMode(int mode) {
        return mode == SEARCH_RESULT_LIST;
    }

    public static boolean isWaitingForSync(int mode) {
        return mode == WAITING_FOR_SYNC;
    }

    public static boolean isSearchResultConversationMode(int mode) {
        return mode == SEARCH_RESULT_CONVERSATION;
    }

    public static boolean isSearchResultsAggregationGroupMode(int mode) {
        return SEARCH_RESULT_AGGREGATION_GROUP_LIST == mode;
    }

    /**
     * Whether the mode is any search mode (enter search mode, search result list mode or search result conversation mode)
     */
    public static boolean isAllSearchMode(int mode) {
        return isSearchMode(mode) || ENTER_SEARCH_MODE == mode;
    }

    /**
     * Goes through setModeInternal, so the current mode becomes the previous one and repeated
     * calls swap back and forth. After CONVERSATION_LIST then CONVERSATION, one call returns to
     * CONVERSATION_LIST with previous CONVERSATION. If the previous mode equals the current one
     * nothing happens; if it is UNKNOWN the mode becomes UNKNOWN.
     */
    public void enterPreviousMode() {
        LogUtils.info("ViewMode", "enterPreviousMode:mPreviousMode===" + mPreviousMode);
        setModeInternal(mPreviousMode);
    }

    /**
     * Only ENTER_SEARCH_MODE and SEARCH_RESULT_LIST call for restoring search; a saved
     * SEARCH_RESULT_CONVERSATION does not. A missing key reads as UNKNOWN.
     */
    public static boolean isNeedRestoreSearch(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        }
        int viewMode = savedInstanceState.getInt("view-mode", UNKNOWN);
        return viewMode == ENTER_SEARCH_MODE || viewMode == SEARCH_RESULT_LIST;
    }

    /**
     * Keys must match handleSaveInstanceState. A saved UNKNOWN mode leaves state untouched.
     */
    public void handleRestore(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        int viewMode = savedInstanceState.getInt("view-mode", UNKNOWN);
        int viewPreviousMode = savedInstanceState.getInt("previous_view-mode", UNKNOWN);
        // Bypasses the same-mode check, so listeners are notified even when the restored mode
        // equals the current one. The saved previous mode is used instead of the current mode.
        if (viewMode != UNKNOWN) {
            // Set the old mode, and then transition.
            setModeAndDispatch(viewPreviousMode, viewMode);
        }
    }

    private void setModeAndDispatch(int previousMode, int newMode) {
        mPreviousMode = previousMode;
        mMode = newMode;
        dispatchModeChange();
    }

    /**
     * Writes the two keys read back by handleRestore and isNeedRestoreSearch.
     */
    public void handleSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        savedInstanceState.putInt("view-mode", mMode);
        savedInstanceState.putInt("previous_view-mode", mPreviousMode);
    }

    public void removeListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Requesting the current mode does nothing: no dispatch, previous mode kept, returns false.
     * Otherwise the old mode becomes the previous mode before listeners run, so they can read
     * getPreviousMode.
     */
    private boolean setModeInternal(int newMode) {
        if (mMode == newMode) {
            LogUtils.debug("ViewMode", "ViewMode: debouncing change attempt mode=%s", newMode);
            return false;
        } else {
            LogUtils.debug("ViewMode", "ViewMode: executing change old=%s new=%s", mMode, newMode);
            setModeAndDispatch(mMode, newMode);
            return true;
        }
    }

    public void enterAggregationGroupMode() {
        setModeInternal(AGGREGATION_GROUP_LIST);
    }

    public boolean isAggregationGroupMode() {
        return isAggregationGroupMode(mMode);
    }

    public boolean isPreviousAggregationGroupMode() {
        return isAggregationGroupMode(mPreviousMode);
    }

    public void enterSearchResultsAggregationGroupMode() {
        setModeInternal(SEARCH_RESULT_AGGREGATION_GROUP_LIST);
    }

    public boolean isSearchResultsAggregationGroupMode() {
        return isSearchResultsAggregationGroupMode(mMode);
    }

    public boolean isPreviousSearchResultsAggregationGroupMode() {
        return isSearchResultsAggregationGroupMode(mPreviousMode);
    }

    public boolean isPreviousConversationList() {
        return isConversationList(mPreviousMode);
    }

    /**
     * True for any conversation mode, including search-result and chat conversation, not only
     * CONVERSATION.
     */
    public boolean isPreviousConversation() {
        return isConversationMode(mPreviousMode);
    }

    public boolean isPreviousEnterSearchMode() {
        return isEnterSearchMode(mPreviousMode);
    }

    public boolean isCurrentConversationModeAndPreviousAggregationGroupMode() {
        return isConversationMode() && (isPreviousAggregationGroupMode() || isPreviousSearchResultsAggregationGroupMode());
    }

    public boolean isPreviousAggregationModeCurrentEnterSearchMode() {
        return isPreviousAggregationGroupMode() && mMode == ENTER_SEARCH_MODE;
    }


    /**
     * The tip view is shown in conversation list mode, or when the tip is not currently
     * shown, the previous mode was the conversation list and the current mode is
     * only conversation view, chat list or chat conversation mode.
     *
     * @param isShow whether the tip is currently shown
     * @return whether the tip view needs to be shown
     */
    public boolean isCurrentModeShowTip(boolean isShow) {
        if (isConversationList()) {
            return true;
        }

        if (!isShow && isConversationList(getPreviousMode())
                && (isOnlyConversationMode() || isChatListMode() || isChatConversationMode())) {
            return true;
        }

        return false;
    }

    /**
     * Mark current mode as chat list mode
     */
    public void enterChatListMode() {
        LogUtils.info("ViewMode", "enterChatListMode");
        setModeInternal(CHAT_LIST);
    }

    /**
     * current mode is CHAT_LIST?
     *
     * @return true if current mode set to CHAT_LIST
     */
    public boolean isChatListMode() {
        return mMode == CHAT_LIST;
    }

    public static boolean isChatListMode(int mode) {
        return mode == CHAT_LIST;
    }

    /**
     * @return true if the mode is CONVERSATION, CONVERSATION_LIST, CHAT_LIST or AGGREGATION_GROUP_LIST
     */
    public static boolean isConversationListMode(int mode) {
        return isOnlyConversationMode(mode) || isConversationList(mode) || isChatListMode(mode) || isAggregationGroupMode(mode);
    }

    /**
     * Mark current mode as chat conversation mode
     */
    public void enterChatConversationMode() {
        LogUtils.info("ViewMode", "enterChatConversationMode");
        setModeInternal(CHAT_CONVERSATION);
    }

    /**
     * current mode is CHAT_CONVERSATION?
     *
     * @return true if current mode set to CHAT_CONVERSATION
     */
    public boolean isChatConversationMode() {
        return mMode == CHAT_CONVERSATION;
    }

    public static boolean isChatConversationMode(int mode) {
        return mode == CHAT_CONVERSATION;
    }

    /**
     * Whether current mode is one of the chat view modes
     *
     * @return true if current mode is one of the chat view modes
     */
    public boolean isChatViewMode() {
        return isChatListMode() || isChatConversationMode();
    }
}
