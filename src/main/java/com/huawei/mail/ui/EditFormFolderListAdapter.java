/*
 * Binds a list of mailbox type codes to rows that show a name, a tinted icon, a radio button and a
 * divider, with at most one code marked selected. The activity supplies the codes, and whenever
 * the choice changes it calls setSelectedFolder and then notifyDataSetChanged. getView checks a
 * row's radio button only when that row's code equals mSelectedFolder. Names and icons come from
 * two parallel switches over the same seven codes, and an unknown code falls back to the inbox
 * string and icon.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.huawei.email.R;
import com.huawei.uikit.hwradiobutton.widget.HwRadioButton;

import java.util.List;

public class EditFormFolderListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Integer> mFolderTypes;
    private LayoutInflater mInflater;
    /**
     * -1 means no row is checked until setSelectedFolder is called.
     */
    private int mSelectedFolder = -1;

    public EditFormFolderListAdapter(Context context, List<Integer> folderTypes) {
        // With a null context every field stays null, so getCount returns 0 and getView returns
        // convertView unchanged.
        if (context == null) {
            return;
        }
        mContext = context;
        mFolderTypes = folderTypes;
        Object object = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (object instanceof LayoutInflater) {
            mInflater = (LayoutInflater) object;
        }
    }

    @Override
    public int getCount() {
        return mFolderTypes == null ? 0 : mFolderTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return mFolderTypes != null && position >= 0 && position < mFolderTypes.size() ? mFolderTypes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;
        // Without an inflater no row can be built, so convertView, possibly null, is returned as
        // is.
        if (mInflater == null) {
            return view;
        }
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.edit_form_folder_item, parent, false);
            viewHolder.mFolderName =  view.findViewById(R.id.folder_name_view);
            viewHolder.mRadioButton =  view.findViewById(R.id.radio_button);
            viewHolder.mFolderIcon =  view.findViewById(R.id.folder_icon_view);
            viewHolder.mDividerImage =  view.findViewById(R.id.folder_divider);
            view.setTag(viewHolder);
        } else {
            // A recycled view without a ViewHolder tag leaves viewHolder null and is returned
            // below without being rebound.
            if (view.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder) view.getTag();
            }
        }
        if (viewHolder == null || mFolderTypes == null || position < 0 || position >= mFolderTypes.size()) {
            return view;
        }
        int folderType = mFolderTypes.get(position);
        viewHolder.mFolderName.setText(getFolderDisplayName(folderType));
        viewHolder.mRadioButton.setChecked(folderType == mSelectedFolder);
        // mutate() gives this drawable its own state, so setTint doesn't recolor the shared
        // drawable that other rows with the same icon use.
        Drawable drawable = DrawableCompat.wrap(mContext.getResources().getDrawable(getFolderIconResId(folderType),
            mContext.getTheme()).mutate());
        drawable.setTint(mContext.getResources().getColor(R.color.emui_white_without_dark));
        viewHolder.mFolderIcon.setImageDrawable(drawable);
        // Only the last row hides its divider; INVISIBLE keeps the divider's space so the last row
        // is as tall as the others.
        if (position == getCount() - 1) {
            viewHolder.mDividerImage.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.mDividerImage.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Only stores the value; callers must call notifyDataSetChanged for rows already shown to
     * update.
     */
    public void setSelectedFolder(int selectedFolder) {
        mSelectedFolder = selectedFolder;
    }

    /**
     * Caches the four child views, looked up once per inflated row and stored as that row's tag.
     */
    private static final class ViewHolder {
        TextView mFolderName;
        HwRadioButton mRadioButton;
        ImageView mFolderIcon;
        ImageView mDividerImage;
    }

    public String getFolderDisplayName(int folderType) {
        // Inbox is the default, so a code not listed below, such as 1, shows the inbox name.
        int resourceId = R.string.mailbox_name_display_inbox;
        switch (folderType) {
            case 0:
                resourceId = R.string.mailbox_name_display_inbox;
                break;
            case 4:
                resourceId = R.string.mailbox_name_display_outbox;
                break;
            case 3:
                resourceId = R.string.mailbox_name_display_drafts;
                break;
            case 5:
                resourceId = R.string.mailbox_name_display_sent;
                break;
            case 9:
                resourceId = R.string.mailbox_name_display_starred;
                break;
            case 10:
                resourceId = R.string.mailbox_name_display_unread;
                break;
            case 11:
                resourceId = R.string.mailbox_name_display_vip;
                break;
            default:
                break;
        }
        return mContext.getResources().getString(resourceId);
    }

    /**
     * Covers the same codes as getFolderDisplayName; unknown codes get the inbox icon.
     */
    private int getFolderIconResId(int folderType) {
        switch (folderType) {
            case 0:
                return R.drawable.ic_folder_inbox;
            case 4:
                return R.drawable.ic_folder_outbox;
            case 3:
                return R.drawable.ic_folder_drafts;
            case 5:
                return R.drawable.ic_folder_sent;
            case 9:
                return R.drawable.ic_folder_star;
            case 10:
                return R.drawable.ic_folder_unread;
            case 11:
                return R.drawable.ic_folder_vip;
            default:
                return R.drawable.ic_folder_inbox;
        }
    }
}
