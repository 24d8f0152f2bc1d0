/*
 * Drives the secure single-message screen: it inflates the layout, sets up a WebView with a
 * JavaScript bridge, and renders one message as HTML or as escaped plain text, depending on the
 * account's HTML policy. The hosting fragment must call onCreateView, then onActivityCreated and
 * then renderMessage, because rendering reads the templates, date builder and views those steps
 * create. renderMessage either builds the page on the UI thread or hands large bodies to
 * RenderMessageTask or PlainTextTask. All of these then meet in the private renderMessage, which
 * loads the WebView and binds the header, footer, VIP lookup and load-more row. The mViewsCreated
 * flag, set in onCreateView and cleared in onDestroyView, stops late tasks and posted runnables
 * from touching destroyed views; translation split view, pad toolbars and notch padding hang off
 * the same shared views.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.mail.FormattedDateBuilder;
import com.android.mail.browse.AttachmentActionHandler;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.ConversationPager;
import com.android.mail.browse.ConversationPagerAdapter;
import com.android.mail.browse.EmlViewerActivity;
import com.android.mail.browse.MessageAttachmentBar;
import com.android.mail.browse.MessageFooterView;
import com.android.mail.browse.MessageHeaderItem;
import com.android.mail.browse.MessageHeaderView;
import com.android.mail.browse.MessageScrollView;
import com.android.mail.browse.MessageWebView;
import com.android.mail.print.PrintUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.Folder;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.AntiAttackHelper;
import com.huawei.aitranslation.LocaleHelper;
import com.huawei.aitranslation.TranslationPrefs;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.FetchMessageUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.providers.UiVipMember;
import com.huawei.mail.ui.AbstractLoadMoreController;
import com.huawei.mail.ui.HwViewMailJsBridge;
import com.huawei.mail.ui.HyperlinkAsyncTask;
import com.huawei.mail.ui.LoadMoreControllerFactory;
import com.huawei.mail.ui.MessageLoadMoreView;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.ui.UiVipMemberAsyncTask;
import com.huawei.mail.utils.AttachmentOperationUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.work.email.EmailModuleController;

import huawei.android.widget.HwCutoutUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Implements the header, hyperlink, attachment bar, VIP query, focus and translate callbacks, so
 * those collaborators call back into this one object rather than into the fragment.
 */
