/*
 * Feeds suggestions to an address drop-down. getFilter queries the contacts e-mail filter on the
 * Filter's worker thread. It files each row through putOneEntry, either under its contact in
 * entryMap or in a flat list, then flattens them with constructEntryList up to
 * mPreferredMaxResultCount. publishResults swaps mEntries on the UI thread. Searches of other
 * directories run on a plain thread and merge their rows on the main thread, but only if the typed
 * text is still the same. getCount, getItem and getView all read mEntries directly.
 */
package com.huawei.mail.chips;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.huawei.cust.HwCustUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Suggests recipients while an address is typed: the contacts' e-mail addresses, the contacts
 * groups, and the addresses of other directories (such as a server's address list). Entries of
 * one contact are kept together, the contact's best address first.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable, AccountSpecifier {
    /**
     * Tag for the warnings logged when a contacts query is refused.
     */
    private static final String TAG = "BaseRecipientAdapter";
    /** Delay before the rows of the last query are dropped while a new one runs. */
    private static final long CLEAR_DELAY_MS = 1000L;

    /** Columns of the e-mail filter, in the order newTemporaryEntry reads them. */
    private static final String[] EMAIL_PROJECTION = {
        ContactsContract.Contacts.DISPLAY_NAME, Email.ADDRESS, Email.TYPE, Email.LABEL, Email.CONTACT_ID,
        Email._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
        ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.LOOKUP_KEY
    };
    /**
     * Group summary columns. parseGroupCursor reads them by index as id, title and member count.
     */
    private static final String[] GROUP_PROJECTION = {
        ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT
    };

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    /**
     * Cap on the rows constructEntryList builds. It also serves as the limit of the local query in
     * getFilter.
     */
    protected final int mPreferredMaxResultCount;
    protected Account mAccount;
    /**
     * Text of the last published filter run. Directory results that arrive for other text are
     * dropped by comparing against it.
     */
    protected CharSequence mCurrentConstraint;
    protected LinkedHashMap<Long, List<RecipientEntry>> mEntryMap;
    protected List<RecipientEntry> mNonAggregatedEntries;
    /**
     * Destinations already shown. Directory results are checked against it and added to it on the
     * main thread. When it is null, every directory row is kept.
     */
    protected Set<String> mExistingDestinations;
    protected LinkedHashMap<String, RecipientEntry> mExistingEntriesFromGal;
    protected LinkedHashMap<String, RecipientEntry> mExistingEntriesFromGroup;
    /**
     * Built on the main looper, so its delayed message and posted merges run on the UI thread.
     */
    protected final DelayedMessageHandler mDelayedMessageHandler = new DelayedMessageHandler();
    /**
     * May be null, so every use below checks it first.
     */
    private final HwCustBaseRecipientAdapter mHwCust;
    /**
     * The rows shown. It starts empty, and updateEntries assigns a new list to it.
     */
    private List<RecipientEntry> mEntries = new ArrayList<>();
    /**
     * Rows saved by cacheCurrentEntries, which the delayed message shows again.
     */
    private List<RecipientEntry> mTempEntries;

    /** A suggestion before it is grouped by contact (whether it is the contact's default address is not kept). */
    public static class TemporaryEntry extends RecipientEntry {
        public TemporaryEntry(String displayName, String destination, int destinationType, String destinationLabel,
                long contactId, long dataId, String photoThumbnailUri, int contactType, String lookupKey,
                boolean isDefault) {
            super(displayName, destination, destinationType, destinationLabel, contactId, dataId, photoThumbnailUri,
                    contactType, lookupKey, true);
        }

        /**
         * The same entry without a lookup key.
         */
        public TemporaryEntry(String displayName, String destination, int destinationType, String destinationLabel,
                long contactId, long dataId, String photoThumbnailUri, int contactType, boolean isDefault) {
            this(displayName, destination, destinationType, destinationLabel, contactId, dataId, photoThumbnailUri,
                    contactType, null, isDefault);
        }
    }

    /** What a filter run found, handed from the worker thread to the list. */
    public static class DefaultFilterResult {
        private final List<RecipientEntry> mEntries;
        private final LinkedHashMap<Long, List<RecipientEntry>> mEntryMap;
        private final List<RecipientEntry> mNonAggregatedEntries;
        private final Set<String> mExistingDestinations;
        private final LinkedHashMap<String, RecipientEntry> mExistingEntriesFromGal;
        private final LinkedHashMap<String, RecipientEntry> mExistingEntriesFromGroup;
        private final List<DirectorySearchParams> mParamsList;

        /**
         * Keeps the given collections as they are, and the getters return those same objects.
         */
        public DefaultFilterResult(List<RecipientEntry> entries, LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations,
                LinkedHashMap<String, RecipientEntry> existingEntriesFromGal,
                LinkedHashMap<String, RecipientEntry> existingEntriesFromGroup, List<DirectorySearchParams> paramsList) {
            mEntries = entries;
            mEntryMap = entryMap;
            mNonAggregatedEntries = nonAggregatedEntries;
            mExistingDestinations = existingDestinations;
            mExistingEntriesFromGal = existingEntriesFromGal;
            mExistingEntriesFromGroup = existingEntriesFromGroup;
            mParamsList = paramsList;
        }

        public List<RecipientEntry> getEntries() {
            return mEntries;
        }

        public LinkedHashMap<Long, List<RecipientEntry>> getEntryMap() {
            return mEntryMap;
        }

        public List<RecipientEntry> getNonAggregatedEntries() {
            return mNonAggregatedEntries;
        }

        public Set<String> getExistingDestinations() {
            return mExistingDestinations;
        }

        public LinkedHashMap<String, RecipientEntry> getExistingEntriesFromGal() {
            return mExistingEntriesFromGal;
        }

        public LinkedHashMap<String, RecipientEntry> getExistingEntriesFromGroup() {
            return mExistingEntriesFromGroup;
        }

        public List<DirectorySearchParams> getParamsList() {
            return mParamsList;
        }
    }

    /** A contacts directory other than the local one, searched after the local contacts. */
    public static class DirectorySearchParams {
        /**
         * Passed to doQuery, which sends it as the directory query parameter.
         */
        final long mDirectoryId;
        final String mDisplayName;

        DirectorySearchParams(long directoryId, String displayName) {
            mDirectoryId = directoryId;
            mDisplayName = displayName;
        }
    }

    /** Drops the previous rows if a new query takes too long, so stale rows don't linger. */
    protected final class DelayedMessageHandler extends Handler {
        /**
         * Bound to the main looper, so handleMessage changes mEntries on the UI thread.
         */
        DelayedMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Shows the rows saved in mTempEntries, then forgets them, so the restore happens
            // once. With nothing saved, the message does nothing.
            if (mTempEntries != null) {
                updateEntries(mTempEntries);
                mTempEntries = null;
            }
        }

        public void sendDelayedLoadMessage() {
            // Code 1 is the only message this handler sends, and removeDelayedLoadMessage cancels
            // it by the same code.
            sendMessageDelayed(obtainMessage(1), CLEAR_DELAY_MS);
        }

        public void removeDelayedLoadMessage() {
            removeMessages(1);
        }
    }

    /**
     * @param context the context, or null for an adapter that only holds entries given to it
     * @param preferredMaxResultCount how many suggestions to show at most
     */
    public BaseRecipientAdapter(Context context, int preferredMaxResultCount) {
        mContext = context;
        mInflater = context == null ? null : LayoutInflater.from(context);
        mPreferredMaxResultCount = preferredMaxResultCount;
        // The result may be null; every use of mHwCust is checked.
        mHwCust = (HwCustBaseRecipientAdapter) HwCustUtils.createObj(HwCustBaseRecipientAdapter.class, this);
    }

    @Override
    public void setAccount(Account account) {
        mAccount = account;
    }

    public void registerSearchingObserver(HwCustBaseRecipientAdapter.SearchingObserver observer) {
        // Without the customisation object, the observer is not kept anywhere.
        if (mHwCust != null) {
            mHwCust.registerSearchingObserver(observer);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                if (TextUtils.isEmpty(constraint)) {
                    return results;
                }
                final LinkedHashMap<Long, List<RecipientEntry>> entryMap = new LinkedHashMap<>();
                final List<RecipientEntry> nonAggregated = new ArrayList<>();
                final Set<String> existing = new java.util.HashSet<>();
                final LinkedHashMap<String, RecipientEntry> fromContacts = new LinkedHashMap<>();
                // A refused query yields a null cursor, and the loop then adds no rows.
                // try-with-resources closes the cursor.
                try (Cursor c = doQuery(constraint, mPreferredMaxResultCount, null)) {
                    while (c != null && c.moveToNext()) {
                        // Passing true files every local row under its contact id, so a contact's
                        // addresses stay adjacent, with contacts in the order their first address
                        // appeared.
                        putOneEntry(newTemporaryEntry(c), true, entryMap, nonAggregated, fromContacts, existing);
                    }
                }
                // Example: with a cap of 3 and contacts A (A1, A2) and B (B1, B2), the rows are
                // A1, A2, B1.
                results.values = constructEntryList(entryMap, nonAggregated);
                results.count = 1;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Recorded before the update, so directory results compare against the text that
                // is actually shown.
                mCurrentConstraint = constraint;
                updateEntries(results.values == null ? new ArrayList<>() : (List<RecipientEntry>) results.values);
            }
        };
    }

    /**
     * Reads the columns by index in EMAIL_PROJECTION order: name, address, type, label, contact
     * id, data id, photo, then index 7 as the contact type and index 8 as the lookup key.
     */
    private static TemporaryEntry newTemporaryEntry(Cursor c) {
        return new TemporaryEntry(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getLong(4),
                c.getLong(5), c.getString(6), c.getInt(7), c.getString(8), false);
    }

    /** The contacts' addresses matching constraint, from the local contacts or directoryId. */
    protected Cursor doQuery(CharSequence constraint, int limit, Long directoryId) {
        // The typed text becomes the last path segment of the filter URI. The provider is asked
        // for five rows above limit, e.g. 15 for 10.
        final Uri.Builder builder = Email.CONTENT_FILTER_URI.buildUpon().appendPath(constraint.toString())
                .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(limit + 5));
        // With a null directoryId the parameter is left off, as in the local query of getFilter.
        if (directoryId != null) {
            builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId));
        }
        try {
            return mContext.getContentResolver().query(builder.build(), EMAIL_PROJECTION, null, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtils.warn(TAG, "doQuery->" + e.getClass().getSimpleName());
            return null;
        }
    }

    /** The contacts groups whose name matches constraint. */
    protected Cursor queryGroup(CharSequence constraint) {
        try {
            // Matches a title that contains the text anywhere, and leaves out deleted groups. SQL
            // LIKE treats % and _ in the text as wildcards.
            return mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, GROUP_PROJECTION,
                    ContactsContract.Groups.TITLE + " LIKE ? AND " + ContactsContract.Groups.DELETED + "=0",
                    new String[] {"%" + constraint + "%"}, null);
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtils.warn(TAG, "queryGroup->" + e.getClass().getSimpleName());
            return null;
        }
    }

    /** Adds the groups of cursor (id, title, member count) as group entries labelled label. */
    protected void parseGroupCursor(Cursor cursor, String label, LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries, LinkedHashMap<String, RecipientEntry> existingEntriesFromContacts,
            LinkedHashMap<String, RecipientEntry> existingEntriesFromGal, Set<String> existingDestinations) {
        while (cursor != null && cursor.moveToNext()) {
            final long groupId = cursor.getLong(0);
            // Group entries are keyed by "group:" plus the group id, so a group reached through
            // two matched members is added once.
            final String key = "group:" + groupId;
            if (existingDestinations.add(key)) {
                // Groups go into the flat list, never into entryMap, so constructEntryList puts
                // them after all contact rows.
                nonAggregatedEntries.add(new TemporaryEntry(cursor.getString(1), key, 0, label, groupId,
                        cursor.getInt(2), null, RecipientEntry.CONTACT_TYPE_GROUP, false));
            }
        }
    }

    /**
     * Adds the groups holding the matched contacts, labelled with the member that matched.
     *
     * @param contactIds the matched contacts
     * @param contactNames their names, in the same order
     */
    protected void queryGroup(List<String> contactIds, List<String> contactNames,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries,
            LinkedHashMap<String, RecipientEntry> existingEntriesFromContacts,
            LinkedHashMap<String, RecipientEntry> existingEntriesFromGal, Set<String> existingDestinations) {
        final ContentResolver resolver = mContext.getContentResolver();
        // contactIds and contactNames are walked by the same index, so contactNames needs at least
        // as many items.
        for (int i = 0; i < contactIds.size(); i++) {
            // First the row ids of the groups the contact belongs to, read from its
            // group-membership data rows.
            try (Cursor members = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {GroupMembership.GROUP_ROW_ID},
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[] {contactIds.get(i), GroupMembership.CONTENT_ITEM_TYPE}, null)) {
                while (members != null && members.moveToNext()) {
                    // Then each group's summary row, which parseGroupCursor turns into an entry
                    // labelled with the contact's name.
                    try (Cursor group = resolver.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, GROUP_PROJECTION,
                            ContactsContract.Groups._ID + "=?", new String[] {members.getString(0)}, null)) {
                        parseGroupCursor(group, contactNames.get(i), entryMap, nonAggregatedEntries,
                                existingEntriesFromContacts, existingEntriesFromGal, existingDestinations);
                    }
                }
            } catch (SecurityException e) {
                // Only a permission refusal is caught; the loop goes on with the next contact.
                LogUtils.warn(TAG, "queryGroup->no permission");
            }
        }
    }

    /**
     * Files entry under its contact (the first address of a contact leads its group); entries
     * whose address was seen already are skipped.
     */
    public static void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries,
            LinkedHashMap<String, RecipientEntry> existingEntries, Set<String> existingDestinations) {
        // Set.add returns false for a repeat, so the first entry with a given address wins. Later
        // entries with that address change nothing.
        if (!existingDestinations.add(entry.getDestination())) {
            return;
        }
        existingEntries.put(entry.getDestination(), entry);
        if (!isAggregatedEntry) {
            nonAggregatedEntries.add(entry);
        } else {
            // The LinkedHashMap keeps contacts in the order of their first address, and later
            // addresses join that contact's list.
            entryMap.computeIfAbsent(entry.getContactId(), k -> new ArrayList<>()).add(entry);
        }
    }

    public static void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries,
            Set<String> existingDestinations) {
        // A throwaway map takes the address-to-entry records, for callers that don't keep them.
        putOneEntry(entry, isAggregatedEntry, entryMap, nonAggregatedEntries, new LinkedHashMap<>(),
                existingDestinations);
    }

    /** The rows to show: each contact's addresses together, then the others, up to the limit. */
    protected List<RecipientEntry> constructEntryList(LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries) {
        final List<RecipientEntry> entries = new ArrayList<>();
        for (List<RecipientEntry> contactEntries : entryMap.values()) {
            for (RecipientEntry entry : contactEntries) {
                // Rows past the cap are skipped while the loops run on. With a cap of 2, a contact
                // list [A1, A2, A3] and a flat list [G], the result is A1, A2.
                if (entries.size() < mPreferredMaxResultCount) {
                    entries.add(entry);
                }
            }
        }
        for (RecipientEntry entry : nonAggregatedEntries) {
            if (entries.size() < mPreferredMaxResultCount) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** As above, with the server (GAL) entries and the group entries after the contacts. */
    protected List<RecipientEntry> constructEntryList(LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            LinkedHashMap<String, RecipientEntry> existingEntries, LinkedHashMap<String, RecipientEntry> entriesFromGal,
            List<RecipientEntry> entriesFromGroups) {
        // Among the non-contact rows, group entries come first, then GAL entries in the order they
        // were added.
        final List<RecipientEntry> others = new ArrayList<>(entriesFromGroups);
        if (entriesFromGal != null) {
            others.addAll(entriesFromGal.values());
        }
        return constructEntryList(entryMap, others);
    }

    /** The directories (other than the local contacts) to search, e.g. an Exchange address list. */
    protected List<DirectorySearchParams> setupOtherDirectories(Context context, Account account) {
        final List<DirectorySearchParams> params = new ArrayList<>();
        // The selection leaves out the default and the hidden local directories, so only the
        // remaining directories are searched.
        try (Cursor c = context.getContentResolver().query(ContactsContract.Directory.CONTENT_URI,
                new String[] {ContactsContract.Directory._ID, ContactsContract.Directory.DISPLAY_NAME,
                    ContactsContract.Directory.ACCOUNT_NAME},
                ContactsContract.Directory._ID + "<>? AND " + ContactsContract.Directory._ID + "<>?",
                new String[] {String.valueOf(ContactsContract.Directory.DEFAULT),
                    String.valueOf(ContactsContract.Directory.LOCAL_INVISIBLE)}, null)) {
            while (c != null && c.moveToNext()) {
                // With an account, only directories whose account name equals its name are kept. A
                // null account keeps them all.
                if (account == null || account.name.equals(c.getString(2))) {
                    params.add(new DirectorySearchParams(c.getLong(0), c.getString(1)));
                }
            }
        } catch (SecurityException e) {
            LogUtils.warn(TAG, "setupOtherDirectories->no permission");
        }
        return params;
    }

    /** Searches the other directories in the background and adds what they find. */
    protected void startSearchOtherDirectories(final CharSequence constraint, final List<DirectorySearchParams> params,
            final int limit) {
        // With nothing to search, no thread starts and no delayed message is scheduled.
        if (limit <= 0 || params.isEmpty()) {
            return;
        }
        // Scheduled before the thread starts, and cancelled when the results are posted. The
        // cached rows come back only if the search lasts longer than CLEAR_DELAY_MS.
        mDelayedMessageHandler.sendDelayedLoadMessage();
        if (mHwCust != null) {
            mHwCust.onSearchStart();
        }
        // Directory queries are blocking provider calls, so they run off the UI thread.
        new Thread(() -> {
            final List<RecipientEntry> found = new ArrayList<>();
            for (DirectorySearchParams param : params) {
                try (Cursor c = doQuery(constraint, limit, param.mDirectoryId)) {
                    // found is shared by all directories, so limit caps the total. With limit 5
                    // and 5 rows from the first directory, later directories add none.
                    while (c != null && c.moveToNext() && found.size() < limit) {
                        found.add(new TemporaryEntry(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
                                c.getLong(4), c.getLong(5), null, RecipientEntry.CONTACT_TYPE_GAL, false));
                    }
                }
            }
            // Posted to the main looper, so the merge runs on the UI thread, like publishResults.
            mDelayedMessageHandler.post(() -> {
                mDelayedMessageHandler.removeDelayedLoadMessage();
                if (mHwCust != null) {
                    mHwCust.onSearchFinish();
                }
                // If the typed text changed in the meantime, these rows belong to old text and are
                // dropped.
                if (!TextUtils.equals(constraint, mCurrentConstraint)) {
                    return;
                }
                // Rows are appended to a copy, and updateEntries swaps the copy in.
                final List<RecipientEntry> entries = new ArrayList<>(mEntries);
                for (RecipientEntry entry : found) {
                    // Addresses already shown are skipped. New ones are recorded, so a later merge
                    // cannot repeat them.
                    if (mExistingDestinations == null || mExistingDestinations.add(entry.getDestination())) {
                        entries.add(entry);
                    }
                }
                updateEntries(entries);
                if (mHwCust != null) {
                    // Every directory has answered: the customisation may add its own rows.
                    mHwCust.addCustEntry(new LinkedHashMap<>(), new ArrayList<>(entries), new java.util.HashSet<>(), 0);
                }
            });
        }).start();
    }

    /** Keeps the rows shown, to show again if a directory search finds nothing. */
    protected void cacheCurrentEntries() {
        // Saves the same list object rather than a copy. updateEntries assigns a new list instead
        // of editing this one.
        mTempEntries = mEntries;
    }

    protected void clearTempEntries() {
        mTempEntries = null;
    }

    public List<RecipientEntry> getEntries() {
        return mEntries;
    }

    public void updateEntries(List<RecipientEntry> entries) {
        // Replaces the list and asks attached views to redraw. It belongs on the UI thread, where
        // getView reads mEntries.
        mEntries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id can point to another row after an update.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row only when it is a TextView; otherwise inflates the platform's
        // one-line drop-down item.
        final TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        final RecipientEntry entry = mEntries.get(position);
        final String name = entry.getValidContactName();
        // A row with a contact name shows the name followed by the address in angle brackets;
        // without a name it shows only the address.
        view.setText(name == null ? entry.getDestination() : name + " <" + entry.getDestination() + ">");
        return view;
    }
}
