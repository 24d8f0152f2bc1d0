/*
 * Models one attachment, read from a provider cursor or from JSON, with the state, flags and sizes
 * the UI tests. toJSONArray and fromJSONArray turn a list into JSON text and back, one object per
 * attachment. The helpers compare state with AttachmentState values and test flag bits, and
 * isAttachmentCanBePreview stores deny flags that getDenyFlags returns later.
 */
package com.android.mail.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.AttachmentInfo;
import com.android.mail.providers.UIProvider.AttachmentColumns;
import com.android.mail.providers.UIProvider.AttachmentState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** An attachment as the UI sees it: one row of EmailProvider's uiattachment URIs. */
public class Attachment {
    /** flags bit: the server's policy does not allow the download. */
    public static final int FLAG_POLICY_DISALLOWS_DOWNLOAD = 1 << 9;

    public Uri uri;
    public Uri contentUri;
    /**
     * Set to contentUri by both constructors; toJSON does not write it, so a copy read from JSON
     * gets it from contentUri again.
     */
    public Uri mRealContentUri;
    public int size;
    /**
     * Compared against AttachmentState values by the state helpers below.
     */
    public int state;
    public int destination;
    public int downloadedSize;
    public int flags;
    public long messageKey;
    public String mContentId;
    public String mLocation;
    private String mName;
    private String mContentType;
    /**
     * Zero until isAttachmentCanBePreview runs, then its last result; it is not written to JSON.
     */
    private int mDenyFlags;

    public Attachment() {
    }

    public Attachment(Cursor c) {
        uri = CursorValues.getUri(c, AttachmentColumns.URI);
        contentUri = CursorValues.getUri(c, AttachmentColumns.CONTENT_URI);
        mRealContentUri = contentUri;
        mName = CursorValues.getString(c, AttachmentColumns.NAME);
        size = CursorValues.getInt(c, AttachmentColumns.SIZE);
        mContentType = CursorValues.getString(c, AttachmentColumns.CONTENT_TYPE);
        state = CursorValues.getInt(c, AttachmentColumns.STATE);
        destination = CursorValues.getInt(c, AttachmentColumns.DESTINATION);
        downloadedSize = CursorValues.getInt(c, AttachmentColumns.DOWNLOADED_SIZE);
        flags = CursorValues.getInt(c, AttachmentColumns.FLAGS);
        messageKey = CursorValues.getLong(c, AttachmentColumns.MESSAGE_KEY);
        mContentId = CursorValues.getString(c, AttachmentColumns.CONTENT_ID);
        mLocation = CursorValues.getString(c, AttachmentColumns.LOCATION);
    }

    private Attachment(JSONObject o) {
        uri = parse(o.optString(AttachmentColumns.URI, null));
        contentUri = parse(o.optString(AttachmentColumns.CONTENT_URI, null));
        mRealContentUri = contentUri;
        mName = o.optString(AttachmentColumns.NAME, null);
        size = o.optInt(AttachmentColumns.SIZE);
        mContentType = o.optString(AttachmentColumns.CONTENT_TYPE, null);
        state = o.optInt(AttachmentColumns.STATE);
        destination = o.optInt(AttachmentColumns.DESTINATION);
        downloadedSize = o.optInt(AttachmentColumns.DOWNLOADED_SIZE);
        flags = o.optInt(AttachmentColumns.FLAGS);
        messageKey = o.optLong(AttachmentColumns.MESSAGE_KEY);
        mContentId = o.optString(AttachmentColumns.CONTENT_ID, null);
        mLocation = o.optString(AttachmentColumns.LOCATION, null);
    }

