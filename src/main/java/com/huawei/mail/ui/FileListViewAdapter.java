/*
 * Flattens a list of FileInfoElement objects into list rows, inserting a TitleElement date header
 * before the first file and before each file dated earlier than the current group, and binds them
 * for a ListView. Each row supplies its own view via getViewForAdapterView. getView then syncs a
 * file row's checkbox with the ListView's checked state and choice mode. It also sets the row's
 * divider from whether the row above is enabled.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.baseutils.LogUtils;
import com.huawei.mail.ui.grouped.FileInfoElement;
import com.huawei.mail.ui.grouped.GroupedAdapterViewCallback;
import com.huawei.mail.ui.grouped.TitleElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Define File List View Adapter<br>
 *
 */
public class FileListViewAdapter extends BaseAdapter {

    private static final String TAG = "FileListViewAdapter";

    private Context mContext;

    /**
     * Rows in display order: title headers mixed with file rows. The list object is kept and
     * refilled by prepareData, so positions match the rows of the last build.
     */
    private List<GroupedAdapterViewCallback> mFinalListData;

    private ListView mListView;

    public FileListViewAdapter(Context context, List<FileInfoElement> data, ListView listView) {
        mContext = context;
        mFinalListData = new ArrayList<>();
        // mContext must already be set here, because prepareData uses it to format the header
        // text; mListView is not needed until getView.
        prepareData(data);
        mListView = listView;
    }

    /**
     * update data
     *
     * @param data data
     */
    public void updateData(List<FileInfoElement> data) {
        prepareData(data);
        // Rows are rebuilt before the notify so the ListView asks for positions against the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        return mFinalListData.get(position).isEnabled();
    }

    @Override
    public int getCount() {
        return mFinalListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mFinalListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        GroupedAdapterViewCallback data = mFinalListData.get(position);
        // Titles have no id of their own, so their hash stands in; with hasStableIds true, file
        // rows keep their element id across rebuilds.
        if (data instanceof TitleElement) {
            return data.hashCode();
        }
        if (data instanceof FileInfoElement) {
            return ((FileInfoElement) data).getId();
        }
        LogUtils.warn(TAG, "getItemId illegal data");
        return position;
    }

    /**
     * call getView
     *
     * @param position position
     * @param convertView convertView
     * @param parent parent
     * @return getView
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        GroupedAdapterViewCallback data = mFinalListData.get(position);
        View view = data.getViewForAdapterView(inflater, convertView);
        if (data instanceof FileInfoElement) {
            Object viewHolder = view.getTag();
            if (viewHolder instanceof FileInfoElement.ViewHolder) {
                CheckBox checkBox = ((FileInfoElement.ViewHolder) viewHolder).getCheckBox();
                // Checked state lives in the ListView, not in the element, so recycled views are
                // reset from it on every bind.
                checkBox.setChecked(mListView.isItemChecked(position));
                boolean visible = mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
                checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
                // prepareData always puts a title before the first file, so a file row is never at
                // position 0 and position - 1 is a valid index.
                if (isEnabled(position - 1)) {
                    ((FileInfoElement.ViewHolder) viewHolder).getDivider().setVisibility(View.VISIBLE);
                } else {
                    ((FileInfoElement.ViewHolder) viewHolder).getDivider().setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, title and file, matching the values returned by getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Keeping titles at 0 and files at 1 lets the ListView hand each row a convertView
        // inflated for the same kind.
        GroupedAdapterViewCallback data = mFinalListData.get(position);
        if (data instanceof TitleElement) {
            return 0;
        } else if (data instanceof FileInfoElement) {
            return 1;
        } else {
            LogUtils.warn(TAG, "getItemViewType illegal data");
            return super.getItemViewType(position);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void prepareData(List<FileInfoElement> data) {
        mFinalListData.clear();
        Date temp = new Date();
        int count = data.size();
        for (int i = 0; i < count; i++) {
            FileInfoElement fileInfoElement = data.get(i);
            String titleName = DateUtils.formatDateTime(mContext, fileInfoElement.getLastModifyTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            // A header is added for the first file and then whenever a file's date is strictly
            // before the date that opened the current group. Example: dates 5 May, 5 May, 3 May
            // give title, file, file, title, file. temp starts at the current time but is
            // overwritten on i == 0.
            if (i == 0 || temp.after(fileInfoElement.getLastModifyDate())) {
                mFinalListData.add(new TitleElement(titleName));
                // temp tracks the date of the file that opened the current header, so files with
                // that same date do not start a new group.
                temp.setTime(fileInfoElement.getLastModifyDate().getTime());
            }
            mFinalListData.add(fileInfoElement);
        }
    }
}
