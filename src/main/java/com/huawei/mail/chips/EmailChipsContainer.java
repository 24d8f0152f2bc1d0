/*
 * A recipient chips row (to, cc or bcc) that turns entries into email Address objects, keeps them
 * in the inherited list and reports changes to a host through Callback. onFinishInflate looks up
 * the label and address view, so setParams must run after inflation; it sets the row type, hint,
 * label and the expand/collapse toggle. In read-only mode, expand and shrink swap between the
 * first chip with its label and the full AddressView, and ask the callback to adjust the cc/bcc
 * rows and group buttons. A joined Description string tracks added and removed chips so that the
 * label, the container and the edit text announce the recipients to accessibility services.
 * Recipient chips dropped on the row are passed to the edit text.
 */
package com.huawei.mail.chips;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.RecipientAddressUtils;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailChipsContainer extends ChipsContainer<Address> implements
        EmailChipsEditText.EmailChipsCallback {
    private static final String TAG = "EmailChipsContainer";

    /**
     * Caches display names keyed by the exact address string. setAddressNames fills it
     * (constructNewObject does so for computed names), and constructNewObject and getDisplayName
     * read it; lookups are case-sensitive.
     */
    private HashMap<String, String> mAddressNamesMap = new HashMap<String, String>();
    private Callback mCallback;
    private TextView mChipsLabel;
    /**
     * Row kind set by setParams: 0 is to, 1 is cc, 2 is bcc. expand, shrink, shrinkCcBcc and
     * onFocusChange branch on it.
     */
    private int mType;
    private AddressView mAddressTextView;
    private Description mDescription = new Description();
    /**
     * Passed to the contact dialog in createContactDialog.
     */
    private boolean mIsNeededVipOptions = true;
    /**
     * Only setChipsContainerUneditable clears it, and isChipsEditable reports it.
     */
    private boolean mIsChipsEditable = true;

    public EmailChipsContainer(Context context) {
        super(context);
    }

    public EmailChipsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so mChipsLabel and mAddressTextView stay null
        // until this runs.
        initViews();
    }

    private void initViews() {
        mChipsLabel = (TextView)findViewById(R.id.chips_label);
        mAddressTextView = (AddressView) findViewById(R.id.addaddress_view);
        // The edit text calls back into this container only when it is the email subclass.
        if (mChipsEditText instanceof EmailChipsEditText) {
            ((EmailChipsEditText) mChipsEditText).setEmailChipsCallback(this);
        }
    }

    /**
     * Editable rows show the edit layout and label and hide the expander; read-only rows show only
     * the expander.
     */
    public void setParams(Callback callback, int type, boolean isEditable) {
        mChipsEditText.setDropDownAnchor(getId());
        mCallback = callback;
        mIsEditable = isEditable;
        mChipsEditLayout.setVisibility(isEditable ? VISIBLE : GONE);
        mChipsExpender.setVisibility(isEditable ? GONE : VISIBLE);
        mChipsLabel.setVisibility(isEditable ? VISIBLE : GONE);

        mChipsExpender.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible first chip means the row is collapsed, so the click expands it;
                // otherwise it collapses the row and reports a usage event.
                if (mChipsFirst.getVisibility() == View.VISIBLE) {
                    setExpenderBroadForAccessibility(true);
                    expand();
                    EmailChipsContainer.this.setExpenderVisibility(true);
                }else{
                    setExpenderBroadForAccessibility(false);
                    shrink();
                    EmailBigDataReport.reportData(1119, "{CONVERSATION_CHIPS_TO:%d}", 2);
                }
            }
        });

        // Any type other than 0, 1 or 2 leaves both hint and label empty.
        String hint = "";
        String label = "";
        Context context = getContext();
        mType = type;
        // 0: to, 1: cc, 2: bcc
        switch (type) {
            case 0:
                hint = context.getString(R.string.message_view_to_label_3_0);
                label = context.getString(R.string.to);
                break;
            case 1:
                hint = context.getString(R.string.message_view_cc_label_3_0);
                label = context.getString(R.string.cc);
                break;
            case 2:
                hint = context.getString(R.string.message_view_bcc_label_3_0);
                label = context.getString(R.string.bcc);
                break;
            default:
                break;
        }
        mChipsLabel.setText(hint);
        mChipsLabel.setContentDescription(label);
        if (Utils.isBigFontScale()) {
            Utils.adaptFontSize(mChipsLabel);
        }
        // The address view gets the same hint and label and uses this container as its owner.
        mAddressTextView.init(hint, label, this);
    }

    private void setExpenderBroadForAccessibility(boolean isExpenderOpen) {
        AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                isExpenderOpen ? getResources().getString(R.string.expand_completion_status) : getResources()
                        .getString(R.string.collapse_completion_status));
    }

    public int getType() {
        return mType;
    }

    @Override
    public boolean isDuplicated() {
        return mIsDuplicated;
    }

    @Override
    protected boolean isDuplicated(Address element1, Address element2) {
        return element1.getAddress().equalsIgnoreCase(element2.getAddress());
    }

    @Override
    protected boolean isValidate(Address element) {
        // A null element yields a null address, which is passed to the validity check; any invalid
        // result is logged.
        String address = element != null ? element.getAddress() : null;
        boolean isValidAddr = Address.isValidAddress(address);
        if(!isValidAddr){
            LogUtils.warn(TAG, "isValidate->false: element is null ? " + (element == null) + ", address is " + address);
        }
        return isValidAddr;
    }

    public ArrayList<Address> getAddresses() {
        return mList;
    }

    @Override
    protected boolean updateElemnet(Address old, Address newOne) {
        // Always returns false, so no element is reported as updated.
        return false;
    }

    /**
     * Commits the pending chip text, if any, into an email address before
     * the message is sent or saved.
     */
    public void getReadyToSendOrSave() {
        // Commits only when the edit text reports pending uncommitted text.
        if (mChipsEditText.needCommitChips()) {
            mChipsEditText.commitDefault();
        }
    }

    @Override
    public void expand() {
        // After the base expand, the host shrinks the attachment list and shows the group button
        // with its add icon.
        super.expand();
        if (mCallback != null) {
            mCallback.shrinkAttListIfNeeded();
            mCallback.showOrHideAddGroupButton(true, true);
        }

        // Only the to row asks the host to show or hide the cc/bcc rows.
        if (mType == 0) {
            if (mCallback != null) {
                mCallback.showOrHideCcBccFields();
            }
        }

        // The up arrow marks the expanded state, and its description offers to close.
        mChipsExpender.setImageResource(R.drawable.ic_public_arrow_up);
        mChipsExpender.setContentDescription(getResources().getString(R.string.folder_expender_close));

        // Read-only rows: the to row keeps the expander; the cc row keeps it only when the
        // other-recipient count is 0, and then also hides the group button. Every read-only row
        // then swaps the first chip and label for the full address view.
        if (!mIsEditable) {
            if (mType == 0) {
                setExpenderVisibility(true);
            } else if (mType == 1) {
                if (mOtherRecipientSize == 0) {
                    setExpenderVisibility(true);
                    mCallback.showOrHideAddGroupButton(false, true);
                }
            } else {
                LogUtils.debug(TAG, "expand do nothing.");
            }

            mAddressTextView.expand();
            mChipsFirst.setVisibility(GONE);
            mChipsLabel.setVisibility(GONE);
        }
    }

    @Override
    public void shrink() {
        // After the base shrink, the host hides the group button, and the to row also collapses
        // the cc field.
        super.shrink();
        if (mCallback != null) {
            mCallback.showOrHideAddGroupButton(false, false);
            if (mType == 0) {
                mCallback.shrinkCcField();
            }
        }

        mChipsExpender.setImageResource(R.drawable.ic_public_arrow_down);
        mChipsExpender.setContentDescription(getResources().getString(R.string.folder_expender_open));

        // Read-only rows always keep the expander and bring back the label and first chip, whose
        // visibility the click listener uses to choose the next toggle.
        if (!mIsEditable) {
            setExpenderVisibility(true);

            mAddressTextView.shrink();
            mChipsLabel.setVisibility(VISIBLE);
            mChipsFirst.setVisibility(VISIBLE);
        }
    }

    public void setNeedVipOptions(boolean needVipOptions) {
        this.mIsNeededVipOptions = needVipOptions;
    }

    public void addAddressesAndCommitChips(Address[] add, boolean focusToNext){
        mChipsEditText.addAddressesAndCommitChips(add, focusToNext);
    }

    /**
     * function: used to get chips events
     */
    public interface Callback {
        void setMessageChanged(boolean changed);

        void showOrHideAddGroupButton(boolean showGroup, boolean showAddIcon);

        int getCcChipsEditTextId();

        void showCcBccFieldsIfFilled();

        void chipDragShowCcBccFieldsIfFilled();

        void updateNewMessageFocus();

        void resetRowEnabled();

        void showOrHideCcBccFields();

        void shrinkCcField();

        boolean isCcBccFromLayoutVisible();

        void shrinkAttListIfNeeded();

        void moveChipsTo(int actionId, Address address);

        void showOrHideChipsAddIcon(int gone);
    }

    @Override
    protected Address constructNewObject(RecipientEntry recipientEntry) {
        // Name choice: the contact name when it is non-null and differs from the address;
        // otherwise a cached name; otherwise a name computed from the address, cached when
        // non-empty. An entry whose contact name equals its address skips the first branch.
        String address = recipientEntry.getDestination();
        Address addr = new Address(address);

        final String displayName = recipientEntry.getValidContactName();
        if (displayName != null && !address.equals(displayName)) {
            addr.setPersonal(displayName);
        } else if (mAddressNamesMap.containsKey(address)) {
            addr.setPersonal(mAddressNamesMap.get(address));
        } else {
            String personal = RecipientAddressUtils.getDisplayNameForCompose(address, displayName);
            if (!TextUtils.isEmpty(personal)) {
                setAddressNames(address, personal);
                addr.setPersonal(personal);
            }
        }
        return addr;
    }

    public void setExpenderVisibility(boolean isShow) {
        mChipsExpender.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * function: used to add addresses into this view
     * @param add addresses to display
     */
    public void addAddresses(Address[] add) {
        addElements(add);
    }

    /**
     * Each string gives only its first parsed address. A null view or array logs and adds nothing.
     */
    public static void addAddresses(EmailChipsContainer view, String[] addressesStr) {
        if (view == null || addressesStr == null) {
            LogUtils.warn(TAG, "addAddresses return, view or addressesStr is null.");
            return;
        }
        ArrayList<Address> addressList = new ArrayList<Address>();
        for (String addresse : addressesStr) {
            addressList.add(Address.firstAddress(addresse));
        }
        view.addAddresses(addressList.toArray(new Address[addressList.size()]));
    }

    @Override
    public void onElementRemoved(Address element) {
        // Any removal marks the message changed, even if the description has no matching entry.
        if (mCallback != null) {
            mCallback.setMessageChanged(true);
        }
        // The label description becomes the visible label text plus the joined entries with angle
        // brackets turned into spaces; the container reuses it and the edit text gets the joined
        // text.
        if (mDescription.isContains(element.toString())) {
            mDescription.remove(element.toString());
            mChipsLabel.setContentDescription(mChipsLabel.getText()
                    + mDescription.toString().replace("<", " ").
                    replace(">", " "));
            setContentDescription(mChipsLabel.getContentDescription());
            setEditDelegate(mDescription.toString());
        }
    }

    @Override
    public void onElementAdded(Address element) {
        // Skips elements whose text is already listed, so one string is never announced twice.
        // Unlike removal, adding does not mark the message changed.
        if (!mDescription.isContains(element.toString())) {
            mDescription.add(element.toString());
            mChipsLabel.setContentDescription(mChipsLabel.getText() +
                    mDescription.toString().replace("<", " ").
                            replace(">", " "));
            setContentDescription(mChipsLabel.getContentDescription());
            setEditDelegate(mDescription.toString());
        }
    }

    /**
     * A new delegate replaces the old one on each change, holding that moment's description; the
     * node text gets the same angle-bracket-to-space replacement.
     */
    private void setEditDelegate(final CharSequence description) {
        mChipsEditText.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setText(description.toString().
                        replace("<", " ").
                        replace(">", " "));
            }
        });
    }

    /**
     * Each entry is wrapped in commas and appended, so adding "a" then "b" gives ",a,,b,". The
     * wrapping keeps "a" from matching inside an entry like "ba".
     */
    private static class Description {

        private final StringBuilder mDescriptionsBuilder = new StringBuilder();

        private void clear() {
            mDescriptionsBuilder.setLength(0);
        }

        private String format(final String value) {
            return "," + value + ",";
        }

        /**
         * Copies the text, empties the builder and re-appends it without the wrapped entry;
         * String.replace drops every copy, so removing "a" from ",a,,b," leaves ",b,".
         */
        public void remove(final String element) {
            String txt = mDescriptionsBuilder.toString();
            clear();
            mDescriptionsBuilder.append(txt.replace(format(element), ""));
        }

        public void add(final String element) {
            mDescriptionsBuilder.append(format(element));
        }

        /**
         * Matches only a whole wrapped ",element," entry in the joined string.
         */
        public boolean isContains(final String element) {
            String txt = mDescriptionsBuilder.toString();
            return txt.contains(format(element));
        }

        @Override
        public String toString() {
            return mDescriptionsBuilder.toString();
        }
    }

    @Override
    public Address getAddresse(int position){
        // Callback from the edit text: reads the element at a list position.
        return getElement(position);
    }

    @Override
    public int getViewType(){
        return getType();
    }

    @Override
    public void removeAddress(int position){
        removeElement(position);
    }

    /**
     * Forwards a chip move request from the edit text to the host.
     */
    @Override
    public void emailMoveChipsTo(int actionId, Address address){
        if(mCallback != null){
            mCallback.moveChipsTo(actionId, address);
        }
    }

    @Override
    public ArrayList<Address> getAllAddresses(){
        return mList;
    }

    /**
     * Empties only the address list; the description and address view keep their contents, while
     * clear() also empties the address view.
     */
    @Override
    public void clearAddress(){
        mList.clear();
    }

    @Override
    public void setAddressNames(String address, String personal){
        mAddressNamesMap.put(address, personal);
    }

    /**
     * Returns the contact name whenever it is non-null, even if it equals the address; else the
     * cached name; else "". Never returns null.
     */
    @Override
    public String getDisplayName(RecipientEntry entry) {
        String address = entry.getDestination();
        String name = entry.getValidContactName();
        if (name == null) {
            if (mAddressNamesMap.containsKey(address)) {
                name = mAddressNamesMap.get(address);
            } else {
                name = "";
            }
        }
        return name;
    }

    @Override
    public void showCcBccFrom(){
        // Without a callback nothing happens; with one, the host shows filled cc/bcc rows and this
        // row collapses.
        if(mCallback != null){
            mCallback.showCcBccFieldsIfFilled();
            shrink();
        }
    }

    @Override
    public void chipDragShowCcBccFrom() {
        if (mCallback != null) {
            mCallback.chipDragShowCcBccFieldsIfFilled();
        }
    }

    @Override
    public void shrinkCcBcc(){
        // Only the cc and bcc rows collapse; the to row ignores this.
        if(mType == 1 || mType == 2){
            shrink();
        }
    }

    @Override
    public void updateNewMessageFocus(){
        if(mCallback != null){
            mCallback.updateNewMessageFocus();
        }
    }

    public void createContactDialog(int actionId){
        // actionId serves as a list position; no dialog opens when it yields a null address.
        Address address = getAddresse(actionId);
        Context mContext = getContext();
        if (null != address) {
            CommonHelper.createContactDialog(mContext, this, address.getAddress(),
                    address.getPersonal(), null, mIsNeededVipOptions, 1);
        }
    }

    public void setAddressList(){
        // Hands the address view the container's own list reference.
        mAddressTextView.setAddressList(mList);
    }

    public AddressView getAddressTextView(){
        return mAddressTextView;
    }

    @Override
    public int getLabelWidth() {
        return mChipsLabel != null ? mChipsLabel.getWidth() : 0;
    }

    @Override
    public boolean isChipsEditable() {
        return mIsChipsEditable;
    }

    /**
     * Turns off click, focus and long press on the edit text; INVISIBLE keeps the add button's
     * space in the layout.
     */
    public void setChipsContainerUneditable(Context context) {
        mIsChipsEditable = false;
        getChipsEditText().setClickable(false);
        getChipsEditText().setFocusable(false);
        getChipsEditText().setLongClickable(false);
        getChipsAdd().setVisibility(INVISIBLE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Any focus loss lets the host re-enable its rows; the rest runs only for focused,
        // editable rows.
        if (!hasFocus) {
            mCallback.resetRowEnabled();
        }

        if (!mIsEditable || !hasFocus) {
            return;
        }

        if (mCallback != null) {
            // The to row first sets where focus moves down: the cc content view when the
            // cc/bcc/from layout is visible, else the cc chips edit text. Every row then asks the
            // host to update its add icon.
            if (mType != 0) {
                mCallback.showOrHideChipsAddIcon(mType);
            } else {
                if (mCallback.isCcBccFromLayoutVisible()) {
                    getChipsEditText().setNextFocusDownId(R.id.cc_content);
                } else {
                    getChipsEditText().setNextFocusDownId(mCallback.getCcChipsEditTextId());
                }
                mCallback.showOrHideChipsAddIcon(mType);
            }
        }
    }

    public void clear() {
        // Empties both the address view and the list.
        mAddressTextView.clear();
        mList.clear();
    }

    public void showOrHideChipsCollapseArrow(boolean show) {
        mComposeChipsExpender.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * true shows the down arrow with the "open" description; false shows the up arrow with
     * "close".
     */
    public void updateChipsIconstate(boolean flag) {
        mComposeChipsExpender
                .setImageResource(flag ? R.drawable.ic_public_arrow_down
                        : R.drawable.ic_public_arrow_up);
        mComposeChipsExpender.setContentDescription(flag ? getResources().
                getString(R.string.folder_expender_open) : getResources().
                getString(R.string.folder_expender_close));
    }

    public void showChipsAddIcon() {
        // On e-ink devices the add icon stays hidden.
        if (HwUtils.isEink()) {
            mChipsAdd.setVisibility(GONE);
            return;
        }

        mChipsAdd.setVisibility(VISIBLE);
    }
    public void hideChipsAddIcon() {
        mChipsAdd.setVisibility(GONE);
    }

    @Override
    public boolean onDragEvent(final DragEvent event) {
        // Returning false for drags that are not recipient chips means the view receives no
        // further events for that drag.
        if (!Utils.isChipRecipientDrag(event)) {
            return false;
        }
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            // A drop goes to the edit text, which turns the dragged data into chips; every
            // chip-drag action returns true.
            case DragEvent.ACTION_DROP:
                if (mChipsEditText instanceof EmailChipsEditText) {
                    ((EmailChipsEditText) mChipsEditText).handleDropData(event);
                }
                return true;
            default:
                return true;
        }
    }
}
