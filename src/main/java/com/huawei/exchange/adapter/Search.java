package com.huawei.exchange.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;
import com.android.exchange.eas.EasSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Search {
    private static final String TAG = "Search -> eassearch->";
    // this lock is shared for static variable(sFinishDownloadPos,
    // sCurrentDownloadCounter, sMaxDownloadNum, sEveryRequestNum,
    // sLocalMatchedTimestampList, sMailboxType) between threads in a simple
    // method. Search attribute between different threads is independent,
    // although the value is same
    private final static Object TIME_STAMP_LIST_LOCK = new Object();
    private static int sFinishDownloadPos = -1;
    // per request num
    private static int sEveryRequestNum = 25;
    // If there is the same match in the local DB, and before downloading, all
    // contains this, it is not necessary to download this to the local DB.
    private static List<Long> sLocalMatchedTimestampList = new ArrayList<Long>();
    // current num of downloading
    private static int sCurrentDownloadCounter = 0;
    // number of downloads
    private static int sMaxDownloadNum = 0;
    private static int sMailboxType = 0;
    public static int getCurrentDownloadCounter() {
        return sCurrentDownloadCounter;
    }

    public static int getMaxDownloadNum() {
        return sMaxDownloadNum;
    }

    public static int getMailboxType() {
        return sMailboxType;
    }

    public static void counterCurrentDownloadCounter() {
        Search.sCurrentDownloadCounter++;
    }

    private final static String[] TIMESTAMP_PROJECTION = {
        "timeStamp"
    };
 private static class SearchInfo {
        private int mTotalCount = 0;
        private int mCurrentPos = 0;

        public void setTotalCount(int mTotalCount) {
            this.mTotalCount = mTotalCount;
        }

        public int getCurrentPos() {
            return mCurrentPos;
        }

        public void setCurrentPos(int mCurrentPos) {
            this.mCurrentPos = mCurrentPos;
        }
    }

    private static class SearchEas {
        //Search info instance used to record various search condition
        private static HashMap<String, SearchInfo> sSearchInfo = new HashMap<String, SearchInfo>();

                 // context instance
        private Context mContext = null;
        // the account used to search
        private long mAccountId;
        // search params
        private SearchParams mSearchParams;
                   // search result mailbox id
        private long mDestMailboxId;

                    /**
         * The constructor of Search
         *
         * @param context
         *            the context saved
         * @param accountId
         *            the account used to search
         * @param searchParams
         *            search params
         * @param destMailBoxId
         *            search result mailbox id
         */


            SearchEas(Context context, long accountId, SearchParams searchParams, long destMailBoxId) {
            mContext = context;
            mAccountId = accountId;
            mSearchParams = searchParams;
            mDestMailboxId = destMailBoxId;
        }

         /**
         * get search info from Hashmap of the current SearchParams, parameter
         * will be double download(searching) this searchparams after finishing
         * the first search.
         *
         * @return the search info of the current filter
         */

        private SearchInfo getSearchInfo() {
            SearchInfo searchInfo = sSearchInfo.get(mSearchParams.mFilter);
            if (searchInfo != null) {
                if (mSearchParams.mOffset == 0) {
                    searchInfo.setCurrentPos(0);
                    searchInfo.setTotalCount(0);
                }
            } else {
                sSearchInfo.put(mSearchParams.mFilter, new SearchInfo());
                searchInfo = sSearchInfo.get(mSearchParams.mFilter);
            }
            return searchInfo;
        }

         /**
         * prepare the param of this search and first search, this method
         * records the params to public parameter
         */
        private void resetDownloadParams() {
            synchronized (TIME_STAMP_LIST_LOCK) {
                Search.sCurrentDownloadCounter = 0;
                Search.sMaxDownloadNum = mSearchParams.mLimit;
                Search.sEveryRequestNum = mSearchParams.mLimit;
                Search.setFinishDownloadPos(-1);
            }
        }

         /**
         * Get the corresponding mailbox type saved to public parameter by
         * mailbox id
         */

        private void saveMailboxType() {
            synchronized (TIME_STAMP_LIST_LOCK) {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mSearchParams.mMailboxId);
                if (null != mailbox) {
                    sMailboxType = mailbox.mType;
                }
            }
        }

           /**
         * Search and download messages specified by filter sentence. The
         * function needs to be called multiple times as it handles pagination
         *
         * @return always 0
         */

        public int searchAndDownloadMessages() {
                         if (Account.restoreAccountWithId(mContext, mAccountId) == null || mSearchParams == null) {
                LogUtils.warn(TAG,
                        "SearchAndDownloadMessages ->account or mSearchParams is null");
                return 0;
            }
            int totalNum = 0;
            SearchInfo searchInfo = getSearchInfo();
                       resetDownloadParams();
            // if current searchparam's first
            if (searchInfo.getCurrentPos() == 0) {
                saveMailboxType();
                LogUtils.info(TAG,
                        "SearchAndDownloadMessages->first search: sCurrentDownloadCounter:" + sCurrentDownloadCounter
                        + " ;sMaxDownloadNum:" + sMaxDownloadNum + " ;sEveryRequestNum:"
                        + sEveryRequestNum + " ;sFinishDownloadPos:" + sFinishDownloadPos);
                                 // retrieve timestamp list from local DB, used to combine search result, if there is the
                // same match, it's not download
                synchronized (TIME_STAMP_LIST_LOCK) {
                    sLocalMatchedTimestampList = getLocalMatchedTimestamps(mSearchParams,
                                     mAccountId, mContext);
                }
                // first search and add matched item to local DB
                totalNum = searchByParam(true,
                        constructRange(searchInfo.mCurrentPos, sEveryRequestNum));
                LogUtils.info(TAG, "SearchAndDownloadMessages->return totalNum:"
                                 + totalNum);
                searchInfo.mTotalCount = totalNum > 0 ? totalNum :  searchInfo.mTotalCount;
                searchInfo.mCurrentPos += sEveryRequestNum;
            } else {
                // not for the first search of this params, so use
                // current
                // pos to search next time
                LogUtils.info(TAG,
                        "SearchAndDownloadMessages->not first search: mCurrentPos:"
                                + searchInfo.mCurrentPos);
            }
            // if totalNum > default download num, then it's necessary to
            // double download (search)
            if (sMaxDownloadNum < searchInfo.mTotalCount) {
                // the re-search number is be limited by 3 times for
                // every search params.(if totalnum is alway 0)
                int alwaysZeroTimes = 0;
                // begin to search since the finished download pos
                while (sCurrentDownloadCounter < sMaxDownloadNum
                                   && searchInfo.mTotalCount >= (searchInfo.mCurrentPos + 1)) {
                    // query from the +1 place of finish pos
                    totalNum = searchByParam(false,
                            constructRange(searchInfo.mCurrentPos, sEveryRequestNum));
                                       if (sFinishDownloadPos == -1) {
                        searchInfo.mCurrentPos = searchInfo.mCurrentPos + sEveryRequestNum;
                    } else {
                        searchInfo.mCurrentPos = searchInfo.mCurrentPos + sFinishDownloadPos + 1;
                    }
                    if (totalNum == 0) {
                        alwaysZeroTimes++;
                    }
                    if (alwaysZeroTimes > 2) {
                        searchInfo.mCurrentPos = searchInfo.mTotalCount;
                        LogUtils.info(TAG,
                                "SearchAndDownloadMessages->totalNum is alway 0, "
                                        + "we won't search anymore");
                        break;
                    }
                }
            }
           return 0;
        }

 /**
         * Construct the range param for EasSearch operation
         *
         * @return the range string "pos-end"
         */

        private String constructRange(int pos, int limit) {
            String range = pos + "-" + (pos + limit - 1);
            LogUtils.info(TAG, "constructRange->range:" + range);
            return range;
        }



        /**
         * Search by parameter a direct search
         *
         * @param range
         *            range
         * @return the total num of item the server maybe return
         */
        private int searchByParam(boolean double_search, String range) {
            LogUtils.info(TAG, "SearchByParam-> range: " + range);
            EasSearch searchOperation = new EasSearch(mContext, mAccountId, mSearchParams,
                    mDestMailboxId, range, double_search);
            int performResult = searchOperation.performOperation();
            LogUtils.info(TAG,
                    "SearchByParam->EasSearch.performOperation() return :" + performResult);
            return searchOperation.getTotalResults();
        }
    }


      /**
     * Search all mail with text sentence
     *
     * @param context
     * 				  The context saved
     * @param accountId
     *            	  the account of search
     * @param searchParams
     *            	  search param
     * @param destMailboxId
     * 				  the id of qsearch box
     *
     * @return the result of the search
     */
    public static int searchMessages(Context context, long accountId, SearchParams searchParams,
            long destMailboxId) {
        int resultNum = 0;
        try {
            SearchEas search = new SearchEas(context, accountId, searchParams, destMailboxId);
            resultNum = search.searchAndDownloadMessages();
            // add Exchange search Mail list inbox aggregation id update
            Bundle callBundle = new Bundle();
            callBundle.putLong("searchMailBoxId", destMailboxId);
            callBundle.putLong("sourceMailBoxId", searchParams.mMailboxId);
            context.getContentResolver().call(EmailContent.Message.MESSAGE_CONTENT_URI,
                    "UpdateAggregationIdOnSearchOnServer", null, callBundle);
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG,
                    "searchMessages->IllegalArgumentException " + e.toString());
        } catch (Exception e) {
            LogUtils.warn(TAG, "searchMessages Unknown exception "
                    + e.getClass());
        }
        return resultNum;
    }


       /**
     * Get server id of mail box
     *
     * @param mailboxId
     * 				  the id that mail box
     * @param context
     * 				  the content instance
     *
     * @return the server id of mail box
     */
    public static String getMailboxServerId(long mailboxId, Context context) {
        String serverId = "";
        if (mailboxId <= 0) {
            return serverId;
        }
        Mailbox mb = Mailbox.restoreMailboxWithId(context, mailboxId);
        if (mb != null) {
            serverId = mb.mServerId;
        }
        return serverId;
    }


    /**
     * Set pos of finish download
     *
     * @param pos
     * 			  the pos
     */
    public synchronized static void setFinishDownloadPos(final int pos) {
        sFinishDownloadPos = pos;
    }

    /**
     * Get the match timestamp of local search box, this matching is to filter
     * out the search result from server
     */

     private static List<Long> getLocalMatchedTimestamps(SearchParams searchParams,
            long accountId, Context context) {
        String finalSelection = constructLocalSearchSelection(accountId, searchParams, false, 0);
        return getLocalTimestamps(finalSelection, context);
    }


    /**
     * Get the timestamp of local search box by selection
     */

    private static List<Long> getLocalTimestamps(String selection, Context context) {
        List<Long> timestampList = new ArrayList<Long>();
        if (null == context) {
            return timestampList;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(EmailContent.Message.MESSAGE_CONTENT_URI,
                    TIMESTAMP_PROJECTION, selection, null, "timeStamp DESC ");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long timestamp = cursor.getLong(0);
                    timestampList.add(timestamp);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return timestampList;
    }


    /**
     * Check the local DB is contains this timestamp
     * @param timestamp
     * 				  the timestamp to look for
     *
     * @return true the timestamp found
     */
    public static boolean isExistInLocalDb(final long timestamp) {
        synchronized (TIME_STAMP_LIST_LOCK) {
            return isExistInLocalDb(timestamp, sLocalMatchedTimestampList);
        }
    }

    private static boolean isExistInLocalDb(final long timestamp,
            final List<Long> inputTimestampList) {
        return inputTimestampList.contains(timestamp);
    }

    private static String constructLocalSearchSelection(long accountId, SearchParams searchParams,
            boolean isExchange, int mailboxType) {
        StringBuilder finalSelection = new StringBuilder();
        finalSelection.append("search_message") // local flag
                .append('\u0001').append(searchParams.mFilter)
                .append('\u0001').append(accountId)
                .append('\u0001').append(searchParams.mMailboxId)
                .append('\u0001').append(searchParams.mSearchMailboxId)
                .append('\u0001').append(isExchange)
                .append('\u0001').append(mailboxType);
        return finalSelection.toString();
    }
}
