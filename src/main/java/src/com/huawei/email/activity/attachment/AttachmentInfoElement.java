/*
 * Represents one attachment as a row in an attachment list and fills a reusable list item view
 * with it. The constructor stores the attachment's data and puts in a default name derived from
 * the MIME type when the name is empty. Before rows are drawn, the list owner hands in a thumbnail
 * loader and a search callback through the setters. getViewForAdapterView then reuses or inflates
 * the row, builds a sender-and-size summary and passes name, summary and icon to the nested
 * ViewHolder, which highlights the query in the name while a search result is shown.
 */
package src.com.huawei.email.activity.attachment;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.huawei.email.R;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.mail.utils.CustomImageView;
import com.huawei.mail.utils.SearchHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachmentInfoElement implements AttachmentListElementCallback {

    /**
     * Thumbnail loader set by the list owner; while it is null, picture attachments get no
     * thumbnail load and their icon view keeps whatever image it already shows.
     */
    private AttachmentThumbnail mAttachmentThumbnail;

    /**
     * Attachment id, also stored as the icon view's tag so a recycled row can tell whether it
     * already shows this attachment's thumbnail.
     */
    private int mId;

    private long mSize;

    private long mAccountKey;

    /**
     * Modification time in epoch milliseconds, cut down to a calendar day by getLastModifyDate.
     */
    private long mModifyTime;

    private String mName;

    private String mMimeType;

    private String mSenderName;

    private AttachmentSearchView.SearchCallback mSearchCallBack;

    private Uri mUri;

    public AttachmentInfoElement(int id, String name, long size, String uri, long modifyTime,
            String sender, String mimeType, long accountKey) {
        mId = id;
        mName = name;
        mSize = size;
        mUri = Uri.parse(uri);
        mModifyTime = modifyTime;
        mSenderName = sender;
        mMimeType = mimeType;
        mAccountKey = accountKey;
        // An empty or null name falls back to a default name chosen from the MIME type, so the row
        // and the icon lookup have a name to work with.
        if (TextUtils.isEmpty(mName)) {
            mName = AttachmentUtilities.getDefaultAttName(mimeType);
        }
    }

    @Override
    public View getViewForAdapterView(LayoutInflater inflater, View convertView,
            ViewGroup parent) {
        LogUtils.info("AttachmentInfoElement", "getViewForAdapterView");
        ViewHolder viewHolder = null;
        View itemView = convertView;
        int mimeIcon;
        StringBuffer summary;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is cached in the tag; a recycled row whose tag is not a ViewHolder is returned
        // unchanged apart from a warning.
        if (convertView == null) {
            itemView = inflater.inflate(getLayoutId(), null);
            viewHolder = new ViewHolder(itemView);
            itemView.setTag(viewHolder);
        } else {
            Object obj = convertView.getTag();
            if (obj instanceof ViewHolder) {
                viewHolder = (ViewHolder)obj;
            }
        }

        if (viewHolder != null) {
            Context context = itemView.getContext();
            summary = getTitleSummary(context);
            // The icon is chosen from the file name, not from the stored MIME type.
            mimeIcon = AttachmentHelper.getMapId(mName);
            if (mimeIcon == R.drawable.ic_attach_pic && mAttachmentThumbnail != null) {
                Object object = viewHolder.mFileIcon.getTag();
                // The icon tag holds the id last bound to this view, and the thumbnail is
                // requested only if that id differs: a row recycled from id 7 to id 9 reloads,
                // while binding id 9 again to its own row does not.
                if (!(object instanceof Integer) || (Integer) object != mId) {
                    mAttachmentThumbnail.updateThumbnail(context, mAccountKey, mId, mUri.toString(),
                            viewHolder.mFileIcon, null);
                }
                // This overload leaves the icon image alone so the thumbnail is not overwritten.
                viewHolder.updateContent(context, mSearchCallBack, mName, summary);
            } else {
                viewHolder.updateContent(context, mSearchCallBack, mimeIcon, mName, summary);
            }
            // Recording the id after binding is what lets the check above skip repeated thumbnail
            // loads.
            viewHolder.mFileIcon.setTag(mId);
        } else {
            LogUtils.warn("AttachmentInfoElement", "viewHolder is null");
        }
        return itemView;
    }

    /**
     * Builds the secondary line. A sender "user@host" and a formatted size S give the via_domain
     * string filled with "user", then " - S". A null context gives an empty buffer.
     */
    private StringBuffer getTitleSummary(Context context) {
        if (context == null) {
            return new StringBuffer();
        }
        String sizeStr = AttachmentHelper.formatSize(context, mSize);
        String senderName = "";
        if (!TextUtils.isEmpty(mSenderName)) {
            // Only the part before the first "@" is kept, so an address shows as its local part; a
            // sender without "@" is used whole.
            senderName = mSenderName.contains("@") ? mSenderName.split("@")[0] : mSenderName;
        }
        Resources res = context.getResources();
        // An empty or null sender still goes through the via_domain format, with "" as its
        // argument.
        senderName = res.getString(R.string.via_domain, senderName);
        StringBuffer summary = new StringBuffer(senderName);
        summary.append(" - ");
        summary.append(sizeStr);
        return summary;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public int getId() {
        return mId;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getName() {
        return mName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getAccountKey() {
        return mAccountKey;
    }

    /**
     * Truncates mModifyTime to midnight of its day in the default time zone by formatting it as
     * yyyy/MM/dd and parsing that back; if parsing fails, the returned date keeps the current time
     * it was created with.
     */
    public Date getLastModifyDate() {
        SimpleDateFormat sdf;
        Date myDate = new Date();
        try {
            sdf = new SimpleDateFormat("yyyy/MM/dd");
            myDate.setTime(sdf.parse(sdf.format(mModifyTime)).getTime());
        } catch (ParseException e) {
            LogUtils.warn("", "getLastModifyDate error");
        }
        return myDate;
    }

    @Override
    public void setAttachmentThumbnai(AttachmentThumbnail attachmentThumbnail) {
        mAttachmentThumbnail = attachmentThumbnail;
    }

    public int getLayoutId() {
        return R.layout.attachment_list_item_info;
    }

    @Override
    public void setSearchCallBack(AttachmentSearchView.SearchCallback searchCallBack) {
        mSearchCallBack = searchCallBack;
    }

    /**
     * Caches the row's child views so recycled rows skip repeated lookups; the check box and
     * divider are exposed to the list owner.
     */
    public static class ViewHolder {

        private CustomImageView mFileIcon;

        private TextView mFileName;

        private TextView mFileSummary;

        private CheckBox mCheckBox;

        private View mDivider;

        ViewHolder(View convertView) {
            mFileIcon = (CustomImageView)UiUtilities.getView(convertView, R.id.file_icon);
            mFileName = (TextView)UiUtilities.getView(convertView, R.id.file_name);
            mFileSummary = (TextView)UiUtilities.getView(convertView, R.id.file_summary);
            mCheckBox = (CheckBox)UiUtilities.getView(convertView, R.id.check_box);
            mDivider = UiUtilities.getView(convertView, R.id.file_divider);
        }

        public CheckBox getCheckBox() {
            return mCheckBox;
        }

        public View getDivider() {
            return mDivider;
        }

        public void updateContent(Context context, AttachmentSearchView.SearchCallback searchCallBack,
                String name, StringBuffer summary) {
            // Highlighting needs both a callback and an active search result; otherwise the name
            // is set as plain text.
            boolean needHighlight = (searchCallBack != null) && searchCallBack.isSearchResult();
            if (needHighlight) {
                SpannableString nameSpannable = new SpannableString(name);
                String queryKey = searchCallBack.getSearchText();
                SearchHelper.highlightAttachment(context, nameSpannable, name, queryKey);
                mFileName.setText(nameSpannable);
            } else {
                mFileName.setText(name);
            }
            mFileSummary.setText(summary);
            mDivider.setVisibility(View.VISIBLE);
        }

        /**
         * Sets a fixed MIME-type icon first, then fills the text as the other overload does.
         */
        public void updateContent(Context context, AttachmentSearchView.SearchCallback searchCallBack,
                int iconId, String name, StringBuffer summary) {
            mFileIcon.setImageResource(iconId);
            updateContent(context, searchCallBack, name, summary);
        }
    }
}
