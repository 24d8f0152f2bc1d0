package com.huawei.mail.chips;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.android.emailcommon.mail.Address;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipients field: the addresses committed so far are shown as chips ("address," runs of the
 * text drawn by ChipsTextSpan), and the text after the last one is the address being typed, for
 * which the suggestions drop down. Typing ',' or ';' or picking a suggestion commits it.
 */
public class ChipsEditText extends MultiAutoCompleteTextView implements EmailRecipientAdapter.Callback {
    /** How many recipients a field takes at most. */
    private static final int MAX_RECIPIENT_COUNT = 500;
    /** How long the text of a field may get. */
    private static final int MAX_RECIPIENT_LENGTH = 50000;

    /** The field holding the recipients, told about each address committed. */
    public interface Callback {
        int getLabelWidth();

        int getExpendWidth();

        int getAddressQuantity();

        void doUpdateUi();

        /** Takes entry as a recipient; returns its address. */
        String commitOneEntry(RecipientEntry entry);
    }

    protected Callback mCallback;
    protected Tokenizer mTokenizer;
    protected boolean mIsLoadingChips;
    protected int mEmailContainerCount = MAX_RECIPIENT_COUNT;
    protected int mEmailContainerLength = MAX_RECIPIENT_LENGTH;
    private ChipsErrorTips mErrorTips;

