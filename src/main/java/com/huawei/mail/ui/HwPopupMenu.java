/*
 * A dropdown PopupWindow that lists menu entries given as string resource ids and hands the tapped
 * id to a Callback. The constructor inflates either the card or the plain layout and sets up the
 * list, either at a fixed width from the caller or at the width of the widest label. show() then
 * places the window relative to the anchor view, at a touch point or beside the anchor. It opens
 * upward when an estimated menu height would reach the navigation bar. The same id list feeds the
 * adapter, the width measurement, the height estimate and the click lookup.
 */
package com.huawei.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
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
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;

import java.util.List;

public class HwPopupMenu extends PopupWindow implements AdapterView.OnItemClickListener {
    private Context mContext;

    private ListView mListView;

    private Callback mCallback;

    private View mAnchor;

    private List<Integer> mMenuData;

    /**
     * Subtracted from the screen height when deciding whether the menu must open upward.
     */
    private int mNavigationBarHeight;

    /**
     * Floor for the measured width; mMaxListWidth starts from it.
     */
    private int mMinListWidth;

    /**
     * Measured list width, also used for the horizontal offset when no fixed width was given.
     */
    private int mMaxListWidth;

    /**
     * Fixed width from the caller; zero or less means the width is measured from the labels.
     */
    private int mListWidth;

    /**
     * Chosen once in the constructor; it selects the layout, the list selector and the item
     * backgrounds.
     */
    private boolean isNeedShowCardBackground = false;

    public interface Callback {
        void performAction(int actionId);
    }

    public HwPopupMenu(
            Context context, View anchor, Callback callback, List<Integer> menuData) {
        // A list width of 0 selects the measured width.
        this(context, anchor, callback, menuData, 0);
    }

    public HwPopupMenu(Context context, View anchor, Callback callback, List<Integer> menuData, int listWidth) {
        mContext = context;
        mAnchor = anchor;
        mCallback = callback;
        mMenuData = menuData;
        mNavigationBarHeight = Utils.getNavigationBarHeight(mContext);
        mMinListWidth = context.getResources().getDimensionPixelSize(
                R.dimen.chat_pop_list_width);
        mMaxListWidth = mMinListWidth;
        mListWidth = listWidth;
        // wrap content, focusable and dismissed on outside touch
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        //for EMUI 11.1 or later, use the card style
        isNeedShowCardBackground = Utils.isEmui111OrLatter();
        // A background drawable is set so that the outside-touch dismissal configured above takes
        // effect on platform versions that need one.
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.spinner_anim_style);

        View view = LayoutInflater.from(mContext).inflate(
                isNeedShowCardBackground ? R.layout.card_conversation_popwindow : R.layout.conversation_popwindow, null);
        setContentView(view);

