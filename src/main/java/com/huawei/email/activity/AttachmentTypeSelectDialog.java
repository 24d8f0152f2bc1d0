/*
 * Shows a dialog with a grid of attachment sources, each carrying a command number that is
 * forwarded to a callback when tapped, after which the dialog is dismissed. App entries come from
 * installed packages through a PackageManager taken from the MessageCompose callback, and apps
 * that cannot be found are skipped. A documents entry with a built-in icon is always appended.
 * After recreation the callback is re-linked to the hosting MessageCompose, because the
 * no-argument constructor leaves it null.
 */
package com.huawei.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.AttachmentTypeSelectorAdapter.IconListItem;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.AttachmentAreaUtils;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTypeSelectDialog extends DialogFragment {
    private AddAttachmentCallback mAddAttCallback;

    private AlertDialog mDialog;

    private GridView mAddAttaGridView;

    private PackageManager mPackageManager;

    private AttachmentTypeSelectorAdapter mAttTypeAdapter;

    /**
     * Filled by getData before any addItem call, because every app icon is scaled to this size.
     */
    private int mDesktopIconWidth;

    private int mDesktopIconHeight;

    public AttachmentTypeSelectDialog() {
    }

    public AttachmentTypeSelectDialog(AddAttachmentCallback addAttachmentCallback) {
        mAddAttCallback = addAttachmentCallback;
    }

    /**
     * Commands are gallery 1, file manager 2, camera 3, sound recorder 4, music 5 and documents 6.
     * Camera and recorder are listed only when Utils.isDisplayOnSelf is true, so the grid shows
     * between one and six items.
     */
    private List<IconListItem> getData(Context context) {
        int[] attSize = AttachmentAreaUtils.setDesktopIconSize();
        mDesktopIconWidth = attSize[0];
        mDesktopIconHeight = attSize[1];
        List<IconListItem> myData = new ArrayList<>();
        addItem(myData, HwUtils.getGalleryPackageName(), 1);
        boolean isDisplayOnSelf = Utils.isDisplayOnSelf(context);
        if (isDisplayOnSelf) {
            addItem(myData, "com.huawei.camera", 3);
        }
        addItem(myData, HwUtils.getFileManagerPackageName(), 2);
        addItem(myData, HwUtils.getMusicPackageName(), 5);
        if (isDisplayOnSelf) {
            addItem(myData, HwUtils.getSoundRecorderPackageName(), 4);
        }
        Bitmap docIcon = Utils.drawableToBitmap(context, context.getDrawable(CommonHelper.isDeviceUsingRtlLanguage(context)
                ? R.drawable.rtl_ic_compose_document : R.drawable.ic_compose_document), mDesktopIconWidth, mDesktopIconHeight);
        addItem(myData, context.getString(R.string.documents), docIcon, 6);
        return myData;
    }

    /**
     * Adds nothing when mPackageManager is null. A package that is not installed raises
     * NameNotFoundException, which is logged, and its entry is left out.
     */
    private void addItem(List<IconListItem> data, String packageName, int command) {
        try {
            if (mPackageManager != null) {
                ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
                if (info != null) {
                    data.add(new IconListItem(info.loadLabel(mPackageManager).toString(),
                            Utils.drawableToBitmap(HwUtils.getAppContext(), info.loadIcon(mPackageManager), mDesktopIconWidth,
                                    mDesktopIconHeight),
                            command));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.warn("AttachmentTypeSelectDialog", "addItem -> e" + e);
        }
    }

    /**
     * Adds an entry without any package lookup, for items with their own title and icon.
     */
    private void addItem(List<IconListItem> data, String name, Bitmap drawable, int command) {
        data.add(new IconListItem(name, drawable, command));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.debug("AttachmentTypeSelectDialog", "onCreateDialog");
        View textEntryView;
        Context context = getActivity();
        LayoutInflater inflateFactory = LayoutInflater.from(getActivity());
        if (null == inflateFactory) {
            LogUtils.warn("AttachmentTypeSelectDialog", "onCreateDialog-> inflateFactory == null");
            // Returning null here means the fragment gets no dialog.
            return null;
        }
        textEntryView = inflateFactory.inflate(R.layout.attachment_type_select_view, null);
        if (null == textEntryView) {
            LogUtils.warn("AttachmentTypeSelectDialog", "onCreateDialog-> textEntryView == null");
            return null;
        }
        // A recreated fragment was built with the no-argument constructor, so the callback is
        // restored from the hosting activity, but only when state was saved.
        if (savedInstanceState != null && context instanceof MessageCompose) {
            mAddAttCallback = (MessageCompose) context;
        }
        // The PackageManager is taken only from a MessageCompose callback; without one it stays
        // null and getData yields only the documents entry.
        if (mAddAttCallback != null && mAddAttCallback instanceof MessageCompose) {
            mPackageManager = ((MessageCompose) mAddAttCallback).getPackageManager();
        }
        // init GridView
        mAttTypeAdapter = new AttachmentTypeSelectorAdapter(context,
                com.huawei.email.R.layout.icon_list_item, getData(context));
        mAddAttaGridView = (GridView) textEntryView.findViewById(R.id.attselectgridview);
        mAddAttaGridView.setSelector(getContext().getDrawable(android.R.color.transparent));
        mAddAttaGridView.setAdapter(mAttTypeAdapter);
        // Reads the command from the adapter's item at the tapped position, forwards it, then
        // closes the dialog.
        mAddAttaGridView.setOnItemClickListener((parent, view, position, id) -> {
            AttachmentTypeSelectorAdapter adapter;
            IconListItem item;
            adapter = (AttachmentTypeSelectorAdapter) parent.getAdapter();
            item = adapter.getItem(position);
            LogUtils.debug("AttachmentTypeSelectDialog",
                    "onItemClick-->item Command : " + item.getCommand());
            if (mAddAttCallback != null && mAddAttCallback instanceof MessageCompose) {
                mAddAttCallback.doActionByCommand(item.getCommand());
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.select_att_type)).setView(textEntryView)
                .setNegativeButton(R.string.cancel_action, (dialog, whichButton) -> {
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
        });
        // Kept in a field so the click handler, the cancel button and onResume can reach the
        // created dialog.
        mDialog = builder.create();
        HwUtils.setDialogWindowFlagFullScreen(mDialog);
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With adjust-nothing, a soft keyboard does not resize or move the dialog window.
        if (mDialog != null) {
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        HwUtils.hideSoftInputOnDialog(this);
        // When Utils.isDisplayOnSelf is false, the grid receives focus on resume.
        if (!Utils.isDisplayOnSelf(getActivity())) {
            mAddAttaGridView.requestFocus();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        LogUtils.debug("AttachmentTypeSelectDialog", "onDismiss");
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by MessageCompose; commands from the grid are forwarded only to that type.
     */
    public interface AddAttachmentCallback {
        /**
         * Runs a command according to the command number.
         * @param command Command number.
         */
        void doActionByCommand(int command);
    }
}
