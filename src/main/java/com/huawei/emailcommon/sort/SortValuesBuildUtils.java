/*
 * Derives the list and sort fields of a mail message: a filtered subject, a display name of its
 * correspondents, a one-person subtitle name, and sort keys for both made by HanziToPinyin.
 * buildSortValues fills these fields on the message, and the overload taking ContentValues then
 * copies them into that map. The mailbox type picks the side shown: sent, drafts and outbox use
 * the To, Cc and Bcc headers, and every other type uses From. The makeDisplayName methods return
 * one friendly name without touching a message.
 */
package com.huawei.emailcommon.sort;

import android.content.ContentValues;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.huawei.emailcommon.utility.HanziToPinyin;
import com.huawei.emailcommon.utility.SubjectFilter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The EmailProvider's sort related value  build
 */
public class SortValuesBuildUtils {
    private static final String LOG_TAG = "SortValueBuildUtils";

    private SortValuesBuildUtils() {

    }

    /**
     * Fills the message fields first and only then copies them, so the five ContentValues keys
     * carry the freshly built values; a null map logs and returns before the message is changed.
     */
    public static void buildSortValues(EmailContent.Message localMessage, int mailBoxType, ContentValues values,
            SubjectFilter filter) {
        if (values == null) {
            LogUtils.error(LOG_TAG, "buildSortValues->values is null");
            return;
        }
        buildSortValues(localMessage, mailBoxType, filter);
        values.put("displayName", localMessage.mDisplayName);
        values.put("subtitleSubject", localMessage.mSubTilteSubject);
        values.put("subtitleDisplayName", localMessage.mSubTilteDisplayName);
        values.put("subjectSortKey", localMessage.mSubjectSortKey);
        values.put("displayNameSortKey", localMessage.mDisplayNameSortKey);
    }

    public static void buildSortValues(EmailContent.Message localMessage, int mailBoxType, SubjectFilter filter) {
        if (localMessage == null || filter == null) {
            LogUtils.error(LOG_TAG, "buildSortValues->localMessage or filter is null");
            return;
        }
        buildSubject(localMessage, filter);
        // For outgoing boxes the name lists up to 20 recipients; with no recipients, sent and
        // outbox fall back to the sender, while drafts keep the empty recipient name.
        if (mailBoxType == Mailbox.TYPE_SENT || mailBoxType == Mailbox.TYPE_DRAFTS || mailBoxType == Mailbox.TYPE_OUTBOX) {
            localMessage.mDisplayName = buildShortDisplayName(localMessage.mTo, localMessage.mCc, localMessage.mBcc);
            if (TextUtils.isEmpty(localMessage.mDisplayName) && mailBoxType != Mailbox.TYPE_DRAFTS) {
                localMessage.mDisplayName = buildShortDisplayName(localMessage.mFrom, null, null);
            }
            buildSortDisplayName(localMessage, mailBoxType);
        } else {
            // Other boxes show the sender list, and the sortable subtitle uses only the first
            // sender.
            localMessage.mDisplayName = buildShortDisplayName(localMessage.mFrom, null, null);
            buildNormalDisplayName(localMessage);
        }
    }


    /**
     * An empty or null subject leaves mSubTilteSubject and mSubjectSortKey as they were; otherwise
     * both come from the same filtered text, so the sort key matches what the subtitle shows.
     */
    private static void buildSubject(EmailContent.Message localMessage, SubjectFilter filter) {
        String subject = localMessage.mSubject;
        if (!TextUtils.isEmpty(subject)) {
            subject = filter.doFilter(subject);
            localMessage.mSubTilteSubject = subject;
            localMessage.mSubjectSortKey = HanziToPinyin.getInstance().getString(subject);
        }
    }

    /**
     * The subtitle name is the first recipient found in To, then Cc, then Bcc; with none it reuses
     * mDisplayName, already set by buildSortValues, except in drafts, where it stays empty.
     */
    private static void buildSortDisplayName(EmailContent.Message localMessage, int mailBoxType) {
        String sortDisplayName = makeSortDisplayName(localMessage.mTo, localMessage.mCc, localMessage.mBcc);

        if (TextUtils.isEmpty(sortDisplayName) && mailBoxType != Mailbox.TYPE_DRAFTS) {
            sortDisplayName = localMessage.mDisplayName;
        }

        localMessage.mSubTilteDisplayName = sortDisplayName;
        localMessage.mDisplayNameSortKey = HanziToPinyin.getInstance().getString(sortDisplayName);
    }

