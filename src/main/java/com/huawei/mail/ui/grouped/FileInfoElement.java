/*
 * Describes one file as a row in a grouped list, holding its id, name, size, modification time and
 * MIME type. getViewForAdapterView inflates the row once, caches its child views in a ViewHolder
 * stored as the view tag, and refills them on every call. The row shows an icon chosen from the
 * file name, the name itself, and a "time - size" line. getLastModifyDate gives the same timestamp
 * cut down to the start of its day, and isEnabled reports the row as selectable.
 */
package com.huawei.mail.ui.grouped;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.mail.utils.AttachmentHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfoElement implements GroupedAdapterViewCallback {

    private int mId;

    private String mName;

    private long mSize;

    private long mLastModifyTime;

    private String mMimeType;

    public FileInfoElement(int id, String name, long size, long lastModifyTime, String mimeType) {
        mId = id;
        mName = name;
        mSize = size;
        // The incoming time is in seconds and is scaled to milliseconds, because Date,
        // SimpleDateFormat and the time formatter all expect milliseconds; for example 1700000000
        // becomes 1700000000000.
        mLastModifyTime = lastModifyTime * 1000;
        mMimeType = mimeType;
    }

    @Override
    public View getViewForAdapterView(LayoutInflater inflater, View convertView) {
        // A recycled view whose tag is not this class's ViewHolder, such as a row made by another
        // element type, leaves this null; the row is then returned unfilled and only a warning is
        // logged.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutId(), null);
            viewHolder = new ViewHolder();
            viewHolder.mFileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            viewHolder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
            viewHolder.mFileExtra = (TextView) convertView.findViewById(R.id.file_extra);
            viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.check_box);
            viewHolder.mDivider = convertView.findViewById(R.id.file_divider);
            convertView.setTag(viewHolder);
        } else {
            Object tag = convertView.getTag();
            if (tag instanceof ViewHolder) {
                viewHolder = (ViewHolder) tag;
            }
        }
        if (viewHolder != null) {
            viewHolder.mFileIcon.setImageResource(AttachmentHelper.getMapId(getName()));
            viewHolder.mFileName.setText(getName());
            Context context = convertView.getContext();
            String formatSize = AttachmentHelper.formatSize(context, getSize());
            // The extra line is built as the formatted time, a " - " separator, then the size as
            // formatted by AttachmentHelper.
            String timeStr = Utils.convertTimeToBeDetailer(context, getLastModifyTime(),
                    R.string.time_drawn, R.string.time_night);
            StringBuffer sb = new StringBuffer(timeStr).append(" - ")
                    .append(formatSize);
            viewHolder.mFileExtra.setText(sb.toString());
        } else {
            LogUtils.warn("FileInfoElement", "viewHolder is null");
        }
        return convertView;
    }

    /**
     * get id
     *
     * @return id
     */
    public int getId() {
        return mId;
    }

    /**
     * get file name
     *
     * @return file name
     */
    public String getName() {
        return mName;
    }

    /**
     * get file size
     * @return file size
     */
    public long getSize() {
        return mSize;
    }

    /**
     * get mime type
     *
     * @return mime type
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * last modify time
     *
     * @return last modify time
     */
    public long getLastModifyTime() {
        return mLastModifyTime;
    }

    /**
     * get last modify time
     *
     * @return last modify time
     */
    public Date getLastModifyDate() {
        // Starts at the current time, so if parsing fails the current time is returned instead of
        // the file's time.
        Date date = new Date();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            // Formatting to year/month/day and parsing it back drops the hours, minutes and
            // seconds, giving midnight of that day in the default time zone, which lets files from
            // the same day compare equal.
            date.setTime(format.parse(format.format(mLastModifyTime)).getTime());
        } catch (ParseException e) {
            LogUtils.warn("", "getLastModifyDate error");
        }
        return date;
    }

    public int getLayoutId() {
        return R.layout.file_list_item_info;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Public, unlike TitleElement's holder, so callers can reach the check box and divider, which
     * this class looks up but never sets.
     */
    public static class ViewHolder {
        ImageView mFileIcon;

        TextView mFileName;

        TextView mFileExtra;

        CheckBox mCheckBox;

        View mDivider;

        public CheckBox getCheckBox() {
            return mCheckBox;
        }

        public View getDivider() {
            return mDivider;
        }
    }
}
