/*
 * Flattens a list of attachments into rows for a ListView, putting a date title row before each
 * new day group, and lets each row element build its own view. A selection map keyed by attachment
 * id is changed by checkbox clicks and by the add and remove methods, and each checkbox click
 * notifies the action bar callback. updateData only rebuilds the rows and leaves the selection as
 * it was. The thumbnail and search callbacks are passed into each element on every getView, so
 * they must be set before the list is drawn. mCallback tells the card style code which rows are
 * attachments.
 */
package com.huawei.email.activity.attachment;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.mail.ui.CardStyleManager;
import com.huawei.mail.ui.ListViewCardModeInterface;
import com.huawei.mail.utils.AttachmentThumbnail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import src.com.huawei.email.activity.attachment.AttachmentInfoElement;
import src.com.huawei.email.activity.attachment.AttachmentListElementCallback;
import src.com.huawei.email.activity.attachment.AttachmentSearchView;
import src.com.huawei.email.activity.attachment.AttachmentTitleElement;

/**
 * 文件显示界面的适配器
 *
 */
public class AttachmentListAdapter extends BaseAdapter {
    private static final String TAG = "AttachmentListAdapter";

    /**
     * Insertion order is kept. updateData does not touch this map, so entries stay until they are
     * removed or the map is cleared.
     */
    private LinkedHashMap<Integer,AttachmentInfoElement> mSelectedAttachmentMap = new LinkedHashMap<>();
    private Context mContext;
    /**
     * Mixed title and attachment rows in display order, so an index here is the ListView position.
     */
    private List<AttachmentListElementCallback> mFinalListData;
    private ListView mListView;
    private AttachmentThumbnail mAttachmentThumbnail;
    private AttachmentSearchView.SearchCallback mSearchCallBack;

    //更新Activity中title栏
    private AttachmentListAdapterInterface mAttachmentListAdapterInterface;

    /**
     * AttachmentListAdapter
     *
     * @param context       context
     * @param listView      listView
     * @param actionbarInfoCallback AttachmentListAdapterInterface
     */
    public AttachmentListAdapter(Context context, ListView listView,
                                 AttachmentListAdapterInterface actionbarInfoCallback) {
        mContext = context;
        mFinalListData = new ArrayList<>();
        mListView = listView;
        mAttachmentListAdapterInterface = actionbarInfoCallback;
    }

    /**
     * updateData
     *
     * @param srcData 数据源
     */
    public void updateData(List<AttachmentInfoElement> srcData) {
        LogUtils.debug(TAG, "update the adapter data source");
        prepareData(srcData);
        notifyDataSetChanged();
        // Runs after the rows are rebuilt and the list is notified, so the action bar reads the
        // new data.
        mAttachmentListAdapterInterface.updateActionBarInfo();
    }

