// Stands in for the device vendor's framework ScrollView: Android's ScrollView.
package huawei.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A tap on the status bar would scroll to the top; this device has no such tap. */
    public void setScrollTopEnable(boolean enable) {
    }
}
