/*
 * Builds the reply bar in code: a row holding the attach button, a weighted text field and the
 * send button, with a hidden view pager of attachment kinds below it. The typed text and the
 * picked attachments in mAttachments make up the message. saveMessage hands both, with the
 * callback's latest conversation, to a ReplyOrSaveMessageTask, which reports the stored id back
 * through onSaveSuccess for the next save. Reply and the attachment panel stay inert until
 * setCallback is called. Focusing the field, toggling the panel and onStateChanged keep the panel
 * and the keyboard from showing together.
 */
package com.huawei.mail.conversation.composepanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.huawei.email.R;
import com.huawei.email.activity.CaptureImage;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.AttachmentHelper;
import com.huawei.uikit.hwviewpager.widget.HwViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply bar under the chat list: a text field, an attachment button that opens a panel of
 * attachment kinds (pictures, camera, files...), and a send button. The reply goes to the latest
 * mail of the chat; what is typed is kept as a draft when the chat is left.
 */
public class ChatListComposePanel extends LinearLayout implements AttachmentPanelAdapter.Callback,
        ReplyOrSaveMessageTask.CallBack {
    /**
     * The panel adapter reads these grid sizes through getGridNumColumns and getGridLine. That
     * gives 4 x 2 = 8 cells per page upright and 6 x 2 = 12 on its side.
     */
    private static final int GRID_COLUMNS = 4;
    private static final int GRID_COLUMNS_LAND = 6;
    private static final int GRID_LINES = 2;
    /** Request code of the camera in AttachmentTypeData. */
    private static final int REQUEST_CODE_SELECT_CAMERA = 1011;
    /**
     * 25 x 1024 x 1024 = 26214400 bytes, the limit passed to loadAttachmentInfo for each picked
     * file.
     */
    private static final int MAX_ATTACHMENT_SIZE = 26214400;

    /** The chat screen. */
    public interface Callback {
        /** The mail replied to. */
        Conversation getLatestConversation();

        Account getAccount();

        long getAllAttachmentSize();

        View getChatContentView();

        void scrollToBottom(boolean isNeedRequestFocus);

        void startHiCall();

        Fragment getFragment();
    }

    private final EditText mEditText;
    private final Button mAttachButton;
    private final Button mSendButton;
    private final HwViewPager mAttachmentPanel;
    /**
     * Attachments picked so far. They are cleared only after a send, so they survive draft saves
     * and count toward hasContent.
     */
    private final ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();
    private Callback mCallback;
    private AttachmentTypeData mTypeData;
    /**
     * onAttachmentTypeSelected checks this flag, and while it is false, taps on kinds do nothing.
     */
    private boolean mIsAttachmentItemClickable = true;
    /**
     * Id of the last stored draft, where -1 means none yet. It is given to the next task through
     * setMessageId and reset to -1 after a send.
     */
    private long mDraftId = -1L;

    public ChatListComposePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        final LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        mAttachButton = new Button(context);
        mAttachButton.setText("+");
        mEditText = new EditText(context);
        mSendButton = new Button(context);
        mSendButton.setText(R.string.send_action);
        bar.addView(mAttachButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(mEditText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(mSendButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAttachmentPanel = new HwViewPager(context);
        mAttachmentPanel.setVisibility(GONE);
        addView(mAttachmentPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAttachButton.setOnClickListener(v -> toggleAttachmentPanel());
        // Send always passes true. saveMessage re-checks content and the reply target even though
        // the button's enabled state already reflects them.
        mSendButton.setOnClickListener(v -> saveMessage(true));
        // Focusing the field hides the panel, since the keyboard takes its place.
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mAttachmentPanel.setVisibility(GONE);
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so send turns on as soon as non-blank text
                // appears.
                updateSendButton();
            }
        });
        // No callback is set yet at this point, so isReplyMessageEnable is false and send starts
        // disabled.
        updateSendButton();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private boolean hasContent() {
        // Whitespace-only text counts as empty: "  " trims to "", so with no attachments there is
        // nothing to send.
        return !TextUtils.isEmpty(mEditText.getText().toString().trim()) || !mAttachments.isEmpty();
    }

    private void updateSendButton() {
        // Passes false so this frequent check shows no toast. The toast only appears when the user
        // actually tries to send.
        mSendButton.setEnabled(hasContent() && isReplyMessageEnable(false));
    }

    private void toggleAttachmentPanel() {
        if (mAttachmentPanel.getVisibility() == VISIBLE) {
            mAttachmentPanel.setVisibility(GONE);
            return;
        }
        // The keyboard is hidden before the panel shows. The adapter is rebuilt each time, so the
        // column count follows the current orientation.
        HwUtils.hideSoftInput(getContext(), mEditText);
        updateViewPager(getResources().getConfiguration().orientation, false);
        mAttachmentPanel.setVisibility(VISIBLE);
    }

    /** Whether there is a mail of the chat to reply to. */
    public boolean isReplyMessageEnable(boolean isShowToast) {
        // A reply needs both a callback and a latest conversation. Without one of them, replying
        // is off.
        final boolean enabled = mCallback != null && mCallback.getLatestConversation() != null;
        if (!enabled && isShowToast) {
            HwUtils.showToastShort(getContext(), R.string.cannot_reply);
        }
        return enabled;
    }

    /** Shows whom the reply goes to as the field's hint. */
    public void initComposePanelHintMsg(boolean isForce) {
        final Conversation latest = mCallback == null ? null : mCallback.getLatestConversation();
        // Without isForce an existing hint is kept, so onResume only fills it in while it is
        // empty.
        if (latest != null && (isForce || TextUtils.isEmpty(mEditText.getHint()))) {
            mEditText.setHint(latest.subject);
        }
        updateSendButton();
    }

    public boolean isShowAttachmentPanelOrKeyBoard() {
        return mAttachmentPanel.getVisibility() == VISIBLE || mEditText.hasFocus();
    }

    public void hideSoftInputAndGoneAttachmentPanel() {
        HwUtils.hideSoftInput(getContext(), mEditText);
        mEditText.clearFocus();
        mAttachmentPanel.setVisibility(GONE);
    }

    /** The keyboard was shown or hidden: the panel gives way to the keyboard. */
    public void onStateChanged() {
        if (mEditText.hasFocus()) {
            mAttachmentPanel.setVisibility(GONE);
        }
    }

    public void onResume() {
        initComposePanelHintMsg(false);
    }

    /** Lays the attachment kinds out again for the screen's orientation. */
    public void updateViewPager(int orientation, boolean isForce) {
        // If the fragment is no longer attached to an activity, the rebuild is skipped and the
        // pager keeps whatever adapter it had.
        if (mCallback == null || mCallback.getFragment().getActivity() == null) {
            return;
        }
        // The kinds are built from the callback once and reused. isForce builds them again.
        if (mTypeData == null || isForce) {
            mTypeData = new AttachmentTypeData(mCallback);
        }
        // A fresh adapter is set every time, so the pages are laid out again with the current
        // column count.
        mAttachmentPanel.setAdapter(new AttachmentPanelAdapter(getContext(), this, mTypeData.getData()));
    }

    public void setIsAttachmentItemClickable(boolean isClickable) {
        mIsAttachmentItemClickable = isClickable;
    }

    @Override
    public void onAttachmentTypeSelected(int type) {
        final Activity activity = mCallback == null ? null : mCallback.getFragment().getActivity();
        if (!mIsAttachmentItemClickable || activity == null) {
            return;
        }
        // Taps can only come from pages built by updateViewPager, which sets mTypeData before
        // setting the adapter.
        mTypeData.onAttachmentTypeSelected(activity, type);
    }

    @Override
    public int getGridNumColumns() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? GRID_COLUMNS_LAND : GRID_COLUMNS;
    }

    @Override
    public int getGridLine() {
        return GRID_LINES;
    }

    /** Adds the files an attachment picker returned. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker adds nothing and leaves the panel as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        // Camera results are resolved through CaptureImage. Other pickers return several files in
        // ClipData or one in getData, checked in that order.
        if (requestCode == REQUEST_CODE_SELECT_CAMERA) {
            uris.addAll(CaptureImage.getCaptureAttachmentUri(getContext(), data));
        } else if (data != null && data.getClipData() != null) {
            final ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            final EmailContent.Attachment attachment =
                    AttachmentHelper.loadAttachmentInfo(getContext(), uri, null, MAX_ATTACHMENT_SIZE);
            // A null result is skipped, so a file that loadAttachmentInfo rejects is simply not
            // added.
            if (attachment != null) {
                mAttachments.add(attachment);
            }
        }
        // The panel closes after a pick, and send is re-evaluated because attachments alone make a
        // message sendable.
        mAttachmentPanel.setVisibility(GONE);
        updateSendButton();
    }

    public long getAllAttachmentSize() {
        // Sums mSize over the pending attachments only: for example, 3000 + 5000 bytes gives 8000.
        long size = 0;
        for (EmailContent.Attachment attachment : mAttachments) {
            size += attachment.mSize;
        }
        return size;
    }

    /**
     * Sends what was typed as a reply to the latest mail, or (isSend false) keeps it as a draft.
     */
    public void saveMessage(boolean isSend) {
        // isSend also serves as the toast flag. A failed send tells the user, while a draft save
        // on leaving stays silent.
        if (!hasContent() || !isReplyMessageEnable(isSend)) {
            return;
        }
        final ReplyOrSaveMessageTask task = new ReplyOrSaveMessageTask(getContext(), mCallback.getLatestConversation(),
                mEditText.getText().toString(), mAttachments, isSend);
        task.setMessageId(mDraftId);
        // Registers this panel to receive onSaveSuccess; the second argument is true only for
        // draft saves.
        task.setCallBack(this, !isSend);
        task.executeParallel();
        // After a send, the field, the attachments and the draft id are reset at once, without
        // waiting for the task.
        if (isSend) {
            mEditText.setText("");
            mAttachments.clear();
            mDraftId = -1L;
            mCallback.scrollToBottom(false);
        }
    }

    /** The chat is left: what was typed is kept as a draft, and the user told so. */
    public void needShowSaveDrafToast() {
        saveMessage(false);
    }

    @Override
    public void onSaveSuccess(long messageId) {
        // The returned id is kept only while the field still has content. After a send has cleared
        // it, the id is ignored and mDraftId stays -1.
        if (hasContent()) {
            mDraftId = messageId;
        }
    }
}
