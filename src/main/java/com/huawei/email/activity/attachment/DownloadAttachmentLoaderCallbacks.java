/*
 * Loads attachments from the email provider's attachment list URI through a CursorLoader, filtered
 * by file name when a search text is passed, and delivers the result to Callback. onCreateLoader
 * reads the "searchText" argument and builds the selection. onLoadFinished turns each row into an
 * AttachmentInfoElement, skipping rows with no content URI and inline images. Every finished load
 * calls updateAttachmentListView, and setListEmptyView(true) also follows when no attachment
 * remains. The list object is reused and cleared on each load, so the callback always receives the
 * same instance.
 */
package com.huawei.email.activity.attachment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.huawei.email.utils.SearchUtil;

import java.util.ArrayList;

import src.com.huawei.email.activity.attachment.AttachmentInfoElement;

/**
 * 下载到本地的附件加载器
 */
public class DownloadAttachmentLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "DownloadAttachmentLoaderCallbacks";

    private Context mContext;
    private Uri mBaseUri;
    private Callback mCallback;
    private String mSearchText;
    /**
     * The same instance is passed to updateAttachmentListView on every load and is cleared on the
     * next one, so receivers see it change later.
     */
    private ArrayList<AttachmentInfoElement> mDocumentList = new ArrayList<>();

    /**
     * Callback for delivering the loaded attachment list
     */
    public interface Callback {
        /**
         * callback when update items
         *
         * @param attachmentList attachmentList
         */
        void updateAttachmentListView(ArrayList<AttachmentInfoElement> attachmentList);

        /**
         * 文件列表为空时调用
         *
         * @param isVisibility boolean for set the EmptyView visibility
         */
        void setListEmptyView(boolean isVisibility);
    }

    /**
     * DownloadAttachmentLoaderCallbacks的构造方法
     *
     * @param context        order to load AttachmentList
     * @param callback       Callback
     */
    DownloadAttachmentLoaderCallbacks(Context context, Callback callback) {
        mContext = context;
        mBaseUri = Uri.parse("content://com.android.email.provider/attachment/attachmentlist");
        mCallback = callback;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogUtils.info(TAG, "onCreateLoader");

        if (args != null) {
            // Missing args give an empty search text, which adds no filter.
            mSearchText = args.getString("searchText");
        } else {
            mSearchText = "";
        }

        String addQuerySql = "";
        if (!TextUtils.isEmpty(mSearchText)) {
            // The LIKE clause from SearchUtil is prefixed with " and" and passed as the whole
            // selection. The search text is built into that SQL, so no selection arguments are
            // used.
            addQuerySql = " and" +
                    SearchUtil.constructLikeSql("fileName", mSearchText);
        }

        return new AttachmentLoader(mContext, mBaseUri, addQuerySql, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LogUtils.info(TAG, "onLoadFinished");

        if (cursor != null && cursor.getCount() != 0) {
            mDocumentList.clear();

            while (cursor.moveToNext()) {
                // Columns are looked up by name on each row, not by their position in PROJECTION.
                int attachmentId = cursor.getInt(cursor
                        .getColumnIndex("_id"));
                String mimeType = cursor.getString(cursor
                        .getColumnIndex("mimeType"));
                String fileName = cursor.getString(cursor
                        .getColumnIndex("fileName"));
                long size = cursor.getLong(cursor
                        .getColumnIndex("size"));
                String contentUri = cursor.getString(cursor
                        .getColumnIndex("contentUri"));
                String contentId = cursor.getString(cursor
                        .getColumnIndex("contentId"));
                long lastDownTime = cursor.getLong(cursor.
                        getColumnIndex("timeStamp"));
                String displayName = cursor.getString(cursor.
                        getColumnIndex("displayName"));
                long accountKey = cursor.getLong(cursor.
                        getColumnIndex("accountKey"));

                // Only rows with a non-empty content URI that are not inline images, as judged by
                // AttachmentUtilities from the content id and MIME type, are added.
                if (!TextUtils.isEmpty(contentUri) && !AttachmentUtilities.isInlineImage(contentId,
                        mimeType)) {
                    mDocumentList.add(new AttachmentInfoElement(attachmentId, fileName, size,
                            contentUri, lastDownTime, displayName, mimeType, accountKey));
                }
            }

            // When rows existed but all were filtered out, the empty list is still delivered, and
            // then the empty view is shown.
            if (mDocumentList.isEmpty()) {
                mCallback.updateAttachmentListView(mDocumentList);
                mCallback.setListEmptyView(true);
            } else {
                mCallback.updateAttachmentListView(mDocumentList);
            }

        } else {
            // A null or zero-row cursor clears the list and shows the empty view, just as when
            // every row is filtered out.
            mDocumentList.clear();
            mCallback.updateAttachmentListView(mDocumentList);
            mCallback.setListEmptyView(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogUtils.info(TAG, "onLoaderReset");

    }

    /**
     * Loader querying the downloaded attachment list
     */
    public static class AttachmentLoader extends CursorLoader {
        /**
         * The column set requested from the provider. The index comments mark each column's
         * position.
         */
        private static final String[] PROJECTION = new String[]{
                "_id",            // 0
                "mimeType",       // 1
                "fileName",       // 2
                "size",           // 3
                "contentUri",     // 4
                "messageKey",     // 5
                "contentId"
        };

        /**
         * AttachmentLoader
         *
         * @param context       context
         * @param baseUri       baseUri
         * @param addQuerySql   addQuerySql
         * @param selectionArgs selectionArgs
         */
        public AttachmentLoader(Context context, Uri baseUri, String addQuerySql,
            String[] selectionArgs) {
            super(context, baseUri, PROJECTION, addQuerySql,
                    selectionArgs, null);
            LogUtils.info("AttachmentLoader", "AttachmentLoader created");
        }

        /**
         * loadInBackground
         *
         * @return the loaded cursor, wrapped in a CursorWrapper
         */
        @Override
        public Cursor loadInBackground() {
            LogUtils.info("AttachmentLoader", "loadInBackground");
            // Hands back the parent loader's cursor inside a CursorWrapper rather than returning
            // it directly.
            return new CursorWrapper(super.loadInBackground());
        }
    }

}
