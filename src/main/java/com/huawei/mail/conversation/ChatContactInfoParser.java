/*
 * Builds the list of participant addresses shown for a chat from a message's sender and recipient
 * fields. A parser instance only captures the raw fields, from either a MessageInfo or a
 * ConversationMessage. The static generateAddressesForChat then reads them in the order sender,
 * To, Cc, Bcc. A shared list of lower-cased emails goes to every unpack call along with the number
 * of slots left out of four. When exactly two addresses result, the current account's own entry is
 * dropped, or for a single-contact chat the list is rebuilt from the sender alone.
 */
package com.huawei.mail.conversation;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationMessage;
import com.android.mail.providers.Address;
import com.android.mail.providers.MessageInfo;
import com.huawei.emailcommon.utility.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatContactInfoParser {
    private static final String TAG = "ChatContactInfoParser";
    private String mSenderDisplayName;
    private String mSenderEmail;
    private String mTo;
    private String mCc;
    private String mBcc;
    private String mFrom;
    private long mMailboxType;
    private String mAccount;
    private String mChatId;

    public ChatContactInfoParser(MessageInfo messageInfo, int mailboxType, String account, String chatId) {
        mSenderDisplayName = messageInfo.sender;
        mSenderEmail = messageInfo.senderEmail;
        mTo = messageInfo.mTo;
        mCc = messageInfo.mCc;
        mBcc = messageInfo.mBcc;
        mMailboxType = mailboxType;
        mAccount = account;
        mChatId = chatId;
    }

    /**
     * With a null message every field stays unset, and generateAddressesForChat then returns an
     * empty list.
     */
    public ChatContactInfoParser(ConversationMessage message, String from, String account) {
        if (message == null) {
            LogUtils.warn(TAG, "message is null");
            return;
        }

        mFrom = from;
        mAccount = account;
        mTo = message.getTo();
        mCc = message.getCc();
        mBcc = message.getBcc();
    }

    public static List<Address> generateAddressesForChat(ChatContactInfoParser infoParser) {
        List<Address> addresses = new ArrayList<>();
        // The capacity of 4 matches the four slots that tokenizeAddresses shares out.
        List<String> emails = new ArrayList<>(4);
        if (infoParser == null) {
            LogUtils.warn(TAG, "generateAddressesForChat->conversation information is null and return");
            return addresses;
        }
        generateFromAddress(addresses, emails, infoParser);
        generateAddresses(addresses, tokenizeAddresses(infoParser.mTo, emails));
        generateAddresses(addresses, tokenizeAddresses(infoParser.mCc, emails));
        generateAddresses(addresses, tokenizeAddresses(infoParser.mBcc, emails));
        handleAddressesForSingleChat(addresses, emails, infoParser);
        return addresses;
    }

    private static void generateFromAddress(List<Address> addresses, List<String> emails,
        ChatContactInfoParser infoParser) {
        // An explicit from string takes precedence over the sender name and email fields.
        if (!TextUtils.isEmpty(infoParser.mFrom)) {
            generateAddresses(addresses, tokenizeAddresses(infoParser.mFrom, emails));
            return;
        }

        if (ChatUtils.isSelfChat(infoParser.mMailboxType)) {
            generateAddresses(addresses, tokenizeAddresses(infoParser.mSenderEmail, emails));
        } else {
            if (TextUtils.isEmpty(infoParser.mSenderEmail)) {
                return;
            }
            // The sender is added directly with its display name, and its email is stored in lower
            // case so the account lookup in handleAddressesForSingleChat can match it.
            addresses.add(new Address(infoParser.mSenderDisplayName, infoParser.mSenderEmail));
            emails.add(infoParser.mSenderEmail.toLowerCase(Locale.ENGLISH));
        }
    }

    private static void generateAddresses(List<Address> addresses, Address[] temp) {
        if (temp == null || temp.length == 0) {
            LogUtils.warn(TAG, "generateAddressAndNames->addresses is null or length is 0 and return");
            return;
        }
        for (Address address : temp) {
            addresses.add(address);
        }
    }

    private static void handleAddressesForSingleChat(List<Address> addresses, List<String> emails,
        ChatContactInfoParser infoParser) {
        // Removing at the same index in both lists assumes emails and addresses stay in the same
        // order. Example: emails [sender, account] gives index 1, so only the sender remains.
        if (addresses.size() == 2 && !TextUtils.isEmpty(infoParser.mAccount)) {
            int index = emails.indexOf(infoParser.mAccount.toLowerCase(Locale.ENGLISH));
            if (index != -1) {
                emails.remove(index);
                addresses.remove(index);
                return;
            }

            // If neither address is the account but the chat id marks a single-contact session,
            // both lists are cleared and only the sender is added back.
            if (ChatUtils.isSingleContactSession(infoParser.mChatId)) {
                emails.clear();
                addresses.clear();
                generateFromAddress(addresses, emails, infoParser);
            } else {
                LogUtils.debug(TAG, "handleAddressesForSingleChat->emails count is 2, but without current account");
            }
        }
    }

    private static Address[] tokenizeAddresses(String aAddresses, List<String> emails) {
        if (TextUtils.isEmpty(aAddresses)) {
            return new Address[0];
        }

        com.android.emailcommon.mail.Address[] parsedAddresses =
                com.android.emailcommon.mail.Address.unpackAddress(aAddresses, (4 - emails.size()), emails);
        Address[] result = new Address[parsedAddresses.length];
        for (int i = 0; i < parsedAddresses.length; i++) {
            result[i] = new Address(parsedAddresses[i].getDisplayPersonal(), parsedAddresses[i].getAddress());
        }
        return result;
    }
}
