/*
 * Declares what a conversation view controller needs from its host. Getters supply the fragment,
 * handler, account and its URI, conversation, address cache, base URI, web view client and contact
 * info source. Setters attach the contact star and talk listeners and a message header's veiled
 * matcher. Flags report view-only mode, visibility, transforms and quitting on VIP removal, and
 * two actions start the message loader and update the VIP view. No state or call order is fixed
 * here.
 */
package com.android.mail.ui;

import android.app.Fragment;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.android.mail.ContactInfoSource;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.MessageHeaderView;
import com.android.mail.providers.Account;
import com.android.mail.providers.Address;
import com.android.mail.providers.Conversation;

import java.util.Map;

/** What the conversation view controller asks its fragment for. */
public interface SecureConversationViewControllerCallbacks {
    Fragment getFragment();

    Handler getHandler();

    Account getAccount();

    Uri getAccountUri();

    Conversation getConversation();

    ConversationAccountController getConversationAccountController();

    Map<String, Address> getAddressCache();

    String getBaseUri();

    AbstractConversationWebViewClient getWebViewClient();

    ContactInfoSource getContactInfoSource();

    void setContactInfoSource(ContactInfoSource source);

    void setContactStarListener(View starView);

    void setContactTalkListener(View talkView);

    void setupMessageHeaderVeiledMatcher(MessageHeaderView messageHeader);

    boolean isViewOnlyMode();

    boolean isViewVisibleToUser();

    boolean shouldApplyTransforms();

    boolean quitConversationWhenRemoveVip();

    void startMessageLoader();

    void updateVipView(boolean isVip);
}
