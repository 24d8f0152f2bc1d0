/*
 * Provides a popup menu that lists strings in a ListView. It has two styles, chosen once in the
 * constructor by Utils.isEmui111OrLatter(). The card style uses a drawable divider, elevation and
 * per-row start padding with a pressed-state background. The other style uses the theme's vertical
 * divider and padding on the list itself. Items and the editable flag go to the nested
 * ContentViewAdapter. When the adapter is not editable, every row except the first is greyed.
 * Callers attach an item click listener, which receives row positions that match the item list.
 */
package com.huawei.mail.chips;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.mail.utils.Utils;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的菜单框
 */
public class CustListPopupWindow extends PopupWindow {

    /**
     * 菜单Item列表
     */
    protected List<String> mItems;

    /**
     * context 上下文, 构造函数中初始化
     */
    protected Context mContext;

    /**
     * 依附的控件
     */
    protected ListView mListView;

    /**
     * Shares the same item list reference as mItems.
     */
    protected ContentViewAdapter mAdapter;

    /**
     * Must be set before initMenu runs, since initMenu reads it to pick divider, padding and
     * elevation.
     */
    private boolean isNeedShowCardBackground;

    public CustListPopupWindow(Context context) {
        // Starts with an empty list; subclasses fill it later through setItems.
        this(context, new ArrayList<>());
    }

    /**
     * 构造函数
     *
     * @param context context
     * @param items items
     */
    public CustListPopupWindow(Context context, List<String> items) {
        super(context, null);
        mContext = context;
        isNeedShowCardBackground = Utils.isEmui111OrLatter();
        mItems = items;
        initMenu();
        // Lets a touch outside the popup dismiss it.
        setOutsideTouchable(true);
    }

    /**
     * 初始化菜单
     */
    private void initMenu() {
        mListView = new ListView(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mListView.setLayoutParams(layoutParams);
        if (isNeedShowCardBackground) {
            setListViewDividerForCard();
        } else {
            setListViewDivider();
        }
        setListViewPadding();
        mAdapter = new ContentViewAdapter(mItems, mContext);
        mListView.setAdapter(mAdapter);
        setContentView(mListView);
        setElevation();
    }

    private void setListViewDivider() {
        TypedValue typedValue = new TypedValue();
        // The attribute is resolved with references followed, so resourceId names the theme's
        // actual divider drawable.
        mContext.getTheme().resolveAttribute(android.R.attr.dividerVertical, typedValue, true);
        Drawable divider = mContext.getResources().getDrawable(typedValue.resourceId);
        mListView.setDivider(divider);
        int height = mContext.getResources().getDimensionPixelOffset(R.dimen.divider_height);
        mListView.setDividerHeight(height);
    }

    private void setListViewDividerForCard() {
        // Only the drawable is set here; the divider height from the other style is not applied.
        mListView.setDivider(mContext.getDrawable(R.drawable.popup_window_divider));
    }

    private void setElevation() {
        if (isNeedShowCardBackground) {
            // Elevation is set only in the card style; the other style keeps the popup's default.
            setElevation(mContext.getResources().getDimensionPixelOffset(R.dimen.card_popu_elevation));
        }
    }

    private void setListViewPadding() {
        int paddingStart = mContext.getResources().getDimensionPixelOffset(R.dimen.chips_popup_window_padding);
        int paddingEnd = mContext.getResources().getDimensionPixelOffset(R.dimen.chips_popup_window_padding);
        // List padding applies only in the non-card style; the card style pads each row start in
        // the adapter instead.
        if (!isNeedShowCardBackground) {
            mListView.setPaddingRelative(paddingStart, mListView.getPaddingTop(), paddingEnd,
                mListView.getPaddingBottom());
        }
    }

    /**
     * 暴露给外面使用的方法, 用来设置item的点击回调
     *
     * @param onItemClickListener 点击回调
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * 设置菜单项
     *
     * @param items items
     */
    public void setItems(List<String> items) {
        // The adapter receives the same list reference; no notifyDataSetChanged is issued here.
        mItems = items;
        if (mAdapter != null) {
            mAdapter.setItems(mItems);
        }
    }

    /**
     * 设置chips可编辑
     *
     * @param isChipsEditable boolean
     */
    public void setChipsEditable(boolean isChipsEditable) {
        if (mAdapter != null) {
            // The flag is read only when a row is first inflated, so rows that already exist keep
            // their colour.
            mAdapter.setEditable(isChipsEditable);
        }
    }

    /**
     * 菜单项适配器
     */
    private static class ContentViewAdapter extends BaseAdapter {
        /**
         * Rows are editable by default, so no row is greyed unless setEditable(false) runs first.
         */
        private boolean mIsChipsEditable = true;

        private int paddingStart = 0;

        /**
         * 内容数据集
         */
        private List<String> mItems;

        /**
         * context实例
         */
        private Context mContext;

        /**
         * LayoutInflater实例
         */
        private LayoutInflater mLayoutInflater;

        private boolean isNeedShowCardBackground;

        /**
         * 构造函数
         *
         * @param items 实例
         * @param context 实例
         */
        ContentViewAdapter(List<String> items, Context context) {
            mItems = items;
            // A null list is replaced only here; setItems stores its argument as given.
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            isNeedShowCardBackground = Utils.isEmui111OrLatter();
            paddingStart = mContext.getResources().getDimensionPixelOffset(R.dimen.chips_popup_window_padding);
        }

        public void setItems(List<String> items) {
            mItems = items;
        }

        /**
         * 重写方法
         *
         * @return int
         */
        @Override
        public int getCount() {
            return mItems.size();
        }

        /**
         * 重写方法
         *
         * @param position int
         * @return Object
         */
        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * 重写方法
         *
         * @param position int
         * @return long
         */
        @Override
        public long getItemId(int position) {
            // The id is the position, so click callbacks get the same index for position and id.
            return position;
        }

        /**
         * 重写方法
         *
         * @param position position
         * @param convertView convertView
         * @param viewGroup viewGroup
         * @return View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View view;
            // New rows are inflated with no parent; recycled rows come back with their holder from
            // the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                viewHolder.mMenuItem = (TextView) mLayoutInflater.inflate(
                    R.layout.simple_list_item_nopadding, null);
                // Row 0 keeps its normal colour; when chips cannot be edited, all later rows use
                // the secondary text colour.
                if (position != 0 && !mIsChipsEditable) {
                    viewHolder.mMenuItem.setTextColor(mContext.getColor(R.color.secondary_text_color));
                }
                view = viewHolder.mMenuItem;
                if (isNeedShowCardBackground) {
                    // In the card style, the start padding goes on each row rather than on the
                    // list.
                    view.setPaddingRelative(paddingStart, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
                }
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            // Text and card background are reapplied on every call, so recycled rows show the
            // current item.
            viewHolder.mMenuItem.setText(mItems.get(position));
            if (isNeedShowCardBackground) {
                viewHolder.mMenuItem.setBackground(mContext.getDrawable(
                    R.drawable.menu_full_coner_press_selector));
            }
            return view;
        }

        public void setEditable(boolean isChipsEditable) {
            mIsChipsEditable = isChipsEditable;
        }

        private static class ViewHolder {
            TextView mMenuItem;
        }
    }
}