    private static void buildNormalDisplayName(EmailContent.Message localMessage) {
        String sortDisplayName = makeSortDisplayName(localMessage.mFrom, null, null);
        localMessage.mSubTilteDisplayName = sortDisplayName;

        HanziToPinyin hanziToPinyin = HanziToPinyin.getInstance();
        localMessage.mDisplayNameSortKey = hanziToPinyin.getString(sortDisplayName);

    }

    /**
     * Make a displayName, which is only contain the first contact info
     *
     * @return displayName
     */
    private static String makeSortDisplayName(String to, String cc, String bcc) {
        // Null headers count as empty strings, and the loop stops at the first header that yields
        // an address. Example: empty To and Cc "a@x, b@x" give a@x in friendly form.
        Address address = null;
        String[] addrs = { (to == null) ? "" : to, (cc == null) ? "" : cc, (bcc == null) ? "" : bcc };
        for (String addr : addrs) {
            Address[] addresses = Address.fromHeader(addr);
            if (addresses.length > 0) {
                address = addresses[0];
                break;
            }
        }
        if (null == address) {
            LogUtils.debug(LOG_TAG, "makeDisplayName->first == null");
            return "";
        }
        return address.toFriendly();
    }



    /**
     * Make a displayName from the contacts of all three headers, at most 20 of them
     *
     * @return displayName
     */
    private static String buildShortDisplayName(String first, String second, String third) {
        // Addresses keep header order: all of the first header, then the second, then the third;
        // empty or null headers add nothing.
        ArrayList<Address> addressList = new ArrayList<Address>();

        if (!TextUtils.isEmpty(first)) {
            addressList.addAll(Arrays.asList(Address.fromHeader(first)));
        }

        if (!TextUtils.isEmpty(second)) {
            addressList.addAll(Arrays.asList(Address.fromHeader(second)));
        }

        if (!TextUtils.isEmpty(third)) {
            addressList.addAll(Arrays.asList(Address.fromHeader(third)));
        }

        int size = addressList.size();
        // Caps the copy at 20 entries. Example: 15 To plus 10 Cc addresses make 25, so the first
        // 20 are kept and the last five Cc ones dropped.
        Address[] addressArray = new Address[(size >= 20) ? 20 : size];

        for (int i = 0, len = addressArray.length; i < len; i++) {
            addressArray[i] = addressList.get(i);
        }

        return Address.toFriendly(addressArray);
    }

    /**
     * Only sent and drafts use the recipients here; every other box type, outbox included, uses
     * the sender header.
     */
    public static String makeDisplayName(int boxType, String from, String to, String cc, String bcc) {
        if (boxType == Mailbox.TYPE_SENT || boxType == Mailbox.TYPE_DRAFTS) {
            return makeDisplayName(to, cc, bcc);
        } else {
            return makeDisplayName(from);
        }
    }

    /**
     * Make a displayName from the first contact found in the three headers
     *
     * @return displayName, or an empty string if there is no contact
     */
    public static String makeDisplayName(String first, String second, String third) {

        // Unlike makeSortDisplayName, the loop parses all three headers, counting every address
        // while keeping the first one found.
        int total = 0;
        Address address = null;
        String[] addrs = { (first == null) ? "" : first, (second == null) ? "" : second, (third == null) ? ""
                : third };
        for (String addr : addrs) {
            Address[] addresses = Address.fromHeader(addr);
            total += addresses.length;
            if (address == null && addresses.length > 0) {
                address = addresses[0];
            }
        }

        if (total == 0) {
            return "";
        }

        if (null == address) {
            return "";
        }

        return address.toFriendly();
    }

    /**
     * Returns the friendly form of the first address in the header, or an empty string when the
     * header is empty or parses to no address.
     */
    public static String makeDisplayName(String header) {
        if (TextUtils.isEmpty(header)) {
            return "";
        }
        Address address = null;
        Address[] addresses = Address.fromHeader(header);
        if (addresses.length > 0) {
            address = addresses[0];
        }

        if (null == address) {
            return "";
        }
        return address.toFriendly();
    }
}
