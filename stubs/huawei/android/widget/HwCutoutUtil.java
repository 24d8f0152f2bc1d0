// Stands in for the device vendor's framework HwCutoutUtil: a screen without a cutout and with a navigation bar.
package huawei.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowInsets;

public class HwCutoutUtil {
    public static boolean getDisplayCutoutStatus(Context context) {
        return false;
    }

    public static boolean isNavigationBarExist(Activity activity) {
        return true;
    }

    public static boolean needDoCutoutFit(View view, Activity activity) {
        return false;
    }

    public void checkCutoutStatus(WindowInsets insets, View view, Activity activity) {
    }

    /** No cutout: the view keeps the paddings it had. */
    public void doCutoutPadding(View view, int left, int right) {
        view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
    }
}
