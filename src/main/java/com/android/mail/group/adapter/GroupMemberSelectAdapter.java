/*
 * Builds a two-level checklist of group members for a ListView: each map entry becomes a header
 * row that owns a list of member address rows, and every row starts out checked. Headers start
 * collapsed, so at first only header rows are listed, and expanding one splices its children into
 * mSourceItemList through updateSourceItem. Selection state is kept in two places that move
 * together: each row's select flag and, for address rows, the static sSelectSet of display
 * strings, which AddressItemInfo.setIsSelect updates whenever a flag really changes. Every tap
 * goes through changeCheckStatus, which flips the row, carries the change to its header or
 * children, tells the callback whether anything is still selected, and redraws.
 */
package com.android.mail.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.mail.Address;
import com.android.mail.EmailAddress;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupMemberSelectAdapter extends BaseAdapter {
    private static final String TAG = "GroupMemberSelectAdapter";

    /**
     * Shared by every adapter instance in the process and cleared each time an adapter is built.
     * It holds one display string per selected address row; because it is a list, the same address
     * selected in two groups appears twice, and remove drops only the first match.
     */
    private static ArrayList<String> sSelectSet = new ArrayList<String>();

    /**
     * Rows currently shown, in display order: headers are always present, children only while
     * their header is expanded. Expanding replaces this list with a new one.
     */
    ArrayList<DisplayItemInfo> mSourceItemList = new ArrayList<DisplayItemInfo>();

    /**
     * May be null; changeCheckStatus checks before calling it.
     */
    SelectAdapterCallback mCallback;

    private Context mContext;

    public interface SelectAdapterCallback {
        void setPositiveButtonEnabled(boolean enabled);
    }

    public void setSelectAdapterCallback(SelectAdapterCallback callback) {
        mCallback = callback;
    }

    /**
     * Row model shared by headers and address rows. mType is also what getItemViewType returns, so
     * HEADER and ITEM must stay within the 0..1 range implied by getViewTypeCount returning 2.
     */
    private static class DisplayItemInfo {
        static final int HEADER = 0;

        static final int ITEM = 1;

        protected boolean mIsSelect;

        protected String mDisplayName;

        protected String mAddress;

        protected int mType;

        public void setDisplayName(String name) {
            mDisplayName = name;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setAddress(String address) {
            mAddress = address;
        }

        public String getAddress() {
            return mAddress;
        }

        public DisplayItemInfo() {
            mIsSelect = false;
        }

        public void setIsSelect(boolean isSelect) {
            mIsSelect = isSelect;
        }

        public boolean isSelect() {
            return mIsSelect;
        }

        public void setType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * Group header that owns its child rows and tracks the selected ones in mSelectedElements; its
     * own select flag means every child is selected.
     */
    private static class HeaderItemInfo extends DisplayItemInfo {
        private boolean mIsExpanded;

        private HashSet<AddressItemInfo> mSelectedElements;

        private List<AddressItemInfo> mChildElements;

        private HeaderItemInfo() {
            mIsExpanded = false;
            mSelectedElements = new HashSet<AddressItemInfo>();
        }

        public void setExpanded(boolean isExpanded) {
            mIsExpanded = isExpanded;
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }

        /**
         * Must be called once, after the children exist, before isAllSelected or changeCheckBox.
         * It puts all children into the selected set, matching the true flags getGroupMemberItems
         * already gave them.
         */
        public void setElements(List<AddressItemInfo> childElements) {
            mChildElements = childElements;
            int size = mChildElements.size();
            for (int i = 0; i < size; i++) {
                mSelectedElements.add(mChildElements.get(i));
            }
        }

        public List<AddressItemInfo> getElements() {
            return mChildElements;
        }

        /**
         * A size comparison is enough because mSelectedElements only ever holds members of
         * mChildElements; with no children it returns true.
         */
        public boolean isAllSelected() {
            return mSelectedElements.size() == mChildElements.size();
        }

        public HashSet<AddressItemInfo> getSelectedElements() {
            return mSelectedElements;
        }

        /**
         * Keeps the header checked only while all children are: unchecking one of three children
         * leaves 2 of 3 and clears the header flag.
         */
        public void changeAccordingChildStatus(AddressItemInfo child, boolean isSelect) {
            if (isSelect) {
                mSelectedElements.add(child);
            } else {
                mSelectedElements.remove(child);
            }
            setIsSelect(isAllSelected());
        }

        /**
         * Carries a header tap to every child. Each child's setIsSelect also updates sSelectSet,
         * so unchecking a header removes all of its children's strings. The header's own flag is
         * set by the caller beforehand.
         */
        public void changeCheckBox(boolean isSelect) {
            mSelectedElements.clear();
            int size = mChildElements.size();
            if (isSelect) {
                for (int i = 0; i < size; i++) {
                    AddressItemInfo element = mChildElements.get(i);
                    element.setIsSelect(true);
                    mSelectedElements.add(element);
                }
            } else {
                for (int i = 0; i < size; i++) {
                    mChildElements.get(i).setIsSelect(false);
                }
            }
        }
    }

    /**
     * One member row; mParent links back to its header so a tap can update the header's selected
     * set.
     */
    private static class AddressItemInfo extends DisplayItemInfo {

        protected HeaderItemInfo mParent;

        public void setParent(HeaderItemInfo parent) {
            mParent = parent;
        }

        public HeaderItemInfo getParent() {
            return mParent;
        }

        @Override
        public void setIsSelect(boolean isSelect) {
            // Only a real change touches sSelectSet, so setting the same value twice neither adds
            // a second entry nor removes one.
            if (mIsSelect != isSelect) {
                String fullAddress = Address.getDisplayString(mDisplayName, mAddress);
                if (isSelect) {
                    sSelectSet.add(fullAddress);
                } else {
                    sSelectSet.remove(fullAddress);
                }
            }
            super.setIsSelect(isSelect);
        }
    }

    /**
     * Caches the header row's views in the row's tag so a recycled view is rebound without new
     * lookups.
     */
    private class TypeViewHolder {
        RelativeLayout mLayoutContactHeader;

        ImageView mExpender;

        TextView mTypeView;

        TextView mCountView;

        CheckBox mCheckBox;

        TypeViewHolder(View view) {
            mLayoutContactHeader = UiUtilities.getView(view, R.id.layout_contact_header);
            mExpender = UiUtilities.getView(view, R.id.expender);
            mTypeView = UiUtilities.getView(view, R.id.contacts_type);
            mCountView = UiUtilities.getView(view, R.id.count);
            mCheckBox = UiUtilities.getView(view, R.id.checkbox);
        }

        /**
         * Listeners are set again on every bind because the captured header and position change
         * when the view is recycled. The count shows selected children, not the total, e.g. "(2)"
         * after one of three is unchecked.
         */
        public void getDisplayInfo(final int position) {
            DisplayItemInfo displayItemInfo = mSourceItemList.get(position);
            if (displayItemInfo instanceof HeaderItemInfo) {
                final HeaderItemInfo headerFolder = (HeaderItemInfo) mSourceItemList.get(position);
                String typeName = headerFolder.getDisplayName();
                String countValue = String.format(Locale.getDefault(), "(%d)", headerFolder
                        .getSelectedElements().size());
                mTypeView.setText(typeName);
                mCountView.setText(countValue);
                mExpender
                        .setImageResource(headerFolder.isExpanded() ? R.drawable.ic_public_arrow_up
                                : R.drawable.ic_public_arrow_down);
                setExpanderContentDesc(headerFolder.isExpanded());
                mExpender.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        headerFolder.setExpanded(!headerFolder.isExpanded());
                        setExpanderContentDesc(headerFolder.isExpanded());
                        // Reads the flag toggled just above: expanded inserts the children after
                        // the header, collapsed removes them.
                        updateSourceItem(headerFolder, headerFolder.getElements());
                        mExpender.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        return;
                    }
                });
                mCheckBox.setChecked(headerFolder.mIsSelect);
                mCheckBox.setContentDescription(typeName + "," + countValue);
                // A tap anywhere on the header toggles it. The captured position stays valid
                // because every expand, collapse or toggle ends in notifyDataSetChanged, which
                // rebinds all visible rows.
                mLayoutContactHeader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        changeCheckStatus(position);
                        mLayoutContactHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        return;
                    }

                });
            }
        }

        private void setExpanderContentDesc(boolean isExpanded) {
            int resId = isExpanded ? R.string.folder_expender_close : R.string.folder_expender_open;
            mExpender.setContentDescription(mContext.getResources().getString(resId));
        }
    }

    /**
     * Caches a member row's views in its tag, as TypeViewHolder does for headers.
     */
    private class MemberViewHolder {
        RelativeLayout mLayoutContact;

        TextView mNameView;

        TextView mAddressView;

        CheckBox mCheckBox;

        View mDivideLine;

        MemberViewHolder(View view) {
            mLayoutContact = UiUtilities.getView(view, R.id.layout_contact);
            mNameView = UiUtilities.getView(view, R.id.contacts_name);
            mAddressView = UiUtilities.getView(view, R.id.contacts_address);
            mCheckBox = UiUtilities.getView(view, R.id.checkbox);
            mDivideLine = UiUtilities.getView(view, R.id.divider_line);
        }

        public void getDisplayInfo(final int position, int dataSetSize) {
            DisplayItemInfo displayItemInfo = mSourceItemList.get(position);
            // Hides the divider only under the last row of the whole list, not under the last
            // child of each group.
            if (position == dataSetSize - 1) {
                mDivideLine.setVisibility(View.GONE);
            } else {
                mDivideLine.setVisibility(View.VISIBLE);
            }
            String address = displayItemInfo.getAddress();
            String name = displayItemInfo.getDisplayName();
            mAddressView.setText(address);
            mNameView.setText(name);
            mCheckBox.setChecked(displayItemInfo.mIsSelect);
            mCheckBox.setContentDescription(name + "," + address);
            mLayoutContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeCheckStatus(position);
                    mLayoutContact.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    return;
                }
            });
        }
    }

    public GroupMemberSelectAdapter(Context context,
            HashMap<Integer, ArrayList<String>> groupMemberList) {
        mContext = context;
        getGroupMemberItems(groupMemberList);
    }

    /**
     * Each key is a string resource id used as the header title, and each value holds raw address
     * strings parsed by EmailAddress. HashMap iteration order decides the header order.
     */
    private void getGroupMemberItems(HashMap<Integer, ArrayList<String>> groupMemberList) {
        sSelectSet.clear();
        if (groupMemberList == null) {
            return;
        }
        Iterator<Map.Entry<Integer, ArrayList<String>>> iterator = groupMemberList.entrySet()
                .iterator();
        // Reused for each group and cleared below, so duplicate addresses are dropped only within
        // one group.
        ArrayList<String> emailList = new ArrayList<String>();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ArrayList<String>> entry = iterator.next();
            int title = entry.getKey();
            HeaderItemInfo headerElement = new HeaderItemInfo();
            headerElement.setDisplayName(mContext.getResources().getString(title));
            headerElement.setType(DisplayItemInfo.HEADER);
            headerElement.setIsSelect(true);
            mSourceItemList.add(headerElement);

            emailList.clear();
            ArrayList<String> list = entry.getValue();
            List<AddressItemInfo> elements = new ArrayList<AddressItemInfo>();
            int listSize = list.size();
            for (int i = 0; i < listSize; i++) {
                AddressItemInfo mAddressElement = new AddressItemInfo();
                EmailAddress mAddress = EmailAddress.getEmailAddress(list.get(i));
                String address = mAddress.getAddress();
                String displayName = mAddress.getName();
                // When the parsed name is just the address, the part before '@' is shown instead:
                // a name and address both equal to a@b become the name a.
                if (displayName.equals(address) && displayName.indexOf('@') >= 0) {
                    displayName = displayName.substring(0, displayName.indexOf('@'));
                }
                mAddressElement.setAddress(address);
                mAddressElement.setDisplayName(displayName);
                mAddressElement.setType(DisplayItemInfo.ITEM);
                mAddressElement.setParent(headerElement);
                // A skipped duplicate is never selected and never becomes a child, so sSelectSet
                // gets one entry per distinct address in the group.
                if (!emailList.contains(address)) {
                    emailList.add(address);
                    mAddressElement.setIsSelect(true);
                    elements.add(mAddressElement);
                }
            }
            headerElement.setElements(elements);
        }
    }

    /**
     * Returns the selected strings in the order they were selected, across all groups.
     */
    public String[] getSelectedAddressArray() {
        String[] selectList = new String[sSelectSet.size()];
        Iterator<String> it = sSelectSet.iterator();
        for (int i = 0; it.hasNext(); i++) {
            selectList[i] = it.next();
        }
        return selectList;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Picks the layout and holder by row type. Headers and members use separate layouts, and the
     * list only hands back a convertView from the same type pool.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (mSourceItemList == null) {
            return null;
        }
        LayoutInflater layout = LayoutInflater.from(mContext);
        MemberViewHolder mholder = null;
        TypeViewHolder tholder = null;
        if (getItemViewType(position) == DisplayItemInfo.HEADER) {
            if (convertView == null) {
                convertView = layout.inflate(R.layout.select_group_member_header_item, null);
                tholder = new TypeViewHolder(convertView);
                convertView.setTag(tholder);
            } else {
                tholder = (TypeViewHolder) convertView.getTag();
            }
            tholder.getDisplayInfo(position);
        } else {
            if (convertView == null) {
                convertView = layout.inflate(R.layout.select_group_member_double_line_item, null);
                mholder = new MemberViewHolder(convertView);
                convertView.setTag(mholder);
            } else {
                Object tag = convertView.getTag();
                if (tag instanceof MemberViewHolder) {
                    mholder = (MemberViewHolder) tag;
                }
            }
            mholder.getDisplayInfo(position, mSourceItemList.size());
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return mSourceItemList.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return mSourceItemList.get(position);
    }

    /**
     * Drives view recycling; a null entry yields -1.
     */
    @Override
    public int getItemViewType(int position) {
        DisplayItemInfo displayItemInfo = mSourceItemList.get(position);
        if (displayItemInfo != null) {
            return displayItemInfo.getType();
        }
        return -1;
    }

    /**
     * When expanded, builds a new list of the rows up to and including the header, then itemList,
     * then the remaining rows: [H1,H2,H3] with H2 expanding to [a,b] gives [H1,H2,a,b,H3]. When
     * collapsed, removes each child by equals, which here is object identity.
     */
    public void updateSourceItem(HeaderItemInfo headerFolder, List<AddressItemInfo> itemList) {
        if (headerFolder != null && headerFolder.isExpanded()) {
            ArrayList<DisplayItemInfo> currentList = new ArrayList<DisplayItemInfo>();
            int index = mSourceItemList.indexOf(headerFolder);
            for (int i = 0; i <= index; i++) {
                currentList.add(mSourceItemList.get(i));
            }
            int count = itemList != null ? itemList.size() : 0;
            for (int i = 0; i < count; i++) {
                currentList.add(itemList.get(i));
            }
            int size = mSourceItemList.size();
            for (int i = index + 1; i < size; i++) {
                currentList.add(mSourceItemList.get(i));
            }
            mSourceItemList = currentList;
        } else {
            int size = itemList.size();
            for (int i = 0; i < size; i++) {
                DisplayItemInfo info = itemList.get(i);
                mSourceItemList.remove(info);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The row flips first and its header or children follow, so sSelectSet is current before the
     * callback reads its size. The positive button is enabled only while at least one address
     * string is selected. An out-of-range position is logged and ignored.
     */
    public void changeCheckStatus(int pos) {
        if (pos < 0 || pos >= mSourceItemList.size()) {
            LogUtils.error(TAG,
                    "Chang checked status fail, sourceItemList size = " + mSourceItemList.size()
                            + "->position = " + pos);
            return;
        }
        DisplayItemInfo itemInfo = mSourceItemList.get(pos);
        boolean isSelect = !itemInfo.isSelect();
        itemInfo.setIsSelect(isSelect);
        mSourceItemList.set(pos, itemInfo);
        if (itemInfo instanceof AddressItemInfo) {
            AddressItemInfo addItem = (AddressItemInfo) itemInfo;
            HeaderItemInfo addHeader = addItem.getParent();
            addHeader.changeAccordingChildStatus(addItem, isSelect);
        } else if (itemInfo instanceof HeaderItemInfo) {
            HeaderItemInfo headerItem = (HeaderItemInfo) itemInfo;
            headerItem.changeCheckBox(isSelect);
        }
        if (mCallback != null) {
            mCallback.setPositiveButtonEnabled(sSelectSet.size() == 0 ? false : true);
        }
        notifyDataSetChanged();
    }
}
