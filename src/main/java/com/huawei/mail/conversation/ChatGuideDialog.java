/*
 * Shows a prompt that invites the user to turn on conversational email, limited by counters kept
 * in Preferences. showDialog decides whether to show it. It is skipped when chat mode is known or
 * already on, or when the user asked not to be reminded. Otherwise it appears only while the
 * stored count is three or less: at once when the count is 1, and after that only when more than a
 * week has passed since the last showing. The fragment carries the folder id in its arguments.
 * Enabling turns chat mode on, stops further reminders and notifies observers of a content URI
 * built from that folder id. Cancelling turns chat mode off and saves the checkbox as the
 * do-not-remind choice.
 */
package com.huawei.mail.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.huawei.email.R;

import java.time.Duration;
import java.time.Instant;

public class ChatGuideDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private Context mContext;
    private CheckBox mCheckBox;
    private long mFolderId;

    /**
     * The folder id goes into the fragment arguments, so it is still available when the framework
     * recreates the fragment.
     */
    public static ChatGuideDialog getInstance(long folderId) {
        ChatGuideDialog instance = new ChatGuideDialog();
        Bundle bundle = new Bundle(1);
        bundle.putLong("folderId", folderId);
        instance.setArguments(bundle);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        // Arguments are expected to come from getInstance; if the key is missing, the folder id
        // falls back to 0.
        mFolderId = getArguments().getLong("folderId", 0);
        View dialogView = View.inflate(mContext, R.layout
                .hwdialogpattern_image_text_inside_check, null);
        ImageView dialogImage = dialogView.findViewById(R.id.hwdialogpattern_image);
        TextView title = dialogView.findViewById(R.id.hwdialogpattern_title);
        TextView content = dialogView.findViewById(R.id.hwdialogpattern_content);

        dialogImage.setImageResource(R.drawable.ic_first_remind);
        title.setText(R.string.easymail_dialog_text_title);
        content.setText(R.string.easymail_dialog_text_body);
        content.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        mCheckBox = dialogView.findViewById(R.id.hwdialogpattern_checkbox);
        mCheckBox.setText(R.string.easymail_dialog_text_prompt);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView).
                setPositiveButton(R.string.easymail_dialog_enable_button, this)
                .setNegativeButton(R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                LogUtils.debug("ChatNavigationDialog", "open conversational email");
                Preferences.getPreferences(mContext).setChatMode(true);
                // Enabling suppresses further reminders whatever the checkbox state is.
                Preferences.getPreferences(mContext).setDialogNotRemind(true);
                getActivity().getContentResolver().notifyChange(getNotificationUri(), null);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                LogUtils.debug("ChatNavigationDialog", "cancel remainder dialog");
                Preferences.getPreferences(mContext).setChatMode(false);

                // mCheckBox is assigned only in onCreateDialog, so this guards a click that
                // arrives without that setup.
                if (mCheckBox != null) {
                    Preferences.getPreferences(mContext).setDialogNotRemind(mCheckBox.isChecked());
                }
                break;

            default:
                break;
        }
    }

    private Uri getNotificationUri() {
        return Uri.parse("content://com.android.email.uinotifications/uimessages/" + mFolderId);
    }

    public static void showDialog(Context context, FragmentManager manager, long folderId) {
        if (context == null || manager == null) {
            LogUtils.warn("ChatNavigationDialog", "context or manager is null, cannot show dialog");
            return;
        }
        Preferences preferences = Preferences.getPreferences(context);
        int dialogNum = preferences.getDialogShowNum();
        boolean isKnownChatMode = preferences.isKnownChatMode();
        boolean isChatMode = preferences.isChatMode();
        // Starting from a stored count of 1, the first showing happens at once and stores 2.
        // Counts 2 and 3 each need more than a week since the stored time, and the count then
        // becomes 4, which stops all further prompts.
        if (!isKnownChatMode && !isChatMode && dialogNum <= 3 && !preferences.isDialogNotRemind()) {
            long oldTime = preferences.getShowDialogTime();
            if (dialogNum == 1) {
                ChatGuideDialog.getInstance(folderId).show(manager, "ChatNavigationDialog");
                preferences.setShowDialogTime(System.currentTimeMillis());
                preferences.setDialogShowNum(dialogNum + 1);

            } else if (oldTime + getOneWeekTimeMillis() < System.currentTimeMillis()) {
                ChatGuideDialog.getInstance(folderId).show(manager, "ChatNavigationDialog");
                preferences.setShowDialogTime(System.currentTimeMillis());
                preferences.setDialogShowNum(dialogNum + 1);
            }
        }
    }

    /**
     * Returns the length of seven days in milliseconds, which is 604,800,000.
     */
    private static long getOneWeekTimeMillis() {
        Instant instant = Instant.now();
        return Duration.between(instant, instant.plus(Duration.ofDays(7))).toMillis();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();

        ft.add(this, tag);

        ft.commitAllowingStateLoss();
    }
}
