/*
 * Supplies the drop-down suggestions for a recipient field. A Filter queries three sources on a
 * worker thread and merges them into shared entry maps. It then hands the result back to the
 * adapter for display. performFiltering feeds each default-contacts row and each address-provider
 * row through putOneEntry, with group rows parsed in between when enabled. publishResults copies
 * those collections into the adapter's fields and starts searches of other directories when fewer
 * than mPreferredMaxResultCount destinations were collected. getView renders each entry as a name
 * line, an address or group summary line, and an optional office line.
 */
package com.huawei.mail.chips;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Rfc822Token;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.UIProvider;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class EmailRecipientAdapter extends BaseRecipientAdapter {
    /**
     * Told after a non-empty entry list is built; null means no one is told.
     */
    private Callback mCallback;
    /**
     * Font scale read once at construction; getView forces the item height only when this is
     * exactly 1.0.
     */
    private float mFontScale = 1.0f;
    /**
     * Helper built through HwCustUtils with this adapter as argument. Its custEnable() result
     * switches the address projection and the whole row view, and its black list filters rows in
     * performFiltering.
     */
    private HwCustEmailRecipientAdapter mHwCustEmailRecipientAdapter = ((HwCustEmailRecipientAdapter) HwCustUtils.createObj(
            HwCustEmailRecipientAdapter.class, new Object[]{this}));
    /**
     * True only when the caller asked for groups and HwUtils.isGroupEnabled() also returns true;
     * gates the group parsing in performFiltering.
     */
    private boolean mIsNeedToQueryGroups = false;
    /**
     * Pixel height forced on each row in getView; zero leaves the inflated height alone.
     */
    private int mItemViewHeight = 0;

    public interface Callback {
        void updateListPopupWindow();
    }

    /**
     * When given a Context, the span resolves its argument as a color resource and paints text and
     * links with it. Without a Context, mTextColor stays -1 and only the superclass color is used,
     * which is the raw resource id value.
     */
    static class HighLightColorSpan extends ForegroundColorSpan {
        private int mTextColor = -1;

        HighLightColorSpan(Context context, int color) {
            super(color);
            if (context != null) {
                this.mTextColor = context.getColor(color);
            }
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // -1 marks that no color was resolved. linkColor is also set so link-styled text takes
            // the same color.
            if (this.mTextColor != -1) {
                ds.setColor(this.mTextColor);
                ds.linkColor = this.mTextColor;
            }
        }
    }

    private final class EmailFilter extends Filter {
        private EmailFilter() {
        }

        public CharSequence convertResultToString(Object resultValue) {
            if (!(resultValue instanceof RecipientEntry)) {
                return "";
            }
            RecipientEntry entry = (RecipientEntry) resultValue;
            String displayName = entry.getDisplayName();
            String emailAddress = entry.getDestination();
            if (TextUtils.isEmpty(displayName) || TextUtils.equals(displayName, emailAddress)) {
                return emailAddress;
            }
            return new Rfc822Token(displayName, emailAddress, null).toString();
        }

        /**
         * An empty constraint drops temp entries and any pending delayed load, and returns results
         * whose values stay null. Rows are merged in this order: default cursor, then groups, then
         * the address cursor. The LinkedHashMaps keep that insertion order.
         */
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                EmailRecipientAdapter.this.clearTempEntries();
                EmailRecipientAdapter.this.mDelayedMessageHandler.removeDelayedLoadMessage();
                return results;
            }
            Cursor emailCursor = null;
            Cursor defaultFilterCursor = null;
            Cursor groupCursor = null;
            try {
                // The black list is loaded before either loop below calls isBlackListed.
                EmailRecipientAdapter.this.mHwCustEmailRecipientAdapter.loadBlackListMap(EmailRecipientAdapter.this.mContext);
                emailCursor = EmailRecipientAdapter.this.getEmailQueryCursor(constraint);
                defaultFilterCursor = EmailRecipientAdapter.this.doQuery(constraint, EmailRecipientAdapter.this.mPreferredMaxResultCount, null);
                // The group cursor is queried even when groups are disabled, but it is only parsed
                // when mIsNeedToQueryGroups is true.
                groupCursor = EmailRecipientAdapter.this.queryGroup(constraint);
                // With all three cursors null, only a warning is logged and results.values stays
                // null.
                if (defaultFilterCursor == null && emailCursor == null && groupCursor == null) {
                    LogUtils.warn("EmailRecipientAdapter", "EmailFilter->performFiltering->null cursor returned for default Email filter query.");
                } else {
                    LinkedHashMap<Long, List<RecipientEntry>> entryMap = new LinkedHashMap();
                    List<RecipientEntry> nonAggregatedEntries = new ArrayList();
                    Set<String> existingDestinations = new HashSet();
                    LinkedHashMap<String, RecipientEntry> existingEntriesFromContacts = new LinkedHashMap();
                    LinkedHashMap<String, RecipientEntry> existingEntriesFromGal = new LinkedHashMap();
                    List<String> groupIdList = new ArrayList();
                    List<String> groupIdsList = new ArrayList();
                    // Columns follow the non-GAL layout of newTemporaryEntry. Column 1, the
                    // address, is checked against the black list. For each kept row, groupIdList
                    // and groupIdsList receive columns 4 and 0 in step.
                    while (defaultFilterCursor != null && defaultFilterCursor.moveToNext()) {
                        String nameFrom = defaultFilterCursor.getString(1);
                        if (!EmailRecipientAdapter.this.mHwCustEmailRecipientAdapter.isBlackListed(nameFrom)) {
                            TemporaryEntry tempEntry = EmailRecipientAdapter.this.newTemporaryEntry(defaultFilterCursor, false, false);
                            BaseRecipientAdapter.putOneEntry(tempEntry, true, entryMap, nonAggregatedEntries, existingEntriesFromContacts, existingDestinations);
                            String groupId = defaultFilterCursor.getString(4);
                            String groupName = defaultFilterCursor.getString(0);
                            groupIdList.add(groupId);
                            groupIdsList.add(groupName);
                        }
                    }
                    if (EmailRecipientAdapter.this.mIsNeedToQueryGroups) {
                        EmailRecipientAdapter.this.parseGroupCursor(groupCursor, "", entryMap, nonAggregatedEntries, existingEntriesFromContacts, existingEntriesFromGal, existingDestinations);
                        EmailRecipientAdapter.this.queryGroup(groupIdList, groupIdsList, entryMap, nonAggregatedEntries, existingEntriesFromContacts, existingEntriesFromGal, existingDestinations);
                    }
                    // Address-provider rows use the GAL layout (isGal true). The black list check
                    // receives the whole cursor here rather than one string.
                    while (emailCursor != null && emailCursor.moveToNext()) {
                        if (!EmailRecipientAdapter.this.mHwCustEmailRecipientAdapter.isBlackListed(emailCursor)) {
                            TemporaryEntry tempEntry2 = EmailRecipientAdapter.this.newTemporaryEntry(emailCursor, true, false);
                            BaseRecipientAdapter.putOneEntry(tempEntry2, true, entryMap, nonAggregatedEntries, existingEntriesFromContacts, existingDestinations);
                        }
                    }
                    List<RecipientEntry> entries = EmailRecipientAdapter.this.constructEntryList(entryMap, existingEntriesFromContacts, existingEntriesFromGal, nonAggregatedEntries);
                    // Example: with mPreferredMaxResultCount 10 and 7 destinations collected,
                    // limit is 3 and other directories are set up. At 10 or more, paramsList stays
                    // null and no directory search follows.
                    int limit = EmailRecipientAdapter.this.mPreferredMaxResultCount - existingDestinations.size();
                    List<DirectorySearchParams> paramsList = null;
                    if (limit > 0) {
                        LogUtils.debug("EmailRecipientAdapter", "EmailFilter->performFiltering->More entries should be needed (current: " + existingDestinations.size() + ", remaining limit: " + limit + ") ");
                        paramsList = EmailRecipientAdapter.this.setupOtherDirectories(EmailRecipientAdapter.this.mContext, EmailRecipientAdapter.this.mAccount);
                    }
                    results.values = new DefaultFilterResult(entries, entryMap, nonAggregatedEntries, existingDestinations, existingEntriesFromContacts, existingEntriesFromGal, paramsList);
                    // count 1 only flags a result; the entries travel inside DefaultFilterResult.
                    results.count = 1;
                }
            } catch (SecurityException e) {
                LogUtils.warn("EmailRecipientAdapter", "performFiltering->happen SecurityException.");
            } catch (RuntimeException ex) {
                LogUtils.error("EmailRecipientAdapter", "performFiltering->Exception ex" + ex.getClass().getName());
            } finally {
                // All three cursors are closed here on every path, including after a caught
                // exception.
                if (defaultFilterCursor != null) {
                    defaultFilterCursor.close();
                }
                if (emailCursor != null) {
                    emailCursor.close();
                }
                if (groupCursor != null) {
                    groupCursor.close();
                }
            }
            return results;
        }

        /**
         * Runs after filtering. It replaces the adapter's shared collections wholesale with the
         * result's, then shows the entries through updateEntries.
         */
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            EmailRecipientAdapter.this.mCurrentConstraint = constraint;
            EmailRecipientAdapter.this.clearTempEntries();
            if (results.values != null) {
                DefaultFilterResult filterResult = (DefaultFilterResult) results.values;
                EmailRecipientAdapter.this.mEntryMap = filterResult.getEntryMap();
                EmailRecipientAdapter.this.mNonAggregatedEntries = filterResult.getNonAggregatedEntries();
                EmailRecipientAdapter.this.mExistingDestinations = filterResult.getExistingDestinations();
                EmailRecipientAdapter.this.mExistingEntriesFromGal = filterResult.getExistingEntriesFromGal();
                EmailRecipientAdapter.this.mExistingEntriesFromGroup = filterResult.getExistingEntriesFromGroup();
                EmailRecipientAdapter.this.updateEntries(filterResult.getEntries());
                // An empty list with a pending directory search calls cacheCurrentEntries before
                // that search starts.
                if (filterResult.getEntries().size() == 0 && filterResult.getParamsList() != null) {
                    EmailRecipientAdapter.this.cacheCurrentEntries();
                }
                if (filterResult.getParamsList() != null) {
                    // The remaining count is recomputed exactly as limit was in performFiltering.
                    EmailRecipientAdapter.this.startSearchOtherDirectories(constraint, filterResult.getParamsList(), EmailRecipientAdapter.this.mPreferredMaxResultCount - filterResult.getExistingDestinations().size());
                }
            }
        }
    }

    public EmailRecipientAdapter(Context context, boolean isNeedToQueryGroups) {
        // Font scale and item height are read from resources once here, so later configuration
        // changes do not reach this instance.
        super(context, 100);
        this.mIsNeedToQueryGroups = isNeedToQueryGroups && HwUtils.isGroupEnabled();
        this.mFontScale = context.getResources().getConfiguration().fontScale;
        this.mItemViewHeight = context.getResources().getDimensionPixelSize(R.dimen.two_line_list_item_min_height);
    }

    public Filter getFilter() {
        // Each call returns a new filter, but all of them read and write this adapter's fields.
        return new EmailFilter();
    }

    /**
     * Two column layouts. Non-GAL: 0 name, 1 address, 2 type, 3 label, 4 contact id, 5 data id, 6
     * photo uri, 7 contact type, 9 lookup key. GAL: 1 name, 2 address, 6 lookup key, with fixed
     * type 1, data id -1 and contact type 9999.
     */
    public TemporaryEntry newTemporaryEntry(Cursor cursor, boolean isGal, boolean isDefault) {
        String displayName = isGal ? cursor.getString(1) : cursor.getString(0);
        String destination = isGal ? cursor.getString(2) : cursor.getString(1);
        int destinationType = isGal ? 1 : cursor.getInt(2);
        String destinationLabel = isGal ? null : cursor.getString(3);
        // GAL rows take the high 64 bits of a random UUID, so separate rows are unlikely to share
        // a contact id.
        long contactId = isGal ? UUID.randomUUID().getMostSignificantBits() : cursor.getLong(4);
        long dataId = isGal ? -1 : cursor.getLong(5);
        String photoThumbnailUri = isGal ? null : cursor.getString(6);
        int contactType = isGal ? 9999 : cursor.getInt(7);
        String lookupKey = isGal ? cursor.getString(6) : cursor.getString(9);
        TemporaryEntry tempEntry = new TemporaryEntry(displayName, destination, destinationType, destinationLabel, contactId, dataId, photoThumbnailUri, contactType, lookupKey, isDefault);
        return tempEntry;
    }

    private Cursor getEmailQueryCursor(CharSequence constraint) {
        String[] projection = UIProvider.RecipientAddressColumns.getRecipientAddressProjection();
        if (this.mHwCustEmailRecipientAdapter.custEnable()) {
            projection = this.mHwCustEmailRecipientAdapter.getCustRecipientAddrProjection(projection);
        }
        ContentResolver cr = this.mContext.getContentResolver();
        StringBuilder append = new StringBuilder().append("%").append(constraint);
        String str = "lastUseTimestamp desc, count desc ";
        return cr.query(UIProvider.RecipientAddressColumns.ADDRESS_FITER_CONTENT_URI, projection, "address like ?", new String[]{append.append("%").toString()}, str);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String displayName;
        RecipientEntry entry = getEntries().get(position);
        View convertView2;
        // When the helper is enabled it builds the whole row; otherwise convertView is reused or a
        // new row is inflated.
        if (this.mHwCustEmailRecipientAdapter.custEnable()) {
            convertView2 = this.mHwCustEmailRecipientAdapter.getCustView(position, convertView, parent);
        } else {
            String destination;
            if (convertView == null) {
                convertView2 = this.mInflater.inflate(R.layout.chips_drop_down_item, parent, false);
            } else {
                convertView2 = convertView;
            }
            TextView displayNameView = (TextView) convertView2.findViewById(R.id.display_name);
            displayName = entry.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                if (displayName.equals(entry.getDestination())) {
                    displayNameView.setText(getAddressPrefix(displayName));
                } else {
                    displayNameView.setText(displayName);
                }
            } else {
                displayNameView.setText("");
            }
            TextView addressView = (TextView) convertView2.findViewById(R.id.email_address);
            destination = entry.getDestination();
            // For groups, the full name is set again and dataId serves as the member count and
            // plural quantity. With a label, the include header is formatted with the count and an
            // empty string, and the label is appended in the accent color.
            if (entry.isGroup()) {
                displayNameView.setText(displayName);
                if (TextUtils.isEmpty(entry.getDestinationLabel())) {
                    addressView.setText(this.mContext.getResources().getQuantityString(R.plurals.group_list_num_contacts_in_group, (int) entry.getDataId(), new Object[]{Integer.valueOf((int) entry.getDataId())}));
                } else {
                    SpannableStringBuilder spanText = new SpannableStringBuilder();
                    CharSequence header = this.mContext.getResources().getQuantityString(R.plurals.email_group_include, (int) entry.getDataId(), new Object[]{Integer.valueOf((int) entry.getDataId()), ""});
                    SpannableString span = new SpannableString(entry.getDestinationLabel());
                    span.setSpan(new HighLightColorSpan(this.mContext, R.color.emui_accent), 0, span.length(), 0);
                    spanText.append(header).append(span);
                    addressView.setText(spanText);
                }
            } else {
                addressView.setText(destination);
            }
            setOfficeTextView(entry, destination, convertView2);
        }
        // The fixed height applies in both branches, but only at font scale 1.0; at any other
        // scale the row keeps its layout height.
        if (this.mFontScale == 1.0f && this.mItemViewHeight != 0) {
            ViewGroup.LayoutParams params = convertView2.getLayoutParams();
            params.height = this.mItemViewHeight;
            convertView2.setLayoutParams(params);
        }
        return convertView2;
    }

    /**
     * Shows the office (VISIBLE, 0) when it is non-empty and either the entry is not a GAL contact
     * or isSupportShowOffice accepts the address. Otherwise the view is GONE (8).
     */
    private void setOfficeTextView(RecipientEntry entry, String destination, View convertView) {
        TextView officeView = (TextView) convertView.findViewById(R.id.office);
        String office = entry.getOffice();
        if ((!entry.isGalContact() || isSupportShowOffice(destination)) && !TextUtils.isEmpty(office)) {
            officeView.setVisibility(0);
            officeView.setText(office);
            return;
        }
        officeView.setVisibility(8);
    }

    protected List<RecipientEntry> constructEntryList(LinkedHashMap<Long, List<RecipientEntry>> entryMap, LinkedHashMap<String, RecipientEntry> existingEntries, LinkedHashMap<String, RecipientEntry> entriesFromGal, List<RecipientEntry> entriesFromGroups) {
        List<RecipientEntry> entries = super.constructEntryList(entryMap, existingEntries, entriesFromGal, entriesFromGroups);
        // The callback fires only for non-empty lists. performFiltering also calls this method, so
        // it can run on the filtering thread.
        if (!(this.mCallback == null || entries.isEmpty())) {
            this.mCallback.updateListPopupWindow();
        }
        return entries;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    private String getAddressPrefix(String email) {
        int atPos = email.indexOf("@");
        if (atPos == -1) {
            return "";
        }
        return email.substring(0, atPos);
    }

    public static boolean isSupportShowOffice(String email) {
        // Null or empty input gives false. Otherwise the address is lowercased with the English
        // locale and tested for a fixed domain fragment.
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return email.toLowerCase(Locale.ENGLISH).contains("vendor.example");
    }
}
