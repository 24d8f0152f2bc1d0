/*
 * Shows one message of a conversation in a scrollable view and hands layout and rendering to a
 * SecureConversationViewController that onCreate builds and that the fragment keeps while its view
 * is recreated. Message data comes from loader 0, reaches renderMessage through
 * onMessageCursorLoadFinished, and only the cursor's first row is handed to the controller. The
 * web view client then drives the loading indicator, read and seen marking, and the contact
 * lookup. That lookup runs through loader 1, which is fed from the shared synchronized address
 * cache. Menu, star, talk and dialog clicks all pass through this fragment to ComposeActivity or
 * to the email module controller, and that controller is reachable only while the host activity is
 * an AllInOneActivity.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ContactInfoSource;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.browse.MessageCursor;
import com.android.mail.browse.MessageHeaderView;
import com.android.mail.browse.MessageScrollView;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.content.ObjectCursor;
import com.android.mail.photomanager.PhotoManager;
import com.android.mail.providers.Account;
import com.android.mail.providers.Address;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.Message;
import com.android.mail.utils.NotificationActionUtils;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.ChatUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.hwcollectdrawable.HwCollectDrawable;
import com.huawei.mail.conversation.hilink.HiCallChooserDialog;
import com.huawei.mail.conversation.hilink.HiCallMemberInfos;
import com.huawei.mail.conversation.hilink.HiCallMemberRequest;
import com.huawei.mail.conversation.hilink.HiCallUtils;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ActionBarHelper;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.DoubleClickUtil;
import com.huawei.work.activity.AllInOneActivity;
import com.huawei.work.email.EmailConversationListFragment;
import com.huawei.work.email.EmailModuleController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The conversation contents portion of the conversation activity. Shows a
 * scrollview of all the message view parts of the selected conversation.
 */