    private static Uri parse(String s) {
        // Treats an empty string like null, so neither becomes a Uri.
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    private JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        // putOpt skips nulls, so the JSON constructor's null fallbacks restore them on reading.
        o.putOpt(AttachmentColumns.URI, uri);
        o.putOpt(AttachmentColumns.CONTENT_URI, contentUri);
        o.putOpt(AttachmentColumns.NAME, mName);
        o.put(AttachmentColumns.SIZE, size);
        o.putOpt(AttachmentColumns.CONTENT_TYPE, mContentType);
        o.put(AttachmentColumns.STATE, state);
        o.put(AttachmentColumns.DESTINATION, destination);
        o.put(AttachmentColumns.DOWNLOADED_SIZE, downloadedSize);
        o.put(AttachmentColumns.FLAGS, flags);
        o.put(AttachmentColumns.MESSAGE_KEY, messageKey);
        o.putOpt(AttachmentColumns.CONTENT_ID, mContentId);
        o.putOpt(AttachmentColumns.LOCATION, mLocation);
        return o;
    }

    public static String toJSONArray(List<Attachment> attachments) {
        JSONArray array = new JSONArray();
        try {
            // A JSONException ends the loop, and the array keeps the attachments written before
            // it.
            for (Attachment att : attachments) {
                array.put(att.toJSON());
            }
        } catch (JSONException e) {
            LogUtils.warn("Attachment", "toJSONArray->ex:", e);
        }
        return array.toString();
    }

    public static List<Attachment> fromJSONArray(String json) {
        List<Attachment> list = new ArrayList<>();
        // Null or empty text gives an empty, modifiable list.
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(new Attachment(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            LogUtils.warn("Attachment", "fromJSONArray->ex:", e);
        }
        return list;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setState(int newState) {
        state = newState;
    }

    /** The row id, the last segment of the attachment's URI, or -1. */
    public long getAttachmentId() {
        // For a URI ending in "/42" this returns 42; a missing or non-numeric last segment makes
        // parseLong throw, giving -1.
        if (uri == null) {
            return -1;
        }
        try {
            return Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The file name's extension in lower case, or "" when it has none. */
    public String getAttachmentExtension() {
        // "report.PDF" gives "pdf" and "a.tar.gz" gives "gz"; a name ending in a dot gives ""
        // because substring starts at its length.
        if (mName == null || mName.lastIndexOf('.') < 0) {
            return "";
        }
        return mName.substring(mName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    public boolean isPresentLocally() {
        // Checks state only; isDownloaded adds the size check.
        return state == AttachmentState.SAVED;
    }

    public boolean isDownloaded() {
        // State alone is not enough: with size 1000 and downloadedSize 800 a SAVED attachment is
        // not downloaded.
        return state == AttachmentState.SAVED && downloadedSize >= size;
    }

    public boolean isAttachmentDownloading() {
        // A first download and a redownload both count as downloading.
        return state == AttachmentState.DOWNLOADING || state == AttachmentState.REDOWNLOADING;
    }

    public boolean isAttachmentFailed() {
        return state == AttachmentState.FAILED;
    }

    public boolean isAttachmentNotSaved() {
        return state == AttachmentState.NOT_SAVED;
    }

    /** An attachment the user can act on: it has a URI and a name. */
    public boolean isAttachmentLegitimate() {
        return uri != null && !TextUtils.isEmpty(mName);
    }

    public boolean isDisallowedDownload() {
        // Tests bit 9 (value 512) of flags.
        return (flags & FLAG_POLICY_DISALLOWS_DOWNLOAD) != 0;
    }

    public boolean isAttachmentDenyByPolicy() {
        return isDisallowedDownload();
    }

    public boolean isLocationEmpty() {
        return TextUtils.isEmpty(mLocation);
    }

    public boolean canSave() {
        // Needs both a local copy and a URI to read it from.
        return isPresentLocally() && contentUri != null;
    }

    /** Whether the attachment may be opened; getDenyFlags() then tells why not. */
    public boolean isAttachmentCanBePreview(Context context, Uri previewUri) {
        // The result depends on the content type, the preview URI and the policy bit; any nonzero
        // flag blocks opening, and it is kept for getDenyFlags().
        mDenyFlags = AttachmentInfo.getDenyFlags(context, mContentType, previewUri,
                isDisallowedDownload());
        return mDenyFlags == 0;
    }

    public int getDenyFlags() {
        return mDenyFlags;
    }

    public String detailString() {
        return "[Attachment " + uri + " state " + state + " " + downloadedSize + "/" + size + "]";
    }

    @Override
    public String toString() {
        return detailString();
    }
}
