/*
 * Renders the header of one message in a conversation: the subject with search highlighting, the
 * date, a priority icon, To and Cc address chips, a show-pictures button and an optional calendar
 * invite, and it routes reply, reply-all and forward taps to the compose screen. bind stores a
 * MessageHeaderItem and render reads its message, resolves addresses through the shared address
 * cache, picks the subtitle and sets the visibility of each part; unbind clears that state so a
 * reused view never shows stale content. render relies on views found in onFinishInflate and on
 * the activity set by setCallbacks, and addCreateEmailGroupView is called from both but returns
 * early until the activity is known. When group support is on, the To and Cc group buttons check
 * the contacts permission, count group memberships on a background thread, open a member picker
 * and finally launch a group selection activity. The mIsClicked flag keeps a second tap from
 * starting that flow while one is in progress.
 */
package com.android.mail.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.Preferences;
import com.android.mail.EmailAddress;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.group.ui.GroupMemberSelectDialog;
import com.android.mail.providers.Account;
import com.android.mail.providers.Address;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.Message;
import com.android.mail.ui.ActivityController;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.AddressView;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.conversation.ChatContactInfoParser;
import com.huawei.mail.utils.SearchHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageHeaderView extends LinearLayout
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        EmailChipsContainer.Callback, MessageFooterView.OnAttBarCollectVisibilityChangeListener {


    /**
     * True only when both system properties hold the expected values. It is read once, when the
     * class loads, and setPriorityImage shows the priority icon only when this and
     * SUPPORT_EMAIL_PRIORITY are both true.
     */
    public static final boolean IS_ATT = "07".equals(HwUtility.operateSystemPropertiesString("ro.config.hw_opta", "",
            "get"))
            && "840".equals(HwUtility.operateSystemPropertiesString("ro.config.hw_optb", "", "get"));
    private static final boolean SUPPORT_EMAIL_PRIORITY = HwUtility.isEmailPriorityEnable();

    /**
     * Null until setCallbacks runs, so handleShowImagePromptClick and onClickGroupButton check it
     * before use.
     */
    private MessageHeaderViewCallbacks mCallbacks;

    /**
     * Recomputed on every render: true when the message has a nonzero draft type, but forced back
     * to false when the conversation sits in the outbox.
     */
    private boolean mIsDraft = false;
    private boolean mIsSending;

    private Button mAddGroupToButton;
    private Button mAddGroupCcButton;
    private View mAddGroupToContainer;
    private View mAddGroupCcContainer;

    /**
     * Guards the group buttons against repeated taps. A tap sets it, and it is cleared again by
     * unbind, by a failed callback or permission check, by dismissing the limit dialog, by the
     * member dialog's destroy callback, by the state-saved abort, and just before the group
     * activity is started.
     */
    private boolean mIsClicked = false;
    private boolean mIsViewOnlyMode = false;

    /**
     * Container of the message subject.
     */
    private View mConversationSubjectView;
    /**
     * View just before showing attachments, to allow for inline attachments to go after it.
     */
    private View mConversationTabView;
    private ViewGroup mExtraContentView;
    private ImageView mImportanceView;

    private TextView mDateView;
    private EmailChipsContainer mToRow;
    private EmailChipsContainer mCcRow;
    private Button mImagePromptView;
    /**
     * Copied from the message on each render. setMessageDetailsVisibility shows the prompt only
     * when this is true, the item does not yet allow images and not all inline attachments have
     * loaded.
     */
    private boolean mShowImagePrompt;
    /**
     * For drafts and sending messages this holds the HTML snippet reduced to plain text by
     * makeSnippet; for other messages it is the raw snippet. It becomes the subtitle when the
     * header is collapsed.
     */
    private String mSnippet;
    private MessageInviteView mInviteView;
    private TextView mSubject;
    private ConversationMessage mMessage;
    private MessageHeaderItem mMessageHeaderItem;
    private Activity mActivity;
    /**
     * Built in a field initializer, which runs after the LinearLayout constructor, so getContext
     * already returns the context. render stores the sender address in it through
     * setAddressOnContextMenu.
     */
    private final EmailCopyContextMenu mEmailCopyMenu = new EmailCopyContextMenu(getContext());


    // Whether all inline att has finished loading
    private boolean mIsAllInlineAttHasLoaded;

    private final LayoutInflater mInflater;

    private ConversationAccountController mAccountController;

    private HwCustMessageHeaderView mCustMessageHeaderView;

    /**
     * Holds the subtitle string computed in render, not necessarily an address: it can be the
     * via-domain text, the snippet, the sender address or an empty string.
     */
    private String mSenderAddress;

    /**
     * Map shared through initialize. The static getAddress locks on the map itself, so any other
     * code touching the same map has to lock on it too. While it is null every lookup returns
     * null.
     */
    private Map<String, Address> mAddressCache;
    private Address mSender;
    /**
     * Raw recipient strings set by render. showHeaderChips and showChips read their lengths, so
     * render has to set them before setMessageDetailsVisibility runs.
     */
    private String[] mTo;
    private String[] mCc;

    /**
     * Filled by setAddressForEmailGroup only while group support is enabled; the group dialogs and
     * the Cc group button read them.
     */
    private String[] mFromArray;
    private String[] mToArray;
    private String[] mCcArray;

    private HwMessageHeaderViewEx mHwMsgHeaderViewEx;

    /**
     * Static caches shared by every header view. Each drawable is loaded the first time a message
     * with that priority is shown.
     */
    private static Drawable PRIORITY_LOW;
    private static Drawable PRIORITY_HIGH;

    public MessageHeaderView(Context context) {
        this(context, null);
    }

    public MessageHeaderView(Context context, AttributeSet attrs) {
        // A default style of -1 is passed through to the three-argument constructor.
        this(context, attrs, -1);
    }

    public MessageHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        mHwMsgHeaderViewEx = HwMessageHeaderViewEx.getInstance();
    }

    /**
     * Must run before a group button can work, because addCreateEmailGroupView and the group tasks
     * need mActivity. The custom header object may come back null, and every later use checks for
     * that. The group views are wired here because the onFinishInflate call returned early while
     * mActivity was still null.
     */
    public void setCallbacks(MessageHeaderViewCallbacks callbacks) {
        mCallbacks = callbacks;
        mActivity = mCallbacks.getActivity();
        mCustMessageHeaderView = (HwCustMessageHeaderView) HwCustUtils.createObj(HwCustMessageHeaderView.class,
                new Object[]{mActivity});
        addCreateEmailGroupView(this);
    }

    /**
     * @return true if both the header details and the body of this message are visible.
     */
    public boolean isExpanded() {
        // An unbound view counts as expanded, so getHeaderSubtitle chooses the expanded subtitle
        // when no item is set.
        return mMessageHeaderItem == null || mMessageHeaderItem.isExpanded();
    }

    /**
     * Prevent any previously set contents from flashing in before the next bind.
     */
    public void unbind() {
        // Also clears mIsClicked so a group flow cut off by rebinding does not leave the buttons
        // locked. Both rows are made visible again so the next showChips starts from a known
        // state.
        mMessageHeaderItem = null;
        mMessage = null;
        mIsClicked = false;
        mToRow.clear();
        mCcRow.clear();
        mToRow.setVisibility(TableRow.VISIBLE);
        mCcRow.setVisibility(TableRow.VISIBLE);
    }

    public void initialize(ConversationAccountController accountController,
            Map<String, Address> addressCache) {
        mAccountController = accountController;
        mAddressCache = addressCache;
    }

    private Account getAccount() {
        return mAccountController != null ? mAccountController.getAccount() : null;
    }

    /**
     * Assign a ConversationMessage to this view.
     * @param item {@link MessageHeaderItem} to bind
     */
    public void bind(MessageHeaderItem item, boolean measureOnly) {
        // Binding the item that is already bound does nothing, which skips a full re-render; any
        // other item, including the first, renders.
        if (mMessageHeaderItem != null && mMessageHeaderItem == item) {
            return;
        }

        mMessageHeaderItem = item;

        render(measureOnly);
    }

    public String getSubject() {
        // Reads mMessage directly, so it may only be called after render has set a message. An
        // empty subject is replaced with the localized placeholder.
        String subject = mMessage.subject;
        if (TextUtils.isEmpty(subject)) {
            subject = getResources().getString(R.string.conversation_subject_is_empty);
        }
        return subject;
    }

    private void render(boolean measureOnly) {
        if (mMessageHeaderItem == null) {
            LogUtils.error("MessageHeaderView", "render->mMessageHeaderItem is null!");
            return;
        }

        // Order matters here: the group address arrays, the recipients, the draft and sending
        // flags, mSender and mSnippet are all set before getHeaderSubtitle and
        // setMessageDetailsVisibility read them.
        mMessage = mMessageHeaderItem.getMessage();
        // Runs before setMessageDetailsVisibility so the group button visibility set inside
        // showChips sees this message's arrays.
        setAddressForEmailGroup(mMessage);
        mShowImagePrompt = mMessage.shouldShowImagePrompt();

        // Writes the item's own expanded state back to it and mirrors it in the view's activated
        // state.
        setExpanded(mMessageHeaderItem.isExpanded());

        mTo = mMessage.getToAddresses();
        mCc = mMessage.getCcAddresses();

        // set the number of hidden recipients for each other recipient
        mToRow.setOtherRecipientSize(mCc.length);
        mCcRow.setOtherRecipientSize(mTo.length);

        // Subject
        if (TextUtils.isEmpty(mMessage.subject)) {
            // An empty subject shows the placeholder without search highlighting or linkifying.
            mSubject.setText(getSubject());
        } else {
            /// highlight seach keyword after search subject.
            String originalSubject = getSubject();
            // Highlighting is applied to a spannable copy, so getSubject keeps returning the plain
            // text.
            SpannableString searchedSubject = new SpannableString(originalSubject);
            SearchHelper.highlightSubject(searchedSubject, originalSubject, getContext());
            mSubject.setText(searchedSubject);

            if (null != mCustMessageHeaderView) {
                mCustMessageHeaderView.linkifySubject(mSubject);
            }
        }

        mIsDraft = (mMessage.draftType != 0);
        // A message waiting in the outbox is not treated as a draft, so only the sending flag
        // decides whether its snippet is stripped.
        if(isOutbox()) {
            mIsDraft = false;
        }
        mIsSending = mMessage.isSending;

        // From
        // "from" may be empty in draft/sending messages.
        String from = mMessage.getFrom();
        // Drafts and sending messages may have no sender, so the account's own address is used.
        // Without an account the empty string is looked up, and a null result is only logged.
        if (TextUtils.isEmpty(from)) {
            if (getAccount() != null) {
                from = HwUtils.convertAddress(getAccount().getEmailAddress());
            } else {
                from = "";
            }

        }
        mSender = getAddress(from);
        if (mSender == null) {
            LogUtils.warn("MessageHeaderView", "render->mSender is null. from = " + from);
        }

        // Warms the address cache for the first recipient before the chips are built.
        getFirstReceicerAddress();
        generateQryContactInfoAddressesIfNeeded(from);
        Conversation conversation = mMessage.getConversation();
        if (conversation != null) {
            final List<Folder> folders = conversation.getRawFolders();
            for (int i = 0, size = folders.size(); i < size; i++) {
                final Folder folder = folders.get(i);
                if (folder.isTrash()) {

                    break;
                }
            }
        }

        // Always VISIBLE here, which rebuilds the chips and decides whether the image prompt and
        // the invite are shown.
        setMessageDetailsVisibility(View.VISIBLE);

        // Snippets of drafts and sending messages may still hold markup, so they are reduced to
        // plain text first.
        if (mIsDraft || mIsSending) {
            mSnippet = makeSnippet(mMessage.snippet);
        } else {
            mSnippet = mMessage.snippet;
        }

        // Must come after mIsSending, mSender and mSnippet are set, because getHeaderSubtitle
        // reads all three.
        mSenderAddress = getHeaderSubtitle().toString();
        mDateView.setText(mMessageHeaderItem.getTimestampLong());

        setPriorityImage();

        setAddressOnContextMenu();

        // VIP options are turned off in the chips of messages in the outbox or the sent folder.
        if (isOutbox() || isSentbox()) {
            mToRow.setNeedVipOptions(false);
            mCcRow.setNeedVipOptions(false);
        }

        // A measure-only pass fills every view so it can be measured, then unbinds at once so the
        // recycled view does not keep this message.
        if (measureOnly) {
            unbind();
        }
    }

    /**
     * Only in chat mode: it parses the chat participants of the message between sender and account
     * address and resolves each one into the address cache. The Address objects returned are not
     * kept; only the cache entries matter.
     */
    private void generateQryContactInfoAddressesIfNeeded(String from) {
        if (!Preferences.getPreferences(getContext()).isChatMode()) {
            return;
        }
        final String sender = from;
        String receiver = "";
        if (getAccount() != null) {
            receiver = HwUtils.convertAddress(getAccount().getEmailAddress());
        }
        ChatContactInfoParser chatContactInfoParser =
                new ChatContactInfoParser(mMessage, sender, receiver);
        List<Address> addressList =
                ChatContactInfoParser.generateAddressesForChat(chatContactInfoParser);
        if (addressList.isEmpty()) {
            return;
        }
        addressList.stream().forEach(address -> {
            getAddress(address.getAddress());
        });
    }

    /**
     * Does nothing unless both feature flags are on and the view and message exist, so the icon
     * keeps whatever it showed before. The priority comes from the first message info of the
     * conversation: 1 shows the high icon, 5 the low icon, and any other value hides the icon.
     */
    private void setPriorityImage() {
        if (SUPPORT_EMAIL_PRIORITY && IS_ATT && mImportanceView != null && mMessage != null) {
            Conversation conversation = mMessage.getConversation();
            if (conversation != null && conversation.conversationInfo != null
                    && conversation.conversationInfo.messageInfos.get(0) != null) {
                int priority = conversation.conversationInfo.messageInfos.get(0).priority;
                switch (priority) {
                    case 1:
                        if (PRIORITY_HIGH == null) {
                            PRIORITY_HIGH = getContext()
                                    .getDrawable(R.drawable.ic_email_details_priority_high);
                        }
                        mImportanceView.setImageDrawable(PRIORITY_HIGH);
                        mImportanceView.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        if (PRIORITY_LOW == null) {
                            PRIORITY_LOW = getContext()
                                    .getDrawable(R.drawable.ic_email_details_priority_low);
                        }
                        mImportanceView.setImageDrawable(PRIORITY_LOW);
                        mImportanceView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mImportanceView.setImageDrawable(null);
                        mImportanceView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Passes the first To address, the first Cc address and the sender's address, with empty
     * strings in the two remaining slots, and resolves the address it gets back into the cache. A
     * null or empty result is logged and nothing is cached.
     */
    private void getFirstReceicerAddress() {
        String to = mTo.length == 0 ? "" : mTo[0];
        String cc = mCc.length == 0 ? "" : mCc[0];
        String sendAddress = mSender != null ? mSender.getAddress() : "";
        com.android.emailcommon.mail.Address address =
                com.android.emailcommon.mail.Address.getFirstMailAddress(to, cc, "", "", sendAddress);
        if (address == null) {
            LogUtils.warn("MessageHeaderView", "getFirstReceicerAddress: address is null.");
            return;
        }
        String firstAddress = address.getAddress();
        if (TextUtils.isEmpty(firstAddress)) {
            LogUtils.debug("MessageHeaderView", "to,cc,bcc do not need");
            return;
        }
        getAddress(firstAddress);
    }

    /**
     * True when any raw folder of the message's conversation is an outbox; false without a message
     * or conversation.
     */
    private boolean isOutbox() {
        if (mMessage == null) {
            return false;
        }
        Conversation conversation = mMessage.getConversation();
        if (conversation != null) {
            final List<Folder> folders = conversation.getRawFolders();
            for (int i = 0, size = folders.size(); i < size; i++) {
                final Folder folder = folders.get(i);
                if (folder.isOutbox()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isOutbox, but looking for a sent folder.
     */
    private boolean isSentbox() {
        if (mMessage == null) {
            return false;
        }
        Conversation conversation = mMessage.getConversation();
        if (conversation != null) {
            final List<Folder> folders = conversation.getRawFolders();
            for (int i = 0, size = folders.size(); i < size; i++) {
                final Folder folder = folders.get(i);
                if (folder.isSentbox()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Set mail address for the context menu which will be shown when the avatar is clicked.
     */
    private void setAddressOnContextMenu() {
        // An unknown sender leaves the copy menu with an empty address instead of the previous
        // message's sender.
        String address = "";
        if (mSender != null) {
            address = mSender.getAddress();
        } else {
            LogUtils.warn("MessageHeaderView", "setAddressOnContextMenu->mSender is null.");
        }
        mEmailCopyMenu.setAddress(address);
    }

    public Address getAddress(String emailAddress) {
        return getAddress(mAddressCache, emailAddress);
    }

    /**
     * Synchronized on the map, so lookups from several threads on the shared cache do not
     * interleave. A miss parses the string and stores the result; a failed parse is not stored, so
     * the same string is parsed again on the next call.
     */
    public static Address getAddress(Map<String, Address> addressCache, String emailAddress) {
        if (addressCache == null) {
            return null;
        }
        synchronized (addressCache) {
            Address address = addressCache.get(emailAddress);
            if (address == null) {
                address = Address.getEmailAddress(emailAddress);
                if (address != null) {
                    addressCache.put(emailAddress, address);
                } else {
                    LogUtils.warn("MessageHeaderView", "getAddress-> address may be null!");
                }
            }
            return address;
        }
    }

    /**
     * Sending messages get an empty subtitle. Expanded headers show the via-domain text when
     * present, otherwise the sender address. Collapsed headers show the snippet. Any null result
     * becomes "" so callers can call toString safely.
     */
    private CharSequence getHeaderSubtitle() {
        CharSequence subtitle;
        if(mIsSending) {
            subtitle = null;
        } else if (isExpanded()) {
            if (mMessage.viaDomain != null) { // If we have a 3rd-party going on behalf of the
                //Sender
                subtitle = getResources().getString(R.string.via_domain, mMessage.viaDomain);
            } else {
                subtitle = getSenderAddress(mSender);
            }
        } else {
            subtitle = mSnippet;
        }
        if (subtitle == null) {
            LogUtils.warn("MessageHeaderView", "getHeaderSubtitle->sub is null. mIsSending = " + mIsSending);
            subtitle = "";
        }
        return subtitle;
    }

    private static CharSequence getSenderAddress(Address sender) {
        return sender != null ? sender.getAddress() : "";
    }

    /**
     * Sets the activated state, and when an item is bound it stores the same expanded flag in that
     * item.
     */
    private void setExpanded(boolean expanded) {
        // Overall expanded state.
        setActivated(expanded);
        if (mMessageHeaderItem != null) {
            mMessageHeaderItem.setExpanded(expanded);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The subject block is added to the extra content before the footer, so it sits above the
        // image prompt and any invite added later.
        super.onFinishInflate();
        // Inflate the Subject/Date/Mailbox block.
        mExtraContentView = (ViewGroup) findViewById(R.id.header_extra_content);
        mConversationSubjectView = mInflater.inflate(R.layout.conversation_subject_view, this,
                false);
        mExtraContentView.addView(mConversationSubjectView);

        // Subject line.
        mSubject = (TextView) mConversationSubjectView.findViewById(R.id.conversation_subject);

        // Date.
        mDateView = (TextView) mConversationSubjectView.findViewById(R.id.sent_date);

        mImportanceView = (ImageView) mConversationSubjectView.findViewById(R.id.importance_view);

        // Inflate the bottom tab list.
        mConversationTabView = mInflater.inflate(R.layout.conversation_footer, this, false);
        mExtraContentView.addView(mConversationTabView);
        mImagePromptView = (Button) mConversationTabView
                .findViewById(R.id.show_pictures_button);
        mImagePromptView.setOnClickListener(this);

        // To and CC rows.
        mToRow = (EmailChipsContainer) findViewById(R.id.conversation_to_content);
        mCcRow = (EmailChipsContainer) findViewById(R.id.conversation_cc_content);

        // The integer passed to setParams tells the two chip containers apart: 0 for To and 1 for
        // Cc.
        mToRow.setParams(this, 0 , false);
        mCcRow.setParams(this, 1, false);

        // Returns at once unless setCallbacks has already set the activity; setCallbacks makes the
        // same call again later.
        addCreateEmailGroupView(this);
        // With no item bound this only sets the activated state.
        setExpanded(true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menu choices go through the same id switch as view clicks, with no source view.
        return onClick(null, item.getItemId());
    }

    @Override
    public void onClick(View v) {
        onClick(v, v.getId());
    }

    /**
     * For consistency in keyboard navigation behavior, respond to all taps on the message
     * header
     */
    public boolean onClick(View v, int id) {
        // Returns true when the id was handled, so menu callers can tell whether the choice was
        // used.
        boolean result = true;

        // The comment below gives the reason; returning false also tells the menu the item was not
        // handled.
        if (mMessage == null) {
            // Conversation view and its message views are reused and rebound, so it's possible for
            // a view to still say "onClick" even after it's been unbound. If a touch event occurs
            // after unbinding, the click handler may execute. Just ignore the click.
            LogUtils.debug("MessageHeaderView", "ignoring message header tap on unbound view");
            return false;
        }
        // Reply, reply-all and forward all open the compose screen for the bound message with the
        // current account, which may be null.
        if (id == R.id.reply) {
            ComposeActivity.reply(getContext(), getAccount(), mMessage);
        } else if (id == R.id.reply_all) {
            ComposeActivity.replyAll(getContext(), getAccount(), mMessage);
        } else if (id == R.id.forward) {
            ComposeActivity.forward(getContext(), getAccount(), mMessage);
        } else { if (id == R.id.show_pictures_button) {
            handleShowImagePromptClick();
        } else {
            result = false;
            LogUtils.debug("MessageHeaderView", "unrecognized header tap: %d", id);
        }
        }
        return result;
    }

    public void setViewOnlyMode(boolean isViewOnlyMode) {
        mIsViewOnlyMode = isViewOnlyMode;
        LogUtils.debug("MessageHeaderView", "setViewOnlyMode->mIsViewOnlyMode = " + mIsViewOnlyMode);
    }

    /**
     * The chips are rebuilt whatever the visibility. GONE hides the image prompt and the invite.
     * Any other value decides each part from the message, so mMessage and mMessageHeaderItem must
     * be bound first.
     */
    public void setMessageDetailsVisibility(int visibility) {
        showHeaderChips();
        if (visibility == View.GONE) {
            hideShowImagePrompt();
            hideInvite();
        } else {
            // we will show image prompt button by js side if all imgs are loaded
            if (mShowImagePrompt && !mMessageHeaderItem.getShowImages()
                    && !mIsAllInlineAttHasLoaded) {
                LogUtils.debug("MessageHeaderView",
                        "setMessageDetailsVisibility->we will show image prompt button by js side if all imgs are loaded");
                showImagePromptOnce();
            } else {
                hideShowImagePrompt();
            }

            // The invite view is shown only for messages flagged as calendar invites and stays
            // hidden for all others.
            if (mMessage.isFlaggedCalendarInvite()) {
                showInvite();
            } else {
                hideInvite();
            }
            if(mCustMessageHeaderView != null) {
                mCustMessageHeaderView.setMessageDetailsExtend(mMessage, this);
            }
        }
    }

    public void openShowInvite() {
        showInvite();
    }

    /**
     * Does nothing when no invite view has been inflated yet.
     */
    private void hideInvite() {
        if (mInviteView != null) {
            mInviteView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the invite view the first time it is needed and appends it to the extra content.
     * Later calls reuse it and only rebind it to the current message.
     */
    private void showInvite() {
        if (mInviteView == null) {
            mInviteView = (MessageInviteView) mInflater.inflate(
                    R.layout.conversation_message_invite, this, false);
            mExtraContentView.addView(mInviteView);
        }

        mInviteView.bind(mMessage, mCallbacks);
        mInviteView.setVisibility(View.VISIBLE);
    }

    private void hideShowImagePrompt() {
        if (mImagePromptView != null) {
            mImagePromptView.setVisibility(View.GONE);
        }
    }

    /**
     * Public so the script side can show the prompt once images are known to be missing; the text
     * is reset each time it is shown.
     */
    public void showImagePromptOnce() {
        mImagePromptView.setVisibility(View.VISIBLE);
        mImagePromptView.setText(R.string.show_images);
    }

    /**
     * Asks the host to load external resources and hidden inline pictures. It also records in the
     * item that images are allowed, so a later setMessageDetailsVisibility does not show the
     * prompt again.
     */
    private void handleShowImagePromptClick() {
        // onClick->handleShowImagePromptClick->showImages->loadImages
        if (mCallbacks != null) {
            mCallbacks.showExternalResources(mMessage);
            // download all inline attachments which are hidden
            mCallbacks.tryDownloadInlinePics(getContext());
        }

        if (mMessageHeaderItem != null) {
            mMessageHeaderItem.setShowImages(true);
        }
        hideShowImagePrompt();
    }

    /**
     * Record whether all inline att has finished loading.
     * @param isAllInlineAttHasLoaded Whether all inline att has finished loading
     */
    public void setIsAllInlineAttHasLoaded(boolean isAllInlineAttHasLoaded) {
        // Read by setMessageDetailsVisibility; once true, the image prompt stays hidden on the
        // next rebuild.
        mIsAllInlineAttHasLoaded = isAllInlineAttHasLoaded;
        LogUtils.debug("MessageHeaderView",
                "setIsAllInlineAttHasLoaded->mIsAllInlineAttHasLoaded = " + mIsAllInlineAttHasLoaded);
    }

    /**
     * Over 15 addresses in either list, with animations enabled, delays chip building by 330 ms.
     * With 16 To addresses the work is posted; with 15 it runs at once. The posted runnable reads
     * mTo and mCc when it runs, not when it is posted.
     */
    private void showHeaderChips() {
        if (mTo.length > 15 || mCc.length > 15) {
            if(!Utils.isEnableAnim(getContext().getResources())){
                showChips();
            }else{
                // delay showing many chips
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showChips();
                    }
                }, 330L);
            }
        } else {
            showChips();
        }
    }

    @Override
    public void showOrHideAddGroupButton(boolean isShowToAddGroup, boolean isShowCcAddGroup) {
        // Called by the chip containers to switch each group button on or off on its own.
        mAddGroupToButton.setVisibility(isShowToAddGroup ? View.VISIBLE : View.GONE);
        mAddGroupCcButton.setVisibility(isShowCcAddGroup ? View.VISIBLE : View.GONE);
    }

    @Override
    public void moveChipsTo(int fromIndex, com.android.emailcommon.mail.Address chip) {

    }

    /**
     * Builds chips from mTo and mCc. An empty To list hides the To row and its group button. The
     * Cc row is filled when there are Cc addresses, but it is shown only when the To list is
     * empty: To=2, Cc=3 hides it until showOrHideCcBccFields expands it, while To=0, Cc=3 shows it
     * with its expander.
     */
    private void showChips() {
        if (mToRow != null) {
            if (mTo.length == 0) {
                mToRow.setVisibility(View.GONE);
                mAddGroupToContainer.setVisibility(View.GONE);
            } else {
                EmailChipsContainer.addAddresses(mToRow, mTo);
                mToRow.setAddressList();
                mToRow.shrink();
                mToRow.setExpenderVisibility(true);
            }
        }

        // The Cc expander is shown only when there is no To row to carry it.
        if (mCcRow != null && mCc.length > 0) {

            EmailChipsContainer.addAddresses(mCcRow, mCc);
            mCcRow.setAddressList();
            mCcRow.shrink();
            if (mTo.length == 0) {
                mCcRow.setExpenderVisibility(true);
                setCcGroupButtonVisibility(true);
            } else {
                mCcRow.setExpenderVisibility(false);
            }
        }

        if (mCcRow != null) {
            // Add go CC field
            if (mCc.length >= 1 && mTo.length == 0) {
                mCcRow.setVisibility(View.VISIBLE);
            } else {
                mCcRow.setVisibility(View.GONE);
            }

            // The Cc group button follows the same rule as the Cc row: shown only with Cc
            // addresses and no To addresses.
            setCcGroupButtonVisibility(mCc.length >= 1 && mTo.length == 0);
        }
    }

    @Override
    public void chipDragShowCcBccFieldsIfFilled() {

    }

    /**
     * Implemented by the host screen. getActivity is read once in setCallbacks, and
     * requestPermissions receives the contacts request codes that come back through
     * onRequestPermissionsGranted.
     */
    public interface MessageHeaderViewCallbacks {
        void showExternalResources(Message msg);
        void tryDownloadInlinePics(Context context);
        ActivityController getActivityController();

        Activity getActivity();
        void requestPermissions(String[] permissionsList, int permissionsRequest);
    }

    /**
     * Turns an html string into a preview-sized snippet of text.
     */
    @VisibleForTesting
    static String makeSnippet(String htmlFragment) {
        // Drops tags, collapses each run of whitespace to one space and decodes a few entities.
        // Returns null for null or empty input. For "<p>Hi&nbsp;&amp;  bye</p>" the tags are
        // skipped, &nbsp; and &amp; become a space and '&', and the double space collapses, giving
        // "Hi & bye".
        if (TextUtils.isEmpty(htmlFragment)) {
            return null;
        }
        // Length is checked only at the start of each pass, so one pass can overshoot. An unknown
        // entity appends '&', its name and ';' at once, so 99 characters followed by "&copy;" give
        // 105.
        final int targetSnippetLength = 100;

        final StringBuilder plainTextBuilder = new StringBuilder(100);
        final StringReader reader = new StringReader(htmlFragment);

        int codePoint;
        try {
            // Read the next tag or group of plaintext characters.
            LOOP: while ((codePoint = reader.read()) != -1
                            && plainTextBuilder.length() < targetSnippetLength) {
                // Replace any whitespace sequence with a single space.
                if (Character.isWhitespace(codePoint)) {
                    // After a whitespace run, codePoint holds the next non-space character, which
                    // falls through to the switch, so a tag right after spaces is still skipped.
                    plainTextBuilder.append(' ');
                    do {
                        codePoint = reader.read();
                    } while (Character.isWhitespace(codePoint));

                    // Trailing whitespace keeps its single space before the loop ends.
                    if (codePoint == -1) {
                        break;
                    }
                }

                switch (codePoint) {
                    case '<':
                        // A tag is skipped up to its closing '>'. An unclosed tag drops the rest
                        // of the input: "ab<c" gives "ab".
                        do {
                            codePoint = reader.read();
                        } while (codePoint != -1 && codePoint != '>');
                        if (codePoint == -1) {
                            break LOOP;
                        }
                        continue;
                    case '&':
                        // Collects characters up to ';' or the end of input, whitespace included.
                        // "AT&T  rocks" has no ';', so "&T  rocks" is appended unchanged, with
                        // both spaces kept, and the loop stops.
                        StringBuilder escapeBuilder = new StringBuilder();
                        do {
                            codePoint = reader.read();
                            if (codePoint == -1 || codePoint == ';') {
                                break;
                            }
                            escapeBuilder.append((char) codePoint);
                        } while (true);

                        final String code = escapeBuilder.toString();
                        // Only these named entities and &#39; are decoded; others such as "&copy;"
                        // are kept as written.
                        if ("nbsp".equals(code)) {
                            plainTextBuilder.append(' ');
                        } else if ("lt".equals(code)) {
                            plainTextBuilder.append('<');
                        } else if ("gt".equals(code)) {
                            plainTextBuilder.append('>');
                        } else if ("amp".equals(code)) {
                            plainTextBuilder.append('&');
                        } else if ("quot".equals(code)) {
                            plainTextBuilder.append('"');
                        } else if ("apos".equals(code)) {
                            plainTextBuilder.append('\'');
                        } else if ("#39".equals(code)) {
                            plainTextBuilder.append('\'');
                        } else {
                            plainTextBuilder.append('&').append(code);
                            if (codePoint == ';') {
                                plainTextBuilder.append(';');
                            }
                        }

                        // An entity cut off by the end of input ends the snippet right after it is
                        // appended.
                        if (codePoint == -1) {
                            break LOOP;
                        }
                        continue;
                }

                // We didn't find any characters to skip. Just add the code point to the
                // plain text string.
                plainTextBuilder.append((char) codePoint);
            }
        } catch (IOException ioe) {
            // This should never happen reading a string; keep what was read so far.
            LogUtils.error("MessageHeaderView", ioe, "Really?" +
                    " IOException while reading a freaking string?!? ");
        }

        // The result can run a few characters past the target length; see the note on
        // targetSnippetLength.
        return plainTextBuilder.toString();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the subtitle computed in the last render, which is not always an address; see
     * mSenderAddress.
     */
    public String getSenderEmailAddress() {
        return mSenderAddress;
    }

    @Override
    public void onAttBarCollectVisibilityChange(boolean show) {
    }

    @Override
    public int getCcChipsEditTextId() {
        return 0;
    }

    @Override
    public boolean isCcBccFromLayoutVisible() {
        return false;
    }

    /**
     * Callback from the chip containers: when there are Cc addresses it shows the hidden Cc row,
     * its group button and the full chip list.
     */
    @Override
    public void showOrHideCcBccFields() {
        if (mCcRow != null && null != mCc && mCc.length > 0) {
            mCcRow.setVisibility(View.VISIBLE);
            setCcGroupButtonVisibility(true);
            mCcRow.expand();
        }
    }

    @Override
    public void showCcBccFieldsIfFilled() {

    }

    @Override
    public void shrinkAttListIfNeeded() {

    }

    /**
     * Collapses the Cc row again and hides its group button together with it.
     */
    @Override
    public void shrinkCcField() {
        if (mCcRow != null) {
            mCcRow.setVisibility(View.GONE);
            setCcGroupButtonVisibility(false);
        }
    }

    @Override
    public void showOrHideChipsAddIcon(int target) {

    }

    @Override
    public void updateNewMessageFocus() {
    }

    @Override
    public void resetRowEnabled() {

    }

    @Override
    public void setMessageChanged(boolean isCreateNewMsg) {
    }

    /**
     * Both getters read the rows found in onFinishInflate, so they need an inflated view.
     */
    public AddressView getToAddressView() {
        return mToRow.getAddressTextView();
    }
    public AddressView getCcAddressView() {
        return mCcRow.getAddressTextView();
    }
    /**
     * Shows the sign or encrypt icon for the given state.
     */
    public void showSignOrEncryptIcon(int encrypt) {
        // The sign or encrypt icon is handled entirely by the shared extension object.
        mHwMsgHeaderViewEx.showSignOrEncryptIcon(this, encrypt);
    }

    /**
      * Adds create email group button and the group container
      */
    public void addCreateEmailGroupView(MessageHeaderView messageHeaderView) {
        // Needs both the activity and the view, so the call from onFinishInflate returns early
        // until setCallbacks has run. Large font scales shrink the group buttons' text by the 1.45
        // factor and remove their vertical padding.
        if (mActivity == null || messageHeaderView == null) {
            return;
        }
        mAddGroupToContainer = messageHeaderView.findViewById(
                R.id.conversation_to_add_group_layout);
        mAddGroupCcContainer = messageHeaderView.findViewById(
                R.id.conversation_cc_add_group_layout);
        mAddGroupToButton = (Button) messageHeaderView.findViewById(R.id.conversation_to_add_group);
        mAddGroupCcButton = (Button) messageHeaderView.findViewById(R.id.conversation_cc_add_group);
        if (Utils.isBigFontScale()) {
            Utils.adaptButtonFontSize(mAddGroupToButton, 1.45f);
            Utils.adaptButtonFontSize(mAddGroupCcButton, 1.45f);
            mAddGroupToButton.setPadding(mAddGroupToButton.getPaddingLeft(), 0,
                    mAddGroupToButton.getPaddingRight(), 0);
            mAddGroupCcButton.setPadding(mAddGroupCcButton.getPaddingLeft(), 0,
                    mAddGroupCcButton.getPaddingRight(), 0);
        }
        if (HwUtils.isGroupEnabled()) {
            if (mAddGroupToButton != null && messageHeaderView != null) {
                // The mIsClicked check lets only one group flow start at a time.
                mAddGroupToButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mIsClicked) {
                            mIsClicked = true;
                            onClickGroupButton(true);
                        }
                    }
                });
                // Uses mToArray from the last setAddressForEmailGroup; before any message is bound
                // nothing changes.
                setToGroupButtonsVisibility();
            }
            if (mAddGroupCcButton != null && messageHeaderView != null) {
                mAddGroupCcButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Cc button also needs at least one Cc address before it starts the
                        // flow.
                        if (!mIsClicked && mCcArray != null && mCcArray.length > 0) {
                            mIsClicked = true;
                            onClickGroupButton(false);
                        }
                    }
                });
                // The Cc group container starts hidden; setCcGroupButtonVisibility shows it later.
                mAddGroupCcContainer.setVisibility(View.GONE);
            }
        } else {
            if (mAddGroupToContainer != null) {
                mAddGroupToContainer.setVisibility(View.GONE);
            }
            if (mAddGroupCcContainer != null) {
                mAddGroupCcContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * isToOrCc is true for the To button and false for the Cc button. Without the contacts
     * permission it asks for it with code 206 for To or 207 for Cc and clears the flag;
     * onRequestPermissionsGranted then starts the task once access is given.
     */
    private void onClickGroupButton(boolean isToOrCc) {
        LogUtils.info("MessageHeaderView", "onClickGroupButton fromTo: " + isToOrCc);

        if (mCallbacks == null) {
            LogUtils.warn("MessageHeaderView", "onClickGroupButton callback is null");
            mIsClicked = false;
            return;
        }

        Activity activity = mCallbacks.getActivity();
        if (PermissionUtils.isContactsPermissionGranted(activity)) {
            startGroupTask(isToOrCc);
        } else {
            final int requestCode = isToOrCc ? 206 : 207;
            mCallbacks.requestPermissions(PermissionUtils.getContactsPermissionsList(), requestCode);
            mIsClicked = false;
        }
    }

    private void startGroupTask(boolean isToOrCc) {
        // The membership count queries contacts, so it runs in the background; onPostExecute runs
        // on the UI thread and gives up when the activity is gone or finishing. At the limit a
        // dialog explains it; otherwise the matching address map goes to the member picker.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return isUpToGroupMemberLimitation(mActivity);
            }

            @Override
            protected void onPostExecute(Boolean upToLimitation) {
                Activity mainActivity = mActivity;
                if (mainActivity == null || mainActivity.isDestroyed() || mainActivity.isFinishing()) {
                    LogUtils.warn("MessageHeaderView", "activity is null or destroyed");
                    return;
                }
                if (upToLimitation) {
                    showUpToLimitationDialog();
                } else {
                    LinkedHashMap<Integer, ArrayList<String>> list = isToOrCc ? 
                            getGroupMemberFromTo() : getGroupMemberFromCc();
                    createGroupMemberSelectDialog(list);
                }
            };
        }.execute();
    }

    /**
     * 206 and 207 resume the To or Cc group flow that asked for the permission; 208 opens the
     * invite's event view when an invite view exists.
     */
    public void onRequestPermissionsGranted(int requestCode) {
        LogUtils.info("MessageHeaderView", "onRequestPermissionsGranted " + requestCode);
        switch(requestCode) {
            case 206:
                startGroupTask(true);
                break;
            case 207:
                startGroupTask(false);
                break;
            case 208:
                if (mInviteView != null){
                    mInviteView.viewEvent();
                }
                break;
            default:
                break;
        }
    }

    // Get all "from" and "to" address with display name
    private LinkedHashMap<Integer, ArrayList<String>> getGroupMemberFromTo() {
        // Keys are string resource ids used as section labels, and the LinkedHashMap keeps them in
        // From, To, Cc order. Cc addresses join this map only while the Cc group button is hidden,
        // which happens when the message has To recipients, so one dialog then covers every
        // recipient.
        LinkedHashMap<Integer, ArrayList<String>> allFromToAddressList =
                new LinkedHashMap<Integer, ArrayList<String>>();

        ArrayList<String> fromList = getValidAddressList(mFromArray);
        if (fromList.size() != 0) {
            allFromToAddressList.put(R.string.search_type_entries_from, fromList);
        }

        ArrayList<String> toList = getValidAddressList(mToArray);
        if (toList.size() != 0) {
            allFromToAddressList.put(R.string.to, toList);
        }

        // Only add the "cc" addresses here when the separate "cc" group button is hidden.
        if (mAddGroupCcContainer.getVisibility() == View.GONE
                && mCcArray != null && mCcArray.length > 0) {
            ArrayList<String> ccList = getValidAddressList(mCcArray);
            if (ccList.size() != 0) {
                allFromToAddressList.put(R.string.cc, ccList);
            }
        }
        return allFromToAddressList;
    }

    // Get all "from" and "cc" address with display name
    private LinkedHashMap<Integer, ArrayList<String>> getGroupMemberFromCc() {
        // Same shape as getGroupMemberFromTo, limited to the From and Cc sections, for the Cc
        // button shown when there are no To recipients.
        LinkedHashMap<Integer, ArrayList<String>> allFromToAddressList =
                new LinkedHashMap<Integer, ArrayList<String>>();

        ArrayList<String> fromList = getValidAddressList(mFromArray);
        if (fromList.size() != 0) {
            allFromToAddressList.put(R.string.search_type_entries_from, fromList);
        }

        ArrayList<String> ccList = getValidAddressList(mCcArray);
        if (ccList.size() != 0) {
            allFromToAddressList.put(R.string.cc, ccList);
        }
        return allFromToAddressList;
    }

    /**
     * Get the address with display name
     */
    private ArrayList<String> getValidAddressList(String[] addressArray) {
        // Keeps an entry only when its parsed address is valid and its parsed display name is not
        // empty; the original string, name included, is what gets stored.
        ArrayList<String> validAddressList = new ArrayList<String>();
        for (int i=0; i< addressArray.length; i++) {
            final EmailAddress addr = EmailAddress.getEmailAddress(addressArray[i]);
            if (com.android.emailcommon.mail.Address.isValidAddress(addr.getAddress())
                    && !TextUtils.isEmpty(addr.getName())) {
                validAddressList.add(addressArray[i]);
            }
        }
        return validAddressList;
    }

    /**
     * Counts every contacts data row that has the group membership mime type. 5000 or more rows
     * means the limit is reached. A missing context or a SecurityException gives false, so the
     * flow goes on to the picker. The cursor is closed in every case.
     */
    private static boolean isUpToGroupMemberLimitation(Context cx) {
        if (cx == null) {
            LogUtils.warn("MessageHeaderView", "isUpToGroupMemberLimitation: context is null, return false");
            return false;
        }

        int limitation = 5000;
        Cursor cursor = null;
        try {
            cursor = cx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID
                    },
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[] {
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    }, null);

            if (cursor != null && cursor.getCount() >= limitation) {
                LogUtils.warn("MessageHeaderView", "isUpToGroupMemberLimitation "
                        + "contacts group member'count is more than "+limitation
                        + ", disabled to add group");
                return true;
            }
        } catch(SecurityException se){
            LogUtils.error("MessageHeaderView", "isUpToGroupMemberLimitation: " + se);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;
    }

    private void showUpToLimitationDialog() {
        // Uses the same 5000 as isUpToGroupMemberLimitation for the message text. Dismissing the
        // dialog clears mIsClicked so the button works again.
        int limitation = 5000;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.contact_limit_dialog_title)
                .setMessage(getContext().getResources()
                        .getString(R.string.dialog_message_diable_add_group, limitation))
                .setNegativeButton(R.string.auth2_got_info, null);

        AlertDialog alertDialog = dialog.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsClicked = false;
            }
        });
        alertDialog.show();
    }

    /**
     * Reports the event, then builds the picker from the labelled address map. If the activity has
     * already saved its state, committing the fragment would fail, so the flow stops and clears
     * the flag.
     */
    private void createGroupMemberSelectDialog(HashMap<Integer, ArrayList<String>> list) {
        // Show member select dialog
        EmailBigDataReport.reportData(1117/*data item ID*/, ""/*there is no extend data in this data item*/);
        GroupMemberSelectDialog selectDialog = GroupMemberSelectDialog.newInstance(list);
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        if (fragmentManager.isStateSaved()) {
            LogUtils.warn("MessageHeaderView", "activity state is saved, cannot commit fragment");
            mIsClicked = false;
            return;
        }
        HwUtils.showFragment(
                fragmentManager,
                selectDialog,
                null);

        // The callback is set after the fragment is shown. Confirming a selection starts
        // CreateNewGroupTask with the chosen addresses, and the dialog's destroy callback clears
        // mIsClicked.
        selectDialog.setCallback(
                new GroupMemberSelectDialog.Callback() {
                    @Override
                    public void applyOperation(String[] selectedMailList) {
                        new CreateNewGroupTask(mActivity,
                                selectedMailList).execute();
                    }

                    @Override
                    public void onDestory() {
                        mIsClicked = false;
                    }
        });
    }

    /**
     * Only acts when group support is on. The container becomes visible only when it is requested
     * and the message has at least one Cc address.
     */
    public void setCcGroupButtonVisibility(boolean showOrHide) {
        if (mAddGroupCcContainer != null && HwUtils.isGroupEnabled()) {
            boolean enabled = showOrHide && mCcArray.length > 0;
            mAddGroupCcContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes a message parameter named like the field; nothing happens when group support is off or
     * the message is null.
     */
    public void setAddressForEmailGroup(Message mMessage) {
        if (!HwUtils.isGroupEnabled() || mMessage == null) {
            return;
        }
        mFromArray = mMessage.getFromAddresses();
        mToArray = mMessage.getToAddresses();
        mCcArray = mMessage.getCcAddresses();
        setToGroupButtonsVisibility();
    }

    /**
     * With no To recipients the To button is hidden and the Cc button may show. Otherwise the To
     * button shows and the Cc button is hidden, so getGroupMemberFromTo also includes the Cc
     * addresses.
     */
    private void setToGroupButtonsVisibility() {
        if (mToArray == null || mAddGroupToContainer == null || !HwUtils.isGroupEnabled()) {
            return;
        }
        if (mToArray.length < 1) {
            mAddGroupToContainer.setVisibility(View.GONE);
            setCcGroupButtonVisibility(true);
        } else {
            mAddGroupToContainer.setVisibility(View.VISIBLE);
            setCcGroupButtonVisibility(false);
        }

    }


    /**
     * AsyncTask that collects the selected addresses and opens the group selection screen.
     */
    private class CreateNewGroupTask extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * The task's own mActivity field hides the outer one, so inside the task the name refers
         * to the activity given to the constructor.
         */
        private Context mContext;
        private String[] mAddress;
        /**
         * Filled in the background and read in onPostExecute; the two lists grow together, so the
         * same index in each refers to the same address.
         */
        private ArrayList<String> mEmailList = new ArrayList<String>();
        private ArrayList<String> mNameList = new ArrayList<String>();
        private ProgressDialog mDialog;
        private Activity mActivity;

        /**
         * The application context is used only to read strings, while the activity hosts the
         * progress dialog.
         */
        public CreateNewGroupTask(Activity activity, String[] address) {
            mContext = activity.getApplicationContext();
            mActivity = activity;
            mAddress = address;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /* show a progress dialog*/
            if (mContext != null) {
                // The dialog cannot be cancelled by the user and is dismissed in onPostExecute.
                mDialog = new ProgressDialog(mActivity);
                mDialog.setMessage(mContext.getString(R.string.loading_conversation));
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {

            // Splits the selected addresses into the two parallel lists before the short pause
            // below.
            updateEmailAddresses(mAddress, mEmailList, mNameList);
            try {
                // thread sleep 0.5s
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.warn("MessageHeaderView", "InterruptedException:" + e.toString());
            }
            return mEmailList;
        }

        /**
         * onPostExecute to open the group selection screen
         */
        @Override
        protected void onPostExecute(ArrayList<String> emailList) {

            if (mDialog != null) {
                mDialog.dismiss();
            }

            // The group activity is launched only when at least one named address remains and the
            // app is in the foreground.
            if (emailList != null && emailList.size() > 0) {
                if (EmailApplication.isFromForeground()) {
                    startContactsToCreateGroup(mEmailList, mNameList);
                }
            }
        }

        /**
         * Separate the display name and email address
         */
        private void updateEmailAddresses(String[] addressList,
                ArrayList<String> emailList, ArrayList<String> nameList) {
            // An entry is added only when both its address and its name are non-empty, which keeps
            // the email and name lists the same length and aligned.
            if (addressList == null || emailList == null || nameList == null
                    || addressList.length <= 0) {
                return;
            }
            for (String address : addressList) {
                if (!TextUtils.isEmpty(address)) {
                    String name = "";
                    String mailAdress = EmailAddress.getEmailAddress(address).getAddress();
                    name = EmailAddress.getEmailAddress(address).getName();
                    if (!TextUtils.isEmpty(mailAdress) && !TextUtils.isEmpty(name)) {
                        emailList.add(mailAdress);
                        nameList.add(name);
                    }
                }
            }
        }
    }

    /**
     * Starts the group selection screen by class name inside the email package, passing the
     * addresses and names as two parallel string lists. mIsClicked is cleared before
     * startActivity, so it is cleared even when the activity is missing and only an error is
     * logged.
     */
    private void startContactsToCreateGroup(ArrayList<String> emailList, ArrayList<String> nameList) {
        if (mActivity != null) {
            Intent intent = new Intent();
            intent.setClassName(HwUtils.getEmailPackageName(), "com.android.mail.group.ui.GroupSelectActivity");
            intent.putStringArrayListExtra("email_list", emailList);
            intent.putStringArrayListExtra("email_displayname_list", nameList);
            try {
                mIsClicked = false;
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.error("MessageHeaderView", "No Activity found to create Email group " + e.toString());
            }
        }
    }

}
