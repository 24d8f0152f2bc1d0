/*
 * A recipient input field that shows each committed address as a chip span over its "address, "
 * text and keeps the text in step with an address list held by an EmailChipsCallback. The code
 * treats the n-th comma-separated token of the text as callback index n. Touch, backspace, cut,
 * paste, drag-and-drop and the chip popup menu find that index through getAddressIndex or by
 * counting separators, then call removeAddress or emailMoveChipsTo. New chips are built by
 * UpdateChipsAsyncTask: a snapshot is taken on the UI thread, chips are appended in the background
 * through commitOneEntry, and the text is written back with the text watcher detached. Group
 * contacts are expanded by GetGroupMembersAsyncTask, which queries the contacts provider before
 * batch-appending the members. Most paths use the callback without a null check, so
 * setEmailChipsCallback has to run before the field gets any input.
 */
package com.huawei.mail.chips;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.mail.ui.ContactsSelectDialog;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.RecipientAddressEntity;
import com.huawei.emailcommon.RecipientAddressesTask;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class EmailChipsEditText extends ChipsEditText {
    private static final String TAG = "EmailChipsEditText";

    /**
     * Multiplied by (fontScale - 1.3) in ChipsConfiguration; at fontScale 1.0 that is -0.3 * 5 =
     * -1.5, which truncates to -1, so the chip y offset is one pixel less than the icon width.
     */
    private static final int CHIPS_DEFAULT_OFFSET = 5;

    // Data types handled by UpdateChipsAsyncTask
    private static final int UPDATE_CHIPS_TYPE_BATCH_APPEND = 0;

    /**
     * Selects which input array UpdateChipsAsyncTask reads: Address[] for commit, the cloned
     * Address list for re-init, String[] for batch append.
     */
    private static final int UPDATE_CHIPS_TYPE_COMMITCHIPS = 1;

    private static final int UPDATE_CHIPS_TYPE_INITEDIT = 2;

    // Recipient field view types
    private static final int VIEW_TYPE_TO = 0;

    /**
     * These values are compared with getViewType() and passed to emailMoveChipsTo;
     * dragChipSendTalkBack picks its announcement suffix from them.
     */
    private static final int VIEW_TYPE_CC = 1;

    private static final int VIEW_TYPE_BCC = 2;

    // To discriminate drag recipient with other type of drag.
    private static final String EMAIL_CHIP_RECIPIENT_DRAG = "EmailChipRecipientDrag";

    /**
     * Intent extra keys written by createDragClipData and read back by handleDropData; both sides
     * must use the same keys.
     */
    private static final String EMAIL_ADDRESS = "email_address";

    private static final String DISPLAY_NAME = "display_name";

    // For drag-move, chips's index
    private static final String DRAG_CHIP_INDEX = "drag_chip_index";

    // For drag-move, chips's selection start
    private static final String DRAG_CHIP_START = "drag_chip_start";

    // For drag-move, chips's selection end
    private static final String DRAG_CHIP_END = "drag_chip_end";

    // Set ChipsTextSpan ChipsConfiguration
    private ChipsTextSpan.ChipsConfiguration mUiCallback;

    // Chips's clicked menu
    private EmailChipsClickMenu mChipsClickMenu;

    // Editor callback to handle chips event
    private EmailChipsCallback mEmailChipsCallback;

    // For record contacts info before paste
    private Editable mBeginBatchEditText;

    // For record editext's cursor start before paste
    private int mBeginBatchEditStart = 0;

    // For record editext's cursor end before paste
    private int mBeginBatchEditEnd = 0;

    // For identify if cross screen paste
    private boolean mIsCrossScreenPaste = false;

    // For identify if cross screen cut
    private boolean mIsCrossScreenCut = false;

    // For record contacts begin to drag
    private boolean mIsStartDrag = false;

    // For remember x and y
    private float mActionDownX;

    /**
     * Together with mActionDownX, holds raw screen coordinates from ACTION_DOWN, which ACTION_UP
     * compares against to tell a tap from a move.
     */
    private float mActionDownY;

    /**
     * The chip measurements are fixed once here, apart from the available width, which
     * ChipsConfiguration recomputes on every call.
     */
    public EmailChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUiCallback = new ChipsConfiguration(context);
    }

    /**
     * Description: touch callback
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels before mapping them to a character offset.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int offset = getOffsetForPosition(x, y);

        // Only touches up to the last separator can hit a chip
        boolean isOffset = isTouchChips(offset);
        // Touches past the character after the last comma fall on uncommitted typed text, so the
        // normal cursor handling of the base class applies there.
        if (!isOffset) {
            return super.onTouchEvent(event);
        }

        // Find the chip under the touch, it shows the menu
        ChipsTextSpan span = getSpan(offset);
        // No chip covers the offset; a gap between chips sends the cursor to the end and consumes
        // the touch, anything else goes to the base class.
        if (span == null) {
            if (isBetweenChips(offset)) {
                setSelection(length());
                return true;
            }
            return super.onTouchEvent(event);
        }

        // Determine whether touch a chip's rang
        int selectStart = getText().getSpanStart(span);
        int selectEnd = getText().getSpanEnd(span);
        // The x positions of the chip's start and end on its line mark the drawn chip, so a tap
        // beside a chip on the same offset only moves the cursor to the end.
        Float left = getLayout().getPrimaryHorizontal(selectStart);
        Float right = getLayout().getPrimaryHorizontal(selectEnd);
        if (!isTouchEventInChipArea(x, left.intValue(), right.intValue())) {
            setSelection(length());
            return true;
        }

        // The chip's source address is matched against the comma-separated tokens; -1 means no
        // token matches and the touch gets the default handling.
        int index = getAddressIndex(span.getSource());
        LogUtils.debug(TAG, "offset = " + offset + ", selectStart = " + selectStart + ", selectEnd = "
                + selectEnd + ",index = " + index);
        if (index < 0) {
            return super.onTouchEvent(event);
        }

        // The event is consumed for every action from here on, so the base class never places the
        // cursor inside a chip.
        handleOnTouchEvent(event, selectStart, selectEnd, span, index);

        return true;
    }

    /**
     * Handles one gesture: DOWN records the start point, the first MOVE after the long-press
     * timeout starts a drag, and UP counts as a tap when the finger stayed within 15 pixels on
     * both axes.
     */
    private void handleOnTouchEvent(MotionEvent event, int selectStart, int selectEnd, ChipsTextSpan span,
            int index) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mIsStartDrag = false;
                mActionDownX = event.getRawX();
                mActionDownY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Elapsed time since the gesture's DOWN; mIsStartDrag makes sure a single gesture
                // starts at most one drag.
                long moveTime = event.getEventTime() - event.getDownTime();
                boolean pressGreaterThanLong = moveTime > ViewConfiguration.getLongPressTimeout();
                if (!mIsStartDrag && pressGreaterThanLong && getLineCount() != 0) {
                    // Passing this view as local state lets the drop target remove the chip from
                    // the field it came from via deleteChips.
                    startDragAndDrop(createDragClipData(index, selectStart, selectEnd),
                            new ChipsTextDragShadowBuilder(this, mUiCallback, span), this, 0);
                    mIsStartDrag = true;
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    mEmailChipsCallback.chipDragShowCcBccFrom();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mIsStartDrag = false;
                break;

            case MotionEvent.ACTION_UP:
                mIsStartDrag = false;
                boolean inclination = Math.abs(event.getRawX() - mActionDownX) < 15.0f
                        && Math.abs(event.getRawY() - mActionDownY) < 15.0f;
                if (inclination && getLineCount() != 0) {
                    int left = (int) event.getX();
                    // Line height is taken as getHeight() / getLineCount() with integer division.
                    // For height 300, 3 lines and y 150: row = 150 / 100 + 1 = 2 and top = 2 * 100
                    // - 300 = -100. showAsDropDown offsets from the view's bottom-left, so the
                    // popup opens just under the tapped row.
                    int row = (int) (event.getY() / (getHeight() / getLineCount())) + 1;
                    int top = row * (getHeight() / getLineCount()) - getHeight();
                    chipsOnClick(index, selectStart, selectEnd, left, top);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Create clip data which contains drag recipient's address, display name and selection rang.
     *
     * @param index chip's index
     * @param dragStart selection start
     * @param dragEnd selection end
     * @return clip data for the drag
     */
    private ClipData createDragClipData(int index, int dragStart, int dragEnd) {
        // When the index has no address the intent carries no extras, and handleDropData then
        // ignores the drop because the address extra is empty.
        Intent intent = new Intent();
        Address address = mEmailChipsCallback.getAddresse(index);
        if (address != null) {
            intent.putExtra(EMAIL_ADDRESS, address.getAddress());
            intent.putExtra(DISPLAY_NAME, address.getDisplayPersonal());
            intent.putExtra(DRAG_CHIP_INDEX, index);
            intent.putExtra(DRAG_CHIP_START, dragStart);
            intent.putExtra(DRAG_CHIP_END, dragEnd);
        }

        // The label marks this as a recipient chip drag; handleDropData rejects clips whose
        // description label differs.
        return ClipData.newIntent(EMAIL_CHIP_RECIPIENT_DRAG, intent);
    }

    /**
     * Copy EditText to local before paste.
     */
    @Override
    public void onBeginBatchEdit() {
        // Selection and a copy of the text are captured before the batch edit starts, so
        // onEndBatchEdit can compare them with the edited text.
        mBeginBatchEditStart = getSelectionStart();
        mBeginBatchEditEnd = getSelectionEnd();
        mBeginBatchEditText = Editable.Factory.getInstance().newEditable(getText());
        super.onBeginBatchEdit();
    }

    /**
     * Compare the EditText changed to determin if need remove chip from address list.
     */
    @Override
    public void onEndBatchEdit() {
        // The comparison has to run before the cut and paste flags and the snapshot are reset
        // below.
        updateAddressListIfNeed();
        mIsCrossScreenPaste = false;
        mIsCrossScreenCut = false;
        mBeginBatchEditText = null;
        super.onEndBatchEdit();
    }

    private void updateAddressListIfNeed() {
        Editable aftrePasteText = Editable.Factory.getInstance().newEditable(getText());
        // Addresses are removed only when the pre-edit text was non-empty, the text changed, a
        // non-empty range with end > 0 was selected, and the edit did not come from the
        // context-menu cut or paste, which update the address list themselves.
        if (!TextUtils.isEmpty(mBeginBatchEditText)
                && !TextUtils.equals(aftrePasteText, mBeginBatchEditText)
                && mBeginBatchEditEnd != mBeginBatchEditStart && mBeginBatchEditEnd > 0
                && !mIsCrossScreenPaste && !mIsCrossScreenCut) {
            // Separators are counted in the pre-edit snapshot and the field is rebuilt from that
            // snapshot with the selected range removed.
            deleteSelectedChips(mBeginBatchEditText, mBeginBatchEditStart, mBeginBatchEditEnd);
        }
    }

    /**
     * On click contex item
     * @param id item id
     * @return boolean
     */
    @SuppressLint("AvoidMax/Min")
    @Override
    public boolean onTextContextMenuItem(int id) {
        // When the field is unfocused the action covers the whole text.
        int start = 0;
        int end  = length();
        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();
            // Orders and clamps the selection, since start may exceed end for a backward selection
            // and either may be -1. Example: selStart 10, selEnd 4 gives start 4, end 10.
            start = Math.max(0, Math.min(selStart, selEnd));
            end = Math.max(start, Math.max(selStart, selEnd));
        }
        switch (id) {
            // The flag keeps onEndBatchEdit from removing the same addresses again; returning true
            // keeps the base class from cutting a second time.
            case android.R.id.cut:
                mIsCrossScreenCut = true;
                doCopy(start, end);
                deleteSelectedChips(getText(), start, end);
                return true;
            // Copy puts the range on the clipboard as plain text and still falls through to the
            // base class.
            case android.R.id.copy:
                doCopy(start, end);
                break;
            // Selected chips and their addresses are dropped first, then the clipboard content is
            // added as new chips by an asynchronous batch append.
            case android.R.id.paste:
                mIsCrossScreenPaste = true;
                deleteSelectedChips(getText(), start, end);
                doPaste(start, end);
                return true;
            default:
                break;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Create chips
     * @param additionStart addition chips start point
     * @param entrys contact data
     */
    @Override
    protected void createChips(int additionStart, RecipientEntry[] entrys) {
        Editable text = getText();
        if (text.charAt(additionStart) == ' ') {
            additionStart++;
        }
        // A duplicate leaves no chip; the uncommitted tail is replaced by a single space.
        if (mEmailChipsCallback.isDuplicated()) {
            LogUtils.debug(TAG, "createChips isDuplicated");
            text.replace(additionStart, text.length(), " ");
            return;
        }
        LogUtils.debug(TAG, "createChips additionStart : " + additionStart);
        int last = text.length();
        String appendText = text.subSequence(additionStart, last).toString();
        // Semicolons count as separators too; the pieces are paired with entrys by position in
        // getChipsSequence.
        appendText = appendText.replace(";", ",");
        String[] addressStrings = appendText.split(",");
        // The uncommitted tail is replaced by the chip sequence and the cursor goes to the end.
        getText().replace(additionStart, last, getChipsSequence(addressStrings, entrys));
        setSelection(length());
    }

    /**
     * Pairs the i-th address string with the i-th entry for the display name. With 3 strings and 2
     * entries a warning is logged and only 2 chips are built. Empty strings give "" from
     * createChip and are left out.
     */
    private CharSequence getChipsSequence(String[] addressStrings, RecipientEntry[] entrys) {
        if (addressStrings.length != entrys.length) {
            LogUtils.warn(TAG, "address and entrys length are not the same, address: %d, entries: %d",
                    addressStrings.length, entrys.length);
        }
        int count = addressStrings.length < entrys.length ? addressStrings.length : entrys.length;
        SpannableStringBuilder stringBuilders = new SpannableStringBuilder();
        for (int index = 0; index < count; index++) {
            String displayName = mEmailChipsCallback.getDisplayName(entrys[index]);
            String address = addressStrings[index].trim();
            CharSequence chip = createChip(address, displayName);
            if (!TextUtils.isEmpty(chip)) {
                stringBuilders.append(chip);
            }
        }
        return stringBuilders;
    }

    /**
     * Without any comma no chip is committed yet, so no offset can hit one.
     */
    private boolean isTouchChips(int offset) {
        String text = getText().toString();
        int index = text.lastIndexOf(",");
        return index < 0 ? false : offset <= index + 1;
    }

    /**
     * batchAppend
     * @param addressString To join in chips list String
     * @param isInAnimatorMode show a toast for invalid addresses instead of an inline error
     */
    @Override
    public void batchAppend(String[] addressString, boolean isInAnimatorMode) {
        // isInAnimatorMode reaches the task as its toast flag: invalid addresses then show a toast
        // instead of being put back as text with an inline error. Each call runs on a newly
        // created cached thread pool.
        new UpdateChipsAsyncTask(addressString, UPDATE_CHIPS_TYPE_BATCH_APPEND, isInAnimatorMode)
                .executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void batchAppend(String[] addressString, boolean isInAnimatorMode, boolean isNewMessage) {
        // Same as above, and after the text is written the callback's updateNewMessageFocus runs
        // when isNewMessage is set.
        new UpdateChipsAsyncTask(addressString, UPDATE_CHIPS_TYPE_BATCH_APPEND, isInAnimatorMode, isNewMessage)
                .executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * To join in chips list method for new message and reply
     * @param expand address text to append
     */
    @Override
    public void appendAndCommit(String expand) {
        // Empty input is ignored; otherwise the single entry is batch-appended with the toast flag
        // set.
        if (TextUtils.isEmpty(expand)) {
            return;
        }
        String[] entrys = {expand};
        batchAppend(entrys, true);
    }

    /**
     * When config change need update it
     */
    @Override
    public void initChips() {
        // The clone is a separate shallow list, so clearAddress and the text clear below cannot
        // empty the list the rebuild task reads. An empty list means there is nothing to rebuild.
        ArrayList<Address> configChangeAddress = (ArrayList<Address>) mEmailChipsCallback.getAllAddresses().clone();
        if (configChangeAddress.size() <= 0) {
            return;
        }
        LogUtils.debug(TAG , "initChips-->config change need init");
        mEmailChipsCallback.clearAddress();
        getText().clear();
        // The INITEDIT task commits each address again through commitOneEntry, which re-registers
        // it with mCallback before its chip is built.
        new UpdateChipsAsyncTask(configChangeAddress, UPDATE_CHIPS_TYPE_INITEDIT)
                .executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * addAddressesAndCommitChips
     * @param addresses addresses
     * @param isInAnimatorMode build the chips without the current text
     */
    @Override
    public void addAddressesAndCommitChips(Address[] addresses, boolean isInAnimatorMode) {
        // isInAnimatorMode becomes the task's append mode: the builder starts empty, so the
        // non-empty result replaces the field text with only the new chips. Invalid entries are
        // appended back as text with an inline error, since the toast flag stays false.
        new UpdateChipsAsyncTask(addresses, UPDATE_CHIPS_TYPE_COMMITCHIPS, isInAnimatorMode).executeOnExecutor(
                Executors.newCachedThreadPool());
    }

    /**
     * This function be use for click drop down list
     *
     * @param index dropdown item Index
     */
    @Override
    protected void submitItemAtPosition(int index) {
        // Start of the uncommitted text that the dropdown query came from.
        int uncommitPostion = getUncommitPostion();
        ListAdapter listAdapter = getAdapter();
        boolean isNeedCommit = false;
        if (listAdapter instanceof BaseRecipientAdapter) {
            List<RecipientEntry> entrys = ((BaseRecipientAdapter) listAdapter).getEntries();
            // A missing entry list or a null entry falls back to committing the typed text with
            // commitDefault.
            if (entrys == null || entrys.get(index) == null) {
                commitIfNeed(true);
                return;
            }
            RecipientEntry entry = entrys.get(index);
            Editable text = getText();
            // The typed query is removed before the chosen entry is appended, so it does not
            // remain in the field.
            text.replace(uncommitPostion, text.length(), "");
            // A group entry is expanded asynchronously into its members' addresses instead of
            // becoming one chip.
            if (entry.isGroup()) {
                getGroupMembers(entry.getContactId());
            } else {
                String address = Address.getDisplayString(entry.getDisplayName(), entry.getDestination());
                batchAppend(new String[]{address}, true);

                // Store the GAL contact's office together with its recipient address
                if (entry.isGalContact()) {
                    ArrayList<RecipientAddressEntity> galAddressList = new ArrayList<RecipientAddressEntity>();
                    galAddressList.add(new RecipientAddressEntity(entry.getDestination(), entry.getDisplayName(),
                            entry.getOffice()));
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isInsertNewRecipientAddressOffice", true);
                    bundle.putParcelableArrayList("galData", galAddressList);
                    RecipientAddressesTask ldapRecentAddressTask = new RecipientAddressesTask(getContext(), bundle);
                    ldapRecentAddressTask.start();
                }
            }
        } else {
            // With any adapter other than BaseRecipientAdapter the typed text is committed through
            // commitDefault.
            isNeedCommit = true;
        }
        commitIfNeed(isNeedCommit);
    }

    /**
     * After commitDefault, a duplicate result replaces the uncommitted tail with a space and moves
     * the cursor to the end.
     */
    private void commitIfNeed(boolean isNeedCommit) {
        if (isNeedCommit) {
            commitDefault();
            if (mEmailChipsCallback.isDuplicated()) {
                Editable text = getText();
                text.replace(getUncommitPostion(), text.length(), " ");
                setSelection(length());
            }
        }
    }

    /**
     * Get contacts' group members' address from group contact_Id
     * @param contactId The group contacts id
     */
    public void getGroupMembers(long contactId) {
        // The query runs on a background thread; members are added in onPostExecute.
        new GetGroupMembersAsyncTask(contactId).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public boolean deleteChips() {
        // Without clear-all both the chip text and its address are removed.
        return deleteChips(false);
    }

    @Override
    public boolean deleteChips(boolean isClearAll) {
        // Looks for a chip span at the character just before the cursor.
        int cursorPosition = getSelectionStart() - 1;
        ChipsTextSpan[] chips = getText().getSpans(cursorPosition, cursorPosition, ChipsTextSpan.class);

        // Perform the Delete Chips.
        if (isClearAll && chips.length <= 0 && getText().toString().endsWith("  ")) {
            cursorPosition = getSelectionStart() - 2;
            chips = getText().getSpans(cursorPosition, cursorPosition, ChipsTextSpan.class);
        }
        if (chips.length > 0) {
            Editable editText = getText();
            int chipsAddressStart = mTokenizer.findTokenStart(editText, cursorPosition);
            // The +1 takes the separator into the token, clamped to the text length, so the token
            // matches the "address," form that getAddressIndex compares.
            int chipsAddressEnd = mTokenizer.findTokenEnd(editText, chipsAddressStart) + 1;
            if (chipsAddressEnd > editText.length()) {
                chipsAddressEnd = editText.length();
            }
            // The token text picks the callback index; -1 leaves both text and list untouched and
            // reports false.
            int index = getAddressIndex(editText.toString().substring(chipsAddressStart, chipsAddressEnd));
            if (index == -1) {
                LogUtils.debug(TAG , "deleteChips->address not exist");
                return false;
            }
            // isClearAll is passed on as address-only mode: the address is dropped from the list
            // while the text is left in place.
            deleteChips(chipsAddressStart, chipsAddressEnd, index, isClearAll);
            return true;
        }
        return false;
    }

    /**
     * Public entry used by the popup menu and by a drop target, which needs the source field's
     * chip and address both removed.
     */
    public void deleteChips(int start, int end, int index) {
        deleteChips(start, end, index, false);
    }

    /**
     * Clamping end to length - 1 keeps the end + 1 delete inside the text. Example: length 20 and
     * end 25 give end 19, so characters up to 20 are deleted, including the trailing space.
     */
    private void deleteChips(int start, int end, int index, boolean isOnlyDeleteChipsAddress) {
        end = end > length() - 1 ? length() - 1 : end;
        SpannableStringBuilder textBuilder = new SpannableStringBuilder(getText());
        ChipsTextSpan[] src = textBuilder.getSpans(start, end, ChipsTextSpan.class);
        // With no chip span in the range the text and the address list are left unchanged.
        if (src == null || src.length < 1) {
            textBuilder.delete(start, end);
            return;
        }

        if (!isOnlyDeleteChipsAddress) {
            textBuilder.delete(start, end + 1);
            setText(textBuilder);
            setSelection(start > length() ? length() : start);
        }
        // The address is removed whether or not the chip text was deleted above.
        mEmailChipsCallback.removeAddress(index);
    }

    /**
     * Writes a task result back into the field on the UI thread: chips first, then the preserved
     * user input, then handling of invalid entries.
     */
    private void setChipsText(SpannableStringBuilder builder, StringBuilder illegalString, String
            userInputText, boolean showToastIfIllegal) {
        // Detaching mWatcher keeps these programmatic edits from reaching it; it is attached again
        // at the end.
        removeTextChangedListener(mWatcher);
        // An empty builder keeps the current text, so an empty result does not clear the field.
        if (!TextUtils.isEmpty(builder.toString())) {
            setText(builder);
        }
        // The uncommitted input taken out in onPreExecute goes back after the chips, trimmed.
        if (!TextUtils.isEmpty(userInputText)) {
            append(userInputText.trim());
        }
        if (illegalString != null && !TextUtils.isEmpty(illegalString.toString())) {
            if (showToastIfIllegal) {
                Context context = getContext();
                HwUtils.showToastSpecial(context,
                        context.getString(R.string.message_compose_error_invalid_email_toast), true);
            } else {
                // Without the toast, invalid entries are put back as text with their commas
                // removed and an inline error is set.
                String illegalInputText = illegalString.toString().trim().replace(",", "");
                append(illegalInputText);
                Context context = getContext();
                setError(context.getString(R.string.message_compose_error_invalid_email_single));
            }
        }
        setSelection(getText().length());
        addTextChangedListener(mWatcher);
    }

    private String getUserInput() {
        Editable text = getText();
        String teatString = text.toString();
        if (TextUtils.isEmpty(teatString)) {
            return teatString;
        }
        int start = teatString.lastIndexOf(",");
        if (start < 0) {
            text.clear();
            return teatString;
        }
        // The watcher is detached only for this delete; the clear() in the no-comma case runs with
        // it attached.
        removeTextChangedListener(mWatcher);
        text.delete(start + 1, length());
        addTextChangedListener(mWatcher);
        return teatString.substring(start + 1, teatString.length());
    }

    private CharSequence createChip(String address, String displayName) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        String addressText = createAddressText(address).trim();
        if (!addressText.endsWith(",")) {
            addressText = addressText + ",";
        }
        addressText = addressText + " ";
        int index = addressText.length() - 1;

        SpannableString chipSpan = new SpannableString(addressText);
        // The chip label is the display name, or the address when no name is given.
        String annotationText = TextUtils.isEmpty(displayName) ? address : displayName;

        ChipsTextSpan span = constructChipSpan(annotationText, address);

        chipSpan.setSpan(span, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chipSpan;
    }

    private ChipsTextSpan constructChipSpan(String annotationText, String address) {
        ChipsTextSpan chipsSpan = new ChipsTextSpan(getContext(), annotationText, mUiCallback, address);
        // The width is measured right away, so the span has its size before it is put into the
        // text.
        chipsSpan.measuereWidth();
        return chipsSpan;
    }

    private String createAddressText(String address) {
        if (address == null) {
            return "";
        }
        String tmp = address.trim();
        int tokenStart = tmp.indexOf(",");
        if (tokenStart > 1) {
            tmp = tmp.substring(0, tokenStart);
        }

        tokenStart = tmp.indexOf(";");
        if (tokenStart > 1) {
            tmp = tmp.substring(0, tokenStart);
        }
        return tmp;
    }

    /**
     * Linear search over all chip spans; both ends are inclusive, so an offset on the boundary
     * between two chips matches whichever comes first in getSpans order.
     */
    private ChipsTextSpan getSpan(int offset) {
        Editable text = getText();
        int length = text.length();
        for (ChipsTextSpan span : text.getSpans(0, length, ChipsTextSpan.class)) {
            if (span == null) {
                break;
            }
            int selectStart = text.getSpanStart(span);
            int selectEnd = text.getSpanEnd(span);
            // The match uses the chip's character range, not the touch x; onTouchEvent checks the
            // drawn area afterwards.
            if (offset >= selectStart && offset <= selectEnd) {
                return span;
            }
        }
        return null;
    }

    /**
     * Opens the action menu for the chip at index, positioned by the offsets from
     * handleOnTouchEvent. A missing address logs an error and shows nothing.
     */
    private void chipsOnClick(int index, int selectStart, int selectEnd, int left, int top) {
        Address address = mEmailChipsCallback.getAddresse(index);
        if (address == null) {
            LogUtils.error(TAG, "address is null");
            return;
        }

        Context context = getContext();

        PopupWindow chipsClickMenu = mChipsClickMenu;
        // A tap while the menu is showing only dismisses it, so tapping again toggles the menu.
        if (chipsClickMenu != null && chipsClickMenu.isShowing()) {
            mChipsClickMenu.dismiss();
            return;
        }

        // A new menu is built on every open and bound to this chip's address, range and index.
        mChipsClickMenu = new EmailChipsClickMenu(context, mEmailChipsCallback, address);
        mChipsClickMenu.setWidth(context.getResources().getDimensionPixelOffset(R.dimen.chips_popupwindow_width));
        mChipsClickMenu.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        mChipsClickMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mChipsClickMenu.setAnimationStyle(0);
        mChipsClickMenu.setOnItemClickListener(
                new ChipsOnItemClickListener(selectStart, selectEnd, index, address));
        mChipsClickMenu.showAsDropDown(EmailChipsEditText.this, left, top);
    }

    /**
     * Removes the addresses whose separators fall in [start, end], then removes that range from
     * the text. Reversed bounds are swapped first.
     */
    private void deleteSelectedChips(Editable editable, int start, int end) {
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }
        // An empty range or end 0 changes nothing.
        if (start != end && end > 0) {
            int length = editable.length();
            String text = editable.toString().replace(";", ",");
            int addressIndex = -1;
            for (int index = 0; index < length; index++) {
                // addressIndex is the position of the address that this separator closes. After a
                // removal it steps back, because the later addresses move down one place in the
                // callback list. Example: "a, b, c, " with range 0 to 5 hits commas 1 and 4, calls
                // removeAddress(0) twice, and keeps c.
                if (text.charAt(index) == ',') {
                    addressIndex++;

                    // Every separator inside the selection belongs to a removed chip
                    if (index >= start && index <= end) {
                        mEmailChipsCallback.removeAddress(addressIndex);
                        addressIndex--;
                    }
                }
            }
            // The field is rebuilt from the given editable minus the range, and the cursor is
            // placed at start.
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(editable);
            textBuilder.delete(start, end);
            setText(textBuilder);
            setSelection(start);
        }
    }

    /**
     * Only the first clip item is used: it is coerced to text, ';' becomes ',', and the pieces are
     * batch-appended without a toast, so invalid pieces come back as text with an inline error.
     */
    private void doPaste(int start, int end) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            String pasteText = clip.getItemAt(0).coerceToStyledText(getContext()).toString().trim()
                    .replace(";", ",");
            batchAppend(pasteText.split(","), false);
            setSelection(length());
        }
    }

    private void doCopy(int start, int end) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The range is copied as plain text, i.e. the underlying address text of the chips,
        // without labels.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, getText().subSequence(start, end)));
    }

    private int getAddressIndex(String address) {
        String[] addresses = getText().toString().split(",");
        int length = addresses.length;
        for (int index = 0; index < length; index++) {
            if (addresses[index].trim().replace(",", "").equals(address.trim().replace(",", ""))) {
                return index;
            }
        }
        return -1;
    }

    public void setEmailChipsCallback(EmailChipsCallback callback) {
        mEmailChipsCallback = callback;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Other drags get the default handling; every chip drag event returns true so the field
        // keeps receiving events up to the drop, and only the drop is acted on.
        if (!Utils.isChipRecipientDrag(event)) {
            return super.onDragEvent(event);
        }
        if (event.getAction() != DragEvent.ACTION_DROP) {
            return true;
        }
        handleDropData(event);
        return true;
    }

    /**
     * Move a dropped recipient chip into this field.
     *
     * @param event drop event
     */
    public void handleDropData(DragEvent event) {
        // Checks event, label, clip item, intent and address in turn and quietly ignores the drop
        // as soon as one is missing.
        if (event == null || event.getClipDescription() == null) {
            return;
        }
        if (!TextUtils.equals(EMAIL_CHIP_RECIPIENT_DRAG, event.getClipDescription().getLabel())) {
            return;
        }
        ClipData clipData = event.getClipData();
        if (clipData == null || clipData.getItemAt(0) == null) {
            return;
        }
        Intent intent = clipData.getItemAt(0).getIntent();
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        String emailAddress = intent.getStringExtra(EMAIL_ADDRESS);
        if (TextUtils.isEmpty(emailAddress)) {
            return;
        }
        String displayName = intent.getStringExtra(DISPLAY_NAME);
        // Missing extras default to 0.
        int index = intent.getIntExtra(DRAG_CHIP_INDEX, 0);
        int dragStart = intent.getIntExtra(DRAG_CHIP_START, 0);
        int dragEnd = intent.getIntExtra(DRAG_CHIP_END, 0);
        Object localState = event.getLocalState();
        // The local state is the field the drag started from. The chip and its address are removed
        // there, then the address is moved to this field's view type through the callback, and the
        // move is announced.
        if (localState instanceof EmailChipsEditText) {
            // Remove the chip from the field it was dragged out of
            ((EmailChipsEditText) localState).deleteChips(dragStart, dragEnd, index);
            requestFocus();
            int viewType = mEmailChipsCallback.getViewType();
            mEmailChipsCallback.emailMoveChipsTo(viewType, new Address(emailAddress, displayName));
            dragChipSendTalkBack(viewType, emailAddress, displayName);
        }
    }

    /**
     * Announce the moved recipient for accessibility.
     *
     * @param viewType target field type
     * @param address email address
     * @param displayName display name
     */
    public void dragChipSendTalkBack(int viewType, String address, String displayName) {
        // The announcement is the address alone when it equals the display name, otherwise the
        // name followed by the address, then a suffix for the target field. An unknown view type
        // adds no suffix.
        StringBuilder talkBack = new StringBuilder();
        if (TextUtils.equals(address, displayName)) {
            talkBack.append(address);
        } else {
            talkBack.append(displayName);
            talkBack.append(address);
        }
        switch (viewType) {
            case VIEW_TYPE_TO:
                talkBack.append(getResources().getString(R.string.message_editor_move_recipient_to));
                break;
            case VIEW_TYPE_CC:
                talkBack.append(getResources().getString(R.string.message_editor_move_recipient_cc_614));
                break;
            case VIEW_TYPE_BCC:
                talkBack.append(getResources().getString(R.string.message_editor_move_recipient_bcc_393));
                break;
            default:
                break;
        }
        // Sent with the application context from HwUtils.
        AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), talkBack.toString());
    }

    /**
     * Both chip edges count as inside.
     */
    private boolean isTouchEventInChipArea(int x, int left, int right) {
        // The chip edges may come in either order
        if (left <= right) {
            return x >= left && x <= right;
        }
        return x >= right && x <= left;
    }

    /**
     * ChipsOnItemClickListener class
     */
    private class ChipsOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Range, index and address are taken when the menu opens and used for whichever item is
         * chosen.
         */
        private final int start;

        private final int end;

        private final int index;

        private final Address address;

        ChipsOnItemClickListener(int selectStart, int selectEnd, int chipsIndex, Address clickAddress) {
            start = selectStart;
            end = selectEnd;
            index = chipsIndex;
            address = clickAddress;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Editable chips get the full menu actions; otherwise only position 0 acts, removing
            // the chip and closing the menu, and other positions do nothing.
            if (mEmailChipsCallback.isChipsEditable()) {
                itemClickAction(position);
            } else {
                if (position == 0) {
                    deleteChips(start, end, index);
                    setSelection(length());
                    requestFocus();
                    mChipsClickMenu.dismiss();
                    return;
                }
                LogUtils.debug(TAG, "onItemClick do nothing.");
            }
        }

        /**
         * Position 0 removes the chip; 1 removes it, keeps a non-empty personal name via
         * setAddressNames, puts the bare address back as text and clears the error; 2 and 3 move
         * the address to another field; 4 and 5 open contact dialogs. The menu is dismissed after
         * every position.
         */
        private void itemClickAction(int position) {
            switch (position) {
                case 0:
                    deleteChips(start, end, index);
                    setSelection(length());
                    requestFocus();
                    break;
                case 1:
                    deleteChips(start, end, index);
                    String addressName = address.getPersonal();
                    if (!TextUtils.isEmpty(addressName)) {
                        mEmailChipsCallback.setAddressNames(address.getAddress(), addressName);
                    }
                    getText().append(address.getAddress());
                    setSelection(length());
                    setError(null);
                    break;
                // Moves to CC when the field is TO, otherwise to TO. The exit transition is
                // cleared before the chip is removed.
                case 2:
                    mChipsClickMenu.setExitTransition(null);
                    deleteChips(start, end, index);
                    int viewTypeTo = mEmailChipsCallback.getViewType() == VIEW_TYPE_TO
                            ? VIEW_TYPE_CC
                            : VIEW_TYPE_TO;
                    mEmailChipsCallback.emailMoveChipsTo(viewTypeTo, address);
                    setSelection(length());
                    break;
                // Moves to BCC, or to CC when the field already is BCC.
                case 3:
                    mChipsClickMenu.setExitTransition(null);
                    deleteChips(start, end, index);
                    int viewTypeBcc = mEmailChipsCallback.getViewType() == VIEW_TYPE_BCC
                            ? VIEW_TYPE_CC
                            : VIEW_TYPE_BCC;
                    mEmailChipsCallback.emailMoveChipsTo(viewTypeBcc, address);
                    setSelection(length());
                    break;
                case 4:
                    CommonHelper.dialogToAddContact(getContext(), address.getAddress(),
                            address.getPersonal());
                    break;
                case 5:
                    CommonHelper.dialogToSaveContact(getContext(), address.getAddress());
                    break;
                default:
                    break;
            }
            mChipsClickMenu.dismiss();
        }
    }

    /**
     * GetGroupMembersAsyncTask class
     */
    private class GetGroupMembersAsyncTask extends AsyncTask<Void, Void, HashMap<Integer, ArrayList<String>>> {
        /**
         * Produces a map from contact id to that contact's formatted addresses for one group, with
         * a super-primary address placed first when it comes after the others.
         */
        private final long groupId;

        /**
         * putEmailAddress reads these columns by index 0 to 3, so their order must stay as it is.
         */
        String[] columns = {
                ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.IS_SUPER_PRIMARY, ContactsContract.Data.CONTACT_ID
        };

        Context context;

        GetGroupMembersAsyncTask(long id) {
            groupId = id;
            // The view's context is captured at construction for the background query and for the
            // dialog.
            context = getContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<Integer, ArrayList<String>> doInBackground(Void... voids) {
            // Selects email rows of contacts that have a group-membership row for groupId. The
            // arguments are added in placeholder order: email type, membership type, group id.
            StringBuilder selectionBuilder = new StringBuilder();
            List<String> selectionArs = new ArrayList<String>();
            selectionBuilder.append(ContactsContract.Data.MIMETYPE + " IN (?)");
            selectionArs.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            selectionBuilder.append(" AND " + ContactsContract.Data.CONTACT_ID + " IN (");
            selectionBuilder.append("SELECT " + ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID
                    + " FROM view_data WHERE " + ContactsContract.Data.MIMETYPE + "=? ");
            selectionArs.add(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            selectionBuilder.append(" AND (" + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                    + " = ?)");
            selectionArs.add(String.valueOf(groupId));
            selectionBuilder.append(")");

            StringBuilder ordering = new StringBuilder();
            ordering.append(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID
                    + ',' + ContactsContract.CommonDataKinds.Contactables.DATA);

            final Uri email = ContactsContract.Data.CONTENT_URI;
            // Both values are passed to the provider as URI query parameters; how they apply is
            // left to the provider.
            final Uri emailEx = email
                    .buildUpon()
                    .appendQueryParameter("android.provider.extra.ADDRESS_BOOK_INDEX",
                            "true").build()
                    .buildUpon()
                    .appendQueryParameter("group_by",
                            ordering.toString()).build();

            Cursor c = null;
            // A SecurityException or RuntimeException is logged and leaves the cursor null, which
            // yields an empty map.
            try {
                c = context.getContentResolver().query(emailEx, columns,
                        selectionBuilder.toString(),
                        selectionArs.toArray(new String[0]), null);
            } catch (SecurityException securityException) {
                LogUtils.error(TAG, "getGroupMembers doInBackground SecurityException"
                        + securityException.toString());
            } catch (RuntimeException runtimeException) {
                LogUtils.error(TAG, "getGroupMembers doInBackground RuntimeException"
                        + runtimeException.toString());
            }
            HashMap<Integer, ArrayList<String>> map = new HashMap<Integer, ArrayList<String>>();
            if (c != null && c.getCount() > 0) {
                map = putEmailAddress(map, c);
            } else {
                LogUtils.info(TAG, "c is null or count = 0");
            }
            // The cursor is closed on every path once reading is done.
            if (c != null) {
                c.close();
            }
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<Integer, ArrayList<String>> resultMap) {
            super.onPostExecute(resultMap);
            // Contacts with exactly one address are appended right away; contacts with several go
            // to a selection dialog. Example: 3 single-address and 2 multi-address contacts give 3
            // direct chips and a dialog listing 2 contacts.
            ArrayList<String> singleList = new ArrayList<String>();
            HashMap<Integer, ArrayList<String>> mutableMap = new HashMap<Integer, ArrayList<String>>();
            for (Map.Entry<Integer, ArrayList<String>> entry : resultMap.entrySet()) {
                ArrayList<String> value = entry.getValue();
                if (value.size() > 1) {
                    mutableMap.put(entry.getKey(), value);
                } else {
                    singleList.add(entry.getValue().get(0));
                }
            }
            int size = singleList.size();
            String[] emailString = new String[size];
            for (int index = 0; index < size; index++) {
                emailString[index] = singleList.get(index);
            }
            // The reported count is the number of distinct contacts in the result.
            EmailBigDataReport.reportData(1116, "{GROUP_MEMBER_COUNT:%d}", resultMap.size());
            batchAppend(emailString, true);
            // The dialog appears only while the directly added count is below
            // mEmailContainerCount; its choice is batch-appended the same way.
            if (mutableMap.size() > 0 && emailString.length < mEmailContainerCount) {
                ContactsSelectDialog dialog = ContactsSelectDialog.newInstance(context, mutableMap,
                        new ContactsSelectDialog.Callback() {
                            @Override
                            public void applyOperation(String[] emailString) {
                                batchAppend(emailString, true);
                            }
                        });
                dialog.show();
            }
        }

        private HashMap<Integer, ArrayList<String>> putEmailAddress(
                HashMap<Integer, ArrayList<String>> idEmailMaps, Cursor cursor) {
            // Requires a non-empty cursor, which doInBackground checks before calling.
            cursor.moveToFirst();
            Set<Integer> set = new HashSet<Integer>();
            int memberCount = 0;
            do {
                String emailAddress = cursor.getString(0);
                String personalName = cursor.getString(1);
                int isSuperPrimary = cursor.getInt(2);
                int contactId = cursor.getInt(3);
                String formatAddress = Address.getDisplayString(personalName, emailAddress);
                // The first row of a contact opens its list and counts as a member; later rows add
                // to that list and record the contact in set as having several addresses.
                if (!idEmailMaps.containsKey(contactId)) {
                    ArrayList<String> temp = new ArrayList<String>();
                    temp.add(formatAddress);
                    idEmailMaps.put(contactId, temp);
                    memberCount++;
                } else {
                    ArrayList<String> temp = idEmailMaps.get(contactId);
                    set.add(contactId);
                    // A super-primary address is put at the front of a new list that replaces the
                    // old one; other addresses are added at the end.
                    if (isSuperPrimary == 1) {
                        ArrayList<String> temp2 = new ArrayList<String>();
                        temp2.add(formatAddress);
                        temp2.addAll(temp);
                        idEmailMaps.replace(contactId, temp2);
                    } else {
                        temp.add(formatAddress);
                    }
                }
                // Reading stops once memberCount and the number of single-address contacts
                // (memberCount - set.size()) both exceed mEmailContainerCount. Example: limit 100,
                // 102 members, 1 with several addresses: 102 > 100 and 101 > 100, so it stops.
                if (memberCount > mEmailContainerCount
                        && (memberCount - set.size() > mEmailContainerCount)) {
                    break;
                }
            } while (cursor.moveToNext());
            return idEmailMaps;
        }
    }

    /**
     * ChipsConfiguration
     */
    public class ChipsConfiguration implements ChipsTextSpan.ChipsConfiguration {
        /**
         * Chip geometry handed to ChipsTextSpan; all fields are set in the constructor except
         * mMargin, which is computed on first use.
         */
        protected int mChipsMarginEnd;

        protected int mChipsMarginStart;

        protected float mChipFontSize;

        protected int mMargin = 0;

        protected int mIconWidth;

        protected int mChipHeight;

        protected int mChipPadding;

        /**
         * Vertical offset equal to the icon width adjusted by the font-scale term.
         */
        protected int mOffsetY = 0;

        /**
         * Resources come from the enclosing view's context; the context parameter is only read for
         * its font scale.
         */
        ChipsConfiguration(Context context) {
            Resources res = getContext().getResources();
            float fontSize = 1f;
            // With big font scale on, the text size is multiplied by 1.45 / scale; at scale 2.0
            // the factor is 0.725. A scale of 0 keeps factor 1.
            if (Utils.isBigFontScale()) {
                float scale = Utils.getFontScale();
                if (scale != 0f) {
                    fontSize = 1.45f / scale;
                }
            }
            mChipFontSize = res.getDimension(R.dimen.email_chip_text_size) * fontSize;
            // Chip height is the font size plus vertical padding, and the icon width is two thirds
            // of it. Example: 36 + 24 gives a height of 60 and an icon width of 40.
            float chipHeight = mChipFontSize + res.getDimension(R.dimen.email_chip_padding_vertically);
            mChipHeight = (int) chipHeight;
            mIconWidth = (int) (chipHeight / 1.5f);
            mChipPadding = (int) res.getDimension(R.dimen.email_chip_padding);
            res.getDimension(R.dimen.email_chip_adjust_y);
            // fontScale 1.0 gives -0.3, so mOffsetY = mIconWidth + (int) -1.5 = mIconWidth - 1.
            float fontScale = context.getResources().getConfiguration().fontScale - 1.3f;
            mOffsetY = mIconWidth + (int) (fontScale * CHIPS_DEFAULT_OFFSET);
            mChipsMarginStart = res.getDimensionPixelOffset(R.dimen.email_chip_margin_start);
            mChipsMarginEnd = res.getDimensionPixelOffset(R.dimen.email_chip_margin_end);
        }

        @Override
        public int getChipsHeight() {
            return mChipHeight;
        }

        @Override
        public int getIconWidth() {
            return mIconWidth;
        }

        @Override
        public float getAvailableWidth() {
            return calculateAvailableWidth();
        }

        @Override
        public float getFontSize() {
            return mChipFontSize;
        }

        @Override
        public TextPaint getTextPaint() {
            return getPaint();
        }

        @Override
        public int getMargin() {
            // The width of "A" in the view's paint is measured once and cached; 0 means not yet
            // measured, so a zero-width measurement is repeated on every call.
            if (mMargin == 0) {
                float[] widths = new float[1];
                getPaint().getTextWidths("A", widths);
                mMargin = (int) widths[0];
            }
            return mMargin;
        }

        @Override
        public int getChipsPadding() {
            return mChipPadding;
        }

        @Override
        public int getXoffset() {
            // Half of padding plus icon width via a right shift: 12 + 40 = 52 gives 26.
            return (mChipPadding + mIconWidth) >> 1;
        }

        @Override
        public int getYoffset() {
            return mOffsetY;
        }

        @Override
        public int getChipsMarginStart() {
            return mChipsMarginStart;
        }

        @Override
        public int getChipsMarginEnd() {
            return mChipsMarginEnd;
        }

        /**
         * Starts from the smallest screen width in pixels and subtracts both edge margins, the
         * label and expand widths from mCallback (0 when it is null), the label margin, the list
         * item height and the end distance. The result is capped at the view width, or at a
         * default maximum while the view has width 0, then reduced by the horizontal padding and
         * two chip paddings.
         */
        private float calculateAvailableWidth() {
            Resources res = getResources();
            Configuration config = res.getConfiguration();
            float density = res.getDisplayMetrics().density;
            int smallestDimens = config.smallestScreenWidthDp;
            int leftMargin = res.getDimensionPixelSize(R.dimen.message_compose_edge_distance);
            int cc = mCallback == null ? 0 : mCallback.getLabelWidth();
            int expend = mCallback == null ? 0 : mCallback.getExpendWidth();
            int cc2from = res.getDimensionPixelSize(R.dimen.message_compose_label_text_view_margin_end);
            int conditionSelect = res.getDimensionPixelSize(R.dimen.list_item_standard_height);
            int endDistance = res.getDimensionPixelSize(R.dimen.emui_dimens_default_end);

            // Example: 360 dp at density 3 is 1080 px; minus 2 * 48 margins is 984, before the
            // other widths are subtracted.
            int availableWidth = (int) (smallestDimens * density - leftMargin * 2 - cc - expend - cc2from
                    - conditionSelect - endDistance);
            int restrictedWidth = EmailChipsEditText.this.getWidth();
            if (restrictedWidth == 0) {
                restrictedWidth = res.getDimensionPixelSize(R.dimen.email_chip_default_max_width);
            }
            availableWidth = availableWidth <= restrictedWidth ? availableWidth : restrictedWidth;
            availableWidth = availableWidth - EmailChipsEditText.this.getPaddingLeft()
                    - EmailChipsEditText.this.getPaddingRight();
            return availableWidth - 2 * mChipPadding;
        }
    }

    /**
     * EmailChipsCallback
     */
    public interface EmailChipsCallback {
        /**
         * Every index passed through this interface is the position of a comma-separated token in
         * the field text.
         */
        Address getAddresse(int index);

        String getDisplayName(RecipientEntry entry);

        /**
         * The code expects later addresses to shift down one place after a removal;
         * deleteSelectedChips counts on that.
         */
        void removeAddress(int index);

        void emailMoveChipsTo(int viewType, Address address);

        int getViewType();

        boolean isChipsEditable();

        void setAddressNames(String address, String name);

        /**
         * Read right after an entry is committed, to decide whether a chip is added for it.
         */
        boolean isDuplicated();

        /**
         * initChips clones the returned list before it calls clearAddress.
         */
        ArrayList<Address> getAllAddresses();

        void clearAddress();

        void showCcBccFrom();

        void shrinkCcBcc();

        void chipDragShowCcBccFrom();

        void updateNewMessageFocus();
    }

    /**
     * UpdateChipsAsyncTask class
     */
    private class UpdateChipsAsyncTask extends AsyncTask<Void, Void, SpannableStringBuilder> {
        /**
         * Address list for the INITEDIT type; cleared once its chips are built.
         */
        private ArrayList<Address> mAddressesList;

        private String[] mAddresesString;

        private int mDataType;

        private Address[] mAddreses;

        /**
         * Collects the raw text of invalid entries, each ending in a comma, for setChipsText.
         */
        private StringBuilder mIllegalString = new StringBuilder();

        private SpannableStringBuilder mBuilder;

        /**
         * When set, the result holds only the new chips and replaces the field text instead of
         * adding to it.
         */
        private boolean mIsAppendMode = false;

        /**
         * Chooses a toast over putting invalid entries back as text with an inline error.
         */
        private boolean mIsShowToast = false;

        private boolean mIsNewMessage = false;

        /**
         * This is a copy of the field's text, taken in onPreExecute after the user input is removed.
         */
        private Editable mEditTextString;

        /**
         * Uncommitted text taken out of the field before a batch append and put back after the
         * chips.
         */
        private String mUserInput;

        /**
         * Used for re-init: no append mode and no toast, so invalid entries come back as inline
         * text.
         */
        private UpdateChipsAsyncTask(ArrayList<Address> addressesList, int dataType) {
            mAddressesList = addressesList;
            mDataType = dataType;
        }

        private UpdateChipsAsyncTask(Address[] addreses, int dataType, boolean isAppendMode) {
            mIsAppendMode = isAppendMode;
            mAddreses = addreses;
            mDataType = dataType;
        }

        /**
         * isShowToast receives the isInAnimatorMode flag from batchAppend.
         */
        UpdateChipsAsyncTask(String[] addresesString, int datatype, boolean isShowToast) {
            mAddresesString = addresesString;
            mDataType = datatype;
            mIsShowToast = isShowToast;
        }

        /**
         * The extra flag triggers updateNewMessageFocus once the text is written.
         */
        UpdateChipsAsyncTask(String[] addresesString, int datatype, boolean isShowToast,
                boolean isNewMessage) {
            mAddresesString = addresesString;
            mDataType = datatype;
            mIsShowToast = isShowToast;
            mIsNewMessage = isNewMessage;
        }

        @Override
        protected void onPreExecute() {
            // mIsLoadingChips stays true from here until onPostExecute has written the result.
            mIsLoadingChips = true;
            if (mDataType == UPDATE_CHIPS_TYPE_BATCH_APPEND) {
                // Removing the user input first means the snapshot holds only committed chips and
                // the input is not turned into a chip.
                mUserInput = getUserInput();
            }
            // The snapshot is taken on the UI thread so doInBackground never reads the live
            // Editable.
            mEditTextString = Editable.Factory.getInstance().newEditable(getText());
            initSpannableStringBuilder();
            super.onPreExecute();
        }

        /**
         * Outside append mode the builder starts as a copy of the snapshot, so new chips follow
         * the existing ones.
         */
        private void initSpannableStringBuilder() {
            if (mIsAppendMode) {
                mBuilder = new SpannableStringBuilder();
            } else {
                mBuilder = new SpannableStringBuilder(mEditTextString);
            }
        }

        @Override
        protected SpannableStringBuilder doInBackground(Void... voids) {
            // A space is added when the snapshot is non-empty and does not end in one; in append
            // mode this makes the result begin with a space.
            if (!TextUtils.isEmpty(mEditTextString) && !mEditTextString.toString().endsWith(" ")) {
                mBuilder.append(' ');
            }
            switch (mDataType) {
                case UPDATE_CHIPS_TYPE_INITEDIT:
                    int size = mAddressesList.size();
                    for (int index = 0; index < size; index++) {
                        String addressText = mAddressesList.get(index).getDisplayString().trim() + ",";
                        commitOneEntry(addressText, mBuilder, mIllegalString);
                    }
                    // Clears the clone made in initChips once its chips are built.
                    mAddressesList.clear();
                    break;
                case UPDATE_CHIPS_TYPE_COMMITCHIPS:
                    for (Address address : mAddreses) {
                        String temp = address.getDisplayString().trim() + ",";
                        commitOneEntry(temp, mBuilder, mIllegalString);
                    }
                    mAddreses = null;
                    break;
                case UPDATE_CHIPS_TYPE_BATCH_APPEND:
                    // Batch input is first trimmed to what fits under the field's length and count
                    // limits.
                    ArrayList updateAddreses = mAddresesString == null
                            ? null
                            : updateAddressString(mAddresesString);
                    if (updateAddreses != null) {
                        int updateSize = updateAddreses.size();
                        for (int index = 0; index < updateSize; index++) {
                            String addressText = ((String) updateAddreses.get(index)).trim() + ",";
                            commitOneEntry(addressText, mBuilder, mIllegalString);
                        }
                    }
                    mAddresesString = null;
                    break;
                default:
                    break;
            }
            return mBuilder;
        }

        @Override
        protected void onPostExecute(SpannableStringBuilder builder) {
            super.onPostExecute(builder);
            // Chips, user input and invalid entries are written back before the loading flag is
            // cleared.
            setChipsText(builder, mIllegalString, mUserInput, mIsShowToast);
            // When HwUtility.isEnableSmime() is true and mCallback is set, doUpdateUi runs after
            // the text changes.
            if (HwUtility.isEnableSmime() && mCallback != null) {
                mCallback.doUpdateUi();
            }
            mIsLoadingChips = false;
            // Commit shows the Cc/Bcc/From rows; re-init shows them and then calls shrinkCcBcc;
            // batch append does neither.
            if (mDataType == UPDATE_CHIPS_TYPE_COMMITCHIPS) {
                mEmailChipsCallback.showCcBccFrom();
            } else if (mDataType == UPDATE_CHIPS_TYPE_INITEDIT) {
                mEmailChipsCallback.showCcBccFrom();
                mEmailChipsCallback.shrinkCcBcc();
            } else {
                LogUtils.debug(TAG, "onPostExecute do nothing.");
            }
            if (mIsNewMessage) {
                mEmailChipsCallback.updateNewMessageFocus();
            }
        }

        /**
         * Turns one "address," string into a chip in builder, or into text in illegalString when
         * the entry is invalid.
         */
        private void commitOneEntry(String addreString, SpannableStringBuilder builder,
                StringBuilder illegalString) {
            // An entry the tokenizer cannot build is dropped and not reported as invalid.
            RecipientEntry entry = createTokenizedEntry(addreString);
            if (entry == null) {
                return;
            }
            // Without mCallback nothing is committed, chipped or reported.
            if (mCallback != null) {
                mCallback.commitOneEntry(entry);
                // mCallback.commitOneEntry runs first, so isDuplicated reflects this entry when it
                // is checked.
                if (entry.isValid() && !mEmailChipsCallback.isDuplicated()) {
                    CharSequence chipText = createChip(entry.getDestination(), entry.getDisplayName());
                    builder.append(chipText);
                }
                if (illegalString != null && !entry.isValid()) {
                    illegalString.append(addreString);
                }
            }
        }

        /**
         * Accepts addresses in order until the snapshot's length or comma-token count reaches the
         * limits, then shows a toast once and stops. Example: count limit 100 with 98 tokens
         * present accepts 2 addresses and stops at the third.
         */
        private ArrayList<String> updateAddressString(String[] addresses) {
            ArrayList<String> addressList = new ArrayList<String>();
            int length = 0;
            int count = 0;
            // An empty snapshot starts both length and count at 0.
            if (mEditTextString != null && !TextUtils.isEmpty(mEditTextString.toString())) {
                length = mEditTextString.length();
                String chipStr = mEditTextString.toString();
                count = chipStr.split(",").length;
            }

            for (int i = 0; i < addresses.length; i++) {
                if (length >= mEmailContainerLength || count >= mEmailContainerCount) {
                    Context emailChipsContext = getContext();
                    String maxSelected = emailChipsContext.getResources().getString(
                            R.string.max_contact_selected_Toast, mEmailContainerCount);
                    HwUtils.showToast(getContext(), maxSelected, true);
                    break;
                }
                addressList.add(addresses[i]);
                // Each accepted address adds its length plus one for the separator.
                length += addresses[i].length() + 1;
                count += 1;
            }
            return addressList;
        }
    }
}
