/*
 * Clickable text span that draws its text in the functional blue color with no underline. It adds
 * a gray background only while its highlighted flag is set and clears it to 0 otherwise. Drawing
 * and clicks are both logged, and onClick does nothing more, so subclasses override it to act.
 */
package com.huawei.panshi.page.agreement;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.petalmail.R;

public class ClickSpan extends ClickableSpan {
    private Context context;
    private boolean highlighted;

    public ClickSpan(Context context) {
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(context.getResources().getColor(R.color.emui_functional_blue));
        if (highlighted) {
            ds.bgColor = context.getResources().getColor(R.color.emui_color_gray_1);
        } else {
            ds.bgColor = 0;
        }
        ds.setUnderlineText(false);
        NetworkLogger.logInfo("ClickSpan", "updateDrawState", true);
    }

    @Override
    public void onClick(View widget) {
        NetworkLogger.logInfo("ClickSpan", "onclick", true);
    }
}