    @Override
    public int getCount() {
        LogUtils.info(TAG, "getCount:" + mFinalListData.size());
        return mFinalListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mFinalListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Title rows use their hash code and attachment rows use the attachment id. Any other
        // element falls back to its position.
        AttachmentListElementCallback elementCallback = mFinalListData.get(position);
        if (elementCallback instanceof AttachmentTitleElement) {
            return elementCallback.hashCode();
        } else if (elementCallback instanceof AttachmentInfoElement) {
            return ((AttachmentInfoElement) elementCallback).getId();
        } else {
            LogUtils.warn(TAG, "getItemId illegal data");
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        AttachmentListElementCallback elementCallback = mFinalListData.get(position);
        // Pushed into the element each time before it builds its view. A value is null if its
        // setter was never called.
        elementCallback.setAttachmentThumbnai(mAttachmentThumbnail);
        elementCallback.setSearchCallBack(mSearchCallBack);
        View finalView = elementCallback.getViewForAdapterView(inflater, convertView, parent);
        AccessibilityUtils.removeClickAndLongClickAnnounce(finalView);
        if (elementCallback instanceof AttachmentInfoElement) {
            Object tag = finalView.getTag();
            if (tag instanceof AttachmentInfoElement.ViewHolder) {
                AttachmentInfoElement.ViewHolder viewHolder = (AttachmentInfoElement.ViewHolder) tag;

                // 处理复选择框状态
                CheckBox checkBox = viewHolder.getCheckBox();
                // The checkbox is visible and focusable only while the list is in
                // CHOICE_MODE_MULTIPLE.
                checkBox.setVisibility(
                        mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE
                                : View.GONE);
                checkBox.setFocusable(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
                // Clears any change listener left on a recycled view. Selection is tracked through
                // the click listener below, which setChecked does not trigger, so binding the
                // checked state never toggles the map.
                checkBox.setOnCheckedChangeListener(null);
                // Toggles this row's id: an id that is present is removed, otherwise it is added.
                // The action bar is then refreshed with the new count.
                checkBox.setOnClickListener((final View v) -> {
                    AttachmentInfoElement attachmentInfoElement = (AttachmentInfoElement) elementCallback;
                    if (mSelectedAttachmentMap.keySet().contains(attachmentInfoElement.getId())) {
                        mSelectedAttachmentMap.remove(attachmentInfoElement.getId());
                    } else {
                        mSelectedAttachmentMap.put(attachmentInfoElement.getId(),
                                attachmentInfoElement);
                    }
                    mAttachmentListAdapterInterface.updateActionBarInfo();

                });
                // The checked state comes only from the map, so a recycled view shows this row's
                // selection rather than that of the row it last showed.
                checkBox.setChecked(
                        mSelectedAttachmentMap.keySet().contains(((AttachmentInfoElement) elementCallback).getId()));

                AttachmentListElementCallback lastListDataItem = null;
                // prepareData always puts a title first, so an attachment row is never at position
                // 0 and position - 1 stays in range. The divider shows only when the row above
                // reports itself enabled.
                if (isEnabled(position-1)) {
                    lastListDataItem = mFinalListData.get(position - 1);
                }
                viewHolder.getDivider().setVisibility((lastListDataItem == null) ? View.GONE : View.VISIBLE);

            }
        } else {
            LogUtils.info(TAG, "title item need not more process");
        }
        if (elementCallback instanceof AttachmentInfoElement) {
            View bgView;
            // For a view group the card background goes on its first child. Otherwise it goes on
            // the view itself.
            if ((finalView instanceof ViewGroup) && ((ViewGroup) finalView).getChildCount() > 0) {
                bgView = ((ViewGroup) finalView).getChildAt(0);
            } else {
                bgView = finalView;
            }
            CardStyleManager.setListItemForCardBackground(bgView,mCallback,position);
        }
        return finalView;
    }

    @Override
    public boolean isEnabled(int position) {
        return mFinalListData.get(position).isEnabled();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching getItemViewType: 0 for a title and 1 for an attachment, so a
        // recycled convertView is always of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        AttachmentListElementCallback elementCallback = mFinalListData.get(position);
        if (elementCallback instanceof AttachmentTitleElement) {
            return 0;
        } else if (elementCallback instanceof AttachmentInfoElement) {
            return 1;
        } else {
            LogUtils.warn(TAG, "getItemViewType illegal data");
            // BaseAdapter returns 0 here, so an unknown element shares the title view type.
            return super.getItemViewType(position);
        }
    }

    /**
     * 判断文件是否被选中
     *
     * @param attachmentInfo 附件信息
     * @return 是否选中
     */
    public boolean isItemSelected(AttachmentInfoElement attachmentInfo) {
        if (attachmentInfo == null) {
            return false;
        }

        // Membership is decided by id alone, so a different instance with the same id counts as
        // selected.
        return mSelectedAttachmentMap.keySet().contains(attachmentInfo.getId());
    }

    /**
     * 获得被选中文件的个数
     *
     * @return 个数
     */
    public int getSelectedCount() {
        return mSelectedAttachmentMap.keySet().size();
    }

    /**
     * addSelectedAttachment:
     *
     * @param attachmentInfo attachmentInfo
     */
    public void addSelectedAttachment(AttachmentInfoElement attachmentInfo) {
        if (attachmentInfo == null) {
            return;
        }
        // An entry with the same id is replaced but keeps its place in the map's order.
        mSelectedAttachmentMap.put(attachmentInfo.getId(),attachmentInfo);
    }

    /**
     * removeSelectedAttachment:
     *
     * @param attachmentInfo attachmentInfo
     */
    public void removeSelectedAttachment(AttachmentInfoElement attachmentInfo) {
        if (attachmentInfo == null) {
            return;
        }

        if(mSelectedAttachmentMap.keySet().contains(attachmentInfo.getId())) {
            mSelectedAttachmentMap.remove(attachmentInfo.getId());
        }

    }

    /**
     * getSelectedAttachmentMap
     *
     * @return the selected attachments keyed by id
     */
    public LinkedHashMap<Integer,AttachmentInfoElement> getSelectedAttachmentMap() {
        // Returns the live map rather than a copy, so a caller's changes alter the adapter's
        // selection directly.
        return mSelectedAttachmentMap;
    }

    /**
     * clearSelectedAttachmentMap
     */
    public void clearSelectedAttachmentMap() {
        mSelectedAttachmentMap.clear();
    }

    /**
     * A null source empties the list. A title row goes before the first item and before every item
     * whose modify day is earlier than that of the item that last got a title. For example, times
     * today 10:00, today 09:30, yesterday 18:00 give titles before the first and third items.
     */
    private void prepareData(List<AttachmentInfoElement> srcData) {
        if (srcData == null) {
            mFinalListData.clear();
            return;
        }

        mFinalListData.clear();
        // Starts at the current time and later holds the start of the day of the last item that
        // got a title.
        Date date = new Date();
        for (int i = 0, size = srcData.size(); i < size; i++) {
            AttachmentInfoElement attachmentInfoElement = srcData.get(i);
            // An item gets a title only when it is strictly earlier than that day start. If
            // srcData is in ascending time order, only the first item gets a title.
            if (i == 0 || date.after(attachmentInfoElement.getLastModifyDate())) {
                String dateTitle = getDateTitle(mContext, attachmentInfoElement
                                .getLastModifyDate(), false);
                String description = getDateTitle(mContext, attachmentInfoElement
                        .getLastModifyDate(), true);
                mFinalListData.add(new AttachmentTitleElement(dateTitle,
                        description));
                // Moves the time back to local midnight of the item's day. For example, yesterday
                // 18:00 becomes yesterday 00:00, so every later item from yesterday falls in the
                // same group.
                Calendar dayStart = Calendar.getInstance();
                dayStart.setTime(attachmentInfoElement.getLastModifyDate());
                dayStart.set(Calendar.HOUR_OF_DAY, 0);
                dayStart.set(Calendar.MINUTE, 0);
                dayStart.set(Calendar.SECOND, 0);
                dayStart.set(Calendar.MILLISECOND, 0);
                date.setTime(dayStart.getTimeInMillis());
            }
            mFinalListData.add(attachmentInfoElement);
        }
    }

    /**
     * Compares the year and day of year of the date against now. In the same year, a difference of
     * 0 gives the today string, 1 gives yesterday, and any other value gives a date without the
     * year. A date in another year always shows the year, so Dec 31 seen on Jan 1 is shown as a
     * date, not as yesterday. isDescription picks the written date format over the numeric one.
     */
    private String getDateTitle(Context context, Date date, boolean isDescription) {
        Calendar messageDate = Calendar.getInstance();
        messageDate.setTime(date);
        int year = messageDate.get(Calendar.YEAR);
        int day = messageDate.get(Calendar.DAY_OF_YEAR);
        Date nowDate = new Date(System.currentTimeMillis());
        messageDate.setTime(nowDate);
        int nowYear = messageDate.get(Calendar.YEAR);
        int nowDay = messageDate.get(Calendar.DAY_OF_YEAR);
        int difference = nowDay - day;
        if (nowYear == year) {
            if (difference == 0) {
                return context.getResources().getString(R.string.date_attachment_received_today);
            } else if (difference == 1) {
                return context.getResources().getString(R.string.date_attachment_received_yesterday);
            } else {
                if (isDescription) {
                    return DateUtils.formatDateTime(context, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                } else {
                    return DateUtils.formatDateTime(context, date.getTime(),
                            DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_NO_YEAR);
                }
            }
        } else {
            if (isDescription) {
                return DateUtils.formatDateTime(context, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            } else {
                return DateUtils.formatDateTime(context, date.getTime(),
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR);
            }
        }
    }

    /**
     * Notified when the selection changes so the action bar can be refreshed.
     */
    public interface AttachmentListAdapterInterface {
        void updateActionBarInfo();
    }

    /**
     * Stored only. Elements receive it on their next getView.
     */
    public void setAttachmentThumbnai(AttachmentThumbnail callback) {
        mAttachmentThumbnail = callback;
    }

    public void setSearchCallBack(AttachmentSearchView.SearchCallback callBack) {
        mSearchCallBack = callBack;
    }

    /**
     * Lets CardStyleManager check positions against the current rows. A position outside the list
     * or holding null counts as absent, and only attachment rows get a card background, never
     * title rows.
     */
    private ListViewCardModeInterface mCallback = new ListViewCardModeInterface() {
        @Override
        public boolean isExist(int position) {
            return (mFinalListData != null && position >= 0 && position < mFinalListData.size()
                    && mFinalListData.get(position) != null);
        }

        @Override
        public boolean isNeedSetCardBackground(int position) {
            if (mFinalListData != null && position >= 0 && position < mFinalListData.size() &&
                    mFinalListData.get(position) != null) {
                return mFinalListData.get(position) instanceof AttachmentInfoElement;
            } else {
                return false;
            }
        }
    };
}