    /** Commits the typed address when a separator is typed. */
    protected final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count == 1 && before == 0 && start < s.length()) {
                final char typed = s.charAt(start);
                // The separator just typed ends the typed text: it is taken out again and the
                // address before it committed.
                if ((typed == ',' || typed == ';') && start + 1 == getUncommitPostion()) {
                    post(() -> {
                        if (start < length() && getText().charAt(start) == typed) {
                            getText().delete(start, start + 1);
                            commitDefault();
                        }
                    });
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (getError() != null && needCommitChips()) {
                setError(null);
            }
        }
    };

    public ChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(mWatcher);
        setOnItemClickListener((parent, view, position, id) -> {
            clearText();
            submitItemAtPosition(position);
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    /** Shows this field's errors under it rather than in a popup. */
    public void setErrorTips(ChipsErrorTips errorTips) {
        mErrorTips = errorTips;
    }

    @Override
    public void setError(CharSequence error) {
        if (mErrorTips != null) {
            mErrorTips.setError(error);
        } else {
            super.setError(error);
        }
    }

    @Override
    public CharSequence getError() {
        return mErrorTips != null ? mErrorTips.getError() : super.getError();
    }

    public boolean isLoadingChips() {
        return mIsLoadingChips;
    }

    /** Where the typed, not yet committed text starts: after the last chip. */
    protected int getUncommitPostion() {
        final String text = getText().toString();
        return Math.max(text.lastIndexOf(','), text.lastIndexOf(';')) + 1;
    }

    /** Whether offset falls among the chips rather than in the typed text. */
    protected boolean isBetweenChips(int offset) {
        return offset < getUncommitPostion();
    }

    /** Whether there is typed text to commit. */
    public boolean needCommitChips() {
        final Editable text = getText();
        return text.length() > getUncommitPostion()
                && !TextUtils.isEmpty(text.subSequence(getUncommitPostion(), text.length()).toString().trim());
    }

    /** An entry for typed text, "Name &lt;address&gt;" or a bare address. */
    protected RecipientEntry createTokenizedEntry(String text) {
        return TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim()) ? null
                : RecipientEntry.constructTokenizedEntry(text.trim());
    }

    /** Commits the typed text: each address in it becomes a recipient and a chip. */
    public void commitDefault() {
        commitDefault(getUncommitPostion());
    }

    /** Commits the text from start: each address in it becomes a recipient and a chip. */
    private void commitDefault(int start) {
        final Editable text = getText();
        if (start >= text.length()) {
            return;
        }
        final List<RecipientEntry> entries = new ArrayList<>();
        final StringBuilder valid = new StringBuilder();
        final StringBuilder invalid = new StringBuilder();
        for (String token : text.subSequence(start, text.length()).toString().split("[,;]")) {
            final RecipientEntry entry = createTokenizedEntry(token);
            if (entry == null) {
                continue;
            }
            if (!entry.isValid()) {
                // A text that is no address stays typed, with an error, rather than becoming a chip.
                invalid.append(invalid.length() == 0 ? "" : " ").append(token.trim());
                continue;
            }
            if (mCallback != null) {
                mCallback.commitOneEntry(entry);
            }
            entries.add(entry);
            valid.append(token.trim()).append(',');
        }
        text.replace(start, text.length(), valid);
        if (!entries.isEmpty()) {
            createChips(start, entries.toArray(new RecipientEntry[0]));
        }
        if (invalid.length() > 0) {
            append(invalid);
            setError(getContext().getString(R.string.message_compose_error_invalid_email_single));
        }
    }

    /** Replaces the text from additionStart with the chips of entries. */
    protected void createChips(int additionStart, RecipientEntry[] entries) {
        final StringBuilder chips = new StringBuilder();
        for (RecipientEntry entry : entries) {
            if (entry.isValid()) {
                chips.append(entry.getDestination()).append(',');
            }
        }
        getText().replace(additionStart, getText().length(), chips);
        setSelection(length());
    }

    /** Adds addresses as committed recipients. */
    public void batchAppend(String[] addresses, boolean isInAnimatorMode) {
        if (addresses == null || addresses.length == 0) {
            return;
        }
        final int start = getUncommitPostion();
        append(TextUtils.join(",", addresses));
        commitDefault(start);
    }

    public void batchAppend(String[] addresses, boolean isInAnimatorMode, boolean isNewMessage) {
        batchAppend(addresses, isInAnimatorMode);
    }

    public void appendAndCommit(String text) {
        if (!TextUtils.isEmpty(text)) {
            batchAppend(new String[] {text}, true);
        }
    }

    public void addAddressesAndCommitChips(Address[] addresses, boolean isInAnimatorMode) {
        if (addresses == null) {
            return;
        }
        final String[] texts = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            texts[i] = addresses[i].toString();
        }
        batchAppend(texts, isInAnimatorMode);
    }

    /** Redraws the chips, e.g. after the screen's size changed. */
    public void initChips() {
        commitDefault();
    }

    /** Removes the typed text before a suggestion is committed in its place. */
    protected void clearText() {
        final Editable text = getText();
        text.delete(getUncommitPostion(), text.length());
    }

    /** The suggestion at position was picked: it becomes a recipient. */
    protected void submitItemAtPosition(int position) {
        final ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseRecipientAdapter) {
            final RecipientEntry entry = ((BaseRecipientAdapter) adapter).getEntries().get(position);
            appendAndCommit(Address.getDisplayString(entry.getDisplayName(), entry.getDestination()));
        }
    }

    /** A field holding one address (VIP): the suggestion at position becomes its text. */
    protected void commitVipOneEntry(int position) {
        final ListAdapter adapter = getAdapter();
        if (!(adapter instanceof BaseRecipientAdapter)) {
            return;
        }
        final RecipientEntry entry = ((BaseRecipientAdapter) adapter).getEntries().get(position);
        if (mCallback != null) {
            mCallback.commitOneEntry(entry);
        }
        setText(entry.getDestination());
        setSelection(length());
    }

    /** Deletes the chip just before the cursor; false if there is none. */
    public boolean deleteChips() {
        return deleteChips(false);
    }

    public boolean deleteChips(boolean isClearAll) {
        final int cursor = getSelectionStart();
        if (cursor <= 0 || cursor > getUncommitPostion()) {
            return false;
        }
        final String text = getText().toString();
        final int start = Math.max(text.lastIndexOf(',', cursor - 2), text.lastIndexOf(';', cursor - 2)) + 1;
        getText().delete(start, cursor);
        return true;
    }

    /** Pasted addresses are added as recipients. */
    protected void pasteAddresses(Address[] addresses) {
        addAddressesAndCommitChips(addresses, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && getSelectionStart() == getSelectionEnd() && deleteChips()) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER && needCommitChips()) {
            commitDefault();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                final CharSequence pasted = clip.getItemAt(0).coerceToText(getContext());
                final Address[] addresses = Address.parse(pasted.toString());
                if (addresses.length > 0) {
                    pasteAddresses(addresses);
                    return true;
                }
            }
        }
        return super.onTextContextMenuItem(id);
    }

    /** The suggestions changed: the drop-down is laid out again for them. */
    @Override
    public void updateListPopupWindow() {
        // Called from the filter's worker thread: the popup is touched on the UI thread only.
        post(() -> {
            if (isPopupShowing()) {
                showDropDown();
            }
        });
    }

    @Override
    protected void replaceText(CharSequence text) {
        // A picked suggestion is committed by submitItemAtPosition instead.
    }
}
