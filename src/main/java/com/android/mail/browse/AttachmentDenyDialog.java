/*
 * Picks one explanation for a refused attachment from a bit set of deny flags and returns an
 * AlertDialog.Builder that has not been shown yet. The bits are tested in a fixed order, and the
 * first set bit decides title, message and buttons. Only bit 2 adds a second button, which opens
 * Wi-Fi settings. When none of the tested bits is set, generalBuilder supplies a generic
 * no-application message.
 */
package com.android.mail.browse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;

/**
 * Displays a dialog telling the user why an attachment can't be opened.
 */
public class AttachmentDenyDialog {

    private Context mContext;

    /**
     * Tested in the order 1, 0x20, 4, 0x10, 2, 0x40, so a value of 0x21 shows only the bit-1
     * message.
     */
    private int mAttachmentDenyFlag;

    public AttachmentDenyDialog(Context context, int attachmentDenyFlag) {
        mContext = context;
        mAttachmentDenyFlag = attachmentDenyFlag;
    }

    public AlertDialog.Builder builder() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        Resources resources = mContext.getResources();

        String msg = null;

        String title = resources.getString(R.string.attachment_info_dialog_default_title);

        String settingsButtonText = null;

        Intent intent = new Intent();

        String unknown = resources.getString(R.string.attachment_info_unknown);

        if ((mAttachmentDenyFlag & 1) != 0) {
            msg = resources.getString(R.string.attachment_info_malware);
        } else if ((mAttachmentDenyFlag & 0x20) != 0) {
            msg = resources.getString(R.string.attachment_info_policy);
        } else if ((mAttachmentDenyFlag & 4) != 0) {
            msg = resources.getString(R.string.attachment_info_no_intent_new,
                    resources.getString(R.string.attachment_info_no_intent_string));
        } else if ((mAttachmentDenyFlag & 0x10) != 0) {
            msg = resources.getString(R.string.attachment_info_apk_install_disabled);
        } else if ((mAttachmentDenyFlag & 2) != 0) {
            title = resources.getString(R.string.attachment_info_dialog_wifi_title);
            msg = resources.getString(R.string.attachment_info_wifi_only);
            settingsButtonText = resources.getString(R.string.attachment_info_wifi_settings);
            // Settings open as a fresh task, and only from the positive button.
            intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if ((mAttachmentDenyFlag & 0x40) != 0) {
            msg = resources.getString(R.string.attachment_info_too_large);
        } else {
            LogUtils.debug("AttachmentDenyDialog -> ", "general builder");
            return generalBuilder();
        }

        final DialogInterface.OnClickListener onClickListener = getOnClickListener(intent);

        builder.setTitle(title)
                .setMessage(msg);

        // There are two buttons only when both a settings label and an intent action exist, which
        // only the bit-2 branch sets. The negative label then changes from single_button_ok to ok.
        int buttons = 1;
        if (!TextUtils.isEmpty(settingsButtonText) && !TextUtils.isEmpty(intent.getAction())) {
            buttons = 2;
            builder.setPositiveButton(settingsButtonText, onClickListener);
        }

        final int buttonCaption = 1 < buttons ? R.string.ok :
                R.string.single_button_ok;

        builder.setNegativeButton(buttonCaption, onClickListener);

        return builder;
    }

    /**
     * Shared by both buttons. Only the positive button starts the intent, and the negative one
     * does nothing here.
     */
    private DialogInterface.OnClickListener getOnClickListener(final Intent intent) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int result) {

                switch (result) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialogInterface.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Utils.safeStartActivity(mContext, intent);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public AlertDialog.Builder generalBuilder() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int result) {
                dialogInterface.dismiss();
            }
        };

        // An Arabic locale swaps in the notification title for the more-info title. Message and
        // single OK button stay the same.
        final String language = mContext.getResources().getConfiguration()
                .locale.getLanguage();
        boolean isArabic = "ar".equalsIgnoreCase(language);
        builder.setTitle(isArabic ? R.string.email_notification : R.string.more_info_attachment)
                .setMessage(R.string.no_application_found_new)
                .setNegativeButton(R.string.single_button_ok, onClickListener);
        return builder;
    }

}
