/*
 * Non-selectable section header row in the attachment list. getViewForAdapterView reuses a
 * recycled row when its tag holds this class's ViewHolder, otherwise it inflates the title layout.
 * It then sets the visible title and a separate accessibility description. The thumbnail and
 * search setters do nothing, since a header has no icon or highlighted name.
 */
package src.com.huawei.email.activity.attachment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.huawei.email.R;
import com.huawei.mail.utils.AttachmentThumbnail;

public class AttachmentTitleElement implements AttachmentListElementCallback {

    private String mTitle;

    private String mAccessibilityTitle;

    public AttachmentTitleElement(String title, String accessibilityTitle) {
        mTitle = title;
        mAccessibilityTitle = accessibilityTitle;
    }

    public int getLayoutId() {
        return R.layout.attachment_list_item_title;
    }

    @Override
    public View getViewForAdapterView(LayoutInflater inflater, View convertView,
            ViewGroup parent) {
        ViewHolder viewHolder = null;
        View itemView = convertView;
        // A recycled row without this holder is returned unfilled, with a warning.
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
            viewHolder.mTitleView.setText(mTitle);
            viewHolder.mTitleView.setContentDescription(mAccessibilityTitle);
        } else {
            LogUtils.warn("AttachmentTitleElement", "viewHolder is null");
        }

        return itemView;
    }

    @Override
    public void setAttachmentThumbnai(AttachmentThumbnail athumbnail) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setSearchCallBack(AttachmentSearchView.SearchCallback searchCallBack) {
    }

    private static class ViewHolder {

        private TextView mTitleView;

        ViewHolder(View convertView) {
            mTitleView = (TextView)UiUtilities.getView(convertView, R.id.title);
        }
    }
}