public class SecureConversationViewFragment extends AbstractConversationViewFragment implements
        SecureConversationViewControllerCallbacks, DialogInterface.OnClickListener,
        PhotoManager.ContactCallback, ActionableToastBar.ActionClickedListener, HiCallMemberRequest.Callback {

    private static final String LOG_TAG = "SecureConversation";

    /**
     * Static, so one value is shared by every instance of this fragment. It turns true once a
     * cannot-download dialog is shown, and while it stays true each instance's receiver drops
     * further failure broadcasts. No code here clears it; it changes only through the public
     * setter.
     */
    private static boolean mAttachmentFaildDialogShow = false;

    /**
     * Built in onCreateView, registered with LocalBroadcastManager for the attachment download
     * failed action, then unregistered and set to null in onDestroyView. A new receiver is built
     * each time the view is created, so the register and unregister calls must stay paired.
     */
    BroadcastReceiver mStateFailedReceiver;

    /**
     * Built in onCreate, or in onCreateView if it is still null there. Most lifecycle and click
     * handlers use it without a null check, so those calls rely on one of those two methods having
     * run first.
     */
    private SecureConversationViewController mViewController;

    /**
     * Star animation drawable, created on the first star tap and reused after that. While it is
     * animating, StarOnClickListener ignores new taps, and stopStarAnimIfNeed can end the
     * animation early.
     */
    private HwCollectDrawable mHwCollectDrawable;

    /**
     * Turns true only when onPageFinished runs while the fragment is added. Nothing in this class
     * resets it, so isLoadFinished stays true for the rest of the fragment's life.
     */
    private boolean mIsLoadedFinished = false;
    /**
     * Synchronized map that getAddressCache hands out as the live object, not a copy, so the
     * controller can fill it. startLoadContactInfo reads its values to build the set of senders
     * for the contact loader.
     */
    private final Map<String, Address> mAddressCache = Collections.synchronizedMap(new HashMap<String, Address>());
    /**
     * Popup for the overflow button in the tablet layout. A new one is built on each
     * showOverFlowMenuForPad call, and it is kept here so that onSaveInstanceState,
     * onConfigurationChanged and the item click listener can dismiss it.
     */
    private PopupMenu mOverFlowMenuForPad;

    /**
     * Created through HwCustUtils.createObj with no constructor arguments. Every use below checks
     * it for null first.
     */
    private HwCustSecureConversationViewFragment mHwCustSecureConversationViewFragment =
            (HwCustSecureConversationViewFragment) HwCustUtils.createObj(
                    HwCustSecureConversationViewFragment.class, new Object[] {});

    /**
     * Shared instance from getInstance. onCreate and onCreateView hand it the view controller, and
     * it then takes part in loading status, smime click handling, message updates and activity
     * results.
     */
    private HwSecureConversationViewFragmentEx mHwSecureConvFragmentEx = HwSecureConversationViewFragmentEx.getInstance();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment. It is used for the 4000 ms loading fallback and the 600 ms delayed star change.
     */
    protected final Handler mHandler = new Handler();

    /**
     * Holds the contact request while one is running, so startLoadHiCallMember returns early
     * instead of starting a second one. setHiCallPhoneNumber clears it on each of its exits, which
     * allows the next talk tap to start a new request.
     */
    private HiCallMemberRequest mHiCallMemberRequest = null;

    public static boolean getCanAttachmentFaildDialogShow() {
        return mAttachmentFaildDialogShow;
    }

    /**
     * The base class gets this observer through getContactInfoDatasetObserver. On each change it
     * asks the controller to refresh the shown contact name, and it dereferences mViewController
     * without a null check.
     */
    private DataSetObserver contactInfoObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mViewController.updateContactName();
        }
    };

    @Override
    protected DataSetObserver getContactInfoDatasetObserver() {
        return contactInfoObserver;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without READ_CONTACTS the contact loader is never started from here, although
        // super.onResume has already run. onPageFinished calls startLoadContactInfo again and does
        // not check the permission.
        if (!PermissionUtils.permissionGranted("android.permission.READ_CONTACTS", getActivity())) {
            LogUtils.warn(LOG_TAG, " onResume error:do not have read Contacts permission.");
            return;
        }

        startLoadContactInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.info(LOG_TAG, "onDestroy: " + this);
        // A fresh CommonHelper is asked for its dialog, and that dialog is dismissed only if it
        // exists and is showing, so that it does not outlive the fragment.
        CommonHelper mCommonHelper = new CommonHelper();
        AlertDialog dialog = mCommonHelper.getAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Runs after super.onDestroy so that the shared extension helper can release any state it
        // holds for this context.
        mHwSecureConvFragmentEx.onDestroy(getContext());
    }

    /**
     * Collects the address string of each cached Address into a set, passes the set to the contact
     * loader callbacks, and restarts loader 1 so the current senders are always queried again
     * instead of reusing an older result. For example, two cache keys that map to the same address
     * give a set of one entry. When the cache is empty the method logs and returns, so no loader
     * starts.
     */
    private void startLoadContactInfo() {
        if (mAddressCache.isEmpty()) {
            LogUtils.warn(LOG_TAG, "address map is empty");
            return;
        }
        Set<String> senders = Sets.newHashSet();
        // The map values are copied into an immutable list, and the loop iterates that copy rather
        // than the map's live view.
        ImmutableList<Address> addresses = ImmutableList
                .copyOf(mAddressCache.values());
        Iterator<Address> it = addresses.iterator();
        while (it.hasNext()) {
            senders.add(it.next().getAddress());
        }
        ContactLoaderCallbacks callbacks = getContactInfoSource();
        if (null != callbacks) {
            callbacks.setSenders(senders);
        }
        try {
            // Loader id 1 is kept apart from the message loader's id 0. Any RuntimeException from
            // the loader manager is logged, and the fragment goes on without contact info.
            getLoaderManager().restartLoader(1, Bundle.EMPTY, callbacks);
        } catch (RuntimeException ex) {
            LogUtils.error(LOG_TAG, "startLoadContactInfo->getLoaderManager().restartLoader, ex:", ex);
        }
    }

    public static void setAttachmentFaildDialogShow(boolean isShow) {
        mAttachmentFaildDialogShow = isShow;
    }

    /**
     * The caller's bundle is copied before the conversation is added under the key "conversation",
     * so the bundle passed in is not changed.
     */
    public static SecureConversationViewFragment newInstance(Bundle args,
            Conversation conversation) {
        SecureConversationViewFragment f = new SecureConversationViewFragment();
        args = new Bundle(args);
        args.putParcelable("conversation", conversation);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Passes start and pause on to the controller after the base class has handled them. Both
        // calls rely on onCreate having built mViewController.
        mViewController.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewController.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the custom helper to cancel any alert dialog it opened through the web view client
        // once the fragment stops.
        if (mHwCustSecureConversationViewFragment != null) {
            mHwCustSecureConversationViewFragment.cancelAlertDialog(mWebViewClient);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        Activity activity = getActivity();
        // Reads the host activity's intent before super.onCreate, so the notification that opened
        // this screen is cleared as soon as the fragment is created.
        clearConversationNotification(activity, activity.getIntent());

        super.onCreate(savedState);
        LogUtils.info(LOG_TAG, "onCreate: " + this);
        // Built after super.onCreate, using mAccount as it stands at that point. The custom helper
        // then receives the subject from this fragment's arguments.
        mWebViewClient = new SecureConversationWebViewClient(mAccount);
        if (mHwCustSecureConversationViewFragment != null) {
            mHwCustSecureConversationViewFragment.setSubject(mWebViewClient, getArguments());
        }
        // The fragment passes itself as the controller's callbacks, and the same controller is
        // shared with the extension helper.
        mViewController = new SecureConversationViewController(
                SecureConversationViewFragment.this);
        mHwSecureConvFragmentEx.setController(mViewController);
    }

    /**
     * Acts only when the intent carries the boolean extra "notification" set to true. It then
     * marks the conversation from the extra "conversationUri" as seen and resends notifications
     * for that account and folder. If the account cannot be built, a null account URI is passed
     * on, and if the conversation extra is missing nothing happens.
     */
    private void clearConversationNotification(Context context, Intent intent) {
        if (intent.getBooleanExtra("notification", false)) {
            Account account = Account.newinstance(intent.getStringExtra("account"));
            Uri fromFolderUri = intent.getParcelableExtra("folderUri");
            Conversation conversation = intent.getParcelableExtra("conversationUri");
            if (conversation != null) {
                NotificationUtils.markSeen(context, conversation.uri);
                // If the view intent had an error notification, clear it
                // when the user views the conversation.
                NotificationActionUtils.resendNotifications(context, account == null ? null
                        : account.uri, fromFolderUri, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        LogUtils.info(LOG_TAG, "onCreateView");
        // Shows a cannot-download dialog for each attachment failure broadcast, using a message
        // that depends on the broadcast's "faildCode" extra.
        mStateFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the broadcast while a failure dialog is already showing, so a burst of
                // failures leads to one dialog and not a stack of them.
                if (getCanAttachmentFaildDialogShow() || null == intent) {
                    LogUtils.warn(LOG_TAG, "Attachmemnt->StateFailedReceiver->onReceive->intent = null is " + (intent == null));
                    LogUtils.warn(LOG_TAG, "Attachmemnt->StateFailedReceiver->onReceive->faild dialog is showing " + getCanAttachmentFaildDialogShow());
                    return;
                }
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    LogUtils.warn(LOG_TAG, "Attachmemnt->StateFailedReceiver->onReceive->intent.getExtras() is null");
                    return;
                }
                int faildCode = bundle.getInt("faildCode");
                String action = intent.getAction();
                LogUtils.info(LOG_TAG, "mStateFailedReceiver->onReceive->action : "
                        + action + ", faildCode = " + faildCode);
                int failedMsgId = getFailMessage(context, faildCode);
                Activity activity = getActivity();
                if (activity == null) {
                    LogUtils.warn(LOG_TAG, "Attachmemnt->StateFailedReceiver->onReceive->no activity for dialog!!!");
                    return;
                }
                showCannotDownloadDialog(activity, failedMsgId);
            }

            // Picks the message for a failure code. Code 2 gives attachment_info_too_large. Code 1
            // gives attachment_not_found when the network reports as reachable and
            // account_setup_failed_dlg_server_message when it does not. Any other code, including
            // the 0 that getInt returns when the extra is missing, gives attachment_not_found.
            private int getFailMessage(Context context, int faildCode) {
                int msgId = R.string.attachment_not_found;
                switch (faildCode) {
                    case 2: // attachment information too large
                        msgId = R.string.attachment_info_too_large;
                        break;
                    case 1: // network error
                        msgId = R.string.attachment_not_found;
                        if (!HwUtils.isNetworkInfoAccessable(getContext())) {
                            msgId = R.string.account_setup_failed_dlg_server_message;
                        }
                        break;
                    default:
                        break;
                }
                return msgId;
            }
        };
        // Uses the application context, so the registration does not hold the activity. If the
        // manager is null, the method returns null instead of a view.
        LocalBroadcastManager mmLocalBroadcastManager = LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext());
        if (null == mmLocalBroadcastManager) {
            LogUtils.error(LOG_TAG, "Attachmemnt->StateFailedReceiver->onReceive->Attachment Loaded Failed");
            return null;
        }
        mmLocalBroadcastManager.registerReceiver(mStateFailedReceiver, new IntentFilter(
                "com.android.email.ATTACHMENT_DOWNLOAD_FAILED_INTENT"));
        // The photo callback is registered here only for the visible fragment.
        // onUserVisibleHintChanged registers and unregisters it as visibility changes, and
        // onDestroyView unregisters it only when the fragment is visible.
        if (isUserVisible()) {
            PhotoManager.registContactCallback(this);
        }
        // Fallback for a view created while mViewController is still null: it builds the
        // controller and shares it with the extension helper the same way onCreate does.
        if (null == mViewController) {
            LogUtils.warn(LOG_TAG, "onCreateView -> mViewController is null");
            mViewController = new SecureConversationViewController(
                SecureConversationViewFragment.this);
            mHwSecureConvFragmentEx.setController(mViewController);
        }
        return mViewController.onCreateView(inflater, container, savedState);
    }

    /**
     * Sends the new star state to the list controller so the list row matches. Nothing is sent
     * when no list controller is present.
     */
    private void setCurrentMsgStar(boolean starred) {
        ConversationUpdater updater = getListController();
        if (updater == null) {
            return;
        }
        updater.setCurrentMsgStar(starred);
    }

    /**
     * Returns the listener that the contact view controller fires to play the star animation on
     * the tapped view; it does nothing unless that view is an ImageView. The first call builds a
     * new drawable. Later calls take over the drawable already on the view if it is a
     * HwCollectDrawable. When the animation ends, the listener is cleared and a TalkBack message
     * is sent. Here starred is the old state, so true announces star_deleted and false announces
     * star_marked.
     */
    private StartAnimListener getStartAnimListener(final View view, final boolean starred) {
        return () -> {
            if (!(view instanceof ImageView)) {
                return;
            }
            final ImageView starView = (ImageView) view;
            if (null == mHwCollectDrawable) {
                mHwCollectDrawable = new HwCollectDrawable(getActivity(), starred,
                        R.drawable.star_filled_for_conversation,
                        R.drawable.star_cancel_for_conversation);
            } else {
                Drawable old = starView.getDrawable();
                if (old instanceof HwCollectDrawable) {
                    mHwCollectDrawable = (HwCollectDrawable) old;
                }
            }
            starView.setImageDrawable(mHwCollectDrawable);
            mHwCollectDrawable.startCollectAnim(starred, () -> {
                mViewController
                        .getContactViewControllerForPad().setOnStartAnimListener(null);
                // The TalkBack message is sent only while the fragment is still added, because
                // getContext and getResources need an attached fragment.
                Fragment fragment = getFragment();
                if (fragment != null && fragment.isAdded()) {
                    AccessibilityUtils.sendTalkBackEvent(getContext().getApplicationContext(),
                            starred ? getResources().getString(
                                    R.string.star_deleted) : getResources().getString(
                                    R.string.star_marked));
                }
            });
        };
    }

    /**
     * Ends a running star animation at the given state. StarOnClickListener relies on the
     * animation having stopped before a new tap is accepted.
     */
    public void stopStarAnimIfNeed(boolean starred) {
        if (null != mHwCollectDrawable && mHwCollectDrawable.isAnimating()) {
            mHwCollectDrawable.stopAnimation(starred);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The controller must finish its own activity-created setup before focus, web view zoom
        // from the account settings and the action listener are applied to it.
        mViewController.onActivityCreated(savedState);
        mViewController.setFocusForAccessibility();
        mViewController.changeWebViewZoom(getContext(),mAccount);
        setActionClickedListener();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // On tablet layouts the overflow popup is dismissed when state is saved, so it is not left
        // attached across a recreation.
        if (null != mOverFlowMenuForPad && Utils.useTabletUI(getResources())) {
            mOverFlowMenuForPad.dismiss();
        }
    }

    @Override
    public AbstractConversationWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    /**
     * Links the web view's page events to the controller: loading status, read and seen marking,
     * contact lookup and saving the zoom scale.
     */
    private class SecureConversationWebViewClient extends AbstractConversationWebViewClient {
        public SecureConversationWebViewClient(Account account) {
            super(account);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // At the start of a page, zoom is turned off and the page is marked as not loaded
            // until onPageFinished reports it.
            super.onPageStarted(view, url, favicon);
            if (mViewController != null) {
                mViewController.setWebViewEnableZoom(false);
                mViewController.updatePageLoadStatus(false);
            }
            // Fallback after 4000 ms. Unless the extension helper chooses to keep the loading
            // status, the loading indicator is dismissed and the web view is shown, so the content
            // appears even if onPageFinished has not come yet. This is the same sequence
            // onPageFinished runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null == mViewController) {
                        return;
                    }
                    if (mHwSecureConvFragmentEx.showLoadingStatus(getContext(), mViewController)) {
                        return;
                    }
                    mViewController.dismissLoadingStatus();
                    mViewController.changeWebViewVisState(true);
                    mHwSecureConvFragmentEx.shouldHideWebView(mViewController.getMessage());
                }
            }, 4000);
            if (isUserVisible()) {
                //even the onPageFinished is not called, mark the conversation as read
                markConversationRead();
            }
            LogUtils.info(LOG_TAG, "onPageStarted()");
        }
        /**
         * Callback when the viewstate+conversation cursor are loaded inside
         * {@link WebView} onPageFinished. This should be idempotent, since it
         * is called on every orientation change.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            /**
             * Shouldn't get invoked usually at this stage, when the fragment is
             * already detached But it does get invoked sometimes, when there is
             * an orientation change while the fragment is in transition from
             * one activity to other. So canvs and conversation views will be
             * unavailable and should not be accessed
             */
            if (!isAdded()) {
                LogUtils.debug(LOG_TAG, "ignoring SCVF.onPageFinished, url=%s fragment=%s",
                        url, SecureConversationViewFragment.this);
                return;
            }

            // Only the visible fragment reports the conversation as seen. A fragment loading off
            // screen waits for onUserVisibleHintChanged to do it.
            if (isUserVisible()) {
                onConversationSeen();
            }
            // Marks the page as loaded and switches inline images to local copies before the
            // loading indicator is cleared.
            mViewController.updatePageLoadStatus(true);
            mViewController.updateInlineImgToLocal();
            if (!mHwSecureConvFragmentEx.showLoadingStatus(getContext(), mViewController)) {
                mViewController.dismissLoadingStatus();
                mViewController.changeWebViewVisState(true);
                mHwSecureConvFragmentEx.shouldHideWebView(mViewController.getMessage());
            }
            // Tries the contact lookup again now that the page has loaded, because onResume
            // returns early while the address cache is still empty.
            startLoadContactInfo();
            mViewController.resetWebviewHeight();
            // Set before the visible-only onPageFinished call, so isLoadFinished is true even for
            // fragments that are off screen.
            mIsLoadedFinished = true;
            if (isUserVisible()) {
                mViewController.onPageFinished();
            }
            LogUtils.info(LOG_TAG, "onPageFinished()");
        }


        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            LogUtils.info(LOG_TAG, "onScaleChanged, oldScale=" + oldScale + ", newScale=" + newScale);
            // Passes the new zoom scale to the controller, which saves it together with the width.
            mViewController.saveCurrentSclaeAndWidth(newScale);
        }

    }

    @Override
    public boolean isViewVisibleToUser() {
        return isUserVisible();
    }

    @Override
    public Map<String, Address> getAddressCache() {
        // Returns the live synchronized map, so the controller's writes are the ones that
        // startLoadContactInfo later reads.
        return mAddressCache;
    }

    @Override
    public void startMessageLoader() {
        // initLoader keeps an existing loader 0 and its data, while restartMessageLoader uses
        // restartLoader to force a fresh query. Failures are logged and the view stays empty.
        try {
            // Set up the loader for the message data
            getLoaderManager().initLoader(0,
                    null, getMessageLoaderCallbacks());
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "startMessageLoader->Exception ex: ", ex);
        }
    }

    @Override
    public String getBaseUri() {
        return mBaseUri;
    }

    @Override
    public Uri getAccountUri() {
        return mAccount.uri;
    }

    /**
     * Marks only the message currently shown as unread: its URI goes into a one-element set, which
     * the module controller receives together with the conversation info. The method returns after
     * logging when the activity, the conversation, the message or the module controller is
     * missing.
     */
    protected void markUnread() {
        final Activity activity = getActivity();
        final Message message = mViewController.getMessage();

        if (activity == null || mConversation == null || message == null) {
            final Object[] args = new Object[] {
                    mConversation != null ? mConversation.id : 0 };
            LogUtils.warn(LOG_TAG, "ignoring markUnread for conv=%s", args);
            return;
        }

        HashSet<Uri> set = new HashSet<Uri>();
        set.add(message.uri);
        EmailModuleController controller = getEmailModuleController();
        if (null == controller) {
            LogUtils.warn(LOG_TAG, "markUnread --> emailModuleController is null");
            return;
        }
        controller.markConversationMessagesUnread(mConversation, set, mViewState
                .getConversationInfo());
    }


    @Override
    public void onAccountChanged(Account oldAccount, Account newAccount) {
        // A change of account draws the current message cursor again, without reloading it.
        renderMessage(getMessageCursor());
    }

    /**
     * When the fragment becomes visible, it marks the conversation read and seen, connects the
     * contact source and star click handler to the action bar, updates the VIP mark and registers
     * for photo updates. When it is hidden, it unregisters from photo updates and closes the
     * translation view. A null list controller returns before the photo registration and the
     * prohibit-HTML toast. Any RuntimeException shows the render-failed toast, but only if the
     * fragment is visible.
     */
    @Override
    public void onUserVisibleHintChanged() {
        if (null == mActivity) {
            LogUtils.warn(LOG_TAG, "onUserVisibleHintChanged->mActivity == null");
            return;
        }
        try {
            if (isUserVisible()) {
                markConversationRead();
                onConversationSeen();
                ConversationUpdater updater = getListController();
                if (null == updater) {
                    LogUtils.warn(LOG_TAG, "onUserVisibleHintChanged->null == updater");
                    return;
                }
                updater.setContactInfoSourceToActionBar(getContactInfoSource());
                updater.setStarOnClickListener(mStarOnClickListener);
                ConversationMessage msg = mViewController.getMessage();
                if (null != msg) {
                    Conversation conversation = msg.getConversation();
                    if (null != conversation) {
                        updateVipView(CommonHelper.isVip(conversation.conversationInfo));
                    }
                }
                PhotoManager.registContactCallback(this);
            } else {
                PhotoManager.unregistContactCallback();
                dismissTranslateView();
            }
            showProhibitHtmlToastIfNeed();
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "getUri->onUserVisibleHintChanged ex: ", ex);
            showRenderMessageFailedToastIfNeeded();
        }
    }

    @Override
    protected void onMessageCursorLoadFinished(Loader<ObjectCursor<ConversationMessage>> loader,
            MessageCursor newCursor, MessageCursor oldCursor) {
        // Each finished message load is drawn through renderMessage; the old cursor is not used.
        renderMessage(newCursor);
    }

    private void showRenderMessageFailedToastIfNeeded() {
        if (isUserVisible()) {
            // The error toast is shown only to the visible fragment, so fragments loading off
            // screen fail without a message.
            HwUtils.showToastLong(mActivity, R.string.error_loading_message_body_toast);
        }
    }

    /**
     * Draws the first row of a loaded cursor. It returns without drawing if the cursor is null or
     * not yet loaded, if the activity is missing or finishing, or if the cursor has no rows. The
     * extension helper updates the message before the controller draws it and saves its security
     * state afterwards.
     */
    private void renderMessage(MessageCursor newCursor) {
        if (newCursor == null || !newCursor.isLoaded()) {
            LogUtils.debug(LOG_TAG, "CONV RENDER: existing cursor is null, rendering from scratch");
            return;
        }
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (!newCursor.moveToFirst()) {
            LogUtils.error(LOG_TAG, "unable to open message cursor");
            return;
        }
        try {
            ConversationMessage mmCm = newCursor.getMessage();
            mHwSecureConvFragmentEx.updateMessage(getActivity(), mmCm);
            mViewController.renderMessage(mmCm);
            mHwSecureConvFragmentEx.saveSecurity(mmCm);
            // For a combined account, the account that really owns the message is looked up by the
            // message's account key, and its email address becomes the provider's current UI
            // account.
            if (mAccount.isCombinedAccount()) {
                MailAppProvider instance = MailAppProvider.getInstance();
                if (instance != null) {
                    EmailContent.Message m = EmailContent.Message.restoreMessageWithId(
                            getActivity(), mmCm.id);
                    instance.setCurrentUiAccount(com.android.emailcommon.provider.Account.restoreAccountWithId(
                            getActivity(), m.mAccountKey).mEmailAddress);
                }
            }
        } catch (Exception ex) {
            LogUtils.warn(LOG_TAG, "renderMessage->Exception while renderMessage", ex);
            showRenderMessageFailedToastIfNeeded();
        }
        // Runs even if drawing failed in the block above. It connects the action bar and VIP mark
        // from whatever message the controller holds, and failures here are only logged.
        ConversationUpdater updater = getListController();

        try {
            ConversationMessage msg = mViewController.getMessage();
            Conversation conversation = msg.getConversation();
            if (isUserVisible() && updater != null && null != conversation) {
                updater.setContactInfoSourceToActionBar(getContactInfoSource());
                updater.setStarOnClickListener(mStarOnClickListener);
                updateVipView(CommonHelper.isVip(conversation.conversationInfo));
            }
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "renderMessage->Exception ex: ", ex);
        }
    }

    /**
     * To reEdit the local trust smime message
     */
    public void reLoadEncryptedMessage(Activity activity, Conversation conversation) {
        // Passes the re-edit of a locally trusted smime message on to the extension helper.
        mHwSecureConvFragmentEx.reLoadEncryptedMessage(activity, conversation);
    }

    @Override
    public void onDestroyView() {
        LogUtils.info(LOG_TAG, "onDestroyView");
        super.onDestroyView();
        // Unregisters the same receiver that onCreateView registered, then sets the field to null
        // so the old receiver is not kept.
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).unregisterReceiver(mStateFailedReceiver);
        mStateFailedReceiver = null;
        if (isUserVisible()) {
            PhotoManager.unregistContactCallback();
        }
        // Tears down the controller's view and then cancels any task the extension helper is still
        // running.
        mViewController.onDestroyView();
        mHwSecureConvFragmentEx.cancelTask();
    }

    /**
     * Forwards the message at once unless it has dummy attachments and at least one attachment. In
     * that case a confirmation dialog is shown, and its positive button forwards through onClick.
     * For example, hasDummyAttachment true with a count of 0 forwards directly. A failure while
     * reading the footer is logged, and hasAttachments stays false.
     */
    private void doForward(Context context, boolean hasDummyAttachment) {
        boolean hasAttachments = false;
        try {
            if (mViewController.getFooterView().getAttachmentCount(true) > 0) {
                hasAttachments = true;
            }
            // The background-load toast is only a notice; the forward goes ahead even when some
            // attachments have not finished loading.
            if (!mViewController.getFooterView().isAllAttLoaded()) {
                HwUtils.showToastSpecial(context,
                        context.getResources().getString(
                                R.string.message_view_attachment_background_load_toast), true);
            }
        } catch (Exception ex) {
            LogUtils.warn(LOG_TAG, "doForward->Exception ex: ", ex);
        }

        if (!hasDummyAttachment || !hasAttachments) {
            ComposeActivity.forward(context, getAccount(), mViewController.getMessage());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.email_notification));
        builder.setMessage(context.getString(R.string.dummy_attachment_dialog_message));
        builder.setPositiveButton(R.string.continue_forward_button, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.show();
    }

    /**
     * Has only a negative button, which onClick handles by dismissing the dialog.
     */
    private void showDenyDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.email_notification);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.single_button_ok, this);
        builder.show();
    }

    /**
     * Blocks a reply with attachments by showing a deny dialog when dummy attachments are present,
     * or otherwise when an attachment is denied by policy. Otherwise it opens the reply or
     * reply-all screen with the current message's attachments. The background-load toast does not
     * stop the reply.
     */
    private void doReplyWithAttachments(boolean replyAll) {
        Context mContext = getActivity();
        // check attachment is downloaded completely
        if (!mViewController.getFooterView().isAllAttLoaded()) {
            HwUtils.showToastSpecial(mContext,mContext.getString(R.string.message_view_attachment_background_load_toast), true);
        }
        if (mViewController.hasDummyAttachment()) {
            showDenyDialog(mContext,
                    mContext.getString(R.string.dummy_attachment_dialog_message_reply));
        } else if (mViewController.hasAttachmentDenyByPolicy()) {
            showDenyDialog(mContext,
                    mContext.getString(R.string.deny_by_policy_attachment_dialog_message_reply));
        } else {
            ConversationMessage currentMsg = mViewController.getMessage();
            if (replyAll) {
                ComposeActivity.replyAllWithAtt(mContext, mAccount, currentMsg);
            } else {
                ComposeActivity.replyWithAtt(mContext, mAccount, currentMsg);
            }
        }
    }

    /**
     * Starts an event using the subject of the shown message, and does nothing when no message is
     * loaded.
     */
    private void doCreateEvent() {
        Message msg = mViewController.getMessage();
        if (null != msg) {
            Utils.launchEvent(getActivity(), msg.subject);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles menu clicks only when this fragment is visible and the controller confirms it can
     * handle them. The extension helper can then take over the click. Reply, reply all and forward
     * are also ignored on a double click. Each handled id sets a report number that is sent once
     * at the end; for example, reply_with_attachment reports 12. The read and move_to items return
     * early and skip that report, and move_to sends its own.
     */
    public void onMenuItemSelected(int id) {
        if (!isUserVisible()) {
            LogUtils.error(LOG_TAG,
                    "ACVF ignoring onMenuItemSelected b/c userVisibleHint is false. f=%s", this);
            return;
        }
        boolean canHandle = mViewController.canHandledSelected(this);
        LogUtils.info(LOG_TAG, "onMenuItemSelected canHandledSelected " + canHandle);
        if (!canHandle) {
            LogUtils.error(LOG_TAG, "onMenuItemSelected->fragment is " + this
                    + ", canHandled ? " + canHandle);
            // When the controller refuses, the mismatch is sent to the monitor before returning,
            // so the reply or forward is not built from the wrong message.
            MonitorReporter.migrateMonitorFromAutoUpload(5,
                    "When user reply/forward/etc one message, the orginal message is wrong.");
            return;
        }
        if (mHwSecureConvFragmentEx.smimeHandleClick(getActivity())) {
            return;
        }
        if ((id == R.id.reply || id == R.id.reply_all || id == R.id.forward)
                && DoubleClickUtil.isDoubleClick(id)) {
            LogUtils.error(LOG_TAG, "onMenuItemSelected-> double click");
            return;
        }
        int dataAnalyzeNumber = -1;

        if (id == R.id.reply) {
            dataAnalyzeNumber = 6;
            ComposeActivity.reply(getActivity(), getAccount(), mViewController.getMessage());
        } else if (id == R.id.reply_all) {
            dataAnalyzeNumber = 7;
            ComposeActivity.replyAll(getActivity(), getAccount(), mViewController.getMessage());
        } else if (id == R.id.forward) {
            dataAnalyzeNumber = 8;
            onForwardMenuSelected();
        } else if (id == R.id.reply_with_attachment) {
            dataAnalyzeNumber = 12;
            doReplyWithAttachments(false);
        } else if (id == R.id.reply_all_with_attachment) {
            dataAnalyzeNumber = 13;
            doReplyWithAttachments(true);
        } else if (id == R.id.print) {
            dataAnalyzeNumber = 14;
            printConversation();
        } else if (id == R.id.create_event) {
            dataAnalyzeNumber = 19;
            doCreateEvent();
        } else if (id == R.id.check_cert) {
            dataAnalyzeNumber = 20;
            mHwSecureConvFragmentEx.doCheckMenuEvent(mViewController);
        } else if (id == R.id.edit) {
            dataAnalyzeNumber = 21;
            onEditMenuSelected();
        } else if (id == R.id.inside_conversation_unread) {
            dataAnalyzeNumber = 10;
            markUnread();
        } else if (id == R.id.inside_conversation_read) {
            markRead();
            return;
        } else if (id == R.id.delete) {
            dataAnalyzeNumber = 9;
            onDeleteMenuSelected();
        } else if (id == R.id.move_to) {
            onMoveToMenuSelected();
            return;
        } else {
            LogUtils.warn(LOG_TAG, "unknown menu item selected");
            return;
        }
        LogUtils.info(LOG_TAG, "handleMenuItemClick %d", dataAnalyzeNumber);
        EmailBigDataReport.reportData(1013, "{MENU_TITLE:%d}", dataAnalyzeNumber);
    }

    /**
     * Deleting is left to the module controller, and nothing happens when the host is not an
     * AllInOneActivity.
     */
    private void onDeleteMenuSelected() {
        EmailModuleController controller = getEmailModuleController();
        if (null == controller) {
            return;
        }
        controller.onDeleteMenuSelected();
    }

    private void onMoveToMenuSelected() {
        EmailModuleController controller = getEmailModuleController();
        if (null == controller) {
            return;
        }
        // Moves only this fragment's conversation, wrapped in a single-element list.
        controller.moveConversationsToFolder(Conversation.listOf(mConversation), false, true);
        EmailBigDataReport.reportData(1013, "{MENU_TITLE:%d}", 11);

    }

    /**
     * Opens the draft editor for this conversation id first. The move into drafts then runs on a
     * single-thread executor, off the UI thread. shutdown lets that one queued task finish and
     * then ends the thread.
     */
    private void onEditMenuSelected() {
        final Context context = getActivity();
        ComposeActivity.editDraft(context, mAccount, mConversation.id);
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> moveMessageToDraft(context));
        executor.shutdown();
    }

    /**
     * Calls the provider method "move_outbox_message_to_draft" on the conversation's message list
     * URI, passing the conversation id as a decimal string.
     */
    private void moveMessageToDraft(Context context) {
        if (null == context || null == mConversation) {
            return;
        }
        String id = Long.toString(mConversation.id);
        context.getContentResolver().call(mConversation.messageListUri,
                "move_outbox_message_to_draft", id, null);
    }


    /**
     * Click on Forward action
     */
    private void onForwardMenuSelected() {
        // When forwarding is not allowed, a toast is shown and the toolbar forward buttons are
        // refreshed instead of opening the forward screen.
        if (mViewController.isAllowForward()) {
            doForward(getActivity(), mViewController.hasDummyAttachment());
        } else {
            HwUtils.showToastShort(getActivity(), R.string.mdm_prohibits_forward_email);
            mViewController.updateAllToolbarForwardView();
        }
    }

    /**
     * @param isVip true to show the VIP mark
     */
    @Override
    public void updateVipView(boolean isVip) {
        // Only the visible fragment changes the VIP mark: VISIBLE for a VIP, GONE otherwise. A
        // missing contact view controller shows up as a RuntimeException, which is logged.
        try {
            if (isUserVisible()) {
                mViewController.getContactViewControllerForPad().setContactVipVisibilityForPad(
                    isVip ? View.VISIBLE : View.GONE);
            } else {
                LogUtils.warn(LOG_TAG, "updateVipView->is user gone or updater is null");
            }
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "updateVipView->Exception ex: ", ex);
        }
    }

    @Override
    public void setContactInfoSource(ContactInfoSource source) {
         // Passes the contact source to the action bar only when the fragment is visible and a
         // list controller exists.
         try {
            ConversationUpdater updater = getListController();
            if (isUserVisible() && updater != null) {
                updater.setContactInfoSourceToActionBar(source);
            }
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "setContactInfoSource->Exception ex: ", ex);
        }
    }

    /**
     * Does nothing if the activity is gone, finishing or destroyed, or if the fragment is not
     * added. Otherwise it reconnects the star handler, tells the controller about the change so it
     * can save its width and lay out again, and restores the action bar and toolbar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null == mActivity || mActivity.isFinishing()
                || mActivity.isDestroyed()) {
            LogUtils.warn(LOG_TAG, "onConfigurationChanged -> mActivity is not exist.");
            return;
        }
        if (!isAdded()) {
            LogUtils.warn(LOG_TAG,
                    "onConfigurationChanged->the fragment is not added to the activity");
            return;
        }
        try {
            ConversationUpdater updater = getListController();
            if (isUserVisible() && updater != null) {
                updater.setStarOnClickListener(mStarOnClickListener);
            }
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "onConfigurationChanged->Exception ex: ", ex);
        }
        if (null != mViewController) {
            mViewController.setConfigChanged(true);
            mViewController.saveCurrentWebViewWidth();
            mViewController.onConfigurationChanged();
        }
        boolean isTabletUI = Utils.useTabletUI(getResources());
        EmailModuleController controller = getEmailModuleController();
        // On tablets the conversation is marked read only if this fragment shows the module
        // controller's current conversation, the controller is not in CAB mode and the layout is
        // not two-pane.
        if (isTabletUI) {
            if (null == controller || null == controller.getCurrentConversation()
                    || null == mConversation) {
                LogUtils.warn(LOG_TAG,
                        "onConfigurationChanged->emailModuleController or getCurrentConversation() is null!");
                return;
            }
            if (!controller.isInCabMode()) {
                if (controller.getCurrentConversation().id == mConversation.id) {
                    if (!(controller.isTwoPane())) {
                        markRead();
                    }
                }
            }
            if (null != mOverFlowMenuForPad) {
                mOverFlowMenuForPad.dismiss();
            }
        }
        if (null != controller) {
            controller.resumeActionBar();
        }
        updateToolBarVisibilityForPad();
        LogUtils.info(LOG_TAG, "onConfigurationChanged->new orientation="
                + newConfig.orientation);
        // The bottom margin is reset last, after the toolbar visibility has been updated.
        if (isTabletUI) {
            setInitBottomMargin();
        }
    }

    /**
     * Shared by the forward confirmation dialog and the deny dialog. Negative dismisses either
     * one. Positive exists only on the forward dialog and forwards the current message.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Proceed with the forward operation
                ComposeActivity.forward(getActivity(), getAccount(), mViewController.getMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Returns false unless the fragment is visible and a list controller exists; otherwise the
     * list controller decides.
     */
    @Override
    public boolean quitConversationWhenRemoveVip() {
        ConversationUpdater updater = getListController();
        if (updater == null || !isUserVisible()) {
            return false;
        }
        return updater.removeVipMemberIfBackToList();
    }

    public boolean isLoadFinished() {
        return mIsLoadedFinished;
    }

    /**
     * Toggles the star of the shown message. It returns early when there is no module controller,
     * when the extension helper handles the click, or while an animation is running. The list's
     * star animation is stopped first and the animation listener is set before the state changes.
     * On tablets, an aggregation item flips the message's star, while any other conversation is
     * written through its conversation cursor, and only when that cursor exists. Any exception is
     * logged.
     */
    private class StarOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EmailModuleController controller = getEmailModuleController();
            if (null == controller) {
                return;
            }
            if (mHwSecureConvFragmentEx.smimeHandleClick(getActivity())) {
                return;
            }
            if (null != mHwCollectDrawable && mHwCollectDrawable.isAnimating()) {
                return;
            }
            try {
                ConversationMessage cvsMsg = mViewController.getMessage();
                Conversation conversation = cvsMsg.getConversation();
                boolean starred = mViewController.getMessage().starred;
                EmailConversationListFragment emailClistFrag = controller.getEmailConversationListFragment();
                if (null != emailClistFrag) {
                    emailClistFrag.stopItemStarAnimIfNeed(starred);
                }
                mViewController.getContactViewControllerForPad()
                        .setOnStartAnimListener(getStartAnimListener(v, starred));
                boolean newStarred = !starred;
                // The report sends 1 for a newly starred message and 0 for an unstarred one.
                int starredValue = newStarred ? 1 : 0;
                if (Utils.useTabletUI(getResources())) {
                    if (controller.isAggregationItem(conversation)) {
                        mViewController.getMessage().star(newStarred);
                        setCurrentMsgStar(newStarred);
                        EmailBigDataReport.reportData(1015, "{STARRED:%d}", starredValue);
                    } else {
                        ConversationCursor mmCursor = controller.getConversationCursor(conversation);
                        if (null != mmCursor) {
                            mmCursor.updateBoolean(conversation,
                                    "starred", newStarred);
                            setCurrentMsgStar(newStarred);
                            EmailBigDataReport.reportData(1015, "{STARRED:%d}", starredValue);
                        }
                    }
                } else {
                    ActionBarHelper.setStarViewContentDescription(getContext(), v);
                    // In the starred box, the message's own star flag changes 600 ms later, while
                    // setCurrentMsgStar below updates the list state at once.
                    if (mViewController.isStarredBox()) {
                        final boolean newValue = newStarred;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mViewController.getMessage().star(newValue);
                            }
                        }, 600);
                    } else {
                        mViewController.getMessage().star(newStarred);
                    }
                    setCurrentMsgStar(newStarred);
                    EmailBigDataReport.reportData(1015, "{STARRED:%d}", starredValue);
                }
                // Lets the controller leave the conversation if removing the star requires it.
                mViewController.quitConversationWhenRemoveStarIfNeeded();
            } catch (Exception e) {
                LogUtils.warn(LOG_TAG, "StarOnClickListener->onClick()->Exception ex: ", e);
            }
        }
    }

    /**
     * A single listener instance is shared by the action bar, the contact star view and
     * configuration changes, so setting it again replaces nothing.
     */
    private final StarOnClickListener mStarOnClickListener = new StarOnClickListener();

    @Override
    public void onContactCacheUpdated() {
        try {
            ConversationUpdater updater = getListController();
            // Photo updates refresh the action bar only for the visible fragment.
            if (isUserVisible() && updater != null) {
                updater.updateContactPhoto();
            } else {
                LogUtils.warn(LOG_TAG, "onContactCacheUpdated->is user gone or updater is null");
            }
        } catch (RuntimeException ex) {
            LogUtils.error(LOG_TAG, "onContactCacheUpdated->Exception ex: ", ex);
        }
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public Conversation getConversation() {
        return mConversation;
    }

    @Override
    public boolean shouldApplyTransforms() {
        return super.shouldApplyTransforms();
    }

    /**
     * Returns the module controller only when the host is an AllInOneActivity, and null otherwise.
     * Each caller in this class checks for null.
     */
    public EmailModuleController getEmailModuleController() {
        Activity end = getActivity();
        if (end instanceof AllInOneActivity) {
            return ((AllInOneActivity) end).getEmailModule().getController();
        }
        LogUtils.warn(LOG_TAG, "getEmailModuleController-> could not get getEmailModuleController!");
        return null;
    }

    /**
     * Builds a new popup anchored at the given button and aligned to the end. The controller
     * adjusts its items, and the self-chat flag is computed only in chat mode; outside chat mode
     * it is false.
     */
    public void showOverFlowMenuForPad(View overFlowButtonForPad) {
        Activity activity = getActivity();
        mOverFlowMenuForPad = new PopupMenu(activity, overFlowButtonForPad);
        Menu menu = mOverFlowMenuForPad.getMenu();
        activity.getMenuInflater().inflate(R.menu.conversation_over_flow_menu_for_pad, menu);
        EmailModuleController controller = getEmailModuleController();
        boolean isChatMode = false;
        if (null != controller) {
            isChatMode = controller.isChatMode();
        }
        mViewController.updateMenuItem(menu, isChatMode ? ChatUtils.isSelfChat(mConversation.mailboxType) : false);
        mOverFlowMenuForPad.setOnMenuItemClickListener(mMenuItemClickListener);
        mOverFlowMenuForPad.setGravity(Gravity.END);
        mOverFlowMenuForPad.show();
    }

    /**
     * Skips the call when the activity, the conversation or the controller is missing, or when the
     * controller reports the conversation as already read. Otherwise the conversation goes to the
     * module controller as a one-element set.
     */
    protected void markRead() {
        if (getActivity() == null || mConversation == null
                || mViewController == null || mViewController.getCurConversationReadStatus()) {
            final Object[] args = new Object[] {
                    mConversation != null ? mConversation.id : 0 };
            LogUtils.warn(LOG_TAG, "ignoring markRead for conv=%s", args);
            return;
        }
        EmailModuleController controller = getEmailModuleController();
        if (null == controller) {
            LogUtils.warn(LOG_TAG, "getEmailModuleController() is null");
            return;
        }
        Collection<Conversation> set = new HashSet<Conversation>();
        set.add(mConversation);
        controller.markConversationsRead(set, true, true, false, true);
    }

    @Override
    public void setExtraUserVisibleHint(boolean isVisibleToUser) {
        super.setExtraUserVisibleHint(isVisibleToUser);
        // The extension helper learns about every visibility change, but the action listener is
        // set only when the fragment becomes visible.
        mHwSecureConvFragmentEx.setUserVisible(isVisibleToUser);
        if (!isVisibleToUser) {
            return;
        }
        setActionClickedListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The forward buttons on both toolbars are refreshed whenever the options menu is built.
        if (mViewController != null) {
            mViewController.updateBottomToolbarForwardView();
            mViewController.updateTopToolBarForwardView();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        LogUtils.debug(LOG_TAG, "onPrepareOptionsMenu");
    }

    protected void printConversation(){
        mViewController.printMessage();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (mViewController != null) {
            mViewController.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    /**
     * The flag is set only after show returns. If show throws IllegalStateException, the flag
     * stays unchanged and later failures can still show a dialog.
     */
    private static void showCannotDownloadDialog(Activity activity, int msgId) {
        try {
            DialogFragment dialog = new CannotDownloadDialog(activity, msgId);
            FragmentManager fm = activity.getFragmentManager();
            dialog.show(fm, "CannotDownloadDialog");
            setAttachmentFaildDialogShow(true);
            return;
        } catch (IllegalStateException ex) {
            LogUtils.warn(LOG_TAG, "showCannotDownloadDialog->", ex);
        }
    }

    public void updateToolBarVisibilityForPad() {
        if (null != mViewController) {
            mViewController.updateToolBarVisibility();
        }
    }

    /**
     * Passes popup clicks into onMenuItemSelected and then dismisses the popup. Returning false
     * leaves the click marked as not consumed.
     */
    private PopupMenu.OnMenuItemClickListener mMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item == null) {
                LogUtils.warn(LOG_TAG, "onMenuItemClick->item is null and return");
                return false;
            }
            onMenuItemSelected(item.getItemId());
            if (null != mOverFlowMenuForPad) {
                mOverFlowMenuForPad.dismiss();
            }
            return false;
        }
    };

    private void showProhibitHtmlToastIfNeed() {
        if (null != mViewController) {
            mViewController.showProhibitHtmlToastIfNeed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extension helper receives every activity result together with the current
        // conversation.
        mHwSecureConvFragmentEx
            .onActivityResult(requestCode, resultCode, data, getActivity(), mConversation);
    }

    /**
     * Get the SMIME local trust status
     */
    public boolean isLocalTrust() {
        return mHwSecureConvFragmentEx.isLocalTrust();
    }

    /**
     * Closes the translation view and passes -1 as the scroll view height.
     */
    private void dismissTranslateView() {
        if (mViewController != null) {
            mViewController.dismissTranslateView();
            mViewController.setScrollViewHeight(-1);
        }
    }

    /**
     * Only the visible fragment registers as the translate action listener, so translate clicks
     * reach the message on screen.
     */
    public void setActionClickedListener() {
        EmailModuleController controller = getEmailModuleController();
        if (null == controller) {
            return;
        }
        if (isUserVisible()) {
            controller.setActionClickedListener(this);
        }
    }

    @Override
    public void onActionClicked(Context context) {
        if (mViewController != null) {
            // A translate click is reported only when a controller exists to run the translation.
            mViewController.translate();
            EmailBigDataReport.reportData(1113, "");
        }
    }

    public void setInitBottomMargin() {
        EmailModuleController controller = getEmailModuleController();
        if (null == controller) {
            return;
        }
        if (isUserVisible()) {
            controller.setInitBottomMargin();
        }
    }

    public MessageScrollView getMessageScrollView() {
        if (null == mViewController) {
            return null;
        }
        return mViewController.getMessageScrollView();
    }

    public TranslateContentView getTranslateContentView() {
        if (null == mViewController) {
            return null;
        }
        return mViewController.getTranslateContentView();
    }

    public void setConversationScrollState(boolean isScroll) {
        if (null != mViewController) {
            mViewController.setScrollState(isScroll);
        }
    }

    public void updateExtendIcon() {
        if (null != mViewController) {
            mViewController.updateExtendIcon();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        LogUtils.info(LOG_TAG, "onRequestPermissionsResult " + requestCode);
        // Request code 205 comes from the talk button and resumes the contact lookup. Any other
        // granted code goes to the controller. If any permission was not granted, the request
        // dialog is shown instead.
        if (PermissionUtils.isPermissionListGranted(permissions, getActivity())) {
            if (requestCode == 205) {
                startLoadHiCallMember();
            } else {
                mViewController.onRequestPermissionsGranted(requestCode);
            }
        } else {
            PermissionUtils.showEmailRequestDialog(getActivity(),
                    permissions, grantResults);
        }

    }

    @Override
    public void setContactStarListener(View starView) {
        if (starView != null) {
            starView.setOnClickListener(mStarOnClickListener);
        }
    }

    @Override
    public boolean isViewOnlyMode() {
        return false;
    }

    public void restartMessageLoader() {
        try {
            // Unlike startMessageLoader, this discards loader 0's current data and queries again,
            // which refreshData needs after it swaps the conversation.
            getLoaderManager().restartLoader(
                    0, null, getMessageLoaderCallbacks());
        } catch (RuntimeException ex) {
            LogUtils.warn(LOG_TAG, "startMessageLoader->RuntimeException");
        }
    }

    @Override
    public void setupMessageHeaderVeiledMatcher(MessageHeaderView messageHeader) {
    }

    /**
     * Replaces the shown conversation and reloads. The base URI must be set before the loader
     * restarts. When the conversation, the account or the loader callbacks are missing, nothing
     * changes.
     */
    public void refreshData(Conversation conversation) {
        LogUtils.info(LOG_TAG, "refreshData");
        if (null == conversation || null == mAccount || null == getMessageLoaderCallbacks()) {
            LogUtils.warn(LOG_TAG, "refreshData-->data which is need by refresh is not ready");
            return;
        }
        mConversation = conversation;
        setBaseUri();
        restartMessageLoader();
    }

    @Override
    public ConversationAccountController getConversationAccountController() {
        return this;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Completes a contact request. One contact is called directly, several open a chooser dialog,
     * and none shows a toast. mHiCallMemberRequest is cleared on each path, including the early
     * return, so the next talk tap can start a new request.
     */
    @Override
    public void setHiCallPhoneNumber(HiCallMemberInfos hiCallMemberInfos) {
        if (mViewController.getContactViewControllerForPad() == null) {
            LogUtils.warn(LOG_TAG, "setHiCallPhoneNumber getContactViewControllerForPad is null");
            mHiCallMemberRequest = null;
            return;
        }
        if (hiCallMemberInfos != null
                && hiCallMemberInfos.getHiCallMemberInfos().size() > 0) {
            ArrayList<HiCallMemberInfos.Contact> listDetectedComments = hiCallMemberInfos.getHiCallMemberInfos();
            if (listDetectedComments.size() == 1) {
                HiCallUtils.makeCall(getActivity(), listDetectedComments.get(0).getPhone());
            } else {
                HiCallChooserDialog dialog = HiCallChooserDialog.newInstance(listDetectedComments);
                dialog.show(mActivity.getFragmentManager(), "HI_CALL_DIALOG");
            }
        } else {
            HwUtils.showToastShort(mActivity, R.string.easymail_find_none_callable_contacts);
            LogUtils.warn(LOG_TAG, "setHiCallPhoneNumber phoneNumber is null");
        }
        mHiCallMemberRequest = null;
    }

    @Override
    public void setContactTalkListener(View talk) {
        if (talk != null) {
            // Each talk tap checks the call and contacts permissions. If any is missing, it asks
            // for them with request code 205, and onRequestPermissionsResult then continues the
            // lookup.
            talk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] calContactsPermission = PermissionUtils.getCallContactsPermissionsList();
                    if (PermissionUtils.isPermissionListGranted(
                            calContactsPermission, mActivity)) {
                        startLoadHiCallMember();
                    } else {
                        PermissionUtils.checkPermissions(
                                SecureConversationViewFragment.this, calContactsPermission,
                                205);
                    }
                }
            });
        }
    }

    /**
     * Starts at most one contact request at a time, for the sender address of the shown message's
     * conversation. It returns early when a request is already running, the conversation is null
     * or the address is empty. Storing the request before execute marks it as pending.
     */
    private void startLoadHiCallMember() {
        if (mHiCallMemberRequest != null) {
            return;
        }

        Conversation conv = mViewController.getMessage().getConversation();
        if (conv == null) {
            LogUtils.warn(LOG_TAG, "conv is null!");
            return;
        }

        String address = conv.getSenderAddress();
        if (TextUtils.isEmpty(address)) {
            LogUtils.warn(LOG_TAG, "getSenderAddress failed!");
            return;
        }

        mHiCallMemberRequest = new HiCallMemberRequest(mActivity, address, this);
        mHiCallMemberRequest.execute();
    }
}
