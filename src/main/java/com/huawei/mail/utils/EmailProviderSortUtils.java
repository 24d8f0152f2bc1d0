package com.huawei.mail.utils;

public class EmailProviderSortUtils {

    /**
     * The index is the sort type. Types 2 and 4, and 3 and 5, give the same order. Every entry
     * ends with newest first as the tiebreak.
     */
    private static final String[] ORDERBY = {
            "timeStamp DESC ",
            "timeStamp ASC ",
            //According to the English alphabetical sorting from small to large, uppercase and lowercase enjoy the same number of letters
            "Lower(displayNameSortKey) asc, timeStamp desc",
            //According to the English alphabetical sorting from large to small, uppercase and lowercase enjoy the same number of letters
            "Lower(displayNameSortKey) desc, timeStamp desc",
            "Lower(displayNameSortKey) asc, timeStamp desc",
            "Lower(displayNameSortKey) desc, timeStamp desc",
            "flagRead ASC , timeStamp DESC ",
            "Lower(subjectSortKey) asc, timeStamp desc",
            "Lower(subjectSortKey) desc, timeStamp desc",
            // For [large]->[small] sort, "0" has to be in the last, so, we use desc
            "attachmentSize desc , timeStamp desc",
            // For [small]->[large] sort, "0" has to be in the first, so, we use asc
            "attachmentSize asc , timeStamp desc",
            // For [low]->[high] sort, "0" (空) has to be in the first, so we use asc
            "emailPriority asc , timeStamp desc",
            // For [high]->[low] sort, "0"(空) has to be in the last,so we use desc
            "emailPriority desc , timeStamp desc",
    };

    private EmailProviderSortUtils() {
    }

    /**
     * According to the sorting form, return a method of sorting and splicing
     *
     * @param sortType the sort type, an index into the order by table
     * @param readAndUnread whether read and unread messages are listed individually
     * @return The string form of sorting.
     */

    public static String getOrderByFromSortType(int sortType, boolean readAndUnread) {
        // An out-of-range type falls back to newest first.
        if (sortType < 0 || sortType >= ORDERBY.length) {
            return ORDERBY[0];
        }
        // Type 6 with read and unread mail not listed separately uses an aggregate. In a grouped
        // query MIN(flagRead) is 0 when any message is unread, so those groups come first.
        if (readAndUnread == false && 6 == sortType) {
            return "MIN(flagRead) ASC , timeStamp DESC ";
        }
        return ORDERBY[sortType];
    }
}
