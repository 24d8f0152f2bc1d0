/*
 * Checks the contact group picker. A ContentProvider registered under the contacts authority
 * answers every query with the same two groups, ids 7 and 9. The activity is started with parallel
 * lists of addresses and names, the test taps the second group row and OK, and then it reads the
 * service intent the activity started. The main looper is idled repeatedly before the list is read
 * so that the asynchronous group load has delivered its rows.
 */
package com.android.mail.group.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mail.group.service.GroupAddService;
import com.huawei.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The group screen that the conversation header starts with the chosen recipients: it lists the
 * phone's contact groups, and OK hands the recipients and the tapped group to GroupAddService.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSelectActivityTest {
    /** The phone's contact groups, as the system contacts provider answers the group summary. */
    public static class PhoneGroups extends ContentProvider {
        /**
         * Returning true reports the provider ready, so Robolectric's setupContentProvider can
         * register it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection and sort and always returns the two groups.
         * MatrixCursor.RowBuilder.add(column, value) fills only columns named in the caller's
         * projection, so a projection without "title" simply leaves that column out. For example,
         * a projection of {"_id","title"} gives rows (7, Family) and (9, Team).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            MatrixCursor groups = new MatrixCursor(projection);
            groups.newRow().add("_id", 7).add("title", "Family");
            groups.newRow().add("_id", 9).add("title", "Team");
            return groups;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The picker test never writes, so insert, delete and update change nothing and report no
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void okAddsTheRecipientsToTheTappedGroup() {
        // Registering under ContactsContract.AUTHORITY sends every contacts query in this test,
        // including the group summary, to PhoneGroups.
        Robolectric.setupContentProvider(PhoneGroups.class, ContactsContract.AUTHORITY);
        // The intent MessageHeaderView sends: the addresses and their names, paired by index.
        Intent intent = new Intent().setClassName("com.huawei.email",
                "com.android.mail.group.ui.GroupSelectActivity");
        intent.putStringArrayListExtra("email_list", new ArrayList<>(List.of("ann@example.com")));
        intent.putStringArrayListExtra("email_displayname_list", new ArrayList<>(List.of("Ann")));
        ActivityController<GroupSelectActivity> controller =
                Robolectric.buildActivity(GroupSelectActivity.class, intent).setup();
        GroupSelectActivity activity = controller.get();
        // Twenty idles let any messages that one pass posts be run in the next, until the load has
        // reached the adapter.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        ListView groups = activity.findViewById(R.id.group_list);
        assertEquals(2, groups.getAdapter().getCount());
        // A ListView creates its child views only during layout, so without measure and layout
        // getChildAt(1) would be null.
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        assertEquals("Team", ((TextView) groups.getChildAt(1).findViewById(R.id.display_name))
                .getText().toString());
        // Position 1 is the second cursor row, Team. The id argument is not what this test checks:
        // the service extra comes from the row itself.
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        assertTrue(activity.findViewById(R.id.group_select_ok).performClick());

        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(GroupAddService.class.getName(), service.getComponent().getClassName());
        // 9 is Team's _id in PhoneGroups; the -1 default would show up if the extra were missing.
        assertEquals(9L, service.getLongExtra("extra_group_id", -1));
        assertEquals(List.of("ann@example.com"), service.getStringArrayListExtra("email_list"));
        assertEquals(List.of("Ann"), service.getStringArrayListExtra("email_displayname_list"));
        // Once it hands the work to the service, the screen closes itself.
        assertTrue(activity.isFinishing());
    }
}
