/*
 * Turns the search bar above the conversation list into a tap target that opens search through the
 * email controller instead of taking typed input. A tap is accepted only after at least 300 ms
 * have passed since the last view mode change, only if the controller is not delaying a message
 * open, and only if the adapter holds conversations in a mode that allows search. As a view mode
 * listener, it refreshes the adapter and its own visibility on certain mode transitions.
 * setBackGroundEx and draw together paint a copy of the background color that reaches into the
 * side margins. setModule must run before any tap or visibility check.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.AnimatedAdapter;
import com.android.mail.ui.ViewMode;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.mail.utils.SearchHelper;
import com.huawei.work.email.EmailControllableModule;
import com.huawei.work.email.EmailModule;

/**
 * Search entry bar shown above the conversation list
 *
 */
public class SearchTypeView extends RelativeLayout implements ViewMode.ModeChangeListener {
    /**
     * Format for the report sent when a tap enters search. The value 0 is filled in for the
     * placeholder.
     */
    private static final String REPORT_OPTION_FORMAT = "{ENTER_SEARCH:%d}";

    private AnimatedAdapter mAdapter;

    private EditText mSearchEditText;

    private EmailModule mEmailModule;

    private boolean mIsPlayingEnterSearchAnimation;

    // backgroundDrawable need to draw
    private Drawable mBackGroundDrawable;

    // time of the last view mode change
    private long mModeChangeTime = 0;
    // Search bar
    private SearchView mSearchWidget = null;

    public SearchTypeView(Context context) {
        this(context, null);
    }

    public SearchTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SearchTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initSearchViewType();

