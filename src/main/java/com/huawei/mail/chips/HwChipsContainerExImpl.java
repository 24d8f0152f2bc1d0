/*
 * Subclass of HwChipsContainerEx whose hooks act only when SmimeUtilities reports S/MIME enabled,
 * a flag read once per instance. It holds one GalCallback and forwards updateEncUi and
 * commitOneEntry to it. It also clears a recipient list and its edit text, and colors a chip's
 * text from the isEncEmail flag.
 */
package com.huawei.mail.chips;

import android.widget.TextView;

import com.android.emailcommon.security.SmimeUtilities;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.ChipsInterface;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;

public class HwChipsContainerExImpl<E extends ChipsInterface> extends HwChipsContainerEx<E> {
    private ChipsContainer.GalCallback mGalCallback;
    private boolean mIsSimieEnabled = SmimeUtilities.isSmimeEnabled();

    /**
     * With S/MIME off the callback is never stored and the getter returns null, so the forwarding
     * methods do nothing.
     */
    public void setGalCallBack(ChipsContainer.GalCallback galCallback) {
        if (this.mIsSimieEnabled) {
            this.mGalCallback = galCallback;
        }
    }

    public ChipsContainer.GalCallback getGalCallBack() {
        if (this.mIsSimieEnabled) {
            return this.mGalCallback;
        }
        return null;
    }

    public void updateEncUi() {
        if (this.mIsSimieEnabled && this.mGalCallback != null) {
            this.mGalCallback.updateEncUi();
        }
    }

    public void commitOneEntry(String reAddress) {
        if (this.mIsSimieEnabled && reAddress != null && this.mGalCallback != null) {
            this.mGalCallback.commitOneEntry(reAddress);
        }
    }

    /**
     * Clears the list and the editable text, then refreshes the encryption UI through the
     * callback, and finally resets the view with setText("").
     */
    public void clearAddressSmime(ArrayList<E> recipientList, ChipsEditText tv) {
        if (this.mIsSimieEnabled && tv != null && recipientList != null) {
            recipientList.clear();
            tv.getText().clear();
            if (this.mGalCallback != null) {
                this.mGalCallback.updateEncUi();
            }
            tv.setText("");
        }
    }

    public void setChipColor(TextView tv, boolean isEncEmail) {
        if (this.mIsSimieEnabled && tv != null) {
            // The attribute lookup falls back to functional_blue_text. That color marks chips with
            // isEncEmail true; all others turn red.
            int attrResId = HwUtils.getAttrResId(tv.getContext(), 33620227, R.color.functional_blue_text);
            if (isEncEmail) {
                tv.setTextColor(tv.getContext().getColor(attrResId));
            } else {
                tv.setTextColor(tv.getContext().getColor(R.color.emui_functional_red));
            }
        }
    }
}
