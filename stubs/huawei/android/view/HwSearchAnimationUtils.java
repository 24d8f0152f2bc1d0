// Stands in for the device vendor's framework HwSearchAnimationUtils: fades the cover view of a search in and out.
package huawei.android.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

public class HwSearchAnimationUtils {
    public static Animator getSearchFixedOpenAnimator(Activity activity, View coverView) {
        return ObjectAnimator.ofFloat(coverView, View.ALPHA, 0f, 1f);
    }

    public static Animator getSearchFixedCloseAnimator(Activity activity, View coverView) {
        return ObjectAnimator.ofFloat(coverView, View.ALPHA, 1f, 0f);
    }
}
