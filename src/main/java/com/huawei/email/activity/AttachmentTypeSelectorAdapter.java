/*
 * Binds attachment-source entries (title, icon bitmap, command number) to grid rows inflated from
 * one layout. Row views are reused through a ViewHolder stored in each view's tag, and the holder
 * finds its title and icon views lazily on first use. The command number is not shown but is kept
 * for the click handler.
 */
package com.huawei.email.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mail.utils.Utils;
import com.huawei.email.R;

import java.util.List;

public class AttachmentTypeSelectorAdapter extends ArrayAdapter<AttachmentTypeSelectorAdapter.IconListItem> {
    /**
     * Layout resource inflated for each new row.
     */
    private int mResource;
    private LayoutInflater mInflater;
    public AttachmentTypeSelectorAdapter(Context con, int layoutResource, List<IconListItem> listItem) {
        super(con, layoutResource, listItem);
        setResource(layoutResource);
        mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setResource(int resource) {
        mResource = resource;
    }

    public static class ViewHolder {
        private TextView mTextView;

        private ImageView mImageView;

        private View mView;

        /**
         * Stores only the row view; the child lookups happen on first access and are cached.
         */
        private ViewHolder(View view) {
            mView = view;
        }

        public TextView getTextView() {
            if (null == mTextView) {
                mTextView = (TextView) mView.findViewById(R.id.attachmentTypeTitle);
            }
            return mTextView;
        }

        ImageView getImageView() {
            if (null == mImageView) {
                mImageView = (ImageView) mView.findViewById(R.id.attachmentTypeIcon);
            }
            return mImageView;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder viewHolder;

        // A recycled row already carries its holder in its tag, so inflating and lookups happen
        // only for new rows.
        if (itemView == null) {
            itemView = mInflater.inflate(mResource, parent, false);
            viewHolder = new ViewHolder(itemView);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }
        IconListItem listItem = getItem(position);
        TextView textView = viewHolder.getTextView();
        ImageView imageView = viewHolder.getImageView();

        // Either child view may be missing from the inflated layout, so each is set only if it was
        // found.
        if ((null != textView) && (null != listItem)) {
            textView.setText(listItem.mTitle);
        }
        if ((null != imageView) && (null != listItem)) {
            imageView.setImageBitmap(listItem.mItemBitmapResource);
        }
        // On devices that are not the own display, set the item background explicitly
        if (!(Utils.isDisplayOnSelf(getContext()))) {
            itemView.setBackgroundDrawable(getContext().getDrawable(R.drawable.item_background_emui));
        }

        return itemView;
    }

    /**
     * Immutable apart from the command field, which is read back when a grid item is tapped.
     */
    protected static class IconListItem {
        private final Bitmap mItemBitmapResource;

        private final String mTitle;

        private int mCommand;

        IconListItem(String title, Bitmap resource, int command) {
            mItemBitmapResource = resource;
            mTitle = title;
            mCommand = command;
        }

        public int getCommand() {
            return mCommand;
        }
    }
}
