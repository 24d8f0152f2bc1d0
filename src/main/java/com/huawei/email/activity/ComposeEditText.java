/*
 * Intercepts the paste menu action. If any single clip item, turned into styled text, would push
 * the field past 100000 characters, it shows a toast and consumes the action without pasting. Each
 * item is checked on its own against the current length, not summed with the others. Other actions
 * and allowed pastes go to EditText, and a RuntimeException from it is logged and reported as
 * unhandled.
 */
package com.huawei.email.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * EditText that refuses a paste which would make the text longer than the allowed size
 */
public class ComposeEditText extends EditText {
    public ComposeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData paste = clipboard.getPrimaryClip();
            if (paste != null) {
                for (int i = 0; i < paste.getItemCount(); i++) {
                    ClipData.Item item = paste.getItemAt(i);
                    CharSequence text = item.coerceToStyledText(getContext());
                    if (text != null && (text.length() + length() > 100000)) {
                        LogUtils.info("ComposeEditText",
                                "onTextContextMenuItem->paste.length() = " + text.length()
                                        + ", length() = " + length());
                        HwUtils.showToastLong(getContext().getApplicationContext(),
                                R.string.message_compose_error_message_size_toast);
                        // Returning true marks the paste as handled, so EditText never inserts the
                        // text.
                        return true;
                    }
                }
            }
        }
        // Runs for every action except a refused paste.
        try {
            return super.onTextContextMenuItem(id);
        } catch (RuntimeException ex) {
            LogUtils.error("ComposeEditText", "onTextContextMenuItem->RuntimeException", ex);
            return false;
        }
    }
}
