package com.android.mail.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.browse.ToggleableItem;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.utils.Utils;
import com.huawei.drawable.delete.DeleteDrawable;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.BottomViewAnimationHelper;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.work.email.EmailModule;
import com.huawei.work.email.EmailModuleController;

import huawei.android.view.HwClickAnimationUtils;
import huawei.android.widget.SimpleSwipeListener;
import huawei.android.widget.SwipeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

/**
 * Swipeable conversation row that reveals move-to, mark read/unread and trash buttons behind the
 * item view. Selection toggles are passed on to that item view, and the buttons follow the current
 * folder.
 */
public class EmailSwipeLayout extends SwipeLayout implements View.OnClickListener, ToggleableItem,
        BottomViewAnimationHelper.OnDeleteListener {
    private static final String TAG = "EmailSwipeLayout";

    /**
     * Marks a cached pixel size that has not been read from resources yet, so each size is looked
     * up at most once.
     */
    private static final int EMPTY_DIMENSION = -1;

    private static final int CONFIRM_DELETE = 1;

    private static final int CONFIRM_DISCARD_DRAFT = 5;

    private float mFraction = 0;

    private EmailModuleController mEmailModuleController;

    private ArrayList<HashMap<String, Integer>> mTargetViews = null;

    private ImageView mMarkRead;

    private ImageView mMoveTo;

    private ImageView mTrash;

    private SwipeLinearLayout mBottomWrapper;

    private Folder mFolder;

    private int mMailboxType;

    /**
     * True when the current conversation is read, so the button offers "mark unread". Clicks flip
     * it before onClick picks the report code.
     */
    private boolean mIsRest;

    private boolean mIsRtl;

    private boolean mIsSwipeAnimationSupport = true;

    private AnimatedAdapter mAdapter;

    private int mPreferenceItemChatTwoRowSize = EMPTY_DIMENSION;

    private int mPreferenceItemTwoRowSize = EMPTY_DIMENSION;

    private int mListItemHeight = EMPTY_DIMENSION;

    private ConversationItemView mConversationItemView;

    public EmailSwipeLayout(Context context) {
        this(context, null);
    }

    public EmailSwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmailSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMarkRead = findViewById(R.id.mark_read);
        mMoveTo = findViewById(R.id.move_to);
        mTrash = findViewById(R.id.trash);
        mBottomWrapper = findViewById(R.id.bottom_wrapper);
        mConversationItemView = findViewById(R.id.swipe_item);
    }

    /**
     * Needs onFinishInflate to have run first. A null module returns before any setup. The folder
     * and mailbox type must be set before showSwipeButton, and showSwipeButton must build
     * mTargetViews before it is handed to the wrapper.
     */
    public void init(EmailModule emailModule, AnimatedAdapter adapter) {
        if (emailModule == null) {
            return;
        }
        AccountController accountController = emailModule.getAccountController();
        if (accountController instanceof EmailModuleController) {
            mEmailModuleController = (EmailModuleController) accountController;
        }
        mAdapter = adapter;
        setShowMode(ShowMode.PullOut);

        mIsRtl = CommonHelper.isDeviceUsingRtlLanguage(getContext());
        // Under a right-to-left language the buttons sit on the left edge, so the row is dragged
        // from the left.
        if (mIsRtl) {
            addDrag(DragEdge.Left, findViewById(R.id.bottom_wrapper));
        } else {
            addDrag(DragEdge.Right, findViewById(R.id.bottom_wrapper));
        }

        mFolder = mEmailModuleController.getFolder();
        mMailboxType = mFolder.getCurrentFolderType();

        showSwipeButton();
        addSwipeListener(getSimpleSwipeListener());
        addSwipeAnimation();

        mBottomWrapper.setTargetView(mTargetViews);
        mBottomWrapper.setDirection(mIsRtl);
        addRevealListener(R.id.bottom_wrapper,
                (child, edge, fraction, distance) ->
                        LogUtils.debug(TAG, "OnRevealListener do nothing"));
        // Returning true blocks the swipe. It is always blocked on e-ink devices. Otherwise it is
        // blocked while the adapter holds back a list refresh, which a delete sets before Q.
        addSwipeDenier((SwipeDenier) ev -> {
            if (HwUtils.isEink()) {
                return true;
            }
            return mAdapter.getIfNeedDelayRefreshList();
        });
    }

    private SimpleSwipeListener getSimpleSwipeListener() {
        return new SimpleSwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                if (!mIsSwipeAnimationSupport) {
                    initSwipeButton();
                }
                // Keeps the overscroll parent from taking the gesture while the row moves. Both
                // flags are cleared again in onOpen and onClose.
                mEmailModuleController.setHwOverScrollDisallowIntercept(true);
                mEmailModuleController.setListViewSwipeStatus(true);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                mEmailModuleController.setHwOverScrollDisallowIntercept(true);
                mEmailModuleController.setListViewSwipeStatus(true);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                mEmailModuleController.setListViewSwipeStatus(false);
                mBottomWrapper.resetSimpleChoker();
                // A refresh held back by a delete runs once the row has closed. Any options view
                // still shown is closed first.
                if (mAdapter != null && mAdapter.getIfNeedDelayRefreshList()) {
                    if (mAdapter.getOptionsViewShowingState()) {
                        mAdapter.closeShownOptionsView();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                mEmailModuleController.setListViewSwipeStatus(false);
                EmailBigDataReport.reportSwpipeOutOptionsView(getContext());
            }
        };
    }

    /**
     * If a class or framework interpolator needed by the animation helper is missing at runtime,
     * the plain trash icon is used instead. The buttons are then rebuilt on every open.
     */
    public void addSwipeAnimation() {
        try {
            setSwipeMode(SwipeLayout.SwipeMode.ACTION);
            BottomViewAnimationHelper delete = new BottomViewAnimationHelper(getContext(), this);
            delete.setOnDeleteListener(this);
            if (mIsRtl) {
                delete.setDragEdge(DragEdge.Left);
            } else {
                delete.setDragEdge(DragEdge.Right);
            }
        } catch (NoClassDefFoundError | Resources.NotFoundException e) {
            mIsSwipeAnimationSupport = false;
            LogUtils.warn(TAG, "addSwipeAnimation NoClassDefFoundError.");
        }
    }

    @Override
    public void onDelete() {
        onDeleteViewClicked();
    }

    public void resetOption() {
        mBottomWrapper.resetSimpleChoker();
        initSwipeButton();
    }

    /**
     * Refreshes icons, the content description and listeners from the current conversation.
     * Without a controller, mIsRest keeps its last value.
     */
    public void initSwipeButton() {
        final Conversation currentConversation = getCurrentConversation();
        if (isActivityControllerValidate()) {
            mIsRest = currentConversation.isRead(mEmailModuleController.isChatMode());
        }

        int markReadBg = mIsRest ? R.drawable.option_menu_mark_unread_bg : R.drawable.option_menu_mark_read_bg;
        mMarkRead.setImageResource(markReadBg);
        // The animated trash icon is only used when the animation helper loaded. Otherwise a
        // static image is shown.
        if (mIsSwipeAnimationSupport) {
            DeleteDrawable deleteIcon = new DeleteDrawable();
            deleteIcon.setAutoMirrored(true);
            deleteIcon.setDrawable(getContext().getDrawable(R.drawable.delete_background),
                    getContext().getDrawable(R.drawable.delete_head),
                    getContext().getDrawable(R.drawable.delete_body));
            mTrash.setImageDrawable(deleteIcon);
        } else {
            mTrash.setImageResource(R.drawable.option_menu_trash_bg);
        }
        mMoveTo.setImageResource(R.drawable.option_menu_move_to_bg);

        int markReadContentDescriptionRes = mIsRest ? R.string.mark_unread : R.string.mark_read;
        mMarkRead.setContentDescription(getResources().getString(markReadContentDescriptionRes));

        mMarkRead.setOnClickListener(this);
        mTrash.setOnClickListener(this);
        mMoveTo.setOnClickListener(this);

        mMarkRead.setOnTouchListener(mOnTouchListener);
        mTrash.setOnTouchListener(mOnTouchListener);
        mMoveTo.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Returns false so the click is still delivered. The view shrinks to 0.9 on press and is
     * restored on release or cancel.
     */
    private OnTouchListener mOnTouchListener = (View view, MotionEvent motionEvent) -> {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                HwClickAnimationUtils.startActionUpAnimation(view);
                break;
            case MotionEvent.ACTION_DOWN:
                HwClickAnimationUtils.startActionDownAnimation(view, 0.9f);
                break;
            default:
                break;
        }
        return false;
    };

    /**
     * Rebuilds the target list on every call. Hidden buttons become GONE and are left out, so the
     * list holds only shown buttons, in the order move-to, read, trash.
     */
    public void showSwipeButton() {
        mTargetViews = new ArrayList<>();
        mBottomWrapper.setVisibility(View.VISIBLE);
        addTargetViews(showMoveToMenu(), mMoveTo, R.color.swipe_move_to_bg_color);
        addTargetViews(showReadUnreadMenu(), mMarkRead, R.color.swipe_read_bg_color);
        addTargetViews(showTrashMenu(), mTrash, R.color.swipe_trash_bg_color);
    }

    private void addTargetViews(boolean isVisibility, View view, int colorResId) {
        if (isVisibility) {
            HashMap<String, Integer> viewAndColor = new HashMap<>();
            view.setVisibility(View.VISIBLE);
            // The color is stored as a resolved color value, not as the resource id.
            viewAndColor.put("VIEW_ID", view.getId());
            viewAndColor.put("VIEW_COLOR", getContext().getColor(colorResId));
            if (mTargetViews != null) {
                mTargetViews.add(viewAndColor);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the minimum row height. Chat mode uses the chat two-row size. A snippet measure of 0
     * uses the two-row size, and anything else uses the list item height. The height is not set
     * again when it already matches.
     */
    public void initConversationItemSnippetView(int measureSnippet) {
        if (!isActivityControllerValidate()) {
            return;
        }
        Resources resources = getResources();
        boolean twoPane = Utils.useTabletUI(resources) && mEmailModuleController.isTwoPane();
        if (twoPane) {
            // In tablet two-pane mode the snippet is treated as absent, so outside chat mode the
            // two-row height always applies.
            measureSnippet = 0;
        }
        if (mEmailModuleController.isChatMode()) {
            if (mPreferenceItemChatTwoRowSize == EMPTY_DIMENSION) {
                mPreferenceItemChatTwoRowSize =
                        resources.getDimensionPixelSize(R.dimen.preference_item_chat_two_row_size);
            }
            if (getMinimumHeight() == mPreferenceItemChatTwoRowSize) {
                return;
            }
            setMinimumHeight(mPreferenceItemChatTwoRowSize);
        } else if (measureSnippet == 0) {
            if (mPreferenceItemTwoRowSize == EMPTY_DIMENSION) {
                mPreferenceItemTwoRowSize =
                        resources.getDimensionPixelSize(R.dimen.preference_item_two_row_size);
            }
            if (getMinimumHeight() == mPreferenceItemTwoRowSize) {
                return;
            }
            setMinimumHeight(mPreferenceItemTwoRowSize);
        } else {
            if (mListItemHeight == EMPTY_DIMENSION) {
                mListItemHeight = resources.getDimensionPixelSize(R.dimen.list_item_height);
            }
            if (getMinimumHeight() == mListItemHeight) {
                return;
            }
            setMinimumHeight(mListItemHeight);
        }
    }

    private Conversation getCurrentConversation() {
        return mConversationItemView.getConversation();
    }

    /**
     * Holds at most one conversation. It is empty when the row has none, so callers always get a
     * set.
     */
    private Collection<Conversation> getCurrentConversationSet() {
        final Conversation c = getCurrentConversation();
        final HashSet<Conversation> conversationSet = new HashSet<Conversation>();
        if (c == null) {
            LogUtils.warn(TAG, "getCurrentConversationSet->current conversation is null");
            return conversationSet;
        }
        conversationSet.add(c);
        return conversationSet;
    }

    public boolean isActivityControllerValidate() {
        if (mEmailModuleController == null) {
            LogUtils.error(TAG, "isActivityControllerValidate->aac is null");
            return false;
        }
        return true;
    }

    private void onReadUnreadViewClicked() {
        final Collection<Conversation> targets = getCurrentConversationSet();
        final Conversation con = getCurrentConversation();
        if (!isActivityControllerValidate() || con == null) {
            LogUtils.warn(TAG, "onReadUnreadViewClicked->aac is invalidate or current conversation is null");
            return;
        }
        // In chat mode only conversations containing inbox mail can be changed. Others get a toast
        // and mIsRest stays as it was.
        if (!mEmailModuleController.isChatMode() || con.isContainsInboxConversation()) {
            // Flipped before the change runs so the report code chosen in onClick matches the new
            // state.
            mIsRest = !mIsRest;
            Runnable markRead = new Runnable() {
                @Override
                public void run() {
                    // The new read value is the opposite of the conversation's current one.
                    mEmailModuleController.markConversationsRead(targets,
                            !con.isRead(mEmailModuleController.isChatMode()), false);
                }
            };
            mAdapter.closeShownOptionsView();
            markRead.run();
        } else {
            String tip = getResources()
                    .getString(R.string.easymail_sent_or_outbox_mark_move_tips);
            HwUtils.showToast(getContext(), tip, false);
            return;
        }
    }

    private void onDeleteViewClicked() {
        if (!isActivityControllerValidate()) {
            return;
        }

        int action = CONFIRM_DELETE;
        // Draft folders ask to discard the draft instead of delete.
        if (mFolder != null && mFolder.isDraft()) {
            action = CONFIRM_DISCARD_DRAFT;
        }

        final Collection<Conversation> targets = getCurrentConversationSet();
        mEmailModuleController.confirmAndDelete(action, targets);

        // Before Q the list refresh waits and swiping is disabled until the row closes, when
        // onClose refreshes. On Q or later a trash click leaves the row open.
        if (!HwUtils.isRunningQOrLater()) {
            mAdapter.setIfNeedDelayRefreshList(true);
            setSwipeEnabled(false);
        }
    }

    // Folder type values for which the read/unread option is offered
    private boolean showReadUnreadMenu() {
        final boolean toShow1 = mMailboxType == 2
                || mMailboxType == 65536;
        final boolean toShow2 = mMailboxType == 8192
                || mMailboxType == 2048
                || mMailboxType == 1;
        return toShow1 || toShow2;
    }

    /**
     * Move-to is offered only when the folder reports this capability flag.
     */
    private boolean showMoveToMenu() {
        return mFolder.supportsCapability(16384);
    }

    private void onMovetoViewClicked() {
        if (!isActivityControllerValidate()) {
            return;
        }

        Conversation con =  getCurrentConversation();
        if (!mEmailModuleController.isChatMode() || con.isContainsInboxConversation()) {
            mEmailModuleController.moveConversationsToFolder(
                    getCurrentConversationSet(), true, true);
            EmailBigDataReport.reportData(1013, "{MENU_TITLE:%d}", 4);
        } else {
            String tip = getResources()
                    .getString(R.string.easymail_sent_or_outbox_mark_move_tips);
            HwUtils.showToast(getContext(), tip, false);
            return;
        }
    }

    private boolean showTrashMenu() {
        // Trash is hidden only for folder type 0.
        return mMailboxType != 0;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every button closes the row first, except trash on Q or later.
        boolean handled = shouldCloseSwipeItemAfterClick(id);
        if (handled) {
            close();
        }

        // Report codes: 1 mark read, 2 mark unread, 3 trash, 4 move to, 0 other
        int type = 0;
        switch (id) {
            case R.id.trash:
                onDeleteViewClicked();
                type = 3;
                break;
            case R.id.mark_read:
                onReadUnreadViewClicked();
                type = mIsRest ? 1 : 2;
                break;
            case R.id.move_to:
                onMovetoViewClicked();
                type = 4;
                break;
            default:
                break;
        }
        EmailBigDataReport.reportClickOptionView(getContext(), type);
    }

    public ConversationItemView getConversationItemView() {
        return mConversationItemView;
    }

    public Optional<SwipeableListView> getListView() {
        // Empty when the row is not directly inside a SwipeableListView.
        if (getParent() instanceof SwipeableListView) {
            return Optional.ofNullable((SwipeableListView) getParent());
        }
        return Optional.empty();
    }

    public void resetSwipeStatus() {
        // Acts only on a partly open row. It snaps shut without animation and the fraction is
        // cleared.
        if (mFraction > 0 && mFraction < 1) {
            LogUtils.info(TAG, "resetSwipeStatus fraction: " + mFraction);
            close(false);
            invalidate();
            mFraction = 0;
        }
    }

    @Override
    public boolean toggleSelectedState() {
        return mConversationItemView.toggleSelectedState();
    }

    @Override
    public boolean toggleSelectedStateOrBeginDrag() {
        return mConversationItemView.toggleSelectedStateOrBeginDrag();
    }

    private boolean shouldCloseSwipeItemAfterClick(int id) {
        return id != R.id.trash || !HwUtils.isRunningQOrLater();
    }
}
