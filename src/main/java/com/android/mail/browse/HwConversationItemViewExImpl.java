/*
 * Marks conversation list rows with S/MIME signed or encrypted state. setSecurity stores a flag
 * word, and initSignAndEncrypt, initAttachmentEx and initSnippetEx read its bits to choose the
 * icons, the attachment icon's visibility and the snippet text. onFinishInflate has to run before
 * initSignAndEncrypt, because the two image views are looked up there. When S/MIME is disabled,
 * every method leaves the row unchanged.
 */
package com.android.mail.browse;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.email.R;

public class HwConversationItemViewExImpl extends HwConversationItemViewEx {

    private ImageView mSignImageView;

    private ImageView mEncryptImageView;

    /**
     * Read once when the instance is created and not checked again later.
     */
    private boolean mIsSmimeEnable = SmimeUtilities.isSmimeEnabled();

    private int mSecurity;

    @Override
    public void onFinishInflate(ConversationItemView currView) {
        if (mIsSmimeEnable) {
            mSignImageView = (ImageView) currView.findViewById(R.id.sign);
            mEncryptImageView = (ImageView) currView.findViewById(R.id.encrypt);
        }
    }

    @Override
    public void initSignAndEncrypt() {
        if (!mIsSmimeEnable) {
            return;
        }

        // Zero hides both icons; any value with bit 0x10 set shows only the encrypt icon, and any
        // other nonzero value shows only the sign icon.
        if (mSecurity == 0) {
            mEncryptImageView.setVisibility(View.GONE);
            mSignImageView.setVisibility(View.GONE);
        } else if ((mSecurity & 0x10) != 0) {
            mEncryptImageView.setVisibility(View.VISIBLE);
            mSignImageView.setVisibility(View.GONE);
            mEncryptImageView.setImageDrawable(mEncryptImageView.getContext().getDrawable(
                    R.drawable.ic_email_encryption_list));
        } else {
            mSignImageView.setVisibility(View.VISIBLE);
            mEncryptImageView.setVisibility(View.GONE);
            mSignImageView.setImageDrawable(mSignImageView.getContext().getDrawable(
                    R.drawable.ic_email_sign_list));
        }
    }

    @Override
    public void initAttachmentEx(ImageView attachmentIcon, boolean isUnRead) {
        if (attachmentIcon == null || !mIsSmimeEnable) {
            return;
        }

        // Visibility changes only when bit 1 is set: with 0x10 the icon shows, otherwise it shows
        // only on unread rows that also carry bit 8. Example: 0x09 unread shows, 0x09 read hides,
        // 0x00 leaves it untouched.
        if ((mSecurity & 1) != 0) {
            if ((mSecurity & 0x10) != 0) {
                attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                if (isUnRead && ((mSecurity & 8) != 0)) {
                    attachmentIcon.setVisibility(View.VISIBLE);
                } else {
                    attachmentIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setSecurity(int gSecurity) {
        if (mIsSmimeEnable) {
            mSecurity = gSecurity;
        }
    }

    @Override
    public String initSnippetEx(Context context, String snippet) {
        if ((context != null) && mIsSmimeEnable && ((mSecurity & 0x10) != 0)) {
            // Encrypted rows show a fixed resource string in place of the message snippet.
            return context.getResources().getString(R.string.encrypt_eamil);
        }

        return snippet;
    }
}
