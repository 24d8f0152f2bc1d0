/*
 * Turns a map of contacts, each with a list of address strings, into a flat list of header and
 * address rows for a multi-select list, and reports which addresses are checked. The constructor
 * builds the rows once, and getView binds each row by its type, reusing the holder stored as the
 * view's tag. changeCheckStatus flips one row's flag, tells the callback whether any address is
 * still selected, and refreshes the list. getSelectedAddressStr reads the same rows to build
 * display strings for the checked addresses.
 */
package com.android.mail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.mail.Address;
import com.android.mail.EmailAddress;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactsSelectAdapter extends BaseAdapter {
    private Context mContext;
    ViewInterface mCallback;
    /**
     * Rows in display order, indexed by adapter position; type 0 is a contact header and type 1 is
     * an address row.
     */
    ArrayList<DisplayItemInfo> mSourceItemList = new ArrayList<>();

    public ContactsSelectAdapter(Context context, HashMap<Integer, ArrayList<String>> map,
            ViewInterface callback) {
        this.mContext = context;
        this.mCallback = callback;
        getMultiSelectEmailItems(map);
    }

    /**
     * Builds the flat item list: for each contact a header item (type 0) followed by one
     * item per address (type 1), where only the first address is selected initially.
     */
    private void getMultiSelectEmailItems(HashMap<Integer, ArrayList<String>> map) {
        // Row order follows HashMap iteration order, not key order. Each value needs at least one
        // entry, because value.get(0) throws on an empty list. For example, an entry with two
        // strings yields three rows: a header, a checked address and an unchecked address.
        for (Map.Entry<Integer, ArrayList<String>> next : map.entrySet()) {
            ArrayList<String> value = next.getValue();
            DisplayItemInfo headerInfo = new DisplayItemInfo();
            headerInfo.setDisplayName(EmailAddress.getEmailAddress(value.get(0)).getName());
            headerInfo.setType(0);
            this.mSourceItemList.add(headerInfo);
            int size = value.size();
            for (int i = 0; i < size; i++) {
                DisplayItemInfo addressInfo = new DisplayItemInfo();
                EmailAddress emailAddress = EmailAddress.getEmailAddress(value.get(i));
                addressInfo.setAddress(emailAddress.getAddress());
                addressInfo.setDisplayName(emailAddress.getName());
                addressInfo.setType(1);
                addressInfo.setIsSelect(i == 0);
                this.mSourceItemList.add(addressInfo);
            }
        }
    }

    /**
     * Walks the rows in list order and keeps only checked type 1 rows, formatting each from its
     * name and address with Address.getDisplayString. Header rows are skipped by type even though
     * their flag stays true. If nothing is checked, the result is an empty array rather than null.
     */
    public String[] getSelectedAddressStr() {
        int i;
        ArrayList arrayList = new ArrayList();
        int size = this.mSourceItemList.size();
        for (int index = 0; index < size; index++) {
            DisplayItemInfo displayItemInfo = this.mSourceItemList.get(index);
            if (displayItemInfo.getType() == 1 && displayItemInfo.mIsSelect) {
                arrayList.add(Address.getDisplayString(displayItemInfo.getDisplayName(),
                        displayItemInfo.getAddress()));
            }
        }
        int selectedCount = arrayList.size();
        String[] addresses = new String[selectedCount];
        for (i = 0; i < selectedCount; i++) {
            addresses[i] = (String) arrayList.get(i);
        }
        return addresses;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolderHeader viewHolderHeader;
        if (this.mSourceItemList == null) {
            return null;
        }
        // The type chooses the layout; a type other than 0 or 1 is only logged, and the passed
        // view is returned unbound, possibly null.
        int itemViewType = getItemViewType(position);
        DisplayItemInfo displayItemInfo = this.mSourceItemList.get(position);
        LayoutInflater from = LayoutInflater.from(this.mContext);
        if (itemViewType != 0) {
            ViewHolderAddress viewHolderAddress = null;
            if (itemViewType != 1) {
                LogUtils.warn("ContactsSelectAdapter", "getView default type: " + itemViewType);
            } else {
                if (view == null) {
                    view = from.inflate(R.layout.contact_select_address_item, null);
                    viewHolderAddress = new ViewHolderAddress(view);
                    view.setTag(viewHolderAddress);
                } else if (view.getTag() instanceof ViewHolderAddress) {
                    viewHolderAddress = (ViewHolderAddress) view.getTag();
                } else {
                    LogUtils.info("ContactsSelectAdapter", "Do nothing");
                }
                if (viewHolderAddress != null) {
                    viewHolderAddress.getDisplayInfo(position, displayItemInfo, this.mSourceItemList.size());
                }
            }
        } else {
            if (view == null) {
                view = from.inflate(R.layout.contact_select_name_item, null);
                viewHolderHeader = new ViewHolderHeader(view);
                view.setTag(viewHolderHeader);
            } else {
                // The cast assumes the recycled view came from a header row; ListView recycles
                // views per type as reported by getItemViewType and getViewTypeCount.
                viewHolderHeader = (ViewHolderHeader) view.getTag();
            }
            viewHolderHeader.mNameView.setText(displayItemInfo.getDisplayName());
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        return this.mSourceItemList.get(position);
    }

    @Override
    public int getCount() {
        return this.mSourceItemList.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Only address rows can be clicked; header rows are shown as disabled.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getItemViewType(int position) {
        DisplayItemInfo displayItemInfo = this.mSourceItemList.get(position);
        // ArrayList.get throws for an out-of-range position, so -1 comes back only when the stored
        // row itself is null.
        if (displayItemInfo != null) {
            return displayItemInfo.getType();
        }
        return -1;
    }

    /**
     * Flips the flag on the stored row object; the set call puts the same object back. The
     * callback is then told whether any address is still checked. For example, unchecking the only
     * checked address makes the selected array length 0, so false is passed. notifyDataSetChanged
     * redraws the checkboxes afterwards.
     */
    public void changeCheckStatus(int position) {
        DisplayItemInfo displayItemInfo = this.mSourceItemList.get(position);
        displayItemInfo.setIsSelect(!displayItemInfo.getIsSelect());
        this.mSourceItemList.set(position, displayItemInfo);
        ViewInterface viewInterface = this.mCallback;
        if (viewInterface != null) {
            viewInterface.setPositiveButtonEnabled(getSelectedAddressStr().length != 0);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two row types, 0 and 1, assigned in getMultiSelectEmailItems.
        return 2;
    }

    /**
     * Keeps the address row's views, looked up once when the row is inflated, so recycled rows
     * skip the lookups.
     */
    private static class ViewHolderAddress {
        TextView mAddressView;
        CheckBox mCheckBox;
        ImageView mDivideLine;

        ViewHolderAddress(View view) {
            this.mAddressView = (TextView) UiUtilities.getView(view, R.id.contacts_address);
            this.mCheckBox = (CheckBox) UiUtilities.getView(view, R.id.contacts_selected_checkbox);
            this.mDivideLine = (ImageView) UiUtilities
                    .getView(view, R.id.contacts_selected_line);
        }

        /** Binds the item; the divider is hidden for the last item of the list. */
        void getDisplayInfo(int position, DisplayItemInfo displayItemInfo, int count) {
            this.mAddressView.setText(displayItemInfo.getAddress());
            this.mCheckBox.setChecked(displayItemInfo.mIsSelect);
            if (position == count - 1) {
                this.mDivideLine.setVisibility(View.GONE);
            } else {
                this.mDivideLine.setVisibility(View.VISIBLE);
            }
        }
    }

    private static class ViewHolderHeader {
        TextView mNameView;

        ViewHolderHeader(View view) {
            this.mNameView = (TextView) UiUtilities.getView(view, R.id.contacts_name);
        }
    }

    /**
     * State for one row; header rows use only the display name and the type, while address rows
     * also use the address and the selected flag.
     */
    private static class DisplayItemInfo {
        private String mAddress;
        private String mDisplayName;
        private boolean mIsSelect;
        private int mType;

        private DisplayItemInfo() {
            // New rows start selected. Address rows overwrite this flag, while headers keep true
            // but are never counted as selections.
            this.mIsSelect = true;
        }

        public void setType(int type) {
            this.mType = type;
        }

        public int getType() {
            return this.mType;
        }

        public void setDisplayName(String displayName) {
            this.mDisplayName = displayName;
        }

        public String getDisplayName() {
            return this.mDisplayName;
        }

        public void setAddress(String address) {
            this.mAddress = address;
        }

        public String getAddress() {
            return this.mAddress;
        }

        public void setIsSelect(boolean isSelect) {
            this.mIsSelect = isSelect;
        }

        public boolean getIsSelect() {
            return this.mIsSelect;
        }
    }

    /**
     * Lets the host enable or disable its positive button; changeCheckStatus calls it after each
     * toggle, passing whether at least one address is selected.
     */
    public interface ViewInterface {
        void setPositiveButtonEnabled(boolean enabled);
    }
}
