/*
 * Clickable span that keeps ClickSpan's background and no-underline drawing, but sets the color
 * after the super call so its text uses the color_0a59f7 resource.
 */
package com.huawei.panshi.page.agreement;

import android.content.Context;
import android.text.TextPaint;

import com.huawei.petalmail.R;

public class BrandLinkSpan extends ClickSpan {
    private Context context2;

    public BrandLinkSpan(final Context context) {
        super(context);
        context2 = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(context2.getResources().getColor(R.color.color_0a59f7, null));
    }
}
