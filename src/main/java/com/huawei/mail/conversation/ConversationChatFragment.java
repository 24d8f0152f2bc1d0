package com.huawei.mail.conversation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.EventViewer;
import com.android.emailcommon.mail.Address;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ToggleableItem;
import com.android.mail.photomanager.PhotoManager;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.ConversationSetObserver;
import com.android.mail.ui.ViewMode;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.PermissionUtils;
import com.huawei.android.util.HwPCUtilsEx;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.FoldableScreenHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.composepanel.ChatListComposePanel;
import com.huawei.mail.conversation.composepanel.ChatListTouchListener;
import com.huawei.mail.conversation.hilink.HiCallChooserDialog;
import com.huawei.mail.conversation.hilink.HiCallMemberInfos;
import com.huawei.mail.conversation.hilink.HiCallMemberRequest;
import com.huawei.mail.conversation.hilink.HiCallUtils;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.email.EmailModuleController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ConversationChatFragment extends Fragment
    implements ChatListAdapter.OnItemClickListener, ChatListAdapter.OnItemLongClickListener,
    ConversationCursor.ConversationListener, HiCallMemberRequest.Callback, ChatListComposePanel.Callback,
    ViewMode.ModeChangeListener {
    private static final String CONVERSATION_CONTEXT = "conversation-context";

    private static final String DIALOG_TAG_HI_CALL = "HI_CALL_DIALOG";

    private Account mAccount;

    private AllInOneActivity mActivity;

    private ImageView mBackView;

    private LinearLayout mChatBottomGroup;

    private View mChatBottomToolBar;

    private View mChatContentView;

    private ChatController mChatController;

    private ChatListAdapter mChatListAdapter;

    private ChatReadController mChatReadController;

    private ChatListComposePanel mComposePanel;

    private ChatPopupMenu mConPopup;

    private ConversationCursor mConversationChatCursor;

    private int mFirstUnreadPosition;

    private boolean mIsClickTriggerUnread;

    private Conversation mLatestConversation;

    private Conversation mLatestReceiveChatConversation;

    private LinearLayoutManager mLayoutManager;

    private String mOldTitleText;

    private float mOntouchX;

    private float mOntouchY;

    private ConversationCursor mPreviousChatCursor;

    private RecyclerView mRecyclerView;

    private View mRootView;

    private TextView mTextView;

    private TextView mTitle;

    private TextView mUnreadPromptView;

    private final ConversationChatCursorLoaderCallbacks mChatListLoaderCallbacks =
        new ConversationChatCursorLoaderCallbacks();

    private Folder mFolder = null;

    private Handler mHandler = null;

    private int mUnreadNumber = 0;

    private HashSet<String> mReceiversList = new HashSet<>();

    private final ConversationSetObserver mConversationSetObserver = new ConversationChatSetObserver();

    private boolean mIsInCabMode = false;

    private boolean mIsSelectAllStartCvaa = false;

    private EmailModuleController mController;

    private int mLastCountTalkBackReadCvaa = 0;

    private ChatReadListener mChatReadListener = new ChatReadListener();

    private int mOldRootViewVisibleBottom = 0;

    private HiCallMemberRequest mHiCallMemberRequest = null;

    private int mAggregationMemberCount = 0;

    private boolean mIsReInitOnDelaying = false;

    private View.OnClickListener mListSelectToolbarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.toolbar_move_to_menu) {
                ConversationChatFragment.this.mChatController.moveto();
            } else if (viewId == R.id.toolbar_mark_read_menu) {
                ConversationChatFragment.this.mChatController.markConversationsRead(true);
            } else if (viewId == R.id.toolbar_mark_unread_menu) {
                ConversationChatFragment.this.mChatController.markConversationsRead(false);
            } else if (viewId == R.id.toolbar_delete_menu || viewId == R.id.toolbar_discard_drafts_menu) {
                ConversationChatFragment.this.mController.confirmAndDelete(128,
                    ConversationChatFragment.this.mChatController.getSelectedSet().values());
            } else if (viewId == R.id.toolbar_select_all_menu) {
                ConversationChatFragment.this.mChatController.performAllItemsSelected((TextView) view);
            }
        }
    };

    private DataSetObserver mUpContactObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (ConversationChatFragment.this.mActivity != null) {
                ConversationChatFragment.this.mActivity.runOnUiThread(() -> ConversationChatFragment.this.setTitle());
            }
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect mRootViewVisibleRect = new Rect();
                ConversationChatFragment.this.getView()
                    .getRootView()
                    .getWindowVisibleDisplayFrame(mRootViewVisibleRect);
                if (ConversationChatFragment.this.mOldRootViewVisibleBottom != mRootViewVisibleRect.bottom) {
                    ConversationChatFragment.this.mOldRootViewVisibleBottom = mRootViewVisibleRect.bottom;
                    ConversationChatFragment.this.mComposePanel.onStateChanged();
                }
            }
        };

    private ChatListTouchListener mHideKeyboardTouchListener = new ChatListTouchListener() {
        @Override
        protected void hideKeyboard() {
            if (ConversationChatFragment.this.mComposePanel.isShowAttachmentPanelOrKeyBoard()) {
                ConversationChatFragment.this.mComposePanel.hideSoftInputAndGoneAttachmentPanel();
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return super.onTouch(view, motionEvent);
        }
    };

    private View.OnClickListener mBackViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ConversationChatFragment.this.mChatController != null) {
                if (!ConversationChatFragment.this.mChatController.getSelectedSet().isCabMode()) {
                    ConversationChatFragment.this.dismissPopupWindowIfNeeded();
                    HwUtils.hideSoftInput(ConversationChatFragment.this.mActivity,
                        ConversationChatFragment.this.mActivity.getWindow().getDecorView());
                    ConversationChatFragment.this.mController.onBackPressed();
                    AccessibilityUtils.sendTalkBackEvent(ConversationChatFragment.this.getContext()
                        .getApplicationContext(),
                        ConversationChatFragment.this.getContext().getString(R.string.app_name));
                    return;
                }
                ConversationChatFragment.this.mChatController.getSelectedSet().clear();
            }
        }
    };

    private View.OnClickListener mFullScreenViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConversationChatFragment.this.mController.changeFullScreenAndUpdateActionbar(
                !ConversationChatFragment.this.mController.isCurrentFullScreenMode());
            ConversationChatFragment.this.setExtendIconResource();
            ConversationChatFragment.this.mController.setInitBottomMargin();
        }
    };

    public static ConversationChatFragment newInstance(Bundle bundle) {
        ConversationChatFragment mFragment = new ConversationChatFragment();
        Bundle mArgs = new Bundle(1);
        mArgs.putBundle(CONVERSATION_CONTEXT, bundle);
        mFragment.setArguments(mArgs);
        return mFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtils.info("ConversationChatFragment", "onCreate");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            LogUtils.info("ConversationChatFragment", "onCreate empty arguments");
            return;
        }
        Bundle conversationContext = args.getBundle(CONVERSATION_CONTEXT);
        if (conversationContext != null) {
            this.mAccount = (Account) conversationContext.getParcelable("account");
            this.mFolder = (Folder) conversationContext.getParcelable("folder");
            this.mLatestConversation = (Conversation) conversationContext.getParcelable("aggregation_conversation");
        }
        Conversation conversation = this.mLatestConversation;
        if (conversation != null) {
            this.mAggregationMemberCount = conversation.aggregationMemberCount;
            this.mLatestConversation = conversation.setChatConversation(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        LogUtils.info("ConversationChatFragment", "onCreateView");
        View inflate = layoutInflater.inflate(R.layout.conversation_chat, null);
        this.mRootView = inflate;
        PhotoManager.registerObserver(this.mUpContactObserver);
        this.mTitle = (TextView) inflate.findViewById(R.id.title_content);
        this.mBackView = (ImageView) inflate.findViewById(R.id.back_to_list);
        this.mChatBottomGroup = (LinearLayout) inflate.findViewById(R.id.chat_bottom_group);
        this.mChatContentView = inflate.findViewById(R.id.chat_content_view);
        this.mRecyclerView = (RecyclerView) inflate.findViewById(R.id.chat_list);
        this.mUnreadPromptView = (TextView) inflate.findViewById(R.id.unread_prompt);
        this.mUnreadPromptView.bringToFront();
        this.mChatBottomToolBar = inflate.findViewById(R.id.chat_toolbar);
        initChatToolBar();
        this.mComposePanel = (ChatListComposePanel) inflate.findViewById(R.id.compose_panel);
        this.mComposePanel.setCallback(this);
        this.mHandler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Message 100 marks the conversation at position arg1 as read
                if (message.what == 100) {
                    int mPosition = message.arg1;
                    ConversationChatFragment.this.mChatReadController.markCursorAsReadInView(mPosition);
                }
            }
        };
        return inflate;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        Activity activity = getActivity();
        if (!(activity instanceof AllInOneActivity)) {
            LogUtils.warn("ConversationChatFragment",
                "onActivityCreated->activity is not AllInOneActivity, finish and return");
            return;
        }
        this.mBackView.sendAccessibilityEvent(128);
        this.mBackView.setAccessibilityTraversalBefore(R.id.title_content);
        this.mTitle.setAccessibilityTraversalAfter(R.id.back_to_list);
        this.mTitle.setAccessibilityTraversalBefore(R.id.chat_list);
        this.mActivity = (AllInOneActivity) activity;
        this.mController = this.mActivity.getEmailModule().getController();
        this.mChatReadController = new ChatReadController(this.mController);
        this.mChatController = new ChatController(this.mActivity, this.mController);
        updateCurrentAccount();
        updateExtendIcon();
        if (this.mLatestConversation == null) {
            this.mChatBottomGroup.setVisibility(View.GONE);
        } else {
            this.mChatBottomGroup.setVisibility(View.VISIBLE);
        }
        initRecyclerView();
        initLoader();
        onViewModeChanged(this.mController.getViewMode().getMode());
        this.mController.getViewMode().addListener(this);
        this.mChatReadController.registerReadListener(this.mChatReadListener);
        addScreenChangedListener();
        adapteNotchScreen(getActivity());
        setSoftInputMode();
    }

    private void initRecyclerView() {
        this.mChatListAdapter = new ChatListAdapter(getContext(), this.mConversationChatCursor, this.mAccount,
            this.mController, this.mChatController);
        this.mChatListAdapter.setLoaderManager(getLoaderManager());
        this.mChatListAdapter.setFragment(this);
        this.mChatListAdapter.setChatReadController(this.mChatReadController);
        this.mRecyclerView.setAdapter(this.mChatListAdapter);
        this.mRecyclerView.setItemAnimator(null);
        this.mChatListAdapter.setOnItemClickListener(this);
        this.mChatListAdapter.setOnItemLongClickListener(this);
        this.mLayoutManager = new ChatLinearLayoutManger(getContext(), 1, false);
        this.mLayoutManager.setStackFromEnd(true);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        this.mRecyclerView.addOnScrollListener(new ChatListOnScrollListener());
        this.mRecyclerView.setOnTouchListener(this.mHideKeyboardTouchListener);
        this.mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
                if (event.getAction() == 0) {
                    ConversationChatFragment.this.mOntouchX = event.getRawX();
                    ConversationChatFragment.this.mOntouchY = event.getRawY();
                }
                return super.onInterceptTouchEvent(recyclerView, event);
            }
        });
    }

    private void setSoftInputMode() {
        getActivity().getWindow()
            .setSoftInputMode(18);
    }

    public void initLoader() {
        LoaderManager loaderManager = getLoaderManager();
        Loader<ConversationCursor> chatListLoader = loaderManager.getLoader(1);
        if (chatListLoader == null) {
            loaderManager.initLoader(1, null, this.mChatListLoaderCallbacks);
        } else {
            loaderManager.restartLoader(1, null, this.mChatListLoaderCallbacks);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatListAdapter chatListAdapter = this.mChatListAdapter;
        if (chatListAdapter != null) {
            chatListAdapter.destroy();
        }
        removeScreenChangedListener();
        PhotoManager.unregisterObserver(this.mUpContactObserver);
        if (this.mController != null && this.mController.getViewMode() != null) {
            this.mController.getViewMode().removeListener(this);
        }
    }

    @Override
    public void onViewModeChanged(int newMode) {
        if (newMode != ViewMode.CHAT_LIST) {
            stopObservation();
            return;
        }
        EmailModuleController emailModuleController = this.mController;
        if (emailModuleController != null) {
            ViewMode viewMode = emailModuleController.getViewMode();
            if (!(viewMode == null || !ViewMode.isChatConversationMode(viewMode.getPreviousMode()))) {
                reInitUnReadListenerOnDelay(false);
            }
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
        LogUtils.debug("ConversationChatFragment", "onItemClick");
        if (this.mActivity == null || this.mActivity.isFinishing() || this.mActivity.isDestroyed()) {
            LogUtils.warn("ConversationChatFragment", "onItemClick -> mActivity is not exist.");
        } else if (this.mChatListAdapter == null) {
            LogUtils.warn("ConversationChatFragment", "onItemClick -> mChatListAdapter is null.");
        } else {
            ViewMode viewMode = this.mController.getViewMode();
            if (viewMode != null && !viewMode.isChatListMode()) {
                LogUtils.warn("ConversationChatFragment", "current view mode is not chat list");
            } else if (this.mController.isPlayingEnterSearchAnimation()) {
                LogUtils.info("ConversationChatFragment", "please try again after animation end");
            } else if (isInCabMode()) {
                Conversation conversation = this.mChatListAdapter.getConversation(position);
                if (conversation == null) {
                    LogUtils.warn("ConversationChatFragment", "onListItemClick-->conv is null!");
                } else if (view instanceof ToggleableItem) {
                    ((ToggleableItem) view).toggleSelectedState();
                }
            } else {
                AccessibilityUtils.sendTalkBackEvent(this.mActivity,
                    this.mActivity.getResources().getString(R.string.view_conversation));
                viewConversation(position);
                EmailBigDataReport.reportWithoutData(1161);
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
        LogUtils.info("ConversationChatFragment", "onItemLongClick");
        if (this.mActivity == null || this.mActivity.isFinishing() || this.mActivity.isDestroyed()) {
            LogUtils.warn("ConversationChatFragment", "onItemLongClick -> mActivity is not exist.");
            return false;
        } else if (!this.mChatController.getSelectedSet().isCabMode()) {
            if (((ChatItemView) view).getContentView() == null) {
                LogUtils.info("ConversationChatFragment", "onItemLongClick-->attachemnt");
                return false;
            } else if (this.mConversationChatCursor == null || this.mConversationChatCursor.isClosed()
                || this.mChatListAdapter == null) {
                LogUtils.error("ConversationChatFragment",
                    "onItemLongClick -> mConversationChatCursor or mChatListAdapter is null or closed");
                return false;
            } else {
                this.mComposePanel.hideSoftInputAndGoneAttachmentPanel();
                Conversation conversation = this.mChatListAdapter.getConversation(position);
                if (conversation == null) {
                    LogUtils.error("ConversationChatFragment", "onItemLongClick -> conversation is null！");
                    return false;
                }
                conversation.position = this.mConversationChatCursor.getPosition();
                dismissPopupWindowIfNeeded();
                this.mConPopup = new ChatPopupMenu(this.mActivity, view, this.mController, conversation,
                    this.mChatReadController);
                this.mConPopup.show((int) this.mOntouchX, (int) this.mOntouchY, view.getMeasuredHeight(),
                    8388611);
                return true;
            }
        } else if (((ToggleableItem) view).toggleSelectedState()) {
            return true;
        } else {
            return false;
        }
    }

    private void dismissPopupWindowIfNeeded() {
        ChatPopupMenu chatPopupMenu = this.mConPopup;
        if (chatPopupMenu != null && chatPopupMenu.isShowing()) {
            this.mConPopup.dismiss();
            this.mConPopup = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        this.mComposePanel.handleActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9) {
            this.mChatListAdapter.notifyDataSetChanged();
        }
    }

    private void initialLastConversation() {
        if (this.mConversationChatCursor != null && this.mConversationChatCursor.moveToFirst()) {
            Conversation mTempConversation;
            do {
                mTempConversation = this.mConversationChatCursor.getConversation();
                if (mTempConversation.mailboxType == 0
                    && (this.mLatestReceiveChatConversation == null
                    || mTempConversation.dateMs > this.mLatestReceiveChatConversation.dateMs)) {
                    this.mLatestReceiveChatConversation = mTempConversation;
                }
                this.mLatestConversation = mTempConversation;
                getGroupMember(mTempConversation);
            } while (this.mConversationChatCursor.moveToNext());
            this.mController.setListClickedConversation(this.mLatestConversation);
        }
    }

    private void getGroupMember(Conversation conv) {
        this.mReceiversList.add(new Address(conv.getSenderAddress(), conv.getSenderDisplayName()).getAddress());
        Address[] mTempAddressTo = Address.fromHeader(conv.toAddress);
        for (Address tempAddress : mTempAddressTo) {
            this.mReceiversList.add(tempAddress.getAddress());
        }
        Address[] mTempAddressCc = Address.fromHeader(conv.ccAddress);
        for (Address tempAddress2 : mTempAddressCc) {
            this.mReceiversList.add(tempAddress2.getAddress());
        }
    }

    private void updateUnreadNumber(boolean isRefreshAll) {
        Conversation conv;
        ChatListAdapter chatListAdapter = this.mChatListAdapter;
        if (chatListAdapter == null) {
            LogUtils.info("ConversationChatFragment", "updateUnreadNumber-->mChatListAdapter is null");
            return;
        }
        int size = chatListAdapter.getItemCount();
        this.mUnreadNumber = 0;
        boolean isSetFirstUnread = true;
        for (int i = 0; i < size; i++) {
            Conversation conversation = this.mChatListAdapter.getConversation(i);
            if (!(conversation == null || conversation.read || ChatUtils.isSelfChat(conversation.mailboxType))) {
                if (isSetFirstUnread && this.mConversationChatCursor != null) {
                    isSetFirstUnread = false;
                    this.mFirstUnreadPosition = this.mConversationChatCursor.getPosition();
                }
                this.mUnreadNumber++;
                if (isRefreshAll
                    || ((conv = this.mLatestConversation) != null && conversation.dateMs > conv.dateMs)) {
                    this.mChatReadController.cacheUnReadId(conversation);
                } else {
                    LogUtils.debug("ConversationChatFragment", "the unread conversation does not need to cached");
                }
            }
        }
    }

    private void viewConversation(int position) {
        LogUtils.info("ConversationChatFragment", "viewConversation(%d)", Integer.valueOf(position));
        if (this.mConversationChatCursor == null || this.mConversationChatCursor.isClosed()) {
            LogUtils.error("ConversationChatFragment",
                "viewConversation()-->mConversationChatCursor is null or closed!");
            return;
        }
        Conversation conversation = this.mChatListAdapter.getConversation(position);
        if (conversation == null) {
            LogUtils.error("ConversationChatFragment", "viewConversation()-->conv is null!");
        } else if (isDifferentChatIdWithClickedConversation(conversation)) {
            LogUtils.warn("ConversationChatFragment",
                "conv chatId different from the conversation selected in the email list");
        } else {
            conversation.position = this.mConversationChatCursor.getPosition();
            this.mController.showConversation(conversation);
            HwUtils.hideSoftInput(getContext(), this.mActivity.getWindow().getDecorView());
        }
    }

    private boolean isDifferentChatIdWithClickedConversation(Conversation conv) {
        return !(this.mController.getCurrentConversation(false) == null
            || TextUtils.equals(this.mController.getCurrentConversation(false).getChatId(), conv.getChatId()));
    }

    @Override
    public void onDestroy() {
        LogUtils.info("ConversationChatFragment", "onDestroy");
        clearCurrentFocus();
        if (this.mConversationChatCursor != null) {
            this.mConversationChatCursor.removeListener(this);
        }
        removeEmailListMask(getConversationListViewFragment());
        dismissPopupWindowIfNeeded();
        HwUtils.hideSoftInput(getContext(), this.mActivity.getWindow().getDecorView());
        this.mChatReadController.unRegisterReadListener();
        this.mComposePanel.needShowSaveDrafToast();
        getLoaderManager().destroyLoader(1);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        LogUtils.debug("ConversationChatFragment", "ListSaveRestore->onResume");
        super.onResume();
        this.mChatController.getSelectedSet().addObserver(this.mConversationSetObserver);
        this.mComposePanel.onResume();
        reInitUnReadListenerOnDelay(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mChatController.getSelectedSet().removeObserver(this.mConversationSetObserver);
        stopObservation();
    }

    private void updateUnreadBar(boolean isRefreshAll) {
        updateUnreadNumber(isRefreshAll);
        LogUtils.info("ConversationChatFragment", "updateUnreadBar-->begin to update updateUnreadBar");
        if (this.mUnreadPromptView == null) {
            return;
        }
        if (this.mUnreadNumber > 0) {
            String unreadNumberStr = this.mActivity.getResources()
                .getQuantityString(R.plurals.easymail_conversation_unread_toast1, this.mUnreadNumber,
                    Integer.valueOf(this.mUnreadNumber));
            this.mUnreadPromptView.setVisibility(View.VISIBLE);
            this.mUnreadPromptView.setText(unreadNumberStr);
            LogUtils.info("ConversationChatFragment",
                "updateUnreadBar-->unread set successfully unreadNumber " + this.mUnreadNumber);
            return;
        }
        this.mUnreadPromptView.setVisibility(View.GONE);
    }

    @Override
    public void onRefreshRequired() {
        if (this.mConversationChatCursor != null && this.mConversationChatCursor.isRefreshRequired()
            && !this.mConversationChatCursor.isDeferSync()) {
            LogUtils.info("ConversationChatFragment", "onRefreshRequired");
            this.mConversationChatCursor.refresh();
        }
    }

    @Override
    public void onRefreshReady() {
        if (this.mConversationChatCursor != null && !this.mConversationChatCursor.isDeferSync()) {
            LogUtils.info("ConversationChatFragment", "onRefreshReady");
            this.mConversationChatCursor.sync();
        }
    }

    @Override
    public void onDataSetChanged() {
        if (this.mActivity == null || this.mActivity.isFinishing() || this.mActivity.isDestroyed()) {
            LogUtils.warn("ConversationChatFragment", "onDataSetChanged -> mActivity is not exist.");
            return;
        }
        LogUtils.info("ConversationChatFragment", "onDataSetChanged");
        ConversationCursor listCursor = this.mController.getConversationListCursor();
        if (listCursor == null || listCursor.getCount() != 0 || this.mController.isTwoPane()) {
            ConversationCursor conversationCursor = this.mConversationChatCursor;
            if (conversationCursor == null || conversationCursor.getCount() != 0) {
                updateUnreadBar(false);
                if (!this.mComposePanel.isReplyMessageEnable(false)) {
                    initialLastConversation();
                }
                if (this.mChatListAdapter != null) {
                    try {
                        boolean isAtBottom = !this.mRecyclerView.canScrollVertically(1);
                        this.mChatListAdapter.notifyDataSetChanged();
                        if (isAtBottom) {
                            LogUtils.info("ConversationChatFragment",
                                "before mChatListAdapter.notifyDataSetChanged() is already at bottom");
                            scrollToBottom(false);
                        }
                    } catch (IllegalStateException e) {
                        LogUtils.warn("ConversationChatFragment",
                            "IllegalStateException when mChatListAdapter.notifyDataSetChanged()", e.toString());
                    }
                    setTitle();
                    this.mComposePanel.initComposePanelHintMsg(false);
                    this.mController.notifyChatListObserverChanged();
                }
                reAddUnreadInTimerIfNeed();
                return;
            }
        }
        handleEmptyChatList();
    }

    @Override
    public Conversation getLatestConversation() {
        return this.mLatestConversation;
    }

    @Override
    public Account getAccount() {
        return this.mAccount;
    }

    @Override
    public long getAllAttachmentSize() {
        return this.mComposePanel.getAllAttachmentSize();
    }

    @Override
    public View getChatContentView() {
        return this.mChatContentView;
    }

    private void updateCurrentAccount() {
        if (this.mAccount.isCombinedAccount() && this.mLatestConversation != null) {
            Account[] allAccount = this.mController.getAllAccounts();
            String conversationAccountId = this.mLatestConversation.accountUri.getLastPathSegment();
            int len = allAccount.length;
            for (int i = 0; i < len; i++) {
                if (TextUtils.equals(allAccount[i].uri.getLastPathSegment(), conversationAccountId)) {
                    this.mAccount = allAccount[i];
                    return;
                }
            }
        }
    }

    @Override
    public void scrollToBottom(boolean isNeedRequestFocus) {
        if (this.mRecyclerView != null && this.mLayoutManager != null && this.mConversationChatCursor != null) {
            this.mLayoutManager.setStackFromEnd(true);
            resetStackFromEndDelay(isNeedRequestFocus);
        }
    }

    private void resetStackFromEndDelay(boolean isNeedRequestFocus) {
        this.mHandler.postDelayed(() -> {
            if (this.mRecyclerView != null && this.mLayoutManager != null && this.mConversationChatCursor != null
                && !this.mConversationChatCursor.isClosed()) {
                this.mRecyclerView.suppressLayout(true);
                this.mLayoutManager.setStackFromEnd(false);
                this.mLayoutManager.scrollToPosition(this.mConversationChatCursor.getCount() - 1);
                this.mRecyclerView.suppressLayout(false);
                if (isNeedRequestFocus && this.mController.getViewMode().isChatListMode()) {
                    reInitUnReadListener(true);
                }
            }
        }, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.isPermissionListGranted(permissions, getActivity())) {
            onRequestPermissionsGranted(requestCode);
        }
    }

    private void onRequestPermissionsGranted(int requestCode) {
        LogUtils.info("ConversationChatFragment", "onRequestPermissionsGranted " + requestCode);
        if (requestCode == 208) {
            if (this.mChatListAdapter != null) {
                EventViewer.viewEvent(getContext(), this.mChatListAdapter.getMeetingMessageId());
            }
        } else if (requestCode == 212) {
            startLoadHiCall();
        }
    }

    public void setPreviousChatCursor(ConversationCursor previousCursor) {
        this.mPreviousChatCursor = previousCursor;
    }

    public ConversationCursor getChatConversationCursor() {
        if (this.mConversationChatCursor != null || this.mPreviousChatCursor == null
            || this.mPreviousChatCursor.isClosed()) {
            return this.mConversationChatCursor;
        }
        return this.mPreviousChatCursor;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    public void updateExtendIcon() {
        if (this.mController.isTwoPane()) {
            setExtendIconResource();
        } else {
            setExtendIconAsBackButton();
        }
    }

    private void setExtendIconResource() {
        if (this.mBackView != null) {
            int resId = this.mController.isCurrentFullScreenMode() ? R.drawable.ic_email_exit_full_screen
                : R.drawable.ic_email_enter_full_screen;
            this.mBackView.setImageResource(resId);
            this.mBackView.setOnClickListener(this.mFullScreenViewClickListener);
            Context context = getActivity();
            if (context != null) {
                ImageView imageView = this.mBackView;
                String description = context.getResources()
                    .getString(this.mController.isCurrentFullScreenMode() ? R.string.conversation_exit_full_screen_button
                        : R.string.conversation_full_screen_button);
                imageView.setContentDescription(description);
            }
        }
    }

    private void setExtendIconAsBackButton() {
        if (this.mBackView != null) {
            this.mBackView.setImageResource(R.drawable.ic_public_back);
            this.mBackView.setOnClickListener(this.mBackViewClickListener);
            Context context = getActivity();
            if (context != null) {
                this.mBackView.setContentDescription(context.getResources()
                    .getString(R.string.back_up_navi));
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiMode, newConfig);
        ChatListComposePanel chatListComposePanel = this.mComposePanel;
        if (chatListComposePanel != null) {
            chatListComposePanel.updateViewPager(newConfig.orientation, true);
        }
    }

    private boolean isFullSelectMode() {
        return this.mConversationChatCursor != null
            && this.mChatController.getSelectedSet().size() == this.mConversationChatCursor.getCount();
    }

    private void setChatToolBarVisible(boolean shouldVisible) {
        if (this.mChatBottomToolBar == null) {
            return;
        }
        if (!(this.mChatController.getSelectedSet().isCabMode() && shouldVisible)) {
            this.mChatBottomToolBar.setVisibility(View.GONE);
            return;
        }
        this.mChatBottomToolBar.setVisibility(View.VISIBLE);
        boolean isSelectAny = !this.mChatController.getSelectedSet().isEmpty();
        View line = this.mChatBottomToolBar.findViewById(R.id.toolbar_line_nova);
        if (line != null) {
            line.setBackgroundColor(getActivity().getColor(R.color.toolbar_line_nova));
        }
        setSelectAllView((TextView) this.mChatBottomToolBar.findViewById(R.id.toolbar_select_all_menu));
        boolean isSelectReceiveItem = this.mChatController.isSelectContainsReceive();
        setReadAndUnreadVisiblity(this.mChatBottomToolBar.findViewById(R.id.toolbar_mark_read_menu),
            this.mChatBottomToolBar.findViewById(R.id.toolbar_mark_unread_menu), isSelectAny && isSelectReceiveItem);
        setDeleteAndDiscardViewVisiblity(this.mChatBottomToolBar.findViewById(R.id.toolbar_delete_menu),
            this.mChatBottomToolBar.findViewById(R.id.toolbar_discard_drafts_menu), isSelectAny);
        setMoveViewVisiblity(this.mChatBottomToolBar.findViewById(R.id.toolbar_move_to_menu),
            isSelectAny && isSelectReceiveItem);
        LinearLayout multiSelectMenu =
            (LinearLayout) this.mChatBottomToolBar.findViewById(R.id.toolbar_multi_select_menu);
        int visibleCount = 0;
        int totalCount = multiSelectMenu.getChildCount();
        for (int i = 0; i < totalCount; i++) {
            if (((TextView) multiSelectMenu.getChildAt(i)).getVisibility() == View.VISIBLE) {
                visibleCount++;
            }
        }
        if (visibleCount == 2) {
            multiSelectMenu.setWeightSum(3.0f);
        }
        if (HwPCUtilsEx.isPcCastMode()) {
            multiSelectMenu.setVisibility(View.VISIBLE);
        }
    }

    private void setSelectAllView(TextView mSelectAllView) {
        Drawable selectedAllimg;
        int text;
        if (isFullSelectMode()) {
            selectedAllimg = getContext().getDrawable(R.drawable.ic_menu_selectall_checked);
            text = R.string.action_mode_deselect_all;
            mSelectAllView.setTextColor(getContext().getColor(R.color.primary_activated_text_color));
            this.mChatController.setSelectedMode(1);
        } else {
            selectedAllimg = getContext().getDrawable(R.drawable.ic_menu_selectall);
            text = R.string.action_mode_select_all;
            mSelectAllView.setTextColor(getContext().getColor(R.color.toolbar_text_color));
            this.mChatController.setSelectedMode(0);
        }
        mSelectAllView.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, selectedAllimg, (Drawable) null,
            (Drawable) null);
        mSelectAllView.setText(text);
    }

    private void setReadAndUnreadVisiblity(View mToolBarReadView, View mToolBarUnreadView, boolean isSelectAny) {
        boolean isShowReadView = false;
        if (!ViewMode.isSearchMode(this.mController.getViewMode().getMode())
            && !this.mFolder.isOutbox()
            && !this.mFolder.isDraft()) {
            isShowReadView = true;
        }
        if (!isShowReadView) {
            mToolBarReadView.setVisibility(View.GONE);
            mToolBarUnreadView.setVisibility(View.GONE);
            return;
        }
        // Offer "mark read" only when a selected received conversation is still unread
        isShowReadView = false;
        Iterator<Conversation> it = this.mChatController.getSelectedSet().values()
            .iterator();
        while (true) {
            if (it.hasNext()) {
                Conversation next = getCurrentSelected(it.next());
                if (!ChatUtils.isSelfChat(next.mailboxType)) {
                    if (!next.isRead()) {
                        isShowReadView = true;
                        break;
                    }
                } else {
                    continue;
                }
            } else {
                break;
            }
        }
        if (isShowReadView) {
            mToolBarReadView.setEnabled(isSelectAny);
            mToolBarReadView.setVisibility(View.VISIBLE);
            mToolBarUnreadView.setVisibility(View.GONE);
            return;
        }
        mToolBarUnreadView.setEnabled(isSelectAny);
        mToolBarUnreadView.setVisibility(View.VISIBLE);
        mToolBarReadView.setVisibility(View.GONE);
    }

    /** The chat's current row of a selected conversation, which replaces the older copy in the selection. */
    private Conversation getCurrentSelected(Conversation conversation) {
        int position = this.mConversationChatCursor == null ? -1
            : this.mConversationChatCursor.getConversationPosition(conversation.id);
        if (position < 0 || !this.mConversationChatCursor.moveToPosition(position)) {
            return conversation;
        }
        Conversation current = this.mConversationChatCursor.getConversation();
        this.mChatController.getSelectedSet().update(current);
        return current;
    }

    private void setDeleteAndDiscardViewVisiblity(View mDeleteView, View mDiscardView, boolean isSelectAny) {
        if (this.mFolder == null || !this.mFolder.isDraft()) {
            mDiscardView.setVisibility(View.GONE);
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteView.setEnabled(isSelectAny);
            return;
        }
        mDeleteView.setVisibility(View.GONE);
        mDiscardView.setVisibility(View.VISIBLE);
        mDiscardView.setEnabled(isSelectAny);
    }

    private void setMoveViewVisiblity(View mMoveToView, boolean isSelectAnyReceive) {
        boolean isShowMoveView = false;
        if (this.mFolder.isSupportMove() && !ViewMode.isSearchMode(this.mController.getViewMode().getMode())) {
            isShowMoveView = true;
        }
        mMoveToView.setVisibility(isShowMoveView ? View.VISIBLE : View.GONE);
        mMoveToView.setEnabled(isSelectAnyReceive);
    }

    private void sendSelectTalkBackEvent(int count) {
        if (count != this.mLastCountTalkBackReadCvaa) {
            this.mLastCountTalkBackReadCvaa = count;
            updateLayoutTitle();
        }
    }

    private void initChatToolBar() {
        View mDiscardView = this.mChatBottomToolBar.findViewById(R.id.toolbar_discard_drafts_menu);
        if (mDiscardView != null) {
            mDiscardView.setOnClickListener(this.mListSelectToolbarOnClickListener);
        }
        View mReadView = this.mChatBottomToolBar.findViewById(R.id.toolbar_mark_read_menu);
        if (mReadView != null) {
            mReadView.setOnClickListener(this.mListSelectToolbarOnClickListener);
        }
        View mUnreadView = this.mChatBottomToolBar.findViewById(R.id.toolbar_mark_unread_menu);
        if (mUnreadView != null) {
            mUnreadView.setOnClickListener(this.mListSelectToolbarOnClickListener);
        }
        View mMoveToView = this.mChatBottomToolBar.findViewById(R.id.toolbar_move_to_menu);
        if (mMoveToView != null) {
            mMoveToView.setOnClickListener(this.mListSelectToolbarOnClickListener);
        }
        View mDeleteView = this.mChatBottomToolBar.findViewById(R.id.toolbar_delete_menu);
        if (mDeleteView != null) {
            mDeleteView.setOnClickListener(this.mListSelectToolbarOnClickListener);
        }
        View mSelectAllView = this.mChatBottomToolBar.findViewById(R.id.toolbar_select_all_menu);
        if (mSelectAllView != null) {
            mSelectAllView.setOnClickListener(this.mListSelectToolbarOnClickListener);
        }
    }

    private void resetAllItemCheckBox() {
        if (this.mLayoutManager != null) {
            int childCount = this.mLayoutManager.getChildCount();
            LogUtils.debug("ConversationChatFragment", "resetAllItemCheckBox->childCount =" + childCount);
            for (int i = 0; i < childCount; i++) {
                View currentItemView = this.mLayoutManager.getChildAt(i);
                if (currentItemView instanceof ChatItemView) {
                    ((ChatItemView) currentItemView).setCheckBoxChecked(false);
                }
            }
        }
    }

    private void requestListRefresh() {
        if (this.mChatListAdapter != null) {
            try {
                this.mChatListAdapter.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                LogUtils.warn("ConversationChatFragment",
                    "IllegalStateException when mListAdapter.notifyDataSetChanged()", e.toString());
            }
        }
    }

    private void updateLayoutTitle() {
        if (this.mChatController.getSelectedSet().isCabMode()) {
            showLayoutSelectedTitle();
        } else {
            showLayoutFolderTitle();
        }
    }

    private void showLayoutSelectedTitle() {
        String titleText = getResources().getQuantityString(R.plurals.conversation_selected_title,
            this.mChatController.getSelectedSet().countMember(),
            Integer.valueOf(this.mChatController.getSelectedSet().countMember()));
        this.mTitle.setText(titleText);
        this.mBackView.setImageDrawable(getContext().getDrawable(R.drawable.ic_action_cancel));
    }

    private void showLayoutFolderTitle() {
        this.mBackView.setImageDrawable(getContext().getDrawable(R.drawable.ic_public_back));
        String oldTitleText = this.mOldTitleText;
        if (oldTitleText != null) {
            this.mTitle.setText(oldTitleText);
        } else {
            LogUtils.error("ConversationChatFragment", "the mOldTitleText is null");
        }
    }

    public ConversationSelectionSet getChatSelectedSet() {
        return this.mChatController.getSelectedSet();
    }

    public void addOrRemoveConversationMaskIfNeeded() {
        FrameLayout mFrameLayout = getConversationListViewFragment();
        if (mFrameLayout == null) {
            LogUtils.warn("ConversationChatFragment", "addOrRemoveConversationMaskIfNeeded-> frameLayout is null!");
        } else if (this.mChatController.getSelectedSet().isCabMode()) {
            if (this.mController.isTwoPane()) {
                addEmailListMask(mFrameLayout);
            }
        } else {
            removeEmailListMask(mFrameLayout);
        }
    }

    private void addEmailListMask(FrameLayout mFrameLayout) {
        if (this.mTextView != null) {
            mFrameLayout.removeView(this.mTextView);
        }
        this.mTextView = new TextView(this.mActivity);
        this.mTextView.setGravity(17);
        this.mTextView.setText("");
        this.mTextView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        if (!HwUtils.isEink()) {
            this.mTextView.setBackgroundColor(this.mActivity.getColor(R.color.anim_transparent_cover_color));
        }
        this.mTextView.setOnClickListener(view -> LogUtils.warn("ConversationChatFragment", "mask onClick!"));
        mFrameLayout.addView(this.mTextView);
        this.mActivity.setSelectedRightContainer();
        LogUtils.info("ConversationChatFragment", "addEmailListMask set select right container!");
    }

    private void removeEmailListMask(FrameLayout mFrameLayout) {
        if (mFrameLayout == null || this.mTextView == null) {
            LogUtils.warn("ConversationChatFragment", "removeMask-> frameLayout or mTextView is null!");
            return;
        }
        mFrameLayout.removeView(this.mTextView);
        this.mTextView = null;
    }

    private FrameLayout getConversationListViewFragment() {
        return this.mActivity.findViewById(R.id.conv_list_container);
    }

    public void onDestructiveActionEnd() {
        if (this.mChatController == null || this.mChatListAdapter == null) {
            LogUtils.warn("ConversationChatFragment",
                "onDestructiveActionEnd -> mChatController or mChatListAdapter is null");
            return;
        }
        this.mChatController.getSelectedSet().clear();
        if (this.mChatListAdapter.getItemCount() == 0 && this.mController.getViewMode().isChatListMode()) {
            dismissPopupWindowIfNeeded();
            this.mController.onBackPressed();
        }
    }

    public boolean isInCabMode() {
        if (this.mChatController == null || this.mChatController.getSelectedSet() == null) {
            LogUtils.warn("ConversationChatFragment", "isInCabMode---chat controller or selected set is null");
            return false;
        }
        return this.mChatController.getSelectedSet().isCabMode();
    }

    class ChatListOnScrollListener extends RecyclerView.OnScrollListener {
        ChatListOnScrollListener() {
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            int laseVisibleItemPosition = ConversationChatFragment.this.mLayoutManager.findLastVisibleItemPosition();
            int firstVisibleItemPosition = ConversationChatFragment.this.mLayoutManager.findFirstVisibleItemPosition();
            if (ConversationChatFragment.this.mIsClickTriggerUnread) {
                ConversationChatFragment.this.mIsClickTriggerUnread = false;
            } else if (!ConversationChatFragment.this.mController.isInCabMode()
                && !ConversationChatFragment.this.isInCabMode()) {
                ConversationChatFragment.this.mChatReadController.dealScrollEvent(firstVisibleItemPosition,
                    laseVisibleItemPosition);
            }
        }
    }

    private void markReadByHandler(long convId) {
        int position = this.mConversationChatCursor.getConversationPosition(convId);
        Message updateMessage = Message.obtain();
        updateMessage.what = 100;
        updateMessage.arg1 = position;
        this.mHandler.sendMessage(updateMessage);
    }

    public ChatController getChatController() {
        return this.mChatController;
    }

    private void addScreenChangedListener() {
        getView().getRootView()
            .getViewTreeObserver()
            .addOnGlobalLayoutListener(this.mOnGlobalLayoutListener);
    }

    private void removeScreenChangedListener() {
        getView().getRootView()
            .getViewTreeObserver()
            .removeOnGlobalLayoutListener(this.mOnGlobalLayoutListener);
    }

    @Override
    public void startHiCall() {
        startLoadHiCall();
    }

    private void startLoadHiCall() {
        if (this.mHiCallMemberRequest != null) {
            return;
        }
        LogUtils.info("ConversationChatFragment", "startLoadHiCall");
        this.mComposePanel.setIsAttachmentItemClickable(true);
        this.mReceiversList.remove(this.mAccount.getEmailAddress());
        this.mHiCallMemberRequest = new HiCallMemberRequest(this.mActivity, this.mReceiversList, this);
        this.mHiCallMemberRequest.execute(new Void[0]);
    }

    @Override
    public void setHiCallPhoneNumber(HiCallMemberInfos hiCallMemberInfos) {
        if (hiCallMemberInfos == null || hiCallMemberInfos.getHiCallMemberInfos()
            .size() == 0) {
            HwUtils.showToastShort(this.mActivity, R.string.easymail_find_none_callable_contacts);
        } else {
            ArrayList<HiCallMemberInfos.Contact> memberList = hiCallMemberInfos.getHiCallMemberInfos();
            if (memberList.size() == 1) {
                HiCallUtils.makeCall(getActivity(), memberList.get(0)
                    .getPhone());
            } else {
                HiCallChooserDialog.newInstance(memberList)
                    .show(this.mActivity.getFragmentManager(), DIALOG_TAG_HI_CALL);
            }
        }
        this.mHiCallMemberRequest = null;
    }

    private void adapteNotchScreen(Activity activity) {
        NotchAdapterUtils.initNotchScreenListener(activity, this.mRootView,
            (padding, isLandscape) -> shouldAdaptNotchScreen(padding, isLandscape));
    }

    private boolean shouldAdaptNotchScreen(int padding, boolean isLandscape) {
        if (!this.mController.isTwoPane() && FoldableScreenHelper.getDisplayMode() == 1) {
            return false;
        }
        boolean isNeedSetRightPadding = (!isLandscape && padding == 1) || (isLandscape && padding == 3);
        boolean isNeedAdapte;
        if (!this.mController.isTwoPane() || !isNeedSetRightPadding) {
            isNeedAdapte = true;
        } else {
            isNeedAdapte = false;
        }
        return isNeedAdapte;
    }

    private void setTitle() {
        String contentText;
        if (this.mLatestConversation == null) {
            LogUtils.info("ConversationChatFragment", "setTitle-> mLatest conversation is null");
            return;
        }
        if (this.mLatestReceiveChatConversation == null) {
            LogUtils.info("ConversationChatFragment", "replyMessage direct return lastestReceiveChatConversation");
            this.mLatestReceiveChatConversation = this.mLatestConversation;
        }
        if (this.mLatestConversation.isSingleAggregation()) {
            Account account = this.mAccount;
            String myAddress = null;
            if (account == null) {
                myAddress = "";
            } else {
                myAddress = account.getEmailAddress();
            }
            List<String> displayNameList = RecipientAddressUtils.getRecipientDisplayName(
                RecipientAddressUtils.getRecipientAddressList(this.mLatestReceiveChatConversation, myAddress),
                this.mLatestReceiveChatConversation, myAddress);
            if (displayNameList.size() > 0) {
                contentText = displayNameList.get(0);
            } else {
                contentText = "";
            }
            if (TextUtils.isEmpty(contentText)) {
                contentText = "";
            }
        } else {
            contentText = HwUtils.parseOriginalSubject(this.mLatestReceiveChatConversation.displaySubject);
            if (TextUtils.isEmpty(contentText)) {
                contentText = this.mActivity.getResources()
                    .getString(R.string.conversation_subject_is_empty);
            }
        }
        this.mOldTitleText = contentText;
        if (isInCabMode()) {
            LogUtils.info("ConversationChatFragment", "don't set title is in cabMode");
        } else if (this.mTitle != null) {
            this.mTitle.setText(contentText);
        } else {
            LogUtils.info("ConversationChatFragment", "mTitle equals null object");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatListComposePanel chatListComposePanel = this.mComposePanel;
        if (chatListComposePanel != null) {
            chatListComposePanel.saveMessage(false);
        }
    }

    public void onBackPress() {
        ChatListComposePanel chatListComposePanel = this.mComposePanel;
        if (chatListComposePanel != null) {
            chatListComposePanel.saveMessage(true);
        }
    }

    public void cacheManuallyMarkUnreadRecord(Collection<Conversation> conversations) {
        if (!(this.mChatReadController == null || conversations == null)) {
            if (this.mController.isInCabMode() || isConversationList(conversations)) {
                boolean isInChat = false;
                String currentChatId = getLatestConversation().getChatId();
                Iterator<Conversation> it = conversations.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (it.next()
                        .getChatId()
                        .equals(currentChatId)) {
                        isInChat = true;
                        break;
                    }
                }
                HashSet<Conversation> mCursorConversations = new HashSet<>();
                if (isInChat && this.mConversationChatCursor != null && this.mConversationChatCursor.moveToFirst()) {
                    do {
                        mCursorConversations.add(this.mConversationChatCursor.getConversation());
                    } while (this.mConversationChatCursor.moveToNext());
                }
                this.mChatReadController.cacheManuallyMarkUnreadRecord(mCursorConversations);
                return;
            }
            this.mChatReadController.cacheManuallyMarkUnreadRecord(conversations);
        }
    }

    private boolean isConversationList(Collection<Conversation> conversations) {
        if (conversations == null || conversations.size() == 0) {
            return false;
        }
        Conversation firstConversation = null;
        Iterator<Conversation> it = conversations.iterator();
        if (it.hasNext()) {
            firstConversation = it.next();
        }
        if (firstConversation == null || !firstConversation.isConversationListInChatMode()) {
            return false;
        }
        return true;
    }

    private void reInitUnReadListener(boolean isOnlyUpdateCacheUnRead) {
        if (this.mChatReadController != null && !this.mController.isInCabMode()
            && !this.mChatController.getSelectedSet().isCabMode()) {
            if (isOnlyUpdateCacheUnRead) {
                this.mChatReadController.reInitUnReadListener(true, true);
                this.mIsClickTriggerUnread = false;
                return;
            }
            this.mChatReadController.reInitUnReadListener(true);
        }
    }

    private void reInitUnReadListenerOnDelay(boolean isOnlyUpdateCacheUnRead) {
        if (!this.mIsReInitOnDelaying) {
            this.mIsReInitOnDelaying = true;
            new Handler().postDelayed(() -> {
                reInitUnReadListener(isOnlyUpdateCacheUnRead);
                this.mIsReInitOnDelaying = false;
            }, 200);
        }
    }

    private void stopObservation() {
        if (this.mChatReadController != null) {
            this.mChatReadController.stopObservation();
        }
    }

    public void enterEmailListCabMode() {
        HwUtils.hideSoftInput(this.mActivity, this.mActivity.getWindow().getDecorView());
        stopObservation();
    }

    public void exitEmailListCabMode() {
        reInitUnReadListener(false);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Activity activity = getActivity();
        if (activity == null || !enter || nextAnim == 0) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        Animator animator = AnimatorInflater.loadAnimator(activity, nextAnim);
        if (animator == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ConversationChatFragment.this.getView() != null) {
                    ConversationChatFragment.this.getView()
                        .setVisibility(View.VISIBLE);
                }
                animation.removeListener(this);
            }
        });
        return animator;
    }

    private class ChatReadListener implements ChatReadController.ReadChangeListener {
        private ChatReadListener() {
        }

        @Override
        public void read(long conversationId) {
            if (ConversationChatFragment.this.mConversationChatCursor != null && !ConversationChatFragment.this.isInCabMode()) {
                ConversationChatFragment.this.markReadByHandler(conversationId);
            }
        }

        @Override
        public ConversationCursor getCursor() {
            return ConversationChatFragment.this.mConversationChatCursor;
        }

        @Override
        public RecyclerView getRecyclerView() {
            return ConversationChatFragment.this.mRecyclerView;
        }
    }

    private class ConversationChatSetObserver implements ConversationSetObserver {
        private ConversationChatSetObserver() {
        }

        @Override
        public void onSetPopulated(ConversationSelectionSet set) {
            ConversationChatFragment.this.mComposePanel.setVisibility(View.GONE);
            ConversationChatFragment.this.addOrRemoveConversationMaskIfNeeded();
            ConversationChatFragment.this.stopObservation();
        }

        @Override
        public void onSetEmpty() {
            ConversationChatFragment.this.mIsInCabMode = false;
            ConversationChatFragment.this.requestListRefresh();
            ConversationChatFragment.this.mChatController.setSelectedMode(0);
            ConversationChatFragment.this.mIsSelectAllStartCvaa = false;
            ConversationChatFragment.this.mLastCountTalkBackReadCvaa = 0;
            ConversationChatFragment.this.resetAllItemCheckBox();
            ConversationChatFragment.this.mComposePanel.setVisibility(View.VISIBLE);
            ConversationChatFragment.this.updateLayoutTitle();
            ConversationChatFragment.this.addOrRemoveConversationMaskIfNeeded();
            ConversationChatFragment.this.reInitUnReadListener(false);
        }

        @Override
        public void onSetChanged(ConversationSelectionSet set) {
            int selectedSize;
            if (set == null) {
                LogUtils.warn("ConversationChatFragment", "onSetChanged-> selection set is null");
            }
            if (ConversationChatFragment.this.mChatController.getSelectedSet().size() > 0
                && !ConversationChatFragment.this.mIsInCabMode) {
                ConversationChatFragment.this.mIsInCabMode = true;
                ConversationChatFragment.this.requestListRefresh();
            }
            if (ConversationChatFragment.this.mIsInCabMode) {
                ConversationChatFragment.this.setChatToolBarVisible(true);
            } else {
                ConversationChatFragment.this.setChatToolBarVisible(false);
            }
            if (set != null) {
                selectedSize = set.size();
            } else {
                selectedSize = 0;
            }
            if (!ConversationChatFragment.this.mIsSelectAllStartCvaa) {
                ConversationChatFragment.this
                    .sendSelectTalkBackEvent(ConversationChatFragment.this.mChatController.getSelectedSet()
                        .countMember());
            } else if (ConversationChatFragment.this.mChatListAdapter == null
                || ConversationChatFragment.this.mChatListAdapter.getItemCount() != selectedSize) {
                LogUtils.warn("ConversationChatFragment", "onSetChanged-> do nothing");
            } else {
                ConversationChatFragment.this.mIsSelectAllStartCvaa = false;
            }
            LogUtils.info("ConversationChatFragment", "ConversationSetObserver onSetChanged");
        }

        @Override
        public void onSelectAll(ConversationSelectionSet set) {
            if (!(ConversationChatFragment.this.mRecyclerView == null
                || ConversationChatFragment.this.mChatListAdapter == null)) {
                ConversationChatFragment.this.mIsSelectAllStartCvaa = true;
            }
            if (ConversationChatFragment.this.mChatListAdapter != null) {
                ConversationSelectionSet newSet = new ConversationSelectionSet();
                if (ConversationChatFragment.this.mConversationChatCursor != null
                    && !ConversationChatFragment.this.mConversationChatCursor.isClosed()) {
                    ConversationChatFragment.this.mConversationChatCursor.moveToFirst();
                    do {
                        newSet.put(ConversationChatFragment.this.mConversationChatCursor.getConversation());
                    } while (ConversationChatFragment.this.mConversationChatCursor.moveToNext());
                }
                ConversationChatFragment.this.mChatController.getSelectedSet().putAll(newSet);
                ConversationChatFragment.this.mChatListAdapter.notifyDataSetChanged();
            }
            if (ConversationChatFragment.this.mIsSelectAllStartCvaa) {
                ConversationChatFragment.this
                    .sendSelectTalkBackEvent(ConversationChatFragment.this.mChatController.getSelectedSet()
                        .countMember());
            }
            LogUtils.info("ConversationChatFragment", "ConversationSetObserver onSelectAll");
        }

        @Override
        public void onDeselectAll(ConversationSelectionSet set) {
            if (ConversationChatFragment.this.mChatListAdapter != null) {
                ConversationChatFragment.this.mChatListAdapter.notifyDataSetChanged();
            }
            LogUtils.info("ConversationChatFragment", "ConversationSetObserver onDeselectAll");
        }
    }

    private class ConversationChatCursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<ConversationCursor> {
        private ConversationChatCursorLoaderCallbacks() {
        }

        public Loader<ConversationCursor> onCreateLoader(int id, Bundle args) {
            LogUtils.info("ConversationChatFragment", "ConversationChatCursorLoaderCallbacks->onCreateLoader");
            if (ConversationChatFragment.this.mAccount == null || ConversationChatFragment.this.mFolder == null
                || ConversationChatFragment.this.mLatestConversation == null
                || TextUtils.isEmpty(ConversationChatFragment.this.mLatestConversation.getChatId())) {
                LogUtils.warn("ConversationChatFragment",
                    "onCreateLoader->account or folder or aggregation id is empty");
                return null;
            }
            String accountId = null;
            if (ConversationChatFragment.this.mLatestConversation.accountUri != null) {
                accountId = ConversationChatFragment.this.mLatestConversation.accountUri.getLastPathSegment();
            }
            ChatAggregationParams params =
                new ChatAggregationParams(ConversationChatFragment.this.mLatestConversation.getChatId(), accountId);
            return new ConversationChatCursorLoader(ConversationChatFragment.this.getActivity(),
                ConversationChatFragment.this.mAccount, ConversationChatFragment.this.mFolder, params);
        }

        public void onLoadFinished(Loader<ConversationCursor> loader, ConversationCursor c) {
            if (ConversationChatFragment.this.mActivity == null || ConversationChatFragment.this.mActivity.isFinishing()
                || ConversationChatFragment.this.mActivity.isDestroyed()) {
                LogUtils.warn("ConversationChatFragment",
                    "ConversationChatCursorLoaderCallbacks -> mActivity is not exist.");
                return;
            }
            LogUtils.info("ConversationChatFragment", "ConversationChatCursorLoaderCallbacks->onLoadFinished");
            ConversationChatFragment.this.mPreviousChatCursor = null;
            if (c == null || c.isClosed() || c.getCount() == 0) {
                LogUtils.warn("ConversationChatFragment", "onLoadFinished-> cursor is invalid or empty");
                ConversationChatFragment.this.handleEmptyChatList();
                return;
            }
            boolean isFirstLoad = ConversationChatFragment.this.mConversationChatCursor == null;
            ConversationChatFragment.this.mConversationChatCursor = c;
            ConversationChatFragment.this.mChatListAdapter.changeCursor(c);
            if (isFirstLoad) {
                ConversationChatFragment.this.resetStackFromEndDelay(false);
                ConversationChatFragment.this.updateUnreadBar(true);
            } else {
                ConversationChatFragment.this.updateUnreadBar(false);
            }
            ConversationChatFragment.this.mConversationChatCursor.addListener(ConversationChatFragment.this);
            ConversationChatFragment.this.mUnreadPromptView.setOnClickListener(view -> {
                EmailBigDataReport.reportWithoutData(1171);
                ConversationChatFragment.this.mIsClickTriggerUnread = true;
                ConversationChatFragment.this.mRecyclerView.scrollToPosition(ConversationChatFragment.this.mFirstUnreadPosition);
                ConversationChatFragment.this.updateUnreadBar(false);
                LogUtils.info("ConversationChatFragment",
                    "UnreadPromptView onClick scrollToPosition " + ConversationChatFragment.this.mFirstUnreadPosition);
                ConversationChatFragment.this.reInitUnReadListenerOnDelay(true);
            });
            ConversationChatFragment.this.initialLastConversation();
            ConversationChatFragment.this.updateCurrentAccount();
            ConversationChatFragment.this.mChatListAdapter.setAccount(ConversationChatFragment.this.mAccount);
            ConversationChatFragment.this.setTitle();
            ConversationChatFragment.this.mComposePanel.initComposePanelHintMsg(true);
        }

        public void onLoaderReset(Loader<ConversationCursor> loader) {
            LogUtils.info("ConversationChatFragment", "resetConversationChatCursor->");
            if (ConversationChatFragment.this.mConversationChatCursor != null) {
                ConversationChatFragment.this.mConversationChatCursor.removeListener(ConversationChatFragment.this);
                ConversationChatFragment.this.mConversationChatCursor = null;
            }
        }
    }

    private void reAddUnreadInTimerIfNeed() {
        if (!(this.mConversationChatCursor == null || this.mConversationChatCursor.isClosed())) {
            int count = this.mConversationChatCursor.getCount();
            if (count > this.mAggregationMemberCount && this.mController.getViewMode().isChatListMode()
                && this.mChatListAdapter != null && this.mChatReadController != null) {
                this.mChatReadController.reInitUnReadListener(false);
            }
            this.mAggregationMemberCount = count;
        }
    }

    public boolean isNeedUpdateKeyBoardState() {
        return this.mController != null && this.mController.getViewMode() != null
            && this.mController.getViewMode().isChatListMode();
    }

    private void clearCurrentFocus() {
        View focusView;
        if (!(this.mRootView == null || (focusView = this.mRootView.findFocus()) == null)) {
            LogUtils.info("ConversationChatFragment", "clear current focus");
            focusView.clearFocus();
        }
    }

    public boolean isEmpty() {
        return this.mConversationChatCursor != null && !this.mConversationChatCursor.isClosed()
            && this.mConversationChatCursor.getCount() == 0;
    }

    private void handleEmptyChatList() {
        boolean isInSearchResultMode;
        LogUtils.info("ConversationChatFragment", "handleEmptyChatList");
        ViewMode viewMode = this.mController.getViewMode();
        if (viewMode == null) {
            isInSearchResultMode = true;
        } else {
            isInSearchResultMode = ViewMode.isSearchResultConversationMode(viewMode.getMode());
        }
        ConversationCursor listCursor = this.mController.getConversationListCursor();
        if (!(listCursor == null || listCursor.getCount() > 0 || this.mRootView == null || isInSearchResultMode
            || this.mController.isTwoPane())) {
            this.mRootView.setVisibility(View.GONE);
        }
        this.mController.handleEmptyChatListIfNeeded();
    }

    public void onFolderChanged() {
        if (this.mComposePanel == null) {
            LogUtils.warn("ConversationChatFragment", "mComposePanel is null!");
        } else {
            this.mComposePanel.saveMessage(true);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
