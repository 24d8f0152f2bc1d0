package com.huawei.mail.conversation;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.mail.photomanager.PhotoManager;
import com.android.mail.providers.Conversation;
import com.huawei.emailcommon.utility.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * class to get recipient information from conversation and update the display name
 * for recipient
 *
 */
public class RecipientAddressUtils {

    private RecipientAddressUtils() {
    }

    /**
     * get every recipient address from conversation
     * @param chatConversation conversation to parse
     * @param selfAddress self address
     * @return address list in conversation
     */
    public static List<Address> getRecipientAddressList(Conversation chatConversation,
            String selfAddress) {
        String toAddress = chatConversation.toAddress;
        String ccAddress = chatConversation.ccAddress;
        //get recipientList from To
        List<Address> recipientAddressList = ChatUtils.getAddressList(toAddress);
        //get recipientList from CC
        List<Address> ccAddressList = ChatUtils.getAddressList(ccAddress);

        // Removing and then re-adding the CC entries keeps an address found in both lists only
        // once, at its CC position.
        recipientAddressList.removeAll(ccAddressList);
        recipientAddressList.addAll(ccAddressList);

        //remove self address
        for (Address address : recipientAddressList) {
            if (address.getAddress().equalsIgnoreCase(selfAddress)) {
                recipientAddressList.remove(address);
                break;
            }
        }
        return recipientAddressList;
    }

    /**
     * update the display name of address when user edits the group member.
     * Display name should be update immediately.
     * @param address address to update
     */
    public static void updateAddressDisplayName(Address address) {
        if (address == null) {
            return;
        }
        // This uses the compose rule: cached contact name first, then personal name, then the full
        // address.
        address.setPersonal(getDisplayNameForCompose(address.getAddress(),
                address.getDisplayPersonal()));
    }

    /**
     * get display name of recipient
     * @param address  recipient address
     * @param personalName personal info in message
     * @return display name for recipient
     */
    public static String getDisplayName(String address, String personalName) {
        // A cached contact name counts only when it is non-empty and differs from the address.
        // Otherwise the personal name, or else the address, is cut at '@'.
        String displayName = PhotoManager.getCachedContactName(address);

        if (TextUtils.isEmpty(displayName) || displayName.equalsIgnoreCase(address)) {
            if (TextUtils.isEmpty(personalName)) {
                displayName = getEmailDisplayName(address);
            } else {
                displayName = getEmailDisplayName(personalName);
            }
        }

        return displayName;
    }

    /**
     * get email address prefix as display name
     * @param email email address
     * @return prefix before @ in email address
     */
    public static String getEmailDisplayName(String email) {
        if (TextUtils.isEmpty(email)) {
            return "";
        } else if (email.contains("@")) {
            return email.substring(0, email.indexOf("@"));
        } else {
            return email;
        }
    }

    /**
     * get display name of recipients
     * sender should be first
     * @param recipientAddressList address list of recipient
     * @param latestConversation conversation to parse
     * @param selfAcct self address
     * @return display name of recipient
     */
    public static List<String> getRecipientDisplayName(List<Address> recipientAddressList,
            Conversation latestConversation, String selfAcct) {
        if (recipientAddressList == null || latestConversation == null) {
            LogUtils.warn("RecipientAddressUtils",
                    "recipientAddressList or latestConversation is null");
            return new ArrayList<String>();
        }
        String senderAddress = latestConversation.getSenderAddress();
        // The size check means an empty list with another sender takes the else branch, which
        // yields just the sender's name.
        if ((ChatUtils.isSelfChat(latestConversation.mailboxType)
                || TextUtils.isEmpty(senderAddress) || senderAddress.equalsIgnoreCase(selfAcct))
                && recipientAddressList.size() > 0) {
            // self chat, unknown sender or sent by self: no sender name is put in front
            return getRicepientNameList(recipientAddressList, "", "");
        } else {
            String senderName = getDisplayName(senderAddress,
                    getSenderNameInChatReceiveConv(latestConversation));
            return getRicepientNameList(recipientAddressList, senderName, senderAddress);
        }
    }

    private static String getSenderNameInChatReceiveConv(Conversation latestConversation) {
        String senderName = latestConversation.getSenderDisplayName();
        if (TextUtils.isEmpty(senderName)) {
            senderName = latestConversation.getSenderAddress();
        }
        return senderName;
    }

    private static List<String> getRicepientNameList(List<Address> recipientAddressList, String senderName,
            String senderAddress) {
        // Both lists share indices. Addresses are lowercased with Locale.ENGLISH so matching does
        // not depend on the device locale.
        List<String> displayNameList = new ArrayList<String>();
        List<String> addressList = new ArrayList<String>();
        if (recipientAddressList == null) {
            return displayNameList;
        }
        String displayName;
        for (Address address : recipientAddressList) {
            displayName = getDisplayName(address.getAddress(), address.getPersonal());
            displayNameList.add(displayName);
            addressList.add(address.getAddress().toLowerCase(Locale.ENGLISH));
        }
        //move sender to the first position
        if (!TextUtils.isEmpty(senderName) && !TextUtils.isEmpty(senderAddress)) {
            // A sender who is not a recipient is inserted at the front. Otherwise the sender swaps
            // with position 0, so [A, B, S] becomes [S, B, A] rather than shifting.
            if (!addressList.contains(senderAddress.toLowerCase(Locale.ENGLISH))) {
                displayNameList.add(0, senderName);
            } else {
                Collections.swap(displayNameList, 0, addressList
                        .indexOf(senderAddress.toLowerCase(Locale.ENGLISH)));
            }
        }
        return displayNameList;
    }

    /**
     * get recipient display name in compose UI.
     * when compose UI display, it should use contact info first than message info
     * @param address  recipient address
     * @param personal personal info in message
     * @return display name for recipient
     */
    public static String getDisplayNameForCompose(String address, String personal) {
        // Unlike getDisplayName, the fallback keeps the full address and does not cut it at '@'.
        String displayName = PhotoManager.getCachedContactName(address);

        if (TextUtils.isEmpty(displayName) || displayName.equalsIgnoreCase(address)) {
            if (!TextUtils.isEmpty(personal)) {
                displayName = personal;
            } else {
                displayName = address;
            }
        }

        return displayName;
    }
}
