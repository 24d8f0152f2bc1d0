/*
 * Clickable text span that runs a callback when tapped and draws its text in a theme accent color
 * and medium typeface, without underline.
 */
package com.huawei.aitranslation;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

public class NoUnderlineSpan extends ClickableSpan {
    private Context mContext;

    private Typeface mHwChineseMediumFont;

    private HyperlinkToActivity mHyperlinkToActivity;

    public NoUnderlineSpan(Context context, HyperlinkToActivity hyperlinkToActivity) {
        this.mContext = context;
        this.mHyperlinkToActivity = hyperlinkToActivity;
        mHwChineseMediumFont = HwUtils.getHwChineseMediumTypeface();
    }

    @Override
    public void onClick(View view) {
        // A null callback makes the tap do nothing.
        if (mHyperlinkToActivity != null) {
            mHyperlinkToActivity.startAction();
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // super applies the link color and underline first; the lines below override them, and a
        // null context or typeface leaves that default in place.
        super.updateDrawState(tp);
        if (mContext != null) {
            // theme attribute for the EMUI functional color, falling back to functional blue
            int accentColor = HwUtils.getAttrResId(mContext,
                    33620227, R.color.emui_functional_blue);
            tp.setColor(mContext.getColor(accentColor));
        }

        if (mHwChineseMediumFont != null) {
            tp.setTypeface(mHwChineseMediumFont);
        }
        tp.setUnderlineText(false);
    }

    /**
     * Implemented by the owner of the text to act on the tap.
     */
    public interface HyperlinkToActivity {

        void startAction();
    }

}
