/*
 * Lets the user add VIP addresses for one account, either by typing one into VipEditDialog or by
 * picking contacts. The account id comes from the "accountId" argument once the activity is
 * created. Typed addresses arrive through onAddNewAccount, and picked contacts arrive through
 * onActivityResult, which queries the contacts provider for emails and names. Both paths save on a
 * background task through saveAddressAsVips. Subclasses can react through onAddedVipAddresses and
 * scrollToNewAddress. Contacts permission is checked before the picker opens; if it is missing, a
 * request is made and the picker opens from onRequestPermissionsResult once the permission is
 * granted.
 */
package com.huawei.mail.ui.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.utils.PermissionUtils;
import com.huawei.email.R;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.emailcommon.provider.VipMember;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.email.BaseActionBarFragment;

import java.util.ArrayList;

/**
 * Fragment to handle adding vip addresses.
 */
public class AddVipFragment extends BaseActionBarFragment implements VipEditDialog.Callback,
        DialogInterface.OnClickListener {
    /**
     * the dialog when add vip button onclick
     */
    private AlertDialog mChooseAddDialog;

    /**
     * This token represents the account id that had been passed in the argument bundle.
     */
    public long mImmutableAccountId = 1152921504606846976L;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("accountId")) {
            // The value is read in onActivityCreated, so any code that runs before this keeps the
            // field's initial value.
            mImmutableAccountId = getArguments().getLong("accountId");
        }
    }

    @Override
    public void onAddNewAccount(Address address) {
        if (address != null) {
            // The save runs in parallel in the background, and onAddedVipAddresses is called right
            // after the task starts, so it may run before the save has finished.
            EmailAsyncTask.runAsyncParallel(() -> {
                ArrayList<Address> list = new ArrayList<Address>(1);
                list.add(address);
                saveAddressAsVips(list);
            });
            onAddedVipAddresses();
        }
    }

    protected void onAddedVipAddresses() {
        // do nothing by default
    }

    protected void scrollToNewAddress(String address) {
        // do nothing by default
    }

    /**
     * A null or empty list does nothing, which covers the null returned by the contacts lookup.
     * The success report (METHOD 2) and the scroll to the last address run right after addVIPs is
     * called; they do not wait for either callback.
     */
    private void saveAddressAsVips(final ArrayList<Address> addList) {
        if (addList != null && addList.size() > 0) {
            VipMember.addVIPs(getActivity(), mImmutableAccountId, addList,
                    new VipMember.AddVipsCallback() {
                @Override
                public void addVipOverMax() {
                    HwUtils.showToastShort(getActivity(),
                            R.string.can_not_add_vip_over_100_toast);
                }

                @Override
                public void tryToAddDuplicateVip() {
                    // ignore
                }
            });

            scrollToNewAddress(addList.get(addList.size() - 1).getAddress());
            EmailBigDataReport.reportData(1062, "{METHOD:%d}", 2);
        }
    }

    /**
     * Turns the picker's result into one base URI and a string of ids. If either is empty it
     * returns null, so nothing is saved.
     */
    private ArrayList<Address> getEmailAddressFromContacts(Intent data) {
        LogUtils.debug("AddVipFragment", "getEmailAddressFromContacts->" +
                "collecting contacts");
        ArrayList<Uri> uriArrayList = ComposeUtil.getContactsResultUriList(data);
        String baseUri = ComposeUtil.getUriWithoutId(uriArrayList);
        String ids = ComposeUtil.getContactsResultIds(uriArrayList, baseUri);
        if (TextUtils.isEmpty(baseUri) || TextUtils.isEmpty(ids)) {
            LogUtils.warn("AddVipFragment", "getEmailAddressFromContacts->" +
                    "uri or ids is error");
            return null;
        }
        return collectContactsAddresses(Uri.parse(baseUri), ids);
    }

    /**
     * Reads the email from column "data1" and the name from column "display_name" for each row
     * whose _id is among the ids. The ids string is added as-is after "in". Returns null for bad
     * parameters, a missing or empty cursor, or an IllegalArgumentException from the query. The
     * cursor is closed in every case.
     */
    private ArrayList<Address> collectContactsAddresses(Uri uri, String ids) {
        if (uri == null || TextUtils.isEmpty(ids)) {
            LogUtils.warn("AddVipFragment", "collectContactsAddresses->param is invalid");
            return null;
        }
        ArrayList<Address> addressArrayList = new ArrayList<>(1);
        Cursor cursor = null;
        try {
            String[] projection = {"data1", "display_name"};
            String selection = "_id in " + ids;
            cursor = getActivity().getContentResolver().query(uri, projection, selection, null,
                    null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String email = cursor.getString(0);
                String displayName = cursor.getString(1);
                // A name that contains a comma or semicolon is wrapped in double quotes, so that
                // a, b becomes "a, b" and is not split into two names when the address is parsed
                // later.
                if (displayName != null
                        && (displayName.contains(",")
                        || displayName.contains(";"))) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\"");
                    sb.append(displayName);
                    sb.append("\"");
                    displayName = sb.toString();
                }
                Address address = new Address(email, displayName);
                // Duplicates are skipped through contains, so the check depends on Address
                // equality.
                if (!addressArrayList.contains(address)) {
                    addressArrayList.add(address);
                }
                cursor.moveToNext();
            }
            LogUtils.debug("AddVipFragment", "collectContactsAddresses->" +
                    "collecting contacts finished");
            return addressArrayList;
        } catch (IllegalArgumentException ex) {
            LogUtils.error("AddVipFragment", "collectContactsAddresses->ex:" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private void addNewAccountFromContacts(final Intent data) {
        if (data == null) {
            LogUtils.warn("AddVipFragment", "onAddNewAccountFromContacts-> " +
                    "data from contacts may be null");
            return;
        }
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                // Both the contacts query and the save run off the main thread.
                saveAddressAsVips(getEmailAddressFromContacts(data));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 7 matches the one passed to the contacts picker in startContactsActivity,
        // so only results from that picker are handled here.
        if (resultCode == Activity.RESULT_OK && requestCode == 7) {
            LogUtils.debug("AddVipFragment", "onActivityResult-> add from contacts");
            addNewAccountFromContacts(data);
            onAddedVipAddresses();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The values of which are the positions in the R.array.vip_member_add_choose list.
        // Position 0 opens the manual entry dialog and reports METHOD 0. Position 1 goes to the
        // contacts picker and reports METHOD 1.
        switch (which) {
            case 0:
                EmailBigDataReport.reportData(1062, "{METHOD:%d}", 0);
                HwUtils.showFragment(getFragmentManager(), VipEditDialog.newInstance(null, this),
                        "vip_edit_dialog");
                break;
            case 1:
                EmailBigDataReport.reportData(1062, "{METHOD:%d}", 1);
                startContactsActivityIfNeed();
                break;
            default:
                // may never go here, so do nothing
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog reference is cleared only when the dialog was showing; a hidden dialog keeps
        // its reference.
        if (mChooseAddDialog != null && mChooseAddDialog.isShowing()) {
            mChooseAddDialog.dismiss();
            mChooseAddDialog = null;
        }
    }

    @Override
    public void onEditAccount(VipMember vipMember, long accountId) {
        // do nothing
    }

    protected void handleAddVipContacts() {
        // On e-ink devices the choice dialog is skipped and the manual entry dialog opens
        // directly, reported the same way as choosing position 0.
        if (HwUtils.isEink()) {
            EmailBigDataReport.reportData(1062, "{METHOD:%d}", 0);
            HwUtils.showFragment(getFragmentManager(), VipEditDialog.newInstance(null, this),
                    "vip_edit_dialog");
        } else {
            showChooseAddDialog();
        }
    }

    protected void showChooseAddDialog() {
        // The dialog is built once and then reused. The isShowing check stops a second tap from
        // showing it again.
        if (mChooseAddDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.vip_member_add_choose, this);
            mChooseAddDialog = builder.create();
        }
        if (mChooseAddDialog.isShowing()) {
            LogUtils.info("AddVipFragment", "dialog is showing, return");
            return;
        }
        mChooseAddDialog.show();
    }

    /**
     * Opens the contacts picker.
     */
    private void startContactsActivity() {
        ComposeUtil.startContactsActivityForResult(this, 7, 20);
    }

    private void startContactsActivityIfNeed() {
        if (PermissionUtils.isContactsPermissionGranted(getContext())) {
            startContactsActivity();
        } else {
            // Request code 205 is the code that onRequestPermissionsResult checks before it opens
            // the picker.
            PermissionUtils.checkPermissions(this, PermissionUtils.getContactsPermissionsList(),
                    205);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantedResults) {
        LogUtils.info("AddVipFragment", "onRequestPermissionsResult " + requestCode);
        if (requestCode == 205) {
            // The decision uses the permission state read again from the context, not the
            // grantedResults array, which is only passed on to the explanation dialog.
            if (PermissionUtils.isPermissionListGranted(permissions, getContext())) {
                startContactsActivity();
            } else {
                PermissionUtils.showEmailRequestDialog(getActivity(), permissions, grantedResults);
            }
        }
    }
}
