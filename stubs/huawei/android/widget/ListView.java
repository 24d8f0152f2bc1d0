// Stands in for the device vendor's framework ListView: Android's ListView with a delete of rows.
package huawei.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import java.util.List;

public class ListView extends android.widget.ListView {
    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Told as rows of a delete go away. */
    public interface DeleteAnimatorCallback {
        void remove(Object item);

        int getItemPosition(Object item);

        void notifyDataSetChanged();

        void notifyResult(boolean isSuccess);
    }

    /** Removes the items' rows; this device has no delete animation, so it is done at once. */
    public void deleteItemsWithAnimator(List<?> items, DeleteAnimatorCallback callback) {
        for (Object item : items) {
            callback.remove(item);
        }
        callback.notifyDataSetChanged();
        callback.notifyResult(true);
    }

    /** A tap on the status bar would scroll to the top; this device has no such tap. */
    public void setScrollTopEnable(boolean enable) {
    }
}
