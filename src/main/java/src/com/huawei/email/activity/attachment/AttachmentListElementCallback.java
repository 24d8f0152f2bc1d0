/*
 * Contract for each row of the mixed attachment list: the adapter asks a row for its view and
 * enabled state, and hands it a thumbnail loader and a search callback.
 */
package src.com.huawei.email.activity.attachment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.mail.utils.AttachmentThumbnail;

public interface AttachmentListElementCallback {

    public View getViewForAdapterView(LayoutInflater inflater, View convertView, ViewGroup parent);

    public boolean isEnabled();

    public void setAttachmentThumbnai(AttachmentThumbnail attachmentThumbnail);

    public void setSearchCallBack(AttachmentSearchView.SearchCallback searchCallBack);
}
