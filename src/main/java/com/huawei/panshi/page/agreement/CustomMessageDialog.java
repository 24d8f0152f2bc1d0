/*
 * Alert dialog with a custom layout that shows an optional title, a message, and confirm and
 * cancel buttons, all configured through chained setters. onCreate finds the views, applies the
 * stored texts and wires both buttons to a ButtonListener. show() applies the texts again on every
 * call, so setter changes take effect on the next show. setLinkSpan works on the message view
 * directly, so it needs the views that onCreate creates and must come after the first show(). A
 * later show() with a message set replaces the spanned text with plain text.
 */
package com.huawei.panshi.page.agreement;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.huawei.hms.network.networkkit.api.RomUtil;
import com.huawei.petalmail.R;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

public class CustomMessageDialog extends AlertDialog {

    private Button cancelButton;
    private Button confirmButton;
    private HwTextView messageView;
    private HwTextView titleView;
    private String messageText;
    private String cancelText;
    private String confirmText;
    private String titleText;
    /**
     * -1 means no gravity override; updateViews also skips the value CENTER_HORIZONTAL.
     */
    private int titleGravity = -1;
    private boolean hideCancelButton = false;

    /**
     * While this is null, button taps do nothing. The listener is handed the dialog and has to
     * dismiss it itself, since neither button dismisses it.
     */
    public ButtonListener listener;

    public CustomMessageDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_custom_layout);
        // Outside touches do not cancel the dialog; the back key is not changed here.
        setCanceledOnTouchOutside(false);
        findViews();
        updateViews();
        bindButtonListeners();
    }

    @Override
    public void show() {
        // The first super.show() runs onCreate, so the views exist before updateViews runs here.
        super.show();
        updateViews();
    }

    public CustomMessageDialog setDialogMessage(final String messageText) {
        this.messageText = messageText;
        return this;
    }

    public CustomMessageDialog setCancelText(final String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public CustomMessageDialog setConfirmText(final String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public CustomMessageDialog setDialogTitle(final String titleText) {
        this.titleText = titleText;
        return this;
    }

    public void setLinkSpan(final String linkText, final ClickableSpan clk) {
        // Only the first occurrence of linkText is spanned. For the message "Read the Terms now"
        // and the link text "Terms", indexOf gives 9 and the span covers 9 to 14. If the text is
        // absent, the view is left unchanged.
        SpannableString spannableString = new SpannableString(messageView.getText());
        String messageStr = messageView.getText().toString();
        int messageStrIndex = messageStr.indexOf(linkText);
        if (messageStrIndex < 0) {
            return;
        }
        spannableString.setSpan(clk, messageStrIndex, messageStrIndex + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight hides the selection color that LinkMovementMethod paints on tap.
        // The movement method is what routes taps to the span.
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setText(spannableString);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public CustomMessageDialog setButtonListener(ButtonListener buttonListener) {
        this.listener = buttonListener;
        return this;
    }

    private void bindButtonListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onConfirm(CustomMessageDialog.this);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCancel(CustomMessageDialog.this);
                }
            }
        });
    }

    private void findViews() {
        // When RomUtil's ROM check is false, the layout root gets the mail_alertdialog_shape
        // drawable as its background.
        if (!RomUtil.isHuawei()) {
            View dialogView = findViewById(R.id.custom_dialog_layout);
            dialogView.setBackgroundResource(R.drawable.mail_alertdialog_shape);
        }
        cancelButton = findViewById(R.id.button2);
        confirmButton = findViewById(R.id.button1);
        titleView = findViewById(R.id.sns_custom_dialog_title);
        messageView = findViewById(R.id.sns_custom_dialog_message_rtl);
    }

    private void updateViews() {
        // An empty or null title hides the title view. An empty message keeps whatever text the
        // view already holds. Empty button texts fall back to the default confirm and cancel
        // strings.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
            if (titleGravity != -1 && Gravity.CENTER_HORIZONTAL != titleGravity) {
                titleView.setGravity(titleGravity);
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        } else {
            confirmButton.setText(R.string.petal_mail_dialog_confirm);
        }

        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        } else {
            cancelButton.setText(R.string.petal_mail_dialog_cancel);
        }
        updateCancelVisibility();

    }

    private void updateCancelVisibility() {
        if (hideCancelButton) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    public interface ButtonListener {
        void onConfirm(AlertDialog dialog);

        void onCancel(AlertDialog dialog);
    }
}
