/*
 * Shows a message read from an .eml file through EmlProvider, using a
 * SecureConversationViewController and answering its callbacks. Lifecycle calls go on to the
 * controller. startMessageLoader starts a cursor loader on the provider's message URI for the
 * intent's data, and onLoadFinished turns the row into a ConversationMessage for the controller to
 * render. Most other callbacks return fixed answers: view-only mode, no conversation, no contact
 * info and no transforms.
 */
package com.android.mail.browse;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.mail.ContactInfoSource;
import com.android.mail.providers.Account;
import com.android.mail.providers.Address;
import com.android.mail.providers.Conversation;
import com.android.mail.ui.AbstractConversationWebViewClient;
import com.android.mail.ui.SecureConversationViewController;
import com.android.mail.ui.SecureConversationViewControllerCallbacks;

import java.util.HashMap;
import java.util.Map;

/**
 * The conversation view of EmlViewerActivity: the message of an .eml file (EmlProvider), shown
 * by the conversation view controller with its header, body and attachments.
 */
public class EmlMessageViewFragment extends Fragment implements SecureConversationViewControllerCallbacks,
        LoaderManager.LoaderCallbacks<Cursor> {
    private final Handler mHandler = new Handler();
    private final Map<String, Address> mAddressCache = new HashMap<>();
    private SecureConversationViewController mViewController;
    private AbstractConversationWebViewClient mWebViewClient;
    private Account mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be EmlViewerActivity, since the account comes from it.
        mAccount = ((EmlViewerActivity) getActivity()).getAccount();
        mWebViewClient = new AbstractConversationWebViewClient(mAccount) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When the body has loaded, marks the page as loaded, removes the loading
                // indicator, shows the WebView and resets its height, in that order.
                mViewController.updatePageLoadStatus(true);
                mViewController.dismissLoadingStatus();
                mViewController.changeWebViewVisState(true);
                mViewController.resetWebviewHeight();
            }
        };
        // Built after the WebView client, whose callback reads mViewController only once a page
        // finishes.
        mViewController = new SecureConversationViewController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mViewController.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewController.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewController.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewController.onDestroyView();
    }

    public ConversationMessage getMessage() {
        return mViewController.getMessage();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The intent data is the .eml file's URI, and getMessageUri turns it into the provider's
        // message row.
        return new CursorLoader(getActivity(), EmlProvider.getMessageUri(getActivity().getIntent().getData()),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no message row the viewer closes.
        if (data == null || !data.moveToFirst()) {
            getActivity().finish();
            return;
        }
        ConversationMessage message = new ConversationMessage(data);
        // The provider's row holds no account, so the message takes this viewer's account URI.
        message.accountUri = getAccountUri();
        // The title bar names the sender: the controller leaves its contact view out in this viewer.
        Address sender = Address.getEmailAddress(message.getFrom());
        if (sender != null) {
            getActivity().setTitle(sender.toString());
        }
        mViewController.renderMessage(message);
        // Rebuilds the options menu now that a message is loaded.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void startMessageLoader() {
        // initLoader reuses an existing loader with id 0 rather than starting a second one.
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public Uri getAccountUri() {
        return mAccount == null ? null : mAccount.uri;
    }

    @Override
    public Conversation getConversation() {
        // No conversation backs a message read from a file.
        return null;
    }

    @Override
    public ConversationAccountController getConversationAccountController() {
        // A method reference returning this fragment's account implements the interface.
        return this::getAccount;
    }

    @Override
    public Map<String, Address> getAddressCache() {
        return mAddressCache;
    }

    @Override
    public String getBaseUri() {
        // The same base URI serves every file shown here.
        return "x-thread://eml/0";
    }

    @Override
    public AbstractConversationWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    public ContactInfoSource getContactInfoSource() {
        return null;
    }

    @Override
    public void setContactInfoSource(ContactInfoSource source) {
    }

    @Override
    public void setContactStarListener(View starView) {
    }

    @Override
    public void setContactTalkListener(View talkView) {
    }

    @Override
    public void setupMessageHeaderVeiledMatcher(MessageHeaderView messageHeader) {
    }

    @Override
    public boolean isViewOnlyMode() {
        return true;
    }

    @Override
    public boolean isViewVisibleToUser() {
        return true;
    }

    @Override
    public boolean shouldApplyTransforms() {
        return false;
    }

    @Override
    public boolean quitConversationWhenRemoveVip() {
        return false;
    }

    @Override
    public void updateVipView(boolean isVip) {
    }
}
