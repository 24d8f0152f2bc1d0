/*
 * Shows or hides the S/MIME sign and encrypt icons in a conversation header according to two bits
 * of a flag value, and does nothing when S/MIME is disabled or the view is null.
 */
package com.android.mail.browse;

import android.view.View;
import android.widget.ImageView;

import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.email.R;

public class HwMessageHeaderViewExImpl extends HwMessageHeaderViewEx {
    @Override
    public void showSignOrEncryptIcon(View view, int showIcon) {
        if (SmimeUtilities.isSmimeEnabled() && view != null) {
            ImageView signImage = (ImageView) view.findViewById(R.id.conversation_subject_sign);
            ImageView encryptImage = (ImageView) view.findViewById(R.id.conversation_subject_encrypt);
            // The two bits are tested independently. A value of 18 (2 | 16) shows both icons, 2
            // shows only the sign icon, and 0 hides both.
            boolean canShowSign = (showIcon & 2) != 0;
            boolean canShowEncrypt = (showIcon & 16) != 0;
            if (canShowSign) {
                signImage.setVisibility(View.VISIBLE);
                signImage.setImageDrawable(signImage.getContext().getDrawable(R.drawable.ic_email_sign_list_mod));
            } else {
                signImage.setVisibility(View.GONE);
            }
            if (canShowEncrypt) {
                encryptImage.setVisibility(View.VISIBLE);
                encryptImage.setImageDrawable(encryptImage.getContext().getDrawable(R.drawable.ic_email_encryption_list_mod));
            } else {
                encryptImage.setVisibility(View.GONE);
            }
        }
    }
}
