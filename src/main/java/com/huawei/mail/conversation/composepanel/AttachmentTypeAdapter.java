/*
 * Binds each attachment kind to a reused or newly inflated icon_list_item cell, filling its title
 * and bitmap from the item and dimming the cell when the kind is disabled. isEnabled reads the
 * same flag, so the list also refuses clicks on dimmed cells.
 */
package com.huawei.mail.conversation.composepanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.email.R;

import java.util.List;

/**
 * The cells of one page of the chat's attachment panel: an icon and a title per kind of
 * attachment (picture, camera, file...), greyed out when not available.
 */
public class AttachmentTypeAdapter extends ArrayAdapter<AttachmentTypeData.AttachmentType> {
    public AttachmentTypeAdapter(Context context, List<AttachmentTypeData.AttachmentType> data) {
        // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter's
        // default view creation is never used.
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.icon_list_item, parent, false);
        final AttachmentTypeData.AttachmentType type = getItem(position);
        final TextView title = view.findViewById(R.id.attachmentTypeTitle);
        final ImageView icon = view.findViewById(R.id.attachmentTypeIcon);
        title.setText(type.getTextSource());
        icon.setImageBitmap(type.getImageSource());
        view.setEnabled(type.isEnabled());
        // A disabled cell is drawn at 0.38 alpha. Setting 1.0 explicitly matters because a
        // recycled convertView may come from a disabled item.
        view.setAlpha(type.isEnabled() ? 1.0f : 0.38f);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
