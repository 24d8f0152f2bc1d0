/*
 * Extends the meeting invite view with a delete control and response dialogs. When
 * ro.config.calendar_cancel is "true", a delete view is inserted before the response buttons and
 * shown only for messages with bit 32 of messageFlags. Clicking it builds a confirmation dialog;
 * once WRITE_CALENDAR is granted, confirming deletes the matching calendar event and sends
 * response command 32. Accept, tentative and decline go through onClickId, which can offer send
 * now, edit first or no response. mDialog is shared by the click path and showDeleteDialog.
 */
package com.android.mail.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Message;
import com.android.mail.ui.ActivityController;
import com.android.mail.utils.PermissionUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.work.email.EmailModuleController;

import java.util.Arrays;

public class HwCustMessageInviteViewImpl extends HwCustMessageInviteView {
    private static final String EVENT_SELECTION = "_id=?";
    /**
     * This is read once when the class loads, so the feature stays fixed for the life of the
     * process.
     */
    private static final boolean IS_SUPPORT_DELETE_CANCELED_MEETING = "true".equals(HwUtility.operateSystemPropertiesString("ro.config.calendar_cancel", "false", "get"));
    private static final int MEETING_RESPONSE_EDIT_BEFORE_SEND_COMMAND = 1;
    private static final int MEETING_RESPONSE_SEND_NOW_COMMAND = 0;
    private static final int REQUEST_CALENDAR_PERMISSION = 300;
    private static final String TAG = "HwCustCalendarMeetingImpl";
    private Context mContext;
    private InviteCommandHandler mCommandHandler;
    private LinearLayout mButtons;
    private View mDelete;
    private Dialog mDialog;

    /**
     * The command handler exists only for a non-null context, and handleEditedMeetingResponse
     * checks for it before sending.
     */
    public HwCustMessageInviteViewImpl(Context context) {
        super(context);
        this.mContext = context;
        if (this.mContext != null) {
            this.mCommandHandler = new InviteCommandHandler(this.mContext);
        }
    }

    @Override
    public void inflateViewExtend(MessageInviteView messageInviteView) {
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        if (messageInviteView != null && inflater != null && IS_SUPPORT_DELETE_CANCELED_MEETING) {
            this.mButtons = (LinearLayout) messageInviteView.findViewById(R.id.buttons);
            if (this.mButtons != null) {
                // The delete view is inflated without attaching it and then added at the buttons'
                // index, which places it just before them. It is added only when the buttons are
                // not the first child (index > 0), yet mDelete keeps the inflated view either way.
                int buttonsParentIndex = messageInviteView.indexOfChild(this.mButtons);
                this.mDelete = inflater.inflate(R.layout.conversation_message_cancel, messageInviteView, false);
                if (buttonsParentIndex > 0 && this.mDelete != null) {
                    messageInviteView.addView(this.mDelete, buttonsParentIndex);
                    messageInviteView.findViewById(R.id.invite_calendar_delete).setOnClickListener(messageInviteView);
                }
            }
        }
    }

    @Override
    public void initViewExtend(Message message) {
        if (message != null && IS_SUPPORT_DELETE_CANCELED_MEETING) {
            boolean hideButtons = false;
            if (this.mDelete != null) {
                // The delete view is visible only for bit 32, and the response buttons only when
                // isFlaggedCalendarInvite is true. Each is decided independently, so both, one or
                // neither may show.
                this.mDelete.setVisibility(isFlaggedCalendarCancel(message) ? View.VISIBLE : View.GONE);
            }
            if (this.mButtons != null) {
                LinearLayout linearLayout = this.mButtons;
                if (!message.isFlaggedCalendarInvite()) {
                    hideButtons = true;
                }
                linearLayout.setVisibility(hideButtons ? View.GONE : View.VISIBLE);
            }
        }
    }

    private boolean isFlaggedCalendarCancel(Message message) {
        if ((message.messageFlags & 32) == 32) {
            return true;
        }
        return false;
    }

    @Override
    public void onClickInviteResponse(int id, MessageInviteView inviteView, Message msg) {
        if (id == R.id.invite_calendar_delete && IS_SUPPORT_DELETE_CANCELED_MEETING) {
            // The dialog must exist before the permission check, which does nothing when mDialog
            // is null. It is rebuilt on each click unless already showing, and its listener keeps
            // the view and message from that call.
            makeDialog(inviteView, msg);
            checkPermissionsAndShowDialog();
        }
    }

