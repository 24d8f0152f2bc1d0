/*
 * An EditTextPreference whose edit field is restyled at construction. It gets a linear background
 * drawable looked up in the "androidhwext" package, a text size from a themed resource, vertical
 * centring and an IME without extract UI. The field is placed into a dedicated container in the
 * dialog layout and focused when the dialog opens. The bound row is also passed to
 * CardStyleManager.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class HwEditTextPreference extends EditTextPreference {
    public HwEditTextPreference(Context context) {
        this(context, null);
    }

    public HwEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLinearEditText();
    }

    public HwEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLinearEditText();
    }

    /**
     * Runs from both constructors that take attributes; the one-argument constructor reaches it
     * through the two-argument one. The size resource comes from HwUtils.getAttrResId, which
     * receives the numeric attribute id together with emui_text_size_body1, and the result is
     * applied in raw pixels.
     */
    private void setLinearEditText() {
        EditText editText = getEditText();
        int linearDrawableId = getContext().getResources().getIdentifier("edit_text_linear_emui", "drawable",
                "androidhwext");
        editText.setBackground(getContext().getDrawable(linearDrawableId));
        int textSizeId = HwUtils.getAttrResId(getContext(), 33620200,
                R.dimen.emui_text_size_body1);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(textSizeId));
        editText.setGravity(Gravity.CENTER_VERTICAL);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to its full-screen extract
        // editor.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.edittext_container);
        if (container != null) {
            container.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Focus is requested after super builds and shows the dialog, because the field is
        // attached only then.
        getEditText().requestFocus();
    }

    /**
     * When the row is a ViewGroup with children, its first child is passed to CardStyleManager;
     * otherwise the row itself is. super still binds the whole row.
     */
    @Override
    protected void onBindView(View view) {
        View showView = view;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (!(viewGroup.getChildCount() <= 0)) {
                showView = viewGroup.getChildAt(0);
            }
        }
        super.onBindView(view);
        CardStyleManager.onBindView(this, showView);
    }
}