public class SecureConversationViewController
        implements MessageHeaderView.MessageHeaderViewCallbacks,
                HyperlinkAsyncTask.Callback, MessageAttachmentBar.Callback,
                UiVipMemberAsyncTask.Callback, View.OnFocusChangeListener, TranslateContentView.Callback {
    /**
     * Read once when the class loads; setupOverviewMode and scalePageInternal use it to pick
     * between the newer and older scaling paths.
     */
    static final boolean IS_RUNNING_L_VERSION_OR_LATER = HwUtils.isRunningLOrLater();
    private static final String LOG_TAG = "SecConverViewControl";
    /**
     * Name under which mJsBridge is added to the WebView, so page scripts reach the bridge as the
     * global object "mail".
     */
    private static final String WEBVIEW_INTERFACE_NAME = "mail";
    /**
     * Callbacks of the fragment hosting this controller.
     */
    private final SecureConversationViewControllerCallbacks mCallbacks;
    /**
     * Null until the first renderMessage call, then replaced on every render; isMessageEquals
     * compares the old value with the incoming one to decide whether the page must be reloaded.
     */
    private ConversationMessage mMessage;
    /**
     * If this flag is set to true, the current message will be displayed in overview mode
     */
    private boolean mIsOverviewMode = true;
    /**
     * The saved width of the webview in dp.
     */
    private int mCurrentWebviewWidth = 0;

    /**
     * Background task that performs HTML body rendering.
     */
    private RenderMessageTask mRenderTask = null;
    /**
     * Holds the latest plain-text conversion task; it is cancelled on a message change and in
     * onDestroyView.
     */
    private PlainTextTask mPlainTextTask = null;
    /**
     * Shows and hides the loading indicator; it is created in onCreateView with the fragment's
     * handler, so every later call needs onCreateView to have run.
     */
    private ConversationViewProgressController mProgressController;
    /**
     * JS bridge between this controller and the JS managing the message list
     */
    private MailJsBridge mJsBridge;
    /**
     * Formatter for dates that are displayed in message headers.
     */
    private FormattedDateBuilder mDateBuilder;
    /**
     * True from the end of view setup in onCreateView until onDestroyView; the handler, both
     * background tasks and the posted runnables check it before touching views.
     */
    private boolean mViewsCreated;

    /**
     * Inline attachments keyed by attachment id.
     */
    private HashMap<Long, Attachment> mAttachments = new HashMap<>();
    /**
     * Local paths of inline pictures keyed by content uri.
     */
    private HashMap<String, String> mInlinePicsDetails = new HashMap<>();
    /**
     * One AttachmentActionHandler per inline attachment id; registeInlinePicsAttachment keeps the
     * first handler stored for an id and ignores later ones, while mAttachments is overwritten
     * each time.
     */
    private HashMap<Long, AttachmentActionHandler> mActionHandlorList = new HashMap<>();

    private RelativeLayout mConversationContainer;
    private MessageHeaderView mMessageHeaderView;
    private MessageFooterView mMessageFooterView;
    private View mContactView;
    /**
     * Translation panel that shares the root RelativeLayout with the scroll view; it is set to
     * null in onDestroyView, so each use first checks it.
     */
    private TranslateContentView mTranslateView;
    /**
     * WebView that shows the message body.
     */
    private MessageWebView mWebView;
    /**
     * Templates used to build the conversation HTML.
     */
    private HtmlConversationTemplates mTemplates;

    /**
     * Computed from resources in onCreateView; it selects the multi-window layout and the bottom
     * margin on an external display, and feeds the toolbar visibility rule.
     */
    private boolean mTabletDevice;
    /**
     * Kept so onRequestPermissionsGranted can forward permission results to the listener that
     * asked for them.
     */
    private MessageWebViewListener mWebViewListener;

    /**
     * Result of the last VIP lookup: true when the query returned a member uri.
     */
    private boolean mHasVipMember;
    /**
     * Fixed once in onCreateView from the platform check and the fragment's visibility, then
     * passed to every renderMessageBody call, including those from RenderMessageTask.
     */
    private boolean mEnableContentReadySignal;
    private LayoutInflater mInflater;
    /**
     * At most one VIP query at a time; startFindVipMemberTask cancels and drops the old task
     * before it creates a new one.
     */
    private UiVipMemberAsyncTask mQueryVipMemberTask;
    private Uri mUiVipMemberUri;

    /**
     * Message code for the delayed height freeze; setConfigChanged removes pending ones by this
     * code.
     */
    private static final int MESSAGE_ID_FOR_REQUEST_LAYOUT = 100;
    /**
     * Overwritten on each getWebViewZoom call, first from a resource and then with 70 when the
     * view is not shown on the device's own display.
     */
    private int mDefaultWebviewZoom = 100;
    private MessageLoadMoreView mMessageLoadMoreView;
    /**
     * Non-null only while the message needs load-more; destoryLoadMore releases it and sets it to
     * null.
     */
    private AbstractLoadMoreController mLoadMoreController;
    private ContactViewControllerForPad mContactViewControllerForPad;
    /**
     * The four flags below are pushed in by the attachment footer through the MessageAttachmentBar
     * callbacks and are read by the menu and print code.
     */
    private boolean mHasAttachmentDenyByPolicy;
    private boolean mHasDummyAttachment;
    private boolean mHasAttWithoutInline;
    private boolean mIsAllInlineAttHasLoaded;
    private MessageScrollView mScrollView;
    private HyperlinkAsyncTask mHyperlinkAsyncTask;
    /**
     * HTML produced by the hyperlink task; onAddHyperlinkFinished fills it and cancelHyperlinkTask
     * clears it, so it is null while no finished result is waiting.
     */
    private String mLinkData;

    private View mTopTooBarForPad;
    private View mBottomToolBarForPad;

    /**
     * Built with a Handler created on the constructing thread, so onChange runs on that thread's
     * looper; registration happens in onActivityCreated and removal in onDestroyView.
     */
    private VipMemberObserver mVipMemberObserver = new VipMemberObserver(new Handler());

    /**
     * Defaults to true, so HTML is shown unless initIsAllowHtml finds an account and the policy
     * forbids it.
     */
    private boolean mIsAllowHtml = true;

    private View mRootView;

    /**
     * No-argument Handler, bound to the looper of the thread that creates the controller; it
     * serves the delayed height-freeze message queued by setWebviewHeight.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ID_FOR_REQUEST_LAYOUT) {
                // The WebView may already be destroyed or nulled when the 500 ms delay ends, so
                // both checks guard the freeze.
                if (mWebView != null && mViewsCreated) {
                    startSetWebviewHeight();
                }
            }
        }
    };

    /**
     * Set through updatePageLoadStatus; until the page's script reports ready,
     * updateInlineImgToLocal sends nothing to the page.
     */
    private boolean mIsJSReady = false;
    /**
     * Volatile so that a write from setLinkingBody on one thread is seen by updateInlineImgToLocal
     * on another; while true, inline image swaps are held back.
     */
    private volatile boolean mIsLinkingBody = false;

    /**
     * The scale recorded when the height was last frozen; resetWebviewHeight compares it with
     * mCurrentScale to see whether the zoom changed since then.
     */
    private float mResetHeightScale;
    private float mCurrentScale;
    /**
     * Side margin in pixels passed to every getWidthInDp call; it is set to 0 in onCreateView and
     * never changed here.
     */
    private int mSideMarginInWebPx;

    /**
     * Installed on the root view only on notch screens in onActivityCreated; on each insets pass
     * it recomputes the scrollbar margins and the side padding of each notch-aware view that is
     * visible.
     */
    private View.OnApplyWindowInsetsListener mInsetsListener = new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            Activity activity = getActivity();
            if (activity == null) {
                return insets;
            }
            // Rotation and full-screen state are read once and shared by all the margin and
            // padding calls below, so each view is laid out for the same state.
            final int curRotation = Utils.getCurrentRotation(activity);
            EmailModuleController emailModuleController = getEmailModuleController();
            final boolean isFullScreen = emailModuleController != null
                    && emailModuleController.isCurrentFullScreenMode();
            // The scrollbar margin is adjusted even when mScrollView is null; it only needs
            // mHwScrollbarView.
            setScrollViewNotchScreenViewMargin(activity, curRotation, isFullScreen);
            if (mScrollView != null) {
                setViewNotchPadding(mScrollView, insets, activity, curRotation, isFullScreen);
            }
            // The pad contact view, bottom toolbar and contact view get padding only while
            // visible, so hidden views keep their earlier padding.
            if (mContactViewControllerForPad != null
                    && mContactViewControllerForPad.getContactViewForPad() != null
                    && mContactViewControllerForPad.getContactViewForPad().getVisibility() == View.VISIBLE) {
                setViewNotchPadding(mContactViewControllerForPad.getContactViewForPad(), insets,
                        activity, curRotation, isFullScreen);
            }
            if (mBottomToolBarForPad != null && mBottomToolBarForPad.getVisibility() == View.VISIBLE) {
                setViewNotchPadding(mBottomToolBarForPad, insets, activity, curRotation, isFullScreen);
            }
            if (mContactView != null && mContactView.getVisibility() == View.VISIBLE) {
                setViewNotchPadding(mContactView, insets, activity, curRotation, isFullScreen);
            }
            // Insets are returned unchanged, so children still see the full insets after this
            // listener runs.
            return insets;
        }
    };

    public MessageFooterView getFooterView() {
        return mMessageFooterView;
    }

    /**
     * Returns whether the given fragment is the current primary page and the pager is idle.
     */
    public boolean canHandledSelected(Fragment selfFragment) {
        if (mRootView == null) {
            return false;
        }

        // Assumes the root view sits directly in a ConversationPager; a detached root has no
        // parent and yields false.
        ConversationPager pager = (ConversationPager) mRootView.getParent();
        if (pager == null) {
            LogUtils.error(LOG_TAG, "canHandledSelected->pager is null.");
            return false;
        }

        ConversationPagerAdapter adapter = (ConversationPagerAdapter) pager.getAdapter();
        if (adapter == null) {
            LogUtils.error(LOG_TAG, "canHandledSelected->adapter is null.");
            return false;
        }

        boolean isCurrentItem = adapter.isCurrentPrimaryItem(selfFragment);
        boolean isPageIdle = adapter.isPageIdle();
        // Logs why the fragment is not selectable, but the result still depends only on both
        // checks: for example a current page that is still scrolling gives false.
        if (!isCurrentItem || !isPageIdle) {
            LogUtils.error(LOG_TAG, "canHandledSelected->isCurrentItem is " + isCurrentItem
                    + ", isPageIdle is " + isPageIdle);
        }
        return isCurrentItem && isPageIdle;
    }

    /**
     * Creates the controller. Further initialization happens after the owner activity is created.
     */
    public SecureConversationViewController(SecureConversationViewControllerCallbacks callbacks) {
        mCallbacks = callbacks;
        // The helper instance comes from a factory keyed on the callbacks and is used throughout
        // for secure-mail specifics such as header state, body permission and certificate menus.
        mHwSecureControllerEx = HwSecureConversationViewControllerEx.getInstance(mCallbacks);
    }

    /**
     * Builds and wires all views; it must run before onActivityCreated and renderMessage because
     * both use fields set here. Returns the inflated root, which the fragment supplies to the
     * pager.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mTabletDevice = Utils.useTabletUI(inflater.getContext().getResources());
        int conversationLayout = R.layout.secure_conversation_view;
        // Tablets in multi-window use their own layout; both layouts must hold every id looked up
        // below.
        if (mTabletDevice && Utils.isInMultiWindowMode()) {
            conversationLayout = R.layout.secure_conversation_view_for_multi_window;
        }
        mRootView = inflater.inflate(conversationLayout, container, false);
        mScrollView = mRootView.findViewById(R.id.scroll_view);
        mHwScrollbarView = mRootView.findViewById(R.id.secure_conv_hwscrollview);
        mScrollView.setHwScrollBarView(mHwScrollbarView);
        mConversationContainer = mRootView.findViewById(R.id.secure_conversation_container);
        // Sets a fixed white background, not a theme colour, behind the message.
        mConversationContainer.
            setBackgroundColor(mRootView.getContext().getColor(R.color.white_100));
        mMessageHeaderView = mRootView.findViewById(R.id.message_header);
        mMessageFooterView = mRootView.findViewById(R.id.message_footer);
        mContactView = mRootView.findViewById(R.id.contact_view);
        mTranslateView = mRootView.findViewById(R.id.translate_area);
        // The translate view calls back into this controller through the
        // TranslateContentView.Callback methods further down.
        mTranslateView.bind(SecureConversationViewController.this, false);
        mHwSecureControllerEx.onCreateView(mRootView);
        // The header listens to the footer's attachment bar so it can react when that bar shows or
        // hides.
        mMessageFooterView.setOnAttBarCollectVisibilityChangeListener(mMessageHeaderView);
        // Needs mRootView and the fragment's activity, so it runs only after inflation.
        setMessageTopBlank();

        mProgressController = new ConversationViewProgressController(mCallbacks.getFragment(),
                mCallbacks.getHandler());
        mProgressController.instantiateProgressIndicators(mRootView);
        mWebView = mRootView.findViewById(R.id.webview);
        // Over-scroll is switched off so the outer scroll view, not the WebView, owns scrolling.
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(mCallbacks.getWebViewClient());
        mWebView.setCallback(this);
        // The WebView stays unfocusable so that focus and key navigation stay with the surrounding
        // views.
        mWebView.setFocusable(false);
        // Remote debugging of WebView contents is turned off for the whole process, not just this
        // view.
        WebView.setWebContentsDebuggingEnabled(false);
        mJsBridge = new HwViewMailJsBridge(this);
        // The margin must be set before the width in dp is read below, as getWidthInDp takes it as
        // input.
        mSideMarginInWebPx = 0;
        mWebView.addJavascriptInterface(mJsBridge, WEBVIEW_INTERFACE_NAME);
        // Content-ready signalling is decided once here; a view that becomes visible later still
        // keeps the value from creation.
        mEnableContentReadySignal = Utils.isRunningJellybeanOrLater()
                && mCallbacks.isViewVisibleToUser();
        setWebChromeClient();
        initWebSettings();
        setWebViewListener();
        // The scroll view passes touches to these children instead of taking them, so the WebView,
        // both address lists and the attachment bar still scroll and respond inside it.
        mScrollView.addTouchableChild(mWebView);
        mScrollView.addTouchableChild(mMessageHeaderView.getToAddressView());
        mScrollView.addTouchableChild(mMessageHeaderView.getCcAddressView());
        mScrollView.addTouchableChild(mMessageFooterView.getAttachmentBarList());
        // Set after every view used by the handler and the tasks is assigned, so a check of this
        // flag implies the views exist.
        mViewsCreated = true;
        // Starting scale and width taken from the WebView, before any zoom;
        // saveCurrentSclaeAndWidth and saveCurrentWebViewWidth update them later.
        mCurrentScale = mWebView.getDensity();
        mCurrentWebviewWidth = mWebView.getWidthInDp(mSideMarginInWebPx);
        mContactViewControllerForPad = new ContactViewControllerForPad(mRootView.getResources(), mCallbacks);
        // In the standalone .eml viewer, the bottom toolbar is hidden and the pad contact photo
        // and both toolbars are not wired at all.
        if (mCallbacks.getFragment().getActivity() instanceof EmlViewerActivity) {
            mBottomToolBarForPad = mRootView.findViewById(R.id.conversation_view_toolbar_action);
            mBottomToolBarForPad.setVisibility(View.GONE);
        } else {
            mContactViewControllerForPad.initializePhotoViewForPad(mRootView, container);
            initBottomToolBarForPad(mRootView);
            initTopToolBarForPad(mRootView);
        }

        // On tablets the WebView gets a bottom margin when the screen is not the device's own
        // display.
        if (mTabletDevice) {
            setWebViewMarginBottomOnPC(mInflater.getContext());
        }

        return mRootView;
    }

    public void setFocusForAccessibility() {
        if (mContactViewControllerForPad != null) {
            mContactViewControllerForPad.setFirstFocusForAccessibility();
        }
    }

    public void updateContactName() {
        if (mContactViewControllerForPad != null) {
            mContactViewControllerForPad.updateContactName();
        }
    }

    /**
     * Returns false whenever the activity controller is not an EmailModuleController, so no notch
     * padding is applied in that case.
     */
    public boolean shouldAdaptNotchScreen(int rotation, boolean isRtl) {
        ActivityController activityController = getActivityController();
        if (!(activityController instanceof EmailModuleController)) {
            return false;
        }

        return ((EmailModuleController)activityController).shouldAdaptNotchScreen(rotation, isRtl);
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Leaves the margin alone on the device's own display; elsewhere it reserves the multi-window
     * action bar height below the WebView. The layout params are set again even when they are not
     * LinearLayout params.
     */
    private void setWebViewMarginBottomOnPC(Context context) {
        if (context == null || Utils.isDisplayOnSelf(context)) {
            return;
        }
        if (mWebView != null) {
            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).bottomMargin = context.getResources()
                        .getDimensionPixelOffset(R.dimen.actionbar_bottom_height_in_mult_window);
            }
            mWebView.setLayoutParams(params);
        }
    }

    /**
     * In the outbox, reply, reply-all, forward and overflow are hidden and edit is shown; in every
     * other folder this method changes nothing.
     */
    public void setToolBarViewVisible(View toolbarView) {
        if (toolbarView == null) {
            LogUtils.warn(LOG_TAG, "setToolBarViewVisibleForPad->view is null");
            return;
        }

        if (isOutbox()) {
            final View replyView = toolbarView.findViewById(R.id.toolbar_reply_menu);
            final View replyAllView = toolbarView.findViewById(R.id.toolbar_reply_all_menu);
            final View forwardView = toolbarView.findViewById(R.id.toolbar_forward_menu);
            final View overflowView = toolbarView.findViewById(R.id.toolbar_overflow_menu);
            replyView.setVisibility(View.GONE);
            replyAllView.setVisibility(View.GONE);
            forwardView.setVisibility(View.GONE);
            overflowView.setVisibility(View.GONE);
            toolbarView.findViewById(R.id.toolbar_edit_menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when there is no EmailModuleController or it has no current folder.
     */
    private boolean isOutbox() {
        EmailModuleController emailModuleController = getEmailModuleController();
        boolean result = false;
        if (emailModuleController != null && emailModuleController.getFolder() != null) {
            result = emailModuleController.getFolder().isOutbox();
        }
        return result;
    }

    /**
     * Order matters here: HTML permission, templates and date builder are set first because
     * rendering and the HTML-prohibited toast read them, and the message loader starts only after
     * header and footer are initialized.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtils.info(LOG_TAG, "onActivityCreated-->begin");
        Fragment fragment = mCallbacks.getFragment();
        initIsAllowHtml();
        // Templates and date builder are created here, not in onCreateView, so renderMessage
        // cannot run before this method.
        mTemplates = new HtmlConversationTemplates(fragment.getActivity());
        mDateBuilder = new FormattedDateBuilder(fragment.getActivity());
        mMessageHeaderView.initialize(mCallbacks.getConversationAccountController(),
                mCallbacks.getAddressCache());
        mCallbacks.setContactInfoSource(mCallbacks.getContactInfoSource());
        mMessageHeaderView.setCallbacks(this);
        mMessageHeaderView.setViewOnlyMode(mCallbacks.isViewOnlyMode());
        mCallbacks.setupMessageHeaderVeiledMatcher(mMessageHeaderView);
        mMessageFooterView.initialize(fragment.getLoaderManager(), fragment.getFragmentManager());
        mCallbacks.startMessageLoader();
        mProgressController.showLoadingStatus(mCallbacks.isViewVisibleToUser());
        registeVipMemberObserver();
        // Overview mode must be known before setupOverviewMode, which reads it to configure the
        // WebView.
        mIsOverviewMode = isOverviewMode(mCallbacks.getAccount());

        setupOverviewMode();
        // Without an EmailModuleController, the pad contact view and scroll view get no controller
        // and the pad contact view is not initialized.
        EmailModuleController emailModuleController = getEmailModuleController();
        if (emailModuleController != null) {
            mContactViewControllerForPad.setController(emailModuleController);
            mScrollView.setController(emailModuleController);
            mContactViewControllerForPad.initSecureConversationContactViewForPad();
        }
        showProhibitHtmlToastIfNeed();
        // Binds the custom scrollbar to the scroll view; the scrollbar was attached to the scroll
        // view in onCreateView.
        HwScrollbarHelper.bindScrollView(mScrollView, mHwScrollbarView, false);

        // Notch handling is set up once per creation; the cutout helper is made only on platform
        // versions above O_MR1 and is reused if it already exists.
        if (NotchAdapterUtils.isNotchScreen()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && mHwCutoutUtil == null) {
                mHwCutoutUtil = new HwCutoutUtil();
            }
            mNotchHeight = NotchAdapterUtils.getNotchHeight();
            mRootView.setOnApplyWindowInsetsListener(mInsetsListener);
        }
        LogUtils.info(LOG_TAG, "onActivityCreated-->end");
    }

    /**
     * Renders the specified message.
     */
    public void renderMessage(ConversationMessage message) {
        if (message == null) {
            LogUtils.warn(LOG_TAG, "renderMessage->message is null.");
            return;
        }
        // The activity is read before anything else so a detached fragment leaves the current
        // state untouched.
        Activity activity = mCallbacks.getFragment().getActivity();
        if (activity == null) {
            LogUtils.warn(LOG_TAG, "renderMessage->context is null.");
            return;
        }

        Fragment fragment = mCallbacks.getFragment();
        // Only inside the secure fragment are the contact photo click and the VIP badge updated;
        // the badge changes only while the fragment is visible to the user.
        if (fragment instanceof SecureConversationViewFragment) {
            ConversationInfo conversationInfo = null;
            if (message.getConversation() != null) {
                conversationInfo = message.getConversation().conversationInfo;
            }
            mContactViewControllerForPad.setContactPhotoOnClickListenerForPad(activity, conversationInfo, message);
            SecureConversationViewFragment secureConversationViewFragment =
                    (SecureConversationViewFragment) fragment;
            if (secureConversationViewFragment.isUserVisible()) {
                secureConversationViewFragment.updateVipView(CommonHelper.isVip(conversationInfo));
            }
        }

        // Computed before mMessage is replaced: a first render, where mMessage is still null,
        // always counts as changed.
        boolean isMessageChanged = !isMessageEquals(mMessage, message);

        mMessage = message;
        // The edit action is disabled while the message is still sending; setEditViewEnabled acts
        // only in the outbox.
        setEditViewEnabled(!mMessage.isSending);
        mContactViewControllerForPad.setMessage(message);
        mHwSecureControllerEx.renderMessage(activity, mMessage, mMessageHeaderView,
                mProgressController, getAccountId());

        if (mIsAllowHtml) {
            String renderedBody;
            // A change cancels any in-flight HTML build, so a stale large body cannot overwrite
            // the new one.
            if (isMessageChanged && mRenderTask != null) {
                mRenderTask.cancel(true);
                mRenderTask = null;
            }

            // Large bodies are rendered in the background.
            if (isMessageChanged && mMessage.bodyText != null && mMessage.bodyText.length()
                    > 51200) {
                mRenderTask = new RenderMessageTask(activity, message);
                mRenderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else {
                // Smaller or unchanged bodies are built synchronously on the UI thread;
                // renderMessageBody returns null once the WebView is gone.
                renderedBody = renderMessageBody(mMessage, mEnableContentReadySignal);
            }

            renderMessage(activity, renderedBody, isMessageChanged);
        } else {
            // Without HTML permission the body is always converted off the UI thread, even when
            // unchanged; an earlier task is cancelled only when the message changed.
            if (isMessageChanged && mPlainTextTask != null) {
                mPlainTextTask.cancel(true);
            }
            mPlainTextTask = new PlainTextTask(activity, mMessage);
            mPlainTextTask.mIsMessageChanged = isMessageChanged;
            mPlainTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Turns the message into displayable text off the UI thread and then reuses the private
     * renderMessage on the UI thread.
     */
    private class PlainTextTask extends AsyncTask<Void, Void, String> {
        Context mContext;
        ConversationMessage mMsg;
        /**
         * Defaults to true; renderMessage sets it from the change check before execution.
         */
        boolean mIsMessageChanged = true;

        public PlainTextTask(Context context, ConversationMessage msg) {
            mContext = context;
            mMsg = msg;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            // Non-empty plain text is escaped for display; otherwise the HTML body with its styles
            // filtered is used.
            if (!TextUtils.isEmpty(mMsg.bodyText)) {
                result = EmailHtmlUtil.escapeCharacterToDisplay(mMsg.bodyText);
            } else {
                result = Utils.filterHtmlStyle(mMsg.bodyHtml);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips the render when the views were destroyed while converting.
            if (mViewsCreated) {
                renderMessage(mContext, result, mIsMessageChanged);
            }
        }
    }

    /**
     * Shared tail of every render path: it loads the body into the WebView when needed, then
     * rebinds header, footer or load-more row and starts the VIP lookup.
     */
    private void renderMessage(Context context, String result, boolean isMessageChanged) {
        // The helper decides whether the body may be shown at all; when it says no, neither the
        // load nor the empty-body dismissal happens, but header and footer are still bound.
        boolean isRenderBody = mHwSecureControllerEx.renderBody(context, this, mMessage, getAccountId());
        // The WebView reloads only for a changed message with a body; an unchanged message keeps
        // its page and only rebinds the views below.
        if (isMessageChanged && result != null && isRenderBody) {
            // May start fetching the rest of the message; the loading indicator is shown only when
            // a fetch began.
            final boolean isFetcMessage = FetchMessageUtils.fetchMessage(mMessage.mLoadedStatus,
                    mMessage.accountUri, mMessage.id, context);
            if (isFetcMessage) {
                mProgressController.showLoadingStatus(isFetcMessage);
            }
            // Size is the longer of the HTML and the plain body: for example HTML of 20000 and
            // text of 30000 gives 30000, which is over 25000, so the WebView is hidden while it
            // loads.
            int bodySize = mMessage.bodyHtml != null ? mMessage.bodyHtml.length() : 0;
            bodySize = mMessage.bodyText != null && (bodySize < mMessage.bodyText.length())
                    ? mMessage.bodyText.length() : bodySize;
            boolean isLargeMessage = bodySize > 25000;
            if (isLargeMessage) {
                changeWebViewVisState(false);
                LogUtils.debug(LOG_TAG, "renderMessage->The message is larger than 200k,we load it in background");
            }
            // Remote images stay blocked unless the message is set to always show them;
            // showExternalResources lifts the block later.
            mWebView.getSettings()
                    .setBlockNetworkImage(!mMessage.alwaysShowImages);
            LogUtils.debug(LOG_TAG, "body lenth=" + result.length());
            // The base URI from the callbacks lets relative links and resources in the body
            // resolve.
            mWebView.loadDataWithBaseURL(mCallbacks.getBaseUri(), result, "text/html", "utf-8", null);
        } else if (TextUtils.isEmpty(result) && isRenderBody) {
            // important: text body may be empty, but dismissLoadingStatus callback
            // wouldn't be fired because textbody is not be set to the webview
            dismissLoadingStatus();
        }
        // One header item feeds both the header and, when attachments exist, the footer.
        MessageHeaderItem messageHeaderItem = new MessageHeaderItem(mDateBuilder, mMessage, true,
                mMessage.alwaysShowImages);
        // Unbinding first lets the header drop the previous message before the new item is bound.
        mMessageHeaderView.unbind();
        mMessageHeaderView.bind(messageHeaderItem, false);
        // A new render starts at the top; scrolling is skipped when already there.
        if (mScrollView.getScrollY() != 0) {
            mScrollView.scrollTo(0, 0);
        }
        // Runs after the header is bound because the sender address is read from the header view.
        startFindVipMemberTask(mMessageHeaderView.getSenderEmailAddress());
        // Load-more and the attachment footer are mutually exclusive: a partially loaded message
        // hides the footer until it is complete.
        if (isLoadMoreNeeded(context)) {
            LogUtils.debug(LOG_TAG, "renderMessage->init loadmore view");
            mLoadMoreController = LoadMoreControllerFactory.createLoadMoreController(context,
                    mMessage.getConversation(), HwUtils.getAccountProtocolById(context,
                            getAccountId()));
            initLoadMore();

            mMessageFooterView.setVisibility(View.GONE);
        } else {
            LogUtils.debug(LOG_TAG, "renderMessage->destory loadmore view");
            // When load-more is not needed any earlier controller is destroyed, so switching to a
            // full message removes the row's logic.
            destoryLoadMore();

            if (mMessage.hasAttachments) {
                // only reset the footer view if the message has changed
                if (isMessageChanged) {
                    mMessageFooterView.resetState();
                }
                mMessageFooterView.setVisibility(View.VISIBLE);
                mMessageFooterView.setInlineLoadedCallback(this);
                mMessageFooterView.setFragmentControllerCallback(mCallbacks);
             mMessageFooterView.setAccount(mCallbacks.getAccount());
                mMessageFooterView.bind(messageHeaderItem, mCallbacks.getAccountUri(),
                        false);
            } else {
                mMessageFooterView.resetState();
                mMessageFooterView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Notch depth read once in onActivityCreated; it is zero on screens without a notch.
     */
    private int mNotchHeight;

    /**
     * Created only on notch screens above O_MR1, so every use checks for null.
     */
    private HwCutoutUtil mHwCutoutUtil;

    private HwScrollbarView mHwScrollbarView;

    /**
     * Assigned in the constructor; every delegated call relies on that.
     */
    private HwSecureConversationViewControllerEx mHwSecureControllerEx;

    public LinearLayout getLinearLayout(boolean ignoreIsNeedDisplayPic) {
        return mHwSecureControllerEx.getLinearLayout(ignoreIsNeedDisplayPic);
    }

    public TextView getDisplayEmailTypeView() {
        return mHwSecureControllerEx.getDisplayEmailTypeView();
    }

    public void changeSyncNotComViewVisible(boolean isFailedDisplay) {
        mHwSecureControllerEx.changeSyncNotComViewVisible(isFailedDisplay);
    }

    /**
     * False when no load-more view was ever inflated.
     */
    public boolean isLoadMoreViewVisible() {
        return mMessageLoadMoreView != null && mMessageLoadMoreView.getVisibility() == View.VISIBLE;
    }

    /**
     * Queues the height freeze 500 ms later on mHandler; several calls queue several messages
     * unless setConfigChanged removes them.
     */
    private void setWebviewHeight() {
        mHandler.sendEmptyMessageDelayed(MESSAGE_ID_FOR_REQUEST_LAYOUT, 500);
    }

    /**
     * Fixes the WebView height to its current measured height, records the scale that height
     * belongs to and turns zoom back on.
     */
    private void startSetWebviewHeight() {
        mResetHeightScale = mCurrentScale;
        int height = mWebView.getHeight();
        ViewGroup.LayoutParams params = mWebView.getLayoutParams();
        params.height = height;
        mWebView.setLayoutParams(params);
        setWebViewEnableZoom(true);
    }

    /**
     * Hops to the UI thread before queueing, so callers on other threads can use it; nothing
     * happens once the fragment has no activity.
     */
    public void setWebviewHeightOnUiThread() {
        if (mCallbacks != null && mCallbacks.getFragment() != null
                && mCallbacks.getFragment().getActivity() != null) {
            mCallbacks.getFragment().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setWebviewHeight();
                }
            });
        }
    }

    /**
     * Does nothing without a controller. The load-more view is inflated into the root view once
     * (a later render binds the same row), and its margins are set before the controller binds it.
     */
    private void initLoadMore() {
        if (mLoadMoreController != null) {
            // Inflating only when the id is absent keeps one load-more row in the root across
            // renders.
            if (mRootView.findViewById(R.id.load_more_view) == null) {
                mInflater.inflate(R.layout.conversation_message_load_more_view, (ViewGroup) mRootView);
            }
            mMessageLoadMoreView = mRootView.findViewById(R.id.load_more_view);
            // Margins are set before binding so the row sits above the pad toolbar.
            adjustLoadMoreLayoutForPad();
            mLoadMoreController.setLoaderManager(mCallbacks.getFragment()
                    .getLoaderManager());
            mLoadMoreController.bindView(mMessageLoadMoreView);
            mLoadMoreController.initialize();
        } else {
            LogUtils.warn(LOG_TAG, "initLoadMore->mLoadMoreController is null, return!!");
        }
    }

    /**
     * Spelled as in the code; it is a no-op when no controller exists.
     */
    private void destoryLoadMore() {
        if (mLoadMoreController != null) {
            mLoadMoreController.destroy();
            mLoadMoreController = null;
        }
    }

    public ConversationMessage getMessage() {
        return mMessage;
    }

    public void dismissLoadingStatus() {
        mProgressController.dismissLoadingStatus();
    }

    /**
     * Lifts the network image block, then asks the page script to unblock the images of this
     * message's DOM element.
     */
    @Override
    public void showExternalResources(final com.android.mail.providers.Message message) {
        mWebView.getSettings()
                .setBlockNetworkImage(false);
        // The DOM id comes from the same templates that built the page, so it matches the element
        // the page holds.
        mWebView.loadUrl("javascript:unblockImages(['" + mTemplates.getMessageDomId(message)
                + "']);");
    }

    /**
     * Returns at once when no inline attachment has been registered; otherwise starts a download
     * for each registered handler whose attachment passes inlinePicCanBeLoaded.
     */
    @Override
    public void tryDownloadInlinePics(Context context) {
        if (mAttachments.isEmpty()) {
            return;
        } else {
            for (Map.Entry<Long, AttachmentActionHandler> map : mActionHandlorList.entrySet()) {
                if (inlinePicCanBeLoaded(map.getValue().getAttachment())) {
                    map.getValue().showInlineAttachment(0);
                }
            }
        }
    }

    /**
     * Criteria for an inline picture(CID) be loaded
     */
    private boolean inlinePicCanBeLoaded(Attachment attachment) {
        return attachment != null
                && !attachment.isDisallowedDownload()
                && !attachment.isPresentLocally()
                && attachment.isAttachmentLegitimate()
                && !attachment.isAttachmentDownloading();
    }

    /**
     * Should be called by the owning activity's/fragment's onDestroyView method.
     */
    public void onDestroyView() {
        LogUtils.info(LOG_TAG, "onDestroyView");
        unRegisteVipMemberObserver();
        ActivityController emailModuleController = getActivityController();
        if (emailModuleController instanceof EmailModuleController) {
            ((EmailModuleController) emailModuleController).resumeActionBar();
        }
        // Clearing the callback first stops the WebView from calling into this controller during
        // or after destroy.
        mWebView.setCallback(null);
        mViewsCreated = false;
        mWebView.destroy();
        // Nulling the field makes the null checks elsewhere, and renderMessageBody, treat the
        // WebView as gone.
        mWebView = null;

        mMessageFooterView.destroy();

        mScrollView.clearTouchableChildren();

        // Both body tasks are cancelled and dropped; their onPostExecute also checks mViewsCreated
        // in case cancellation comes too late.
        if (mRenderTask != null) {
            mRenderTask.cancel(true);
            mRenderTask = null;
        }
        if (mPlainTextTask != null) {
            mPlainTextTask.cancel(true);
            mPlainTextTask = null;
        }

        cancelHyperlinkTask();

        // Forgets the remembered source language for this message when leaving it.
        if (mMessage != null) {
            TranslationPrefs.get(mCallbacks.getFragment().getActivity().getApplicationContext())
                    .removeSrcLanguageWhenExitMail(mMessage.id);
        }
        // The panel is dismissed and its translation cancelled before the reference is dropped.
        if (mTranslateView != null) {
            dismissTranslateView();
            mTranslateView.setTranslateCancelled();
            mTranslateView = null;
        }
        // Clears the provider's current UI account when this view goes away.
        MailAppProvider.getInstance().setCurrentUiAccount(null);
    }

    /**
     * Always starts from a fresh task: cancelQueryVipMemberTask nulls the field first, so the null
     * check below always creates one. Token 0 is the one onOperateVipMemberFinished acts on.
     */
    private void startFindVipMemberTask(String senderAddress) {
        cancelQueryVipMemberTask();
        Activity activity = mCallbacks.getFragment().getActivity();
        if (activity == null || TextUtils.isEmpty(senderAddress)) {
            LogUtils.warn(LOG_TAG, "startFindVipMemberTask->context or address is null");
            return;
        }
        if (mQueryVipMemberTask == null) {
            mQueryVipMemberTask = new UiVipMemberAsyncTask(activity.getApplicationContext(), this, 0, senderAddress, "");
        }
        // The serial executor runs VIP queries one after another instead of in parallel.
        mQueryVipMemberTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void cancelQueryVipMemberTask() {
        if ((mQueryVipMemberTask != null) && !mQueryVipMemberTask.isCancelled()) {
            mQueryVipMemberTask.cancel(true);
        }
        mQueryVipMemberTask = null;
    }

    /**
     * Any earlier link task and its result are dropped; the linking flag is set before execution
     * so inline image updates wait for the linked body.
     */
    public void startHyperlinkTask(String bodyContent) {
        cancelHyperlinkTask();
        mHyperlinkAsyncTask = new HyperlinkAsyncTask(this, bodyContent, mIsOverviewMode);
        setLinkingBody(true);
        mHyperlinkAsyncTask.execute();
    }

    /**
     * Cancels only a live task, and always clears the stored link result so getLinkedBody returns
     * null afterwards.
     */
    private void cancelHyperlinkTask() {
        if ((mHyperlinkAsyncTask != null) && !mHyperlinkAsyncTask.isCancelled()) {
            mHyperlinkAsyncTask.cancel(true);
        }
        mHyperlinkAsyncTask = null;
        mLinkData = null;
    }

    /**
     * Stores the linked HTML and tells the page script, which can then read it through
     * getLinkedBody; nothing happens once the WebView is destroyed.
     */
    @Override
    public void onAddHyperlinkFinished(String htmlContent) {
        if (mWebView == null) {
            LogUtils.warn(LOG_TAG, "onAddHyperlinkFinished->webview is already destroyed");
            return;
        }
        mLinkData = htmlContent;
        mWebView.loadUrl("javascript:linkBodyFinished()");
    }

    public String getLinkedBody() {
        return mLinkData;
    }

    /**
     * Text zoom is the default zoom times the system font scale, truncated: with a resource value
     * of 100 and scale 1.15 it gives 115; off the device's own display it is 70 times 1.15, that
     * is 80.
     */
    private int getWebViewZoom(Context context, Account account) {
        mDefaultWebviewZoom = context.getResources()
                .getInteger(R.integer.webview_frontsize);
        if (!Utils.isDisplayOnSelf(context)) {
            mDefaultWebviewZoom = 70;
        }
        float fontsize = context.getResources()
                .getConfiguration().fontScale;
        final int webviewzoom = (int) (mDefaultWebviewZoom * fontsize);
        LogUtils.debug(LOG_TAG, "getWebViewZoom->webviewZoom:" + webviewzoom + " ; fontScale:" + fontsize);
        return webviewzoom;
    }

    /**
     * Any failure while applying the zoom is logged and swallowed so configuration changes cannot
     * crash here.
     */
    public void changeWebViewZoom(Context context, Account account) {
        if (mWebView != null) {
            try {
                mWebView.getSettings()
                        .setTextZoom(getWebViewZoom(context, account));
            } catch (Exception e) {
                LogUtils.warn(LOG_TAG, "changeWebViewZoom->setInitialScale failed.", e);
            }
        }
    }

    /**
     * Remembers the local file for an inline image content uri, then asks the page to swap images
     * in when it can.
     */
    @Override
    public void updateInlinePicsAttachment(String contentUil, String filePath) {
        mInlinePicsDetails.put(contentUil, filePath);
        updateInlineImgToLocal();

    }

    /**
     * Runs only after the page reports ready and while no hyperlink pass is pending, so the update
     * is not lost in a page that is about to change.
     */
    public void updateInlineImgToLocal() {
        if (mIsJSReady && !mIsLinkingBody) {
            mWebView.loadUrl("javascript:updateInlineImgToLocal()");
        }
    }

    @Override
    public void loadInlineIfNeed(Context contect) {
        // Inline pictures are downloaded only when automatic picture download is enabled for this
        // context.
        if (AttachmentOperationUtils.isAutoDownloadPic(contect)) {
            tryDownloadInlinePics(contect);
        }
    }

    /**
     * The attachment id is the second path segment of its uri parsed as a long; for a path with
     * segments attachment and 42 the id is 42. A non-numeric segment is logged and the attachment
     * is skipped.
     */
    @Override
    public void registeInlinePicsAttachment(Attachment attachment, Context context, Uri currentuiAccountUri) {
        try {
            if (attachment != null && attachment.uri != null){
                long attachmentId = Long.parseLong(attachment.uri
                        .getPathSegments().get(1));
                mAttachments.put(attachmentId, attachment);
                AttachmentActionHandler actionHandler = new AttachmentActionHandler(context, null, currentuiAccountUri);
                actionHandler.setAttachment(attachment);
                if (!mActionHandlorList.containsKey(attachmentId)) {
                    mActionHandlorList.put(attachmentId, actionHandler);
                }
            } else {
                LogUtils.debug(LOG_TAG, "registeInlinePicsAttachment->bind attachment is null or has no uri");
            }
        } catch (NumberFormatException ex) {
            LogUtils.warn(LOG_TAG, "registeInlinePicsAttachment->ex:" + ex);
        }
    }

    /**
     * Compares the bodies and the image setting of two messages.
     */
    private boolean isMessageEquals(com.android.mail.providers.Message lastMessage,
            com.android.mail.providers.Message newMessage) {
        // A null on either side counts as different, so the first render and a null message are
        // treated as changes.
        return lastMessage != null
                && newMessage != null
                && isStringEquals(lastMessage.bodyHtml, newMessage.bodyHtml)
                && isStringEquals(lastMessage.bodyText, newMessage.bodyText)
                && lastMessage.alwaysShowImages == newMessage.alwaysShowImages;
    }

    /**
     * Null equals only null; otherwise String.equals decides.
     */
    private boolean isStringEquals(String lastString, String newString) {
        return lastString != null ? lastString.equals(newString) : newString == null;
    }

    /**
     * Ignored once the header is gone; for token 0 a null uri means the sender is not a VIP, which
     * updates the badge and asks the fragment to leave the conversation.
     */
    @Override
    public void onOperateVipMemberFinished(Object[] results, int token) {
        if (mMessageHeaderView == null) {
            LogUtils.warn(LOG_TAG, "onOperateVipMemberFinished->MessageHeaderView may be null");
            return;
        }
        if (token == 0) {
            mUiVipMemberUri = getResult(results, token);
            mHasVipMember = !(mUiVipMemberUri == null);
            mCallbacks.updateVipView(mHasVipMember);
            if (!mHasVipMember) {
                mCallbacks.quitConversationWhenRemoveVip();
            }
        }
    }

    /**
     * Unchecked cast of the slot at index; the caller's target type decides what T is.
     */
    private <T> T getResult(Object[] results, int index) {
        return (T) (results[index] == null ? null : results[index]);
    }

    /**
     * Leaves the conversation for the list when the controller finds that necessary after a star
     * removal.
     */
    public void quitConversationWhenRemoveStarIfNeeded() {
        EmailModuleController emailModuleController = getEmailModuleController();
        if (emailModuleController != null) {
            emailModuleController.backToListAfterRemoveStarIfNeeded();
        }
    }

    public boolean hasDummyAttachment() {
        return mHasDummyAttachment;
    }

    public boolean hasAttachmentDenyByPolicy() {
        return mHasAttachmentDenyByPolicy;
    }

    public boolean hasAttWithoutInline() {
        return mHasAttWithoutInline;
    }

    /**
     * Watches the VIP member uri itself, not its descendants, so any change there restarts the
     * sender lookup.
     */
    private void registeVipMemberObserver() {
        Activity activity = mCallbacks.getFragment().getActivity();
        if (activity == null) {
            LogUtils.warn(LOG_TAG, "registeVipMemberObserver->activity is null");
            return;
        }
        activity.getContentResolver().registerContentObserver(UiVipMember.UI_CONTENT_URI, false, mVipMemberObserver);
    }

    private void unRegisteVipMemberObserver() {
        Activity activity = mCallbacks.getFragment().getActivity();
        if (activity == null) {
            LogUtils.warn(LOG_TAG, "unRegisteVipMemberObserver->activity is null");
            return;
        }
        activity.getContentResolver().unregisterContentObserver(mVipMemberObserver);
    }

    @Override
    public void setHasDummyAttachment(boolean hasDummyAttachment) {
        mHasDummyAttachment = hasDummyAttachment;
    }

    @Override
    public void setHasAttachmentDenyByPolicy(boolean hasAttachmentDenyByPolicy) {
        LogUtils.debug(LOG_TAG, "setHasAttachmentDenyByPolicy->hasAttachmentDenyByPolicy = " + hasAttachmentDenyByPolicy);
        mHasAttachmentDenyByPolicy = hasAttachmentDenyByPolicy;
    }

    /**
     * Also pushed to the header, which keeps its own copy of the flag.
     */
    @Override
    public void setIsAllInlineAttLoaded(boolean isAllInlineAttLoaded) {
        LogUtils.debug(LOG_TAG, "setIsAllInlineAttLoaded->isAllInlineAttLoaded = " + isAllInlineAttLoaded);
        mIsAllInlineAttHasLoaded = isAllInlineAttLoaded;
        mMessageHeaderView.setIsAllInlineAttHasLoaded(mIsAllInlineAttHasLoaded);
    }

    @Override
    public void setHasAttWithoutInline(boolean hasAttWithoutInline) {
        LogUtils.debug(LOG_TAG, "setHasAttWithoutInline->hasAttWithoutInline = " + hasAttWithoutInline);
        mHasAttWithoutInline = hasAttWithoutInline;
    }

    /**
     * Load more is needed for partially loaded messages of POP3 accounts.
     */
    private boolean isLoadMoreNeeded(Context context) {
        // Status 2 is what the code names partially loaded; together with a pop3 protocol it means
        // load-more is needed.
        final boolean isPartialLoaded = 2 == mMessage.mLoadedStatus;
        String protocol = HwUtils.getAccountProtocolById(context, getAccountId());
        LogUtils.debug(LOG_TAG, "isLoadMoreNeeded->isPartialLoaded = " + isPartialLoaded);
        return isPartialLoaded && "pop3".equals(protocol);
    }

    /**
     * Parses the last segment of the message's account uri; any failure, including a missing uri,
     * is logged and yields -1.
     */
    private long getAccountId() {
        long accountId = -1;
        try {
            accountId = Long.parseLong(mMessage.accountUri.getLastPathSegment());
        } catch (Exception e) {
            LogUtils.debug(LOG_TAG, "getAccountId -> parse id error:", e);
        }
        return accountId;
    }

    /**
     * Zoom is enabled and overview loading is used only in overview mode on the newer platform
     * path; the layout algorithm is always NORMAL.
     */
    private void setupOverviewMode() {
        WebSettings settings = mWebView.getSettings();
        setWebViewEnableZoom(true);
        settings.setLoadWithOverviewMode(mIsOverviewMode && IS_RUNNING_L_VERSION_OR_LATER);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    /**
     * Builds the complete page for one expanded first message. It is called from RenderMessageTask
     * off the UI thread as well as directly from renderMessage, so one build at a time uses the
     * shared templates. Gives null once the WebView is gone, as onDestroyView clears it meanwhile.
     */
    protected synchronized String renderMessageBody(ConversationMessage message, boolean enableContentReadySignal) {
        // A local copy keeps every later call in this build on the same WebView even if the field
        // is nulled meanwhile.
        final MessageWebView webView = mWebView;
        if (webView == null) {
            return null;
        }
        // Starts a one-message page sized to the viewport; the zero arguments mean no side margin
        // and no conversation header offsets as this builder uses them.
        mTemplates.startConversation(webView.getViewportWidth(), 0, 0);
        long startTime = System.currentTimeMillis();
        // Render the message body
        mTemplates.appendMessageHtml(message, true /* expanded */, true /* firstMessage */,
                0 /* childNum */, 0);
        // Measure the loading time
        LogUtils.info(LOG_TAG, "appendMessageHtml consume: " + (System.currentTimeMillis() - startTime));
        // The same dark-theme flag feeds two template parameters.
        final boolean applyDarkTheme = mCallbacks
                .shouldApplyTransforms();
        final Conversation conv = message.getConversation();

        final Context viewContext = mCallbacks.getFragment()
                .getActivity();
        // The conversation's base URI is preferred for the page, and the fragment's base URI is
        // the fallback when the message has no conversation.
        return mTemplates.endConversation(0,
                mCallbacks.getBaseUri(),
                conv != null ? conv.getBaseUri(mCallbacks.getBaseUri())
                        : mCallbacks.getBaseUri(),
                webView.getViewportWidth(), webView.getWidthInDp(mSideMarginInWebPx),
                enableContentReadySignal, isOverviewMode(mCallbacks.getAccount()),
                applyDarkTheme, applyDarkTheme, true,
                Utils.isDisplayOnSelf(viewContext));
    }

    /**
     * A missing account counts as overview mode; otherwise the account setting must equal 1.
     */
    public boolean isOverviewMode(Account account) {
        return account == null || account.settings.mOverViewMode == 1;
    }

    private Conversation getConversation() {
        return mCallbacks.getConversation();
    }

    /**
     * Returns null for content uris with no local file recorded yet.
     */
    public String getPendingUpdateInlineImgContentUri(String contentURI) {
        return mInlinePicsDetails.containsKey(contentURI) ? mInlinePicsDetails.get(contentURI) : null;
    }

    /**
     * Posted through the fragment's handler so it runs on that thread; it bails once the views are
     * destroyed, and any error is logged rather than thrown.
     */
    public void showImgPromptButtonIfNeeded() {
        mCallbacks.getHandler()
                .post(new FragmentRunnable("showImgPromptButtonIfNeeded", mCallbacks.getFragment()) {
                    @Override
                    public void go() {
                        try {
                            if (!mViewsCreated) {
                                LogUtils.debug(LOG_TAG, "showImgPromptButtonIfNeeded-> fragment is destroied!");
                                return;
                            }
                            // The image prompt is shown only while remote images are blocked for
                            // this message.
                            if (!mMessage.alwaysShowImages) {
                                mMessageHeaderView.showImagePromptOnce();
                            }
                        } catch (Throwable t) {
                            LogUtils.error(LOG_TAG, t,
                                    "Error in Controller.showImgPromptButtonIfNeeded");
                        }
                    }
                });
    }

    /**
     * Returns 0 after the WebView is destroyed.
     */
    public int getWebViewWidthInDpInController() {
        if (mWebView == null) {
            LogUtils.warn(LOG_TAG, "getWebViewWidthInDpInController->mWebView is null");
            return 0;
        }
        return mWebView.getWidthInDp(mSideMarginInWebPx);
    }

    /**
     * Asks the page script to lay itself out again for the new orientation.
     */
    public void reNormalizeWebPage() {
        LogUtils.info(LOG_TAG, "reNormalizeWebPage enter");
        if (mWebView != null) {
            mWebView.loadUrl("javascript:resizePageWhenOrientationChanged()");
        }
        LogUtils.info(LOG_TAG, "reNormalizeWebPage exit");
    }

    /**
     * On a configuration change a pending height freeze is dropped, zoom is turned off and the
     * WebView height goes back to wrap content so it can be measured afresh.
     */
    public void setConfigChanged(boolean configChanged) {
        if (configChanged && mHandler.hasMessages(MESSAGE_ID_FOR_REQUEST_LAYOUT)) {
            mHandler.removeMessages(MESSAGE_ID_FOR_REQUEST_LAYOUT);
        }
        if (mWebView != null) {
            mWebView.setConfigChanged(configChanged);
        }

        setWebViewEnableZoom(false);
        setWebViewHeightWapContent();
    }

    private void setWebViewHeightWapContent() {
        if (mWebView != null) {
            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mWebView.setLayoutParams(params);
        }
    }

    /**
     * Only the scale is saved here; resetWebviewHeight compares it with the scale of the last
     * height freeze.
     */
    public void saveCurrentSclaeAndWidth(float density) {
        mCurrentScale = density;
        LogUtils.info(LOG_TAG, "setCurrentSclaeAndWidth->mCurrentScale=" + mCurrentScale);
    }

    public void saveCurrentWebViewWidth() {
        if (mWebView == null) {
            LogUtils.warn(LOG_TAG, "saveCurrentWebViewWidth -> mWebView is null");
            return;
        }
        mCurrentWebviewWidth = mWebView.getWidthInDp(mSideMarginInWebPx);
        LogUtils.debug(LOG_TAG, "saveCurrentWebViewWidth->mCurrentWebviewWidth=" + mCurrentWebviewWidth);
    }

    @Override
    public ActivityController getActivityController() {
        Fragment fragment = mCallbacks.getFragment();
        if (fragment instanceof SecureConversationViewFragment) {
            return ((SecureConversationViewFragment) fragment).getEmailModuleController();
        }
        return null;
    }

    public EmailModuleController getEmailModuleController() {
        Fragment fragment = mCallbacks.getFragment();
        if (fragment instanceof SecureConversationViewFragment) {
            return ((SecureConversationViewFragment) fragment).getEmailModuleController();
        }
        return null;
    }

    public ContactViewControllerForPad getContactViewControllerForPad() {
        return mContactViewControllerForPad;
    }

    /**
     * Posted to the fragment's handler, so the scale is applied on that thread after views exist;
     * errors are logged, not thrown.
     */
    public void scalePage(final float scaleBasedOnDensity) {
        LogUtils.debug(LOG_TAG, "scalePage->scaleBasedOnDensity:" + scaleBasedOnDensity);
        mCallbacks.getHandler()
                .post(new FragmentRunnable("scalePage", mCallbacks.getFragment()) {
                    @Override
                    public void go() {
                        try {
                            if (!mViewsCreated) {
                                LogUtils.debug(LOG_TAG, "scalePage-> fragment is destroied!");
                                return;
                            }
                            scalePageInternal(scaleBasedOnDensity);
                        } catch (Throwable t) {
                            LogUtils.error(LOG_TAG, t, "Error in Controller.scalePage");
                        }
                    }
                });
    }

    /**
     * The density-based factor becomes a whole percentage by flooring: 1.5 gives 150 and 2.625
     * gives 262. On the older path the scale is applied only in overview mode.
     */
    private void scalePageInternal(float scaleBasedOnDensity) {
        float scalePercent = scaleBasedOnDensity * 100;
        if (IS_RUNNING_L_VERSION_OR_LATER) {
            int scalePercent5_0 = (int) Math.floor(scalePercent);
            mWebView.setInitialScale(scalePercent5_0);
            LogUtils.debug(LOG_TAG, "scalePageInternal->android version is 5.0 or later, scalePercent5_0 = "
                    + scalePercent5_0 + ", scaleBasedOnDensity=" + scaleBasedOnDensity);
        } else {
            // Below 5.0 the scale is applied only in overview mode.
            if (mIsOverviewMode) {
                int scalePercent4_4 = (int) Math.floor(scalePercent);
                mWebView.setInitialScale(scalePercent4_4);
                LogUtils.debug(LOG_TAG, "current is overview mode,scalePercent4_4="
                        + scalePercent4_4 + ", scaleBasedOnDensity=" + scaleBasedOnDensity);
            } else {
                LogUtils.debug(LOG_TAG, "current is not in overview mode");
            }
            LogUtils.debug(LOG_TAG, "scalePageInternal->android version is below 5.0");
        }
        // Every scale change ends in resetWebviewHeight, which decides whether to refreeze the
        // height.
        resetWebviewHeight();
    }

    /**
     * Zoom support and pinch controls follow the flag, while the on-screen zoom buttons stay
     * hidden in both cases.
     */
    public void setWebViewEnableZoom(boolean enabled) {
        if (mWebView != null) {
            WebSettings setting = mWebView.getSettings();
            setting.setSupportZoom(enabled);
            setting.setBuiltInZoomControls(enabled);
            setting.setDisplayZoomControls(false);
        }
    }

    public float getWebviewDensityInController() {
        return mWebView.getDensity();
    }

    /**
     * Re-applies load-more margins and the top blank; the split is recomputed in a post so it
     * reads the root height after the new layout.
     */
    public void onConfigurationChanged() {
        adjustLoadMoreLayoutForPad();
        setMessageTopBlank();
        if (mTranslateView != null && mTranslateView.getVisibility() != View.GONE) {
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    splitWindowForTranslateView();
                }
            });
        }
        if (mContactViewControllerForPad != null) {
            mContactViewControllerForPad.onConfigurationChangedForPad();
        }
    }

    /**
     * Set marginbottom for LoadMoreView.
     */
    private void adjustLoadMoreLayoutForPad() {
        if (mMessageLoadMoreView != null) {
            int toolbarHeight = mRootView.getResources().getDimensionPixelSize(
                    R.dimen.pane_toolbar_height_for_pad);
            int loadMoreMarginBottom = mRootView.getResources().getDimensionPixelSize(
                    R.dimen.split_load_more_margin_bottom);
            // The bottom margin is the toolbar height plus the extra gap; for example 56 plus 8
            // gives 64 pixels, while the other margins are kept.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMessageLoadMoreView
                    .getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                    toolbarHeight + loadMoreMarginBottom);
            mMessageLoadMoreView.setLayoutParams(params);
        }
    }

    /**
     * The blank gets action bar height outside the .eml viewer on non-e-ink screens, or whenever
     * it is already hidden; otherwise it is hidden, and once hidden it stays hidden.
     */
    private void setMessageTopBlank() {
        LogUtils.debug(LOG_TAG, "setMessageTopBlank");
        View messageTopBlankView = mRootView.findViewById(R.id.conversation_container_top_blank);
        if (!(mCallbacks.getFragment().getActivity() instanceof EmlViewerActivity) && !HwUtils.isEink()
                || messageTopBlankView.getVisibility() == View.GONE) {
            int layoutHeight = mRootView.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageTopBlankView
                    .getLayoutParams();
            params.height = layoutHeight;
            messageTopBlankView.setLayoutParams(params);
        } else {
            messageTopBlankView.setVisibility(View.GONE);
        }
    }

    public void checkCertEvent() {
        mHwSecureControllerEx.checkCertEvent();
    }

    public void onPause() {
        if (mTranslateView != null) {
            mTranslateView.onPause();
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the WebView keeps its layout space while hidden, and the
     * visibility is set only when it differs.
     */
    public void changeWebViewVisState(boolean isShow) {
        if (mWebView != null) {
            int state = View.VISIBLE;
            if (!isShow) {
                state = View.INVISIBLE;
            }
            if (mWebView.getVisibility() != state) {
                LogUtils.debug(LOG_TAG, "renderMessage->"
                        + " changeWebViewVisibleState, isShow = " + isShow);
                mWebView.setVisibility(state);
            }
        }
    }

    /**
     * Prints nothing without a message; otherwise hands the footer's attachments without inline
     * ones to the print helper.
     */
    public void printMessage() {
        if (mMessage == null) {
            return;
        }
        List<Attachment> inlineAttachments = mMessageFooterView.getAllAttWithoutInline();
        Activity activity = mCallbacks.getFragment().getActivity();
        PrintUtils.printMessage(activity, mMessage, mMessage.subject,
                mCallbacks.getAddressCache(), mCallbacks.getBaseUri(),
                inlineAttachments, this);
    }

    /**
     * Add for check whether the folder is starred box.
     */
    boolean isStarredBox() {
        final Activity activity = mCallbacks.getFragment().getActivity();
        if (!(activity instanceof ControllableActivity)) {
            LogUtils.warn(LOG_TAG, "isStarredBox->activity not instanceof ControllableActivity");
            return false;
        }
        // Falls back to false when the activity is not a ControllableActivity or has no current
        // folder.
        final FolderController folderContorller = ((ControllableActivity) activity)
                .getFolderController();
        if (folderContorller != null && folderContorller.getFolder() != null) {
            return folderContorller.getFolder().isStarredBox();
        }
        LogUtils.warn(LOG_TAG, "isStarredBox->folderContorller or getFolder is null");
        return false;
    }

    public void updateAllToolbarForwardView() {
        updateBottomToolbarForwardView();
        updateTopToolBarForwardView();
    }

    public void updateBottomToolbarForwardView() {
        updateToolBarForwardView(mBottomToolBarForPad);
    }

    public void updateTopToolBarForwardView() {
        updateToolBarForwardView(mTopTooBarForPad);
    }

    /**
     * The forward item follows the forwarding policy each time this runs; toolbars without that
     * item are skipped.
     */
    private void updateToolBarForwardView(View toolbarView) {
        if (toolbarView == null) {
            return;
        }

        final View forwardView = toolbarView.findViewById(R.id.toolbar_forward_menu);
        if (forwardView == null) {
            return;
        }

        if (!isAllowForward()) {
            forwardView.setEnabled(false);
        }else{
            forwardView.setEnabled(true);
        }
    }

    /**
     * Set click listener for top tool bar view in 2 pane.
     * @param rootView The root view containing the top tool bar view
     */
    private void initTopToolBarForPad(View rootView) {
        mTopTooBarForPad = rootView.findViewById(R.id.conversation_view_toolbar);
        initToolBarView(mTopTooBarForPad);
    }

    /**
     * Set click listener for bottom tool bar view in 2 pane.
     * @param rootView The root view containing the bottom tool bar view
     */
    private void initBottomToolBarForPad(View rootView) {
        mBottomToolBarForPad = rootView.findViewById(R.id.conversation_view_toolbar_action);
        initToolBarView(mBottomToolBarForPad);
        // The accessibility order below needs the controller's toast bar; without a controller
        // only the click wiring above is done.
        EmailModuleController controller = getEmailModuleController();
        if (controller == null) {
            LogUtils.error(LOG_TAG, "initBottomToolBarForPad->EmailModuleController is null");
            return;
        }
        ActionableToastBar toastBar = controller.getToastBar();
        if (toastBar != null) {
            ImageView translateIcon = toastBar.getTranslateIcon();
            setBottomToolBarAccessibilityTraversal(mBottomToolBarForPad, toastBar, translateIcon);
        }
    }

    /**
     * Wires every toolbar item to the shared click listener, adds hover handling, then applies
     * outbox visibility and the toolbar rule.
     */
    private void initToolBarView(View toolbarView) {
        if (toolbarView != null) {
            View lineView = toolbarView.findViewById(R.id.toolbar_line_nova);
            if (lineView != null) {
                lineView.setBackgroundColor(mCallbacks.getFragment().getActivity()
                        .getColor(R.color.toolbar_line_nova));
            }
            final View replyView = toolbarView.findViewById(R.id.toolbar_reply_menu);
            if (replyView != null) {
                replyView.setOnClickListener(mToolbarOnClickListenerForPad);
            }
            final View replyAllView = toolbarView.findViewById(R.id.toolbar_reply_all_menu);
            if (replyAllView != null) {
                replyAllView.setOnClickListener(mToolbarOnClickListenerForPad);
            }
            final View forwardView = toolbarView.findViewById(R.id.toolbar_forward_menu);
            if (forwardView != null) {
                forwardView.setOnClickListener(mToolbarOnClickListenerForPad);
            }
            final View deleteView = toolbarView.findViewById(R.id.toolbar_delete_menu);
            if (deleteView != null) {
                deleteView.setOnClickListener(mToolbarOnClickListenerForPad);
            }
            final View editView = toolbarView.findViewById(R.id.toolbar_edit_menu);
            if (editView != null) {
                editView.setOnClickListener(mToolbarOnClickListenerForPad);
            }
            final View overflowView = toolbarView.findViewById(R.id.toolbar_overflow_menu);
            if (overflowView != null) {
                overflowView.setOnClickListener(mToolbarOnClickListenerForPad);
            }
            // Hover listeners are attached only when the view is not shown on the device's own
            // display.
            setViewOnHoverListener(replyView, mToolbarItemOnHoverListenerForPad);
            setViewOnHoverListener(replyAllView, mToolbarItemOnHoverListenerForPad);
            setViewOnHoverListener(forwardView, mToolbarItemOnHoverListenerForPad);
            setViewOnHoverListener(deleteView, mToolbarItemOnHoverListenerForPad);
            setViewOnHoverListener(overflowView, mToolbarItemOnHoverListenerForPad);

            setToolBarViewVisible(toolbarView);
            updateToolBarVisibility();
        } else {
            LogUtils.debug(LOG_TAG, "mBottomToolBarForPad is null");
        }
    }

    /**
     * Sets screen reader order from the scroll view to the translate icon and then across the
     * toolbar: delete then edit in the outbox, else reply, reply all, forward, delete, overflow.
     * Any missing view stops it before changing the toolbar items.
     */
    private void setBottomToolBarAccessibilityTraversal(View toolbarView, ActionableToastBar toastBar, ImageView translateIcon) {
        if (toolbarView == null) {
            LogUtils.warn(LOG_TAG, "setBottomToolBarAccessibilityTraversal--->toolbarView is null!");
            return;
        }
        if (toastBar == null || !toastBar.isTranslateVisible()) {
            LogUtils.warn(LOG_TAG, "setBottomToolBarAccessibilityTraversal--->toastBar is null or gone!");
            return;
        }
        if (translateIcon == null) {
            LogUtils.warn(LOG_TAG, "setBottomToolBarAccessibilityTraversal--->translateIcon is null!");
            return;
        }
        View deleteView = toolbarView.findViewById(R.id.toolbar_delete_menu);
        translateIcon.setAccessibilityTraversalAfter(R.id.scroll_view);
        if (isOutbox()) {
            View EditView = toolbarView.findViewById(R.id.toolbar_edit_menu);
            if (deleteView == null || EditView == null) {
                LogUtils.warn(LOG_TAG, "setBottomToolBarAccessibilityTraversal--->view contains null!");
                return;
            }
            translateIcon.setAccessibilityTraversalBefore(R.id.toolbar_delete_menu);
            // The first toolbar item is placed after the view with id full_translate, linking the
            // chain to the translation control.
            deleteView.setAccessibilityTraversalAfter(R.id.full_translate);
            deleteView.setAccessibilityTraversalBefore(R.id.toolbar_edit_menu);
            EditView.setAccessibilityTraversalAfter(R.id.toolbar_delete_menu);
        } else {
            View replyView = toolbarView.findViewById(R.id.toolbar_reply_menu);
            View replyAllView = toolbarView.findViewById(R.id.toolbar_reply_all_menu);
            View forwardView = toolbarView.findViewById(R.id.toolbar_forward_menu);
            View overFlowView = toolbarView.findViewById(R.id.toolbar_overflow_menu);
            if (replyView == null || replyAllView == null || forwardView == null) {
                LogUtils.warn(LOG_TAG, "setBottomToolBarAccessibilityTraversal--->view contains null!");
                return;
            }
            if (deleteView == null || overFlowView == null) {
                LogUtils.warn(LOG_TAG, "setBottomToolBarAccessibilityTraversal--->view contains null!");
                return;
            }
            translateIcon.setAccessibilityTraversalBefore(R.id.toolbar_reply_menu);
            replyView.setAccessibilityTraversalAfter(R.id.full_translate);
            replyView.setAccessibilityTraversalBefore(R.id.toolbar_reply_all_menu);
            replyAllView.setAccessibilityTraversalAfter(R.id.toolbar_reply_menu);
            replyAllView.setAccessibilityTraversalBefore(R.id.toolbar_forward_menu);
            forwardView.setAccessibilityTraversalAfter(R.id.toolbar_reply_all_menu);
            forwardView.setAccessibilityTraversalBefore(R.id.toolbar_delete_menu);
            deleteView.setAccessibilityTraversalAfter(R.id.toolbar_forward_menu);
            deleteView.setAccessibilityTraversalBefore(R.id.toolbar_overflow_menu);
            overFlowView.setAccessibilityTraversalAfter(R.id.toolbar_delete_menu);
        }
    }

    private void setViewOnHoverListener(View view, View.OnHoverListener onHoverListener) {
        boolean isDisplayOnSelf = Utils.isDisplayOnSelf(mCallbacks.getFragment().getContext());
        if (view != null && !isDisplayOnSelf) {
            view.setOnHoverListener(onHoverListener);
        }
    }

    /**
     * Entering a toolbar item with a pointer makes WebView links unclickable; the event is never
     * consumed because the listener returns false.
     */
    private View.OnHoverListener mToolbarItemOnHoverListenerForPad = new View.OnHoverListener() {
        @Override
        public boolean onHover(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER: {
                if (mWebView != null) {
                    mWebView.setLinkClickable(false);
                }
                break;
            }
            default:
                LogUtils.info(LOG_TAG, "onHover default, do nothing.");
                break;
            }
            return false;
        }
    };

    /**
     * Maps each toolbar id to the fragment's menu action, so toolbar and menu run the same code;
     * overflow opens a menu anchored on the tapped view.
     */
    private View.OnClickListener mToolbarOnClickListenerForPad = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Fragment fragment = mCallbacks.getFragment();
            if (!(fragment instanceof SecureConversationViewFragment)) {
                return;
            }
            final SecureConversationViewFragment controller = (SecureConversationViewFragment) fragment;
            switch (view.getId()) {
                case R.id.toolbar_reply_menu:
                    controller.onMenuItemSelected(R.id.reply);
                    break;
                case R.id.toolbar_reply_all_menu:
                    controller.onMenuItemSelected(R.id.reply_all);
                    break;
                case R.id.toolbar_forward_menu:
                    controller.onMenuItemSelected(R.id.forward);
                    break;
                case R.id.toolbar_delete_menu:
                    controller.onMenuItemSelected(R.id.delete);
                    break;
                case R.id.toolbar_edit_menu:
                    controller.onMenuItemSelected(R.id.edit);
                    break;
                case R.id.toolbar_overflow_menu:
                    controller.showOverFlowMenuForPad(view);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * In the outbox only the edit item is touched, and it is disabled while the message is
     * sending; all other items keep their state.
     */
    void updateMenuItem(final Menu menu, final boolean isSearchResult) {
        if (isOutbox()) {
            final MenuItem editItem = menu.findItem(R.id.edit);
            if (editItem == null || mMessage == null) {
                return;
            }
            LogUtils.info(LOG_TAG ,"updateMenuItem isSending %b", mMessage.isSending);
            editItem.setEnabled(!mMessage.isSending);
            return;
        }

        final MenuItem replyWithAttachment = menu.findItem(R.id.reply_with_attachment);
        final MenuItem replyAllWithAttachment = menu.findItem(R.id.reply_all_with_attachment);
        if (replyWithAttachment != null) {
            replyWithAttachment.setVisible(hasAttWithoutInline());
        }
        if (replyAllWithAttachment != null) {
            replyAllWithAttachment.setVisible(hasAttWithoutInline());
        }

        final MenuItem moveTo = menu.findItem(R.id.move_to);
        final MenuItem createEvent = menu.findItem(R.id.create_event);
        // Move-to visibility is left unchanged while in CAB mode.
        boolean isIncab = isInCabMode();
        if (moveTo != null && !isIncab) {
            moveTo.setVisible(checkFolderSupportMoveTo() && !isSearchResult);
        }
        if (createEvent != null) {
            createEvent.setVisible(checkSupportCreateCalendarEvent());
        }
        // Read and unread are exclusive: a read conversation shows only unread, and search results
        // show neither.
        final MenuItem read = menu.findItem(R.id.inside_conversation_read);
        final boolean isRead = getCurConversationReadStatus();
        if (read != null) {
            read.setVisible(!isRead && !isSearchResult);
        }

        final MenuItem unread = menu.findItem(R.id.inside_conversation_unread);
        if (unread != null) {
            updateUnreadMenuEnabled(menu);
            unread.setVisible(isRead && !isSearchResult);
        }
        mHwSecureControllerEx.updateCertMenuItem(menu);
    }

    /**
     * Reads CAB mode through the callbacks object; false when it is not the secure fragment or has
     * no controller.
     */
    private boolean isInCabMode() {
        boolean isInCABMode = false;
        if (mCallbacks instanceof SecureConversationViewFragment) {
            EmailModuleController secureConversationViewFragmentController = ((SecureConversationViewFragment) mCallbacks)
                    .getEmailModuleController();
            if (secureConversationViewFragmentController != null) {
                isInCABMode = secureConversationViewFragmentController.isInCabMode();
            }
        }
        return isInCABMode;
    }

    /**
     * Unread is disabled for the current conversation when it came from an online search.
     */
    private void updateUnreadMenuEnabled(Menu menu) {
        ActivityController activityController = getActivityController();
        if (!(activityController instanceof EmailModuleController)) {
            return;
        }
        final EmailModuleController emailModuleController = (EmailModuleController) activityController;
        Utils.setMenuItemEnabled(menu, R.id.inside_conversation_unread, !emailModuleController
                .isOnlineSearchResultForCurrent(getConversation()));
    }

    /**
     * Move-to needs a current folder, a non-search view mode and capability flag 16384 on that
     * folder.
     */
    private boolean checkFolderSupportMoveTo() {

        if (!(mCallbacks.getFragment() instanceof SecureConversationViewFragment)) {
            return false;
        }

        EmailModuleController emailModuleController = ((SecureConversationViewFragment) mCallbacks)
                .getEmailModuleController();
        if (emailModuleController == null) {
            return false;
        }
        Folder folder = emailModuleController.getFolder();
        if (folder == null) {
            return false;
        }
        if (emailModuleController.getViewMode().isSearchResultConversationMode()) {
            return false;
        }
        return folder.supportsCapability(16384);
    }

    private boolean checkSupportCreateCalendarEvent() {
        return Utils.isCreateCalendarEventIntentAvailable(mCallbacks.getFragment().getActivity());
    }

    /**
     * The static multi-window state is set first because the calls that follow read it.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Utils.setInMultiWindowMode(isInMultiWindowMode);
        updateExtendIcon();
        if (mScrollView != null) {
            mScrollView.onMultiWindowModeChanged(isInMultiWindowMode);
        }
        updateToolBarVisibility();
        setMessageTopBlank();
        // Entering multi-window clears any text selection in the page.
        if (mWebView != null && isInMultiWindowMode) {
            mWebView.evaluateJavascript("javascript:window.getSelection().empty()", null);
        }
    }

    public void updateExtendIcon() {
        if (mContactViewControllerForPad == null) {
            LogUtils.warn(LOG_TAG, "updateExtendIcon -> mContactViewControllerForPad is null");
            return;
        }
        mContactViewControllerForPad.updateExtendIcon(getActivity());
    }

    /**
     * When the scale has not changed since the last freeze, within 0.0000001, zoom is turned off,
     * the height goes back to wrap content and a new freeze is queued; otherwise zoom simply stays
     * on.
     */
    public void resetWebviewHeight() {
        if (mWebView != null && (Math.abs(mCurrentScale - mResetHeightScale) < 0.0000001f)) {
            setWebViewEnableZoom(false);
            setWebViewHeightWapContent();
            mWebView.requestLayout();
            setWebviewHeight();
        } else {
            setWebViewEnableZoom(true);
        }
    }

    /**
     * With no account the field keeps its earlier value, which is true at first.
     */
    private void initIsAllowHtml() {
        // Decide whether show html message based on conversation's account.
        Account account = mCallbacks.getAccount();
        if (account != null) {
            mIsAllowHtml = isAllowHtmlDisplay(account);
        } else {
            LogUtils.warn(LOG_TAG, "initIsAllowHtml-->the account is null!");
        }
    }

    /**
     * Allows HTML when the policy manager is off or data is missing; if the conversation belongs
     * to another account, that account's address and protocol are checked instead.
     */
    private boolean isAllowHtmlDisplay(Account currentAccount) {
        if (!MdmPolicyManager.emailMdmEnabled()) {
            return true;
        }
        Uri currentAccountUri = currentAccount.uri;
        Conversation conversation = mCallbacks.getConversation();
        if (currentAccountUri == null || conversation == null) {
            LogUtils.warn(LOG_TAG, "isAllowHtmlDisplay-->currentAccountUri or conversation is null!");
            return true;
        }
        if (!currentAccountUri.equals(conversation.accountUri)) {
            Optional<Account> account = MailAppProvider.getAccountFromAccountUri(conversation.accountUri);
            if (!account.isPresent()) {
                return true;
            }
            currentAccount = account.get();
        }

        Activity activity = mCallbacks.getFragment().getActivity();
        boolean isEas = HwUtils.isEasAccount(currentAccount.protocol);
        return MdmPolicyManager.getInstance().isAllowHtmlDisplay(
                activity, currentAccount.getEmailAddress(), isEas);
    }

    /**
     * Same fallback rules as isAllowHtmlDisplay: missing data or no policy means forwarding is
     * allowed.
     */
    protected boolean isAllowForward() {
        if (!MdmPolicyManager.emailMdmEnabled()) {
            return true;
        }
        Account currentAccount = mCallbacks.getAccount();
        Conversation conversation = mCallbacks.getConversation();
        if (currentAccount == null || conversation == null) {
            LogUtils.warn(LOG_TAG, "isAllowForward-->the account or conversation is null!");
            return true;
        }
        Uri currentAccountUri = currentAccount.uri;
        if (currentAccountUri == null || conversation.accountUri == null) {
            LogUtils.warn(LOG_TAG, "isAllowForward-->currentAccountUri or conversation is null!");
            return true;
        }
        if (!currentAccountUri.equals(conversation.accountUri)) {
            Optional<Account> account = MailAppProvider.getAccountFromAccountUri(conversation.accountUri);
            if (!account.isPresent()) {
                LogUtils.warn(LOG_TAG, "isAllowForward-->the account is null!");
                return true;
            }
            currentAccount = account.get();
        }

        Activity activity = mCallbacks.getFragment().getActivity();
        boolean isEas = HwUtils.isEasAccount(currentAccount.protocol);
        return MdmPolicyManager.getInstance().isAllowForward(
                activity, currentAccount.getEmailAddress(), isEas);
    }

    /**
     * The toast appears only when HTML is prohibited, the view mode is a conversation mode and the
     * view is visible to the user.
     */
    protected void showProhibitHtmlToastIfNeed() {
        // If html displaying is allowed, none special prompt is needed.
        if (mIsAllowHtml) {
            return;
        }
        ActivityController activityController = getActivityController();
        if (!(activityController instanceof EmailModuleController)) {
            return;
        }
        ViewMode viewMode = ((EmailModuleController)activityController).getViewMode();
        if (viewMode == null || !viewMode.isConversationMode() || !mCallbacks.isViewVisibleToUser()) {
            return;
        }
        HwUtils.showToastShort(mCallbacks.getFragment().getActivity(), R.string.mdm_prohibit_html_message);
    }

    /**
     * In the unread box the message's own conversation is used instead of the controller's current
     * one; no conversation counts as unread.
     */
    public boolean getCurConversationReadStatus() {
        EmailModuleController controller = getEmailModuleController();
        if (controller == null) {
            return false;
        }
        Conversation conversation = null;
        if (controller.getFolder() != null && controller.getFolder().isUnreadBox() && mMessage != null) {
            conversation = mMessage.getConversation();
        } else {
            conversation = controller.getCurrentConversation();
        }

        if (conversation == null) {
            return false;
        }

        return conversation.read;
    }

    /**
     * Full mode is a two-pane tablet in full screen on its own display, or a phone in landscape
     * outside multi-window. It hides the bottom toolbar and shows the top one; otherwise the
     * bottom toolbar shows and the top one hides.
     */
    protected void updateToolBarVisibility() {
        Fragment fragment = mCallbacks.getFragment();
        if (!(fragment instanceof SecureConversationViewFragment)) {
            return;
        }

        EmailModuleController emailModuleController =
                ((SecureConversationViewFragment) fragment).getEmailModuleController();
        if (emailModuleController == null) {
            LogUtils.warn(LOG_TAG, "updateToolBarVisibility emailModuleController is null!");
            return;
        }

        boolean islifeSciFullMode = (((mTabletDevice
                && emailModuleController.isTwoPane()
                && emailModuleController.isCurrentFullScreenMode())
                && Utils.isDisplayOnSelf(getActivity())) || (!mTabletDevice
                && HwUtils.isOrientationLandscape(getActivity().getResources())
                && !Utils.isInMultiWindowMode()));

        if (mBottomToolBarForPad != null) {
            mBottomToolBarForPad.setVisibility(islifeSciFullMode ? View.GONE : View.VISIBLE);
        }

        islifeSciFullMode = !islifeSciFullMode;

        if (mTopTooBarForPad != null) {
            mTopTooBarForPad.setVisibility(islifeSciFullMode ? View.GONE : View.VISIBLE);
        }
    }

    public void updatePageLoadStatus(boolean isJsReady) {
        mIsJSReady = isJsReady;
    }

    public void translate() {
        if (mTranslateView != null) {
            mTranslateView.translate();
        }
    }

    /**
     * An unknown saved target language, reported as -1, falls back to the first list entry.
     */
    @Override
    public int getTargetLanguagePos(ArrayList<LocaleHelper.LocaleInfo> languagelistForChooseTarget) {
        int pos = LocaleHelper.getTargetLanguagePos(languagelistForChooseTarget,
                TranslationPrefs.get(mCallbacks.getFragment().getActivity()).getTargetLanguageForCheckMail());
        return pos == -1 ? 0 : pos;
    }

    /**
     * When translation is restricted the panel is dismissed and a toast shown; otherwise
     * translation is disabled elsewhere, the window split, and subject and body sent for
     * translation.
     */
    @Override
    public void processTranslate() {
        if (AntiAttackHelper.isRestrictTranslation()) {
            if (mTranslateView != null) {
                mTranslateView.dismiss();
            }
            String translateDisableToast = getActivity().getResources().
                    getString(R.string.translate_disable_toast);
            HwUtils.showToast(HwUtils.getAppContext(), translateDisableToast, true);
            return;
        }
        if (mMessage == null) {
            return;
        }
        setTranslateEnable(false);
        splitWindowForTranslateView();
        if (mTranslateView != null) {
            // The panel opens at half the root height, matching the split just computed.
            mTranslateView.showTranslateView(mRootView.getHeight() / 2);
            String subject = mMessageHeaderView.getSubject();
            mTranslateView.translateAllText(mMessage.id, subject, mMessage.bodyText, mMessage.bodyHtml);
            // The bottom toolbar is hidden from screen readers while the panel is open;
            // onTranslateViewDismiss restores it.
            setBootmToolBarImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * Translation is enabled again, and the scroll view regains the full height when the panel has
     * already been closed.
     */
    @Override
    public void onTranslateFinished() {
        setTranslateEnable(true);
        if (mTranslateView != null && mTranslateView.getVisibility() == View.GONE) {
            setScrollViewHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void setTranslateEnable(boolean isEnable) {
        final ActivityController activityController = getActivityController();
        if (activityController instanceof EmailModuleController) {
            ((EmailModuleController) activityController).setTranslateEnable(isEnable);
        }
    }

    @Override
    public Activity getActivity() {
        return mCallbacks.getFragment().getActivity();
    }

    /**
     * Builds the HTML for large bodies on the thread pool and then finishes the render on the UI
     * thread as a changed message.
     */
    private class RenderMessageTask extends AsyncTask<Void, Void, String> {
        Context mContext;
        ConversationMessage mMsg;

        public RenderMessageTask(Context context, ConversationMessage msg) {
            mContext = context;
            mMsg = msg;
        }

        @Override
        protected String doInBackground(Void... params) {
            String body = null;
            // The views flag is checked before the build, and renderMessageBody itself returns
            // null once the WebView has been nulled.
            if (mViewsCreated) {
                body = renderMessageBody(mMsg, mEnableContentReadySignal);
            }
            return body;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && mViewsCreated) {
                renderMessage(mContext, result, true);
            }
        }
    }

    /**
     * Expanding fills the root below the action bar and hides the message from screen readers;
     * collapsing returns to half the root height below the scroll view.
     */
    @Override
    public void onExpandOrCollapseTranslation(boolean isExpand) {
        LogUtils.info(LOG_TAG, "onExpandOrCollapseTranslation isExpand: " + isExpand);
        if (mTranslateView == null) {
            return;
        }
        if (isExpand) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTranslateView
                    .getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = Utils.getActionBarHeight(getActivity());
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, R.id.reference);
            mTranslateView.setLayoutParams(layoutParams);

            mScrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        } else {
            int translateViewH = (int) (mRootView.getHeight() * 0.5F);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTranslateView
                    .getLayoutParams();
            layoutParams.height = translateViewH;
            layoutParams.topMargin = 0;
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.scroll_view);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mTranslateView.setLayoutParams(layoutParams);

            mScrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        }

    }

    @Override
    public void onTranslateViewDismiss() {
        setBootmToolBarImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mScrollView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Re-enables translation even when the panel is not visible, and dismisses the panel only when
     * it is.
     */
    public void dismissTranslateView() {
        setTranslateEnable(true);

        if (mTranslateView != null && mTranslateView.getVisibility() == View.VISIBLE) {
            mTranslateView.dismissTranslateView();
        }
    }

    /**
     * Applies the same accessibility mode to every toolbar item that exists.
     */
    private void setBootmToolBarImportantForAccessibility(int mode) {
        LogUtils.info(LOG_TAG, "setBootmToolBarImportantForAccessibility--->mode=" + mode);
        if (mBottomToolBarForPad == null) {
            LogUtils.warn(LOG_TAG, "setBootmToolBarImportantForAccessibility--->mBottomToolBarForPad is null");
            return;
        }

        View replyView = mBottomToolBarForPad.findViewById(R.id.toolbar_reply_menu);
        if (replyView != null) {
            replyView.setImportantForAccessibility(mode);
        }
        View replyAllView = mBottomToolBarForPad.findViewById(R.id.toolbar_reply_all_menu);
        if (replyAllView != null) {
            replyAllView.setImportantForAccessibility(mode);
        }
        View forwardView = mBottomToolBarForPad.findViewById(R.id.toolbar_forward_menu);
        if (forwardView != null) {
            forwardView.setImportantForAccessibility(mode);
        }
        View deleteView = mBottomToolBarForPad.findViewById(R.id.toolbar_delete_menu);
        if (deleteView != null) {
            deleteView.setImportantForAccessibility(mode);
        }
        View editView = mBottomToolBarForPad.findViewById(R.id.toolbar_edit_menu);
        if (editView != null) {
            editView.setImportantForAccessibility(mode);
        }
        View overFlowView = mBottomToolBarForPad.findViewById(R.id.toolbar_overflow_menu);
        if (overFlowView != null) {
            overFlowView.setImportantForAccessibility(mode);
        }
    }

    /**
     * After a page finishes, the pager adapter may post a delayed data refresh; nothing happens
     * when the root is detached.
     */
    public void onPageFinished() {
        if (mRootView == null || mRootView.getParent() == null) {
            return;
        }

        ConversationPagerAdapter adapter = (ConversationPagerAdapter) ((ConversationPager) mRootView
                .getParent()).getAdapter();
        if (adapter != null) {
            adapter.postNotifyDataChangeDelayIfNeeded();
        }
    }

    public void setLinkingBody(boolean isLinkingBody) {
        mIsLinkingBody = isLinkingBody;
    }

    /**
     * Splits the root height in two, with the scroll view getting the rounding remainder: a root
     * of 1601 gives a panel of 800 and a scroll view of 801.
     */
    private void splitWindowForTranslateView() {
        int translateViewH = (int) (mRootView.getHeight() * 0.5F);
        int mScrollViewH = mRootView.getHeight() - translateViewH;
        LogUtils.info(LOG_TAG, "splitWindowForTranslateView->scrollViewH: " + mScrollViewH
                + " translateViewH: " + translateViewH);
        setScrollViewHeight(mScrollViewH);
        setTranlateViewHeight(translateViewH);
    }

    private void setTranlateViewHeight(int lineHeight) {
        if (mTranslateView != null) {
            mTranslateView.setTranlateViewHeight(lineHeight);
            mTranslateView.requestLayout();
        }
    }

    /**
     * Assumes the scroll view sits in a RelativeLayout; the new height is applied and a layout is
     * requested.
     */
    public void setScrollViewHeight(int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mScrollView.getLayoutParams();
        layoutParams.height = height;
        mScrollView.setLayoutParams(layoutParams);
        mScrollView.requestLayout();
    }

    @Override
    public void insertTranslatedContent(String content) {
        // Inserting translated content is not supported.

    }

    public MessageScrollView getMessageScrollView() {
        return mScrollView;
    }

    public TranslateContentView getTranslateContentView() {
        return mTranslateView;
    }

    public void setScrollState(boolean isCanScroll) {
        if (mScrollView != null) {
            mScrollView.setScrollTopEnable(isCanScroll);
        }
    }

    /**
     * Forwards permission requests to the fragment; results return through
     * onRequestPermissionsGranted.
     */
    @Override
    public void requestPermissions(String[] permissions, int requestCode) {
        LogUtils.info(LOG_TAG, "contacts permission denied " + requestCode);
        if (mCallbacks == null
                || mCallbacks.getFragment() == null) {
            return;
        }
        PermissionUtils.checkPermissions(mCallbacks.getFragment(), permissions, requestCode);
    }

    public void onRequestPermissionsGranted(int requestCode) {
        if (mMessageHeaderView != null) {
            mMessageHeaderView.onRequestPermissionsGranted(requestCode);
        }
        if (mWebViewListener != null) {
            mWebViewListener.onRequestPermissionsGranted(requestCode);
        }
    }

    private void setWebChromeClient() {
        MessageWebView.JsResultWebChromeClient webChromeClient = new MessageWebView.JsResultWebChromeClient();
        mWebView.setWebChromeClient(webChromeClient);
    }

    /**
     * JavaScript is required for the bridge and for the page functions called through loadUrl;
     * cached content is used before the network.
     */
    private void initWebSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * The same listener handles long clicks and touches and asks for permissions through this
     * controller.
     */
    private void setWebViewListener() {
        mWebViewListener = new MessageWebViewListener(mRootView.getContext(), this::requestPermissions);
        mWebView.setOnLongClickListener(mWebViewListener);
        mWebView.setOnTouchListener(mWebViewListener);
    }

    /**
     * Acts only in the outbox; the edit item is assumed to exist in both toolbars.
     */
    private void setEditViewEnabled(boolean enable) {
        if (!isOutbox()) {
            return;
        }

        if (mBottomToolBarForPad != null) {
            mBottomToolBarForPad.findViewById(R.id.toolbar_edit_menu).setEnabled(enable);
        }

        if (mTopTooBarForPad != null) {
            mTopTooBarForPad.findViewById(R.id.toolbar_edit_menu).setEnabled(enable);
        }
    }

    @Override
    public long getAccountKeyOfConversation() {
        return getAccountId();
    }

    /**
     * Sets the scrollbar's start and end margins: notch depth on the sides that rotation values 1
     * and 3 select, with layout direction and navigation bar taken into account; otherwise the
     * safe insets of curved sides.
     */
    private void setScrollViewNotchScreenViewMargin(Activity activity,
            int rotation, boolean isFullScreen) {
        View view = mHwScrollbarView;
        if (view == null) {
            LogUtils.error(LOG_TAG, "mHwScrollbarView is null");
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        boolean isRtlDevice = CommonHelper.isDeviceUsingRtlLanguage(activity);
        View decorView = activity.getWindow().getDecorView();
        boolean needFitCutout = NotchAdapterUtils.isNeedFitCutout(decorView, activity);
        Rect rect = CurvedSideAdaptUtils.getSafeInsets(mHwScrollbarView);
        boolean isNavBarExisted = Utils.isNavigationBarExist(getActivity());
        if (needFitCutout && rotation == 1) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(
                    (!isRtlDevice && isFullScreen) ? mNotchHeight : 0);
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(
                    isRtlDevice ? mNotchHeight : 0);
        } else if (needFitCutout && rotation == 3) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(0);
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(
                    (!isRtlDevice && !isNavBarExisted) ? mNotchHeight : 0);
        } else {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginEnd(rect != null ? rect.right : 0);
            ((ViewGroup.MarginLayoutParams) layoutParams).setMarginStart(rect != null ? rect.left : 0);
        }
    }

    /**
     * Padding always starts from the view's backed-up side padding, so repeated passes do not add
     * notch space twice. Rotation value 0 adds safe insets, notch rotations use the cutout helper
     * or notch depth, and all else restores the backup.
     */
    private void setViewNotchPadding(View view, WindowInsets insets, Activity activity,
            int rotation, boolean isFullScreen) {
        boolean isRtlDevice = CommonHelper.isDeviceUsingRtlLanguage(activity);
        Rect rect = CurvedSideAdaptUtils.getSafeInsets(view);
        View decorView = activity.getWindow().getDecorView();
        boolean needFitCutout = NotchAdapterUtils.isNeedFitCutout(decorView, activity);
        if (mHwCutoutUtil != null) {
            mHwCutoutUtil.checkCutoutStatus(insets, view, activity);
        }

        int prevLeftSide = 0;
        int prevRightSide = 0;
        if (view instanceof NotchAdapterUtils.NotchScreenParamsBackUp) {
            prevLeftSide = ((NotchAdapterUtils.NotchScreenParamsBackUp) view).
                    getLeftPaddingBackup();
            prevRightSide = ((NotchAdapterUtils.NotchScreenParamsBackUp) view).
                    getRightPaddingBackup();
        }

        if (rotation == 0) {
            if (rect != null) {
                view.setPadding(prevLeftSide + rect.left, view.getPaddingTop(),
                        prevRightSide + rect.right, view.getPaddingBottom());
            } else {
                view.setPadding(prevLeftSide, view.getPaddingTop(),
                    prevRightSide, view.getPaddingBottom());
            }
        } else if (shouldAdaptNotchScreen(rotation, isRtlDevice) && needFitCutout) {
            if (isFullScreen && mHwCutoutUtil != null) {
                mHwCutoutUtil.doCutoutPadding(view, prevLeftSide, prevRightSide);
            } else {
                setViewNotchPadding(view, rotation, isFullScreen, prevLeftSide, prevRightSide);
            }
        } else {
            view.setPadding(prevLeftSide, view.getPaddingTop(),
                prevRightSide, view.getPaddingBottom());
        }
    }

    /**
     * Picks the side that gets the notch depth: in full screen, left for rotation 1 and right
     * otherwise; outside full screen, left only for right-to-left layouts and right only for
     * left-to-right without a navigation bar.
     */
    private void setViewNotchPadding(View view, int rotation, boolean isFullScreen,
            int prevLeftSide, int prevRightSide) {
        boolean isRtlDevice = CommonHelper.isDeviceUsingRtlLanguage(this.getActivity());
        boolean isNavBarExisted = Utils.isNavigationBarExist(this.getActivity());
        if (isFullScreen) {
            if (rotation == 1) {
                view.setPadding(prevLeftSide + mNotchHeight, view.getPaddingTop(),
                        prevRightSide, view.getPaddingBottom());
            } else {
                view.setPadding(prevLeftSide, view.getPaddingTop(),
                        prevRightSide + mNotchHeight, view.getPaddingBottom());
            }
        } else {
            if (rotation == 1) {
                view.setPadding(prevLeftSide + (isRtlDevice ? mNotchHeight : 0),
                        view.getPaddingTop(), prevRightSide,
                        view.getPaddingBottom());
            } else {
                view.setPadding(prevLeftSide, view.getPaddingTop(),
                        prevRightSide + (!isRtlDevice && !isNavBarExisted ? mNotchHeight : 0),
                        view.getPaddingBottom());
            }
        }
    }

    /**
     * Restarts the VIP lookup for the current sender whenever the observed VIP data changes, but
     * only inside the secure fragment.
     */
    private class VipMemberObserver extends ContentObserver {

        public VipMemberObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!(mCallbacks.getFragment() instanceof SecureConversationViewFragment)) {
                LogUtils.warn("VipMemberObserver", "onChange->fragment is wrong");
                return;
            }
            startFindVipMemberTask(mMessageHeaderView.getSenderEmailAddress());
            super.onChange(selfChange, uri);
        }
    }

    public void onStart() {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }
}
