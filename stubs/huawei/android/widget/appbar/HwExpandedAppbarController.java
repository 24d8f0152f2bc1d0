// Stands in for the device vendor's framework HwExpandedAppbarController: the app bar over a page's content,
// holding a custom title view and a subtitle. This device has no expanding app bar: the bar keeps one height.
package huawei.android.widget.appbar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HwExpandedAppbarController {
    /** The framework layout (app bar over content) of the app, by name; the content goes into its "hwexpanded_appbar_content". */
    private static final String LAYOUT_NAME = "hwexpanded_appbar_layout";
    private static final String CONTENT_ID_NAME = "hwexpanded_appbar_content";

    public interface OnDragListener {
        void onDrag(int oldOffset, int newOffset);
    }

    private final Activity mActivity;
    private final LinearLayout mAppbar;
    private final TextView mTitle;
    private final TextView mSubTitle;
    private View mCustomView;
    private boolean mIsActived;
    private boolean mIsExpanded;

    public HwExpandedAppbarController(Activity activity) {
        mActivity = activity;
        mAppbar = new LinearLayout(activity);
        mAppbar.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(activity);
        mTitle.setVisibility(View.GONE);
        mAppbar.addView(mTitle);
        mSubTitle = new TextView(activity);
        mSubTitle.setVisibility(View.GONE);
        mAppbar.addView(mSubTitle);
    }

    public int getLayoutRes(int type) {
        return mActivity.getResources().getIdentifier(LAYOUT_NAME, "layout", mActivity.getPackageName());
    }

    /** Puts the app bar at the top of the frame's content area and the content layout under it. */
    public void setContentView(int layoutRes, View root) {
        int id = mActivity.getResources().getIdentifier(CONTENT_ID_NAME, "id", mActivity.getPackageName());
        View found = id == 0 ? null : root.findViewById(id);
        ViewGroup content = found instanceof ViewGroup ? (ViewGroup) found : (ViewGroup) root;
        if (mAppbar.getParent() == null && content instanceof LinearLayout) {
            content.addView(mAppbar, 0);
        }
        LayoutInflater.from(mActivity).inflate(layoutRes, content, true);
    }

    public View getAppbar() {
        return mAppbar;
    }

    public void setCustomView(View view) {
        if (mCustomView != null) {
            mAppbar.removeView(mCustomView);
        }
        mCustomView = view;
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mAppbar.addView(view, 0);
        }
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public void setSubTitle(String subTitle) {
        mSubTitle.setText(subTitle);
        mSubTitle.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);
    }

    public void setSubTitleBehavior(int behavior) {
    }

    public void setBubbleCount(int count) {
    }

    public void setOnDragListener(OnDragListener listener) {
    }

    public void notifyContentOverScroll(int overScrollY) {
    }

    public boolean isActived() {
        return mIsActived;
    }

    public void setActived(boolean actived) {
        mIsActived = actived;
    }

    public void setExpanded(boolean expanded, boolean animate) {
        mIsExpanded = expanded;
    }

    /** 1 when expanded, 0 when collapsed. */
    public int getExpandedStatus() {
        return mIsExpanded ? 1 : 0;
    }

    public boolean isOverExpanded() {
        return false;
    }

    public int getMaxVisibleHeight() {
        return mAppbar.getHeight();
    }

    public int getMinVisibleHeight() {
        return mAppbar.getHeight();
    }

    public void reLayout() {
        mAppbar.requestLayout();
    }

    public void setImportantForAccessibility(int mode) {
        mAppbar.setImportantForAccessibility(mode);
    }
}
