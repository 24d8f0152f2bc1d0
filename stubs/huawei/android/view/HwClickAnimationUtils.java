// Stands in for the device vendor's framework HwClickAnimationUtils: the press and release scale of a clicked view.
package huawei.android.view;

import android.view.View;

public class HwClickAnimationUtils {
    public static void startActionDownAnimation(View view, float scale) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(100).start();
    }

    public static void startActionUpAnimation(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
    }
}