        LogUtils.debug("SearchTypeView", "onFinishInflate-> set search hint");
        String search_hint = getResources().getString(R.string.pressure_sensor_search_mail);
        setSearchHint(search_hint);
    }

    /**
     * Decides whether the bar is shown and whether a tap enters search. It is false when there is
     * no adapter, when the adapter is empty or has no conversations, or when the current view mode
     * is not one of those accepted by isViewModeCanShowSearch.
     */
    private boolean checkWhetherToShow() {
        boolean isShow = false;
        if (null != mAdapter) {
            if (mAdapter.isEmpty()) {
                LogUtils.warn("SearchTypeView", "checkWhetherToShow-> mAdapter is Empty.");
                return isShow;
            }
            final int conversationCursorCount = mAdapter.getConversationCount();
            isShow = (conversationCursorCount > 0)
                    && isViewModeCanShowSearch(mEmailModule.getController().getViewMode());
            LogUtils.debug("SearchTypeView", "checkWhetherToShow->isShow:" + isShow + ";conversationCursorCount:"
                    + conversationCursorCount);
        } else {
            LogUtils.warn("SearchTypeView", "checkWhetherToShow-> mAdapter should NOT be null.");
        }
        return isShow;
    }

    private boolean isViewModeCanShowSearch(ViewMode viewMode) {
        return viewMode.isConversationList() || viewMode.isAggregationGroupMode()
                || isShowSearchInTwoPane(viewMode);
    }

    /**
     * Accepts the modes that count as list-like in a two-pane layout: a single conversation, a
     * chat list or a chat conversation.
     */
    private boolean isShowSearchInTwoPane(ViewMode viewMode) {
        return viewMode.isOnlyConversationMode()
                || viewMode.isChatListMode() || viewMode.isChatConversationMode();
    }

    /**
     * set adapter
     *
     * @param adapter adapter
     */
    public void setAdapter(AnimatedAdapter adapter) {
        this.mAdapter = adapter;
    }

    /**
     * While contextual action mode is active, the field is disabled so taps cannot start a search.
     */
    public void onCabModeEntered() {
        enableSearchTypeView(false);
    }

    public void onCabModeExited() {
        enableSearchTypeView(true);

        // Clears any focus left on the field so it does not keep focus after the action mode ends.
        if (mSearchEditText != null && mSearchEditText.isFocused()) {
            mSearchEditText.clearFocus();
        }
    }

    private void initSearchViewType() {
        SearchHelper.i("SearchTypeView", "initSearchViewType->start");
        mSearchWidget = (SearchView) findViewById(R.id.search_layout);
        // Looks up the id of the platform SearchView's inner text field by name at runtime, so
        // that field can be configured directly.
        int searchSrcId = getResources().getIdentifier("android:id/search_src_text", null, null);
        mSearchEditText = (EditText) mSearchWidget.findViewById(searchSrcId);
        // With touch focus disabled and input type TYPE_NULL, a tap neither focuses the field nor
        // opens a keyboard. It only fires the click listener below.
        mSearchEditText.setFocusableInTouchMode(false);
        mSearchEditText.setInputType(InputType.TYPE_NULL);

        mSearchEditText.setOnClickListener(v -> {
            LogUtils.info("SearchTypeView", "click search view");
            // A tap that comes within 300 ms of a mode change, or while the controller delays
            // opening a message, is ignored. The user has to tap again.
            if (!isAllowedToEnterSearch()) {
                LogUtils.info("SearchTypeView", "view mode changed, please try again");
                return;
            }
            if (checkWhetherToShow()) {
                searchViewFocusChange();
                EmailBigDataReport.reportData(1012, REPORT_OPTION_FORMAT, 0);
            }
        });
        mSearchEditText.setLongClickable(false);
        mSearchEditText.setTextIsSelectable(false);
        // Keeps accessibility and key focus order running from the toolbar icon, through the
        // search field, down to the conversation list.
        mSearchEditText.setAccessibilityTraversalAfter(android.R.id.icon2);
        mSearchEditText.setAccessibilityTraversalBefore(R.id.conversation_list);
        mSearchEditText.setNextFocusUpId(android.R.id.icon2);
        mSearchEditText.setNextFocusDownId(R.id.conversation_list);
        SearchHelper.clearFocusOnSearchView(mSearchEditText);
        SearchHelper.i("SearchTypeView", "initSearchViewType->end");
    }

    /**
     * Disable search view when in CabMode, Otherwise enable it.
     *
     * @param enable whether the search view is enabled
     */
    public void enableSearchTypeView(boolean enable) {
        if (null != mSearchEditText) {
            mSearchEditText.setEnabled(enable);
        }
    }

    private void searchViewFocusChange() {
        if (mEmailModule.getController() != null) {
            mEmailModule.getController().searchViewFocusChange(true);
            updateSearchTypeView();
        }
    }

    public void setModule(EmailControllableModule controllableModule) {
        // Only an EmailModule is kept and registered as a mode listener. Any other module leaves
        // mEmailModule unchanged.
        if (controllableModule instanceof EmailModule) {
            mEmailModule = (EmailModule) controllableModule;
            mEmailModule.getController().getViewMode().addListener(this);
        }
    }

    private void setSearchHint(String searchHint) {
        if (null != mSearchEditText) {
            SearchHelper.i("SearchTypeView", "setSearchHint->hint:" + searchHint);
            mSearchEditText.setHint(searchHint);
        }
    }

    /**
     * update search type view
     */
    public void updateSearchTypeView() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewModeChanged(int newMode) {
        // The time is recorded before the null checks, so even an unhandled change still blocks
        // taps for the next 300 ms.
        recordModeChangedTime();
        if (null != mEmailModule && null != mEmailModule.getController()) {
            int previousMode = mEmailModule.getController().getViewMode().getPreviousMode();
            LogUtils.info("SearchTypeView", "onViewModeChanged->previousMode:" + previousMode + "; newMode:" + newMode);
            boolean isPreSearch = ViewMode.isSearchResultListMode(previousMode)
                    || ViewMode.isEnterSearchMode(previousMode);
            boolean isCurConversationList = ViewMode.isConversationList(newMode)
                    || ViewMode.isAggregationGroupMode(newMode);
            // Leaving search, search results or a conversation for the list or aggregation view
            // refreshes the adapter and re-evaluates visibility.
            if ((isPreSearch || ViewMode.isConversationMode(previousMode)) && isCurConversationList) {
                LogUtils.debug("SearchTypeView",
                        "onViewModeChanged->" + "searchresultlist(enter search, conversation) to conversation list ->");
                updateSearchTypeView();
                updateVisibility();
            }
            // Entering search from the list, the aggregation view or a single conversation
            // triggers the same refresh.
            if ((ViewMode.isConversationList(previousMode) || ViewMode.isAggregationGroupMode(previousMode) ||
                    ViewMode.isOnlyConversationMode(previousMode)) && ViewMode.isEnterSearchMode(newMode)) {
                LogUtils.debug("SearchTypeView", "onViewModeChanged->conversationlist to enter search ->");
                updateSearchTypeView();
                updateVisibility();
            }
            // From search to chat list or chat conversation, show search view again
            if (isPreSearch && (ViewMode.isChatListMode(newMode) || ViewMode.isChatConversationMode(newMode))) {
                updateSearchTypeView();
                updateVisibility();
            }
        } else {
            SearchHelper.i("SearchTypeView", "onViewModeChanged->mEmailModule or controller is null.");
        }
    }

    /**
     * call this method to change background
     *
     * @param setBack if set background
     */
    public void setBackGroundEx(boolean setBack) {
        ViewParent parent = this.getParent();
        ViewGroup parentView;
        if (parent instanceof ViewGroup) {
            parentView = (ViewGroup) parent;
        } else {
            parentView = null;
        }
        // Only a ColorDrawable background is copied. With any other background the call returns
        // and leaves mBackGroundDrawable and the parent's clipping as they were.
        if (setBack) {
            final Drawable bg = this.getBackground();
            if (!(bg instanceof ColorDrawable)) {
                return;
            }
            ColorDrawable tempBackgroundDrawable = (ColorDrawable) bg;
            // A new drawable with the same color is used, so changing its bounds in draw leaves
            // the view's own background alone.
            mBackGroundDrawable = new ColorDrawable(tempBackgroundDrawable.getColor());
            if (parentView != null) {
                // Clipping is turned off so the widened copy can be drawn over the margins,
                // outside this view's own bounds.
                parentView.setClipChildren(false);
            }
        } else {
            mBackGroundDrawable = null;
            if (parentView != null) {
                parentView.setClipChildren(true);
            }
        }
    }

    /**
     * set the height of the search view
     */
    public void setSearchContainerHeight() {
        RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.mail_actionbar_searchview);
        ViewGroup.LayoutParams lp = searchContainer.getLayoutParams();
        lp.height = getResources().getDimensionPixelSize(R.dimen.search_container_height);
        searchContainer.setLayoutParams(lp);
    }

    /**
     * change search view visibility
     */
    public void updateVisibility() {
        if (checkWhetherToShow()) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The extra drawable is drawn only when setBackGroundEx(true) has stored one, the layout
        // params carry margins and a background exists. Otherwise only the normal drawing takes
        // place.
        if (mBackGroundDrawable != null) {
            ViewGroup.LayoutParams laypars = this.getLayoutParams();
            if (laypars instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) laypars;
                final Drawable bg = this.getBackground();
                if (bg != null) {
                    Rect bgBounds = bg.getBounds();
                    int tempLeft = bgBounds.left;
                    int tempTop = bgBounds.top;
                    // The copy is widened by both margins and then shifted left by the left
                    // margin. With background bounds 0..1000 and 16 px margins on each side, it
                    // spans 0..1032 and is drawn at -16..1016.
                    int tempRight = bgBounds.right + lp.leftMargin + lp.rightMargin;
                    int tempBottom = bgBounds.bottom;
                    mBackGroundDrawable.setBounds(tempLeft, tempTop, tempRight, tempBottom);

                    canvas.save();
                    canvas.translate(-lp.leftMargin, 0);
                    mBackGroundDrawable.draw(canvas);
                    canvas.restore();
                }
            }
        }
        super.draw(canvas);
    }

    private void recordModeChangedTime() {
        mModeChangeTime = System.currentTimeMillis();
    }

    private boolean isAllowedToEnterSearch() {
        // For example, a tap 200 ms after a mode change fails this check, while one 350 ms after
        // it passes and then depends on the controller's delayed-open flag.
        boolean isAllowedToEnterSearch = (System.currentTimeMillis() - mModeChangeTime > 300);
        if (isAllowedToEnterSearch && null != mEmailModule && null != mEmailModule.getController()) {
            isAllowedToEnterSearch = !mEmailModule.getController().isDelayOpenMessage();
        }
        return isAllowedToEnterSearch;
    }

    /**
     * Setter method for mIsPlayingEnterSearchAnimation variable.
     *
     * @param isPlaying If enter search animation is playing.
     */
    public void setPlayingEnterSearchAnimation(boolean isPlaying) {
        mIsPlayingEnterSearchAnimation = isPlaying;
    }

    public boolean isPlayingEnterSearchAnimation() {
        return mIsPlayingEnterSearchAnimation;
    }

    /**
     * Update search widget background color
     *
     * @param colorId color id to be applied.
     */
    public void setSearchWidgetBackgroundColor(int colorId) {
        // colorId is a color resource id that is resolved through the context. It is not a color
        // value.
        mSearchWidget.setBackgroundColor(getContext().getColor(colorId));
    }

    /**
     * Update search widget background
     *
     * @param drawable drawable to be applied.
     */
    public void setSearchWidgetBackground(Drawable drawable) {
        mSearchWidget.setBackground(drawable);
    }
}