    /**
     * mDialog must already be built. Nothing happens when the context is not an Activity. If the
     * permission is missing, it is requested with code 300 and the dialog is not shown here;
     * showDeleteDialog can show mDialog later.
     */
    private void checkPermissionsAndShowDialog() {
        if (this.mContext != null && this.mDialog != null) {
            String[] permissions = new String[]{"android.permission.WRITE_CALENDAR"};
            if (this.mContext instanceof Activity) {
                if (PermissionUtils.isPermissionListGranted(permissions, (Activity) this.mContext)) {
                    showDialog(this.mDialog);
                } else {
                    PermissionUtils.checkPermissionsFromSysManager((Activity) this.mContext, permissions, REQUEST_CALENDAR_PERMISSION);
                }
            }
        }
    }

    /**
     * A dialog that is already showing is kept as it is, together with the view and message
     * captured when it was built.
     */
    private void makeDialog(final MessageInviteView messageInviteView, final Message msg) {
        if (this.mDialog == null || !this.mDialog.isShowing()) {
            AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this.mContext);
            dialogBuild.setMessage(R.string.message_invite_delete_dialog_message);
            dialogBuild.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Intent("com.android.calendar.MAIL_DELETE_EVENT");
                    // getEventId returns -1 when no single matching event exists. In that case
                    // nothing is deleted, but command 32 is still sent.
                    long eventId = HwCustMessageInviteViewImpl.this.getEventId(msg.id);
                    if (eventId != -1) {
                        HwCustMessageInviteViewImpl.this.deleteEvents(eventId);
                    }
                    messageInviteView.sendInviteResponseCommand(Integer.valueOf(32));
                }
            });
            dialogBuild.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            this.mDialog = dialogBuild.create();
            this.mDialog.setTitle(R.string.message_invite_delete_dialog_title);
        }
    }

    private void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Loads the message by id, reads the UID entry of its packed meeting info, and queries
     * calendar events whose sync_data2 equals that UID. The result is -1 when the message or UID
     * is missing, the cursor is null, or the count is not exactly one; for example, two events
     * sharing a UID give -1.
     */
    private long getEventId(long msgId) {
        long mEventId = -1;
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(this.mContext, msgId);
        if (msg == null) {
            return -1;
        }
        String uid = new PackedString(msg.mMeetingInfo).get("UID");
        if (uid == null) {
            return -1;
        }
        Cursor event = this.mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, "sync_data2=?", new String[]{uid}, null);
        if (event != null) {
            try {
                if (event.getCount() == 1) {
                    event.moveToFirst();
                    mEventId = event.getLong(0);
                }
            } finally {
                event.close();
            }
        }
        return mEventId;
    }

    /**
     * Deletes the event by _id. A SecurityException or any other exception is logged and leaves
     * the count at 0, so the toast appears only when at least one row was removed. Duration 1 is
     * Toast.LENGTH_LONG.
     */
    private void deleteEvents(long eventId) {
        int deletedCount = 0;
        try {
            deletedCount = this.mContext.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, EVENT_SELECTION, new String[]{String.valueOf(eventId)});
        } catch (SecurityException e) {
            LogUtils.error(TAG, "Event deleted unsuccessfully from CalendarProvider");
        } catch (Exception e) {
            LogUtils.error(TAG, "Event deleted unsuccessfully from CalendarProvider for %s", e.getClass().getName());
        }
        if (deletedCount > 0) {
            Toast.makeText(getThemeContext(), R.string.delete_event_success, 1).show();
        }
    }

    /**
     * The theme id is resolved by name at runtime, and getIdentifier returns 0 when no such style
     * exists.
     */
    private ContextThemeWrapper getThemeContext() {
        int resid = this.mContext.getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        return new ContextThemeWrapper(this.mContext, resid);
    }

    /**
     * Only the exact string "true" enables the response dialog; any other value, including null,
     * sends responses directly.
     */
    public boolean isEmailInviteResponseCustomized(Context context) {
        return "true".equals(HwUtility.settingExGetString(context, "hw_show_calendar_invite_dialog"));
    }

    @Override
    public void onClickId(int id, final Uri messageUri, final MessageInviteView inviteView, final ActivityController controller) {
        int titleResId;
        Integer command;
        // Each button maps to a command and a dialog title: accept gives 1, tentative 2 and
        // decline 3. Any other id returns without acting.
        switch (id) {
            case R.id.tentative:
                command = Integer.valueOf(2);
                titleResId = R.string.message_invite_tentative;
                break;
            case R.id.accept:
                command = Integer.valueOf(1);
                titleResId = R.string.message_invite_accept;
                break;
            case R.id.decline:
                command = Integer.valueOf(3);
                titleResId = R.string.message_invite_decline;
                break;
            default:
                return;
        }
        onClickInviteResponseView(command, titleResId, messageUri, inviteView, controller);
    }

    /**
     * With the customization off, the command is sent at once. With it on, item 0 sends
     * immediately, item 1 opens the edit dialog, and item 2 (no response) falls to default and
     * sends nothing.
     */
    private void onClickInviteResponseView(final Integer command, final int titleResId, final Uri messageUri, final MessageInviteView inviteView, final ActivityController activityController) {
        if (isEmailInviteResponseCustomized(this.mContext)) {
            new AlertDialog.Builder(this.mContext).setTitle(titleResId).setItems(new String[]{this.mContext.getResources().getString(R.string.meeting_response_send_now), this.mContext.getResources().getString(R.string.meeting_response_edit_before_send), this.mContext.getResources().getString(R.string.meeting_response_no_send_response)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            inviteView.sendInviteResponseCommand(command);
                            return;
                        case 1:
                            HwCustMessageInviteViewImpl.this.showEditResponseDialog(command, messageUri, activityController, inviteView, titleResId);
                            return;
                        default:
                            return;
                    }
                }
            }).create().show();
        } else {
            inviteView.sendInviteResponseCommand(command);
        }
    }

    /**
     * The update writes the command under "respond" and the edited text under "bodyText" to
     * messageUri, asynchronously.
     */
    private void handleEditedMeetingResponse(Integer command, Uri messageUri, String body, ActivityController controller) {
        if (command != null && this.mCommandHandler != null) {
            ContentValues values = new ContentValues();
            values.put("respond", command);
            values.put("bodyText", body);
            this.mCommandHandler.sendCommand(values, messageUri, controller);
        }
    }

    /**
     * Context, view and controller must all be non-null, otherwise no dialog appears and nothing
     * is sent. The editor is five lines tall, and gravity 48 is Gravity.TOP.
     */
    private void showEditResponseDialog(final Integer command, final Uri messageUri, final ActivityController activityController, final MessageInviteView inviteView, int titleResId) {
        if (this.mContext != null && inviteView != null && activityController != null) {
            final EditText editText = new EditText(this.mContext);
            editText.setLines(5);
            editText.setGravity(48);
            new AlertDialog.Builder(this.mContext).setTitle(titleResId).setView(editText).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String body = editText.getText().toString();
                    // An empty body falls back to the plain command through the invite view
                    // instead of the handler update.
                    if (TextUtils.isEmpty(body)) {
                        inviteView.sendInviteResponseCommand(command);
                        return;
                    }
                    HwCustMessageInviteViewImpl.this.handleEditedMeetingResponse(command, messageUri, body, activityController);
                }
            }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    @Override
    public void showDeleteDialog() {
        // Shows mDialog only if it exists and is not already showing, so before the first delete
        // click this does nothing.
        showDialog(this.mDialog);
    }

    @Override
    public boolean isCustEnable() {
        return true;
    }

    /**
     * The class is static, so it holds no reference to the outer instance. It uses token 0 and a
     * null cookie and overrides no completion callback, so the update's result is never observed.
     */
    private static class InviteCommandHandler extends AsyncQueryHandler {
        InviteCommandHandler(Context context) {
            super(context.getContentResolver());
        }

        public void sendCommand(ContentValues values, Uri uri, ActivityController controller) {
            if (values != null && uri != null) {
                // The update is only queued, so the navigation below proceeds without waiting for
                // it.
                startUpdate(0, null, uri, values, null, null);
                // After responding, move on from the current conversation
                if (controller instanceof EmailModuleController) {
                    LogUtils.info(TAG, "InviteCommandHandler.sendCommand EmailModuleController");
                    EmailModuleController emailController = (EmailModuleController) controller;
                    // In two-pane mode, full screen is left first and then the view advances past
                    // the current conversation; in single-pane mode a back press is issued. Any
                    // other controller gets only the update.
                    if (emailController.isTwoPane()) {
                        if (emailController.isCurrentFullScreenMode()) {
                            emailController.changeFullScreenAndUpdateActionbar(false);
                        }
                        emailController.showNextConversation(Arrays.asList(new Conversation[]{emailController.getCurrentConversation()}));
                    } else {
                        emailController.onBackPressed();
                    }
                }
            }
        }
    }
}