        initListView(view);
    }

    private void initListView(View view) {
        mListView = (ListView) view.findViewById(R.id.title_list);
        //for eink, use a dedicated list background
        if (HwUtils.isEink()) {
            mListView.setBackgroundResource(R.drawable.card_conversation_popup_window_background_eink);
        }
        // A positive fixed width skips measurement, so mMaxListWidth stays at the minimum.
        if (mListWidth > 0) {
            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            layoutParams.width = mListWidth;
        } else {
            setMaxWidthOfChild();
        }
        PopupAdapter adapter = new PopupAdapter(mMenuData);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        if (isNeedShowCardBackground) {
            // With the card style the list selector is hidden, and press feedback comes only from
            // each item's background selector.
            mListView.setSelector(mContext.getDrawable(android.R.color.transparent));
        }
    }

    /**
     * Measures each label with the item text size and adds the padding on both sides. The widest
     * result wins, but never less than the minimum. Example: minimum 120, labels 80 and 150,
     * padding 16 give 112 and 182, so 182.
     */
    private void setMaxWidthOfChild() {
        int textSize = mContext.getResources().getDimensionPixelSize(R.dimen.chat_pop_item_text_size);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.chat_pop_item_padding);
        int marginXl = mContext.getResources().getDimensionPixelSize(R.dimen.margin_xl);
        int maxListWidth = Utils.getWindowWidth(mContext) - marginXl - marginXl;
        for (int menuId : mMenuData) {
            String showText = mContext.getString(menuId);
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(textSize);
            float textSizeWidth = textPaint.measureText(showText);
            int maxWidth = (int) (textSizeWidth + padding + padding);
            if (maxWidth > mMaxListWidth) {
                mMaxListWidth = maxWidth;
            }
        }
        // The cap is the window width less margin_xl on both sides, e.g. 360 - 24 - 24 = 312. It
        // is applied after the floor, so on a narrow window the width can fall below the minimum.
        if (mMaxListWidth > maxListWidth) {
            mMaxListWidth = maxListWidth;
        }
        ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
        layoutParams.width = mMaxListWidth;
    }

    /**
     * The item and its id are the string resource id itself.
     */
    protected class PopupAdapter extends BaseAdapter {
        private List<Integer> mList;

        public PopupAdapter(List<Integer> list) {
            this.mList = list;
        }

        @Override
        public long getItemId(int position) {
            return mList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;

            // A recycled TextView is reused; anything else causes a fresh inflate.
            if (convertView instanceof TextView) {
                v = (TextView) convertView;
            } else {
                View inflated = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item, null);
                // If the inflated root is not a TextView, getView returns null.
                v = inflated instanceof TextView ? (TextView) inflated : null;
            }

            if (v != null) {
                v.setText(mContext.getString(mList.get(position)));
                if (HwUtils.isEink()) {
                    // On e-ink only the text is set, so the item keeps the layout's own
                    // background.
                    return v;
                } else {
                    if (isNeedShowCardBackground) {
                        v.setBackground(mContext.getDrawable(R.drawable.menu_full_coner_press_selector));
                    } else {
                        // In a one-item list only the round-top background is applied, because the
                        // first branch wins.
                        if (position == 0) {
                            v.setBackground(mContext.getDrawable(
                                    R.drawable.bg_popup_menu_item_round_top));
                        } else if (position == getCount() - 1) {
                            v.setBackground(mContext.getDrawable(
                                    R.drawable.bg_popup_menu_item_round_bottom));
                        } else {
                            v.setBackground(mContext.getDrawable(R.drawable.bg_popup_menu_item));
                        }
                    }
                }
            }

            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu is dismissed before the callback, so the action runs with the popup already
        // closed.
        dismiss();
        if (mCallback != null) {
            int actionId = mMenuData.get(position);
            mCallback.performAction(actionId);
        }
    }

    public void show(float x, float y) {
        // The default yOffset is the anchor height. showAsDropDown measures from the anchor's
        // bottom, so the menu's top lands at y.
        show(x, y, mAnchor.getMeasuredHeight());
    }

    public void show(float x, float y, int yOffset) {
        show(x, y, yOffset, 0);
    }

    /**
     * A gravity of 0 falls back to the default showAsDropDown alignment.
     */
    public void show(float x, float y, int yOffset, int gravity) {
        Rect outSize = new Rect();
        // For a non-Activity context outSize stays empty, so height is 0 and the upward-flip test
        // below holds for any non-negative y.
        if (mContext instanceof Activity) {
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getRectSize(outSize);
        }
        int height = outSize.bottom;
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);

        int popMenuPaddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.chat_pop_padding);
        int popMenuPaddingBottom = mContext.getResources().getDimensionPixelSize(R.dimen.chat_pop_padding);
        int popMenuItemTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.chat_pop_item_text_size);
        // The height is estimated, not measured: with padding 8 and text size 16, each item counts
        // 32, so 3 items give 96.
        int popMenuHeight = (popMenuPaddingTop + popMenuPaddingBottom + popMenuItemTextSize) * mMenuData.size();
        // Example: anchor top 400, height 100, y 450 give an offset of -50. Added to the anchor
        // bottom of 500, that puts the menu top at 450.
        int toastYOffset = (int) y - location[1] - yOffset;
        // If the estimated menu would pass the bottom above the navigation bar, it is shifted up
        // by its own height so it ends at y.
        if (y + popMenuHeight > height - mNavigationBarHeight) {
            toastYOffset -= popMenuHeight;
        }
        int toastXOffset = getOffsetX(x, location);
        // use the given gravity when one is set
        if (gravity != 0) {
            showAsDropDown(mAnchor, toastXOffset, toastYOffset, gravity);
        } else {
            showAsDropDown(mAnchor, toastXOffset, toastYOffset);
        }
    }

    private int getOffsetX(float x, int[] location) {
        int offsetX = 0;
        // A positive x places the menu's left edge at the touch point; x of 0 or less places it
        // beside the anchor.
        if (x > 0) {
            //set the popWindow at the pressed position
            offsetX = (int) (x - location[0]);
        } else {
            //set the popWindow at the right or left of the view
            boolean isRtl = CommonHelper.isDeviceUsingRtlLanguage(mContext);
            int marginXl = mContext.getResources().getDimensionPixelSize(R.dimen.margin_xl);
            // In LTR the menu sits its full width plus margin to the left, e.g. width 200 and
            // margin 24 give -224. In RTL it sits one margin to the right.
            offsetX = isRtl ? (0 + marginXl) : -mMaxListWidth - marginXl;

            if (mListWidth > 0) {
                offsetX = isRtl ? (0 + marginXl) : -mListWidth - marginXl;
            }
        }
        return offsetX;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public View getAnchor() {
        return mAnchor;
    }
}
