/*
 * Builds a two-pane fragment layout with a bottom navigation bar whose tabs come from a TabItem
 * list, and keeps the bar, the split line and the toolbar padding in step with the current column
 * count. The constructor runs init once. Each refreshFragmentLayout then recomputes the split
 * mode, the column count, the left pane visibility in full screen, the bar width, the split line
 * and the action bar padding. On foldable screens a stored split flag and the display mode pick
 * the split mode. Reflection on platform extension classes checks for custom fold animation
 * support and triggers the animation when the screen width changes.
 */
package com.huawei.work.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.ui.MailActionBarView;
import com.huawei.android.app.HwFragmentLayout;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.FoldableScreenHelper;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.work.email.EmailModule;

import huawei.android.widget.HwBottomNavigationView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AllInOneFragmentLayout extends HwFragmentLayout {

    private static final String LOG_TAG = "AllInOneFragmentLayout";

    private Context mContext = null;

    /**
     * To show the bottom NavigationView
     */
    private HwBottomNavigationView mHwBottomNavigationView;

    /**
     * Read once in init; when false, the bar stays GONE and updateButtomNavigationViewVisible does
     * nothing.
     */
    private boolean mIsAppCollaborationEnable;

    /**
     * Holds the result of the last isTwoPane call.
     */
    private boolean mIsTwoPane;

    /**
     * Layout params shared by the bar; refreshFragmentLayout rewrites their width for one or two
     * columns.
     */
    private RelativeLayout.LayoutParams mBottomNavigationViewParams = null;

    private EmailModule mEmailModule;

    /**
     * Split switch value; only 0, together with display mode 1, selects split mode 1, so the
     * default of 1 selects split mode 0.
     */
    private int mSplitFlag = 1;

    public AllInOneFragmentLayout(Context context, ArrayList<TabItem> list, EmailModule mailModule) {
        super(context);
        init(context, list, mailModule);
    }

    /**
     * Returns early on a null context or an empty tab list, which leaves the bar and its params
     * null; later methods that check for them then skip their work. On foldable screens the split
     * flag is queried before the first split mode update, so that update uses the queried value
     * rather than the default.
     */
    private void init(Context context, ArrayList<TabItem> list, EmailModule mailModule) {
        if (context == null) {
            return;
        }
        this.mContext = context;
        if (list == null || list.size() == 0) {
            return;
        }
        if (!FoldableScreenHelper.isFoldableScreen()) {
            setSeparateDeviceSize(0.0, 10.0);
        }
        if (FoldableScreenHelper.isFoldableScreen()) {
            this.mSplitFlag = HwUtils.querySplitSwitch(mContext);
            updateFragmentLayoutSplitMode();
        }
        mHwBottomNavigationView = new HwBottomNavigationView(mContext);
        mHwBottomNavigationView.setId(R.id.hw_bottom_navigation_view);
        mHwBottomNavigationView.setPortLayout(true);
        mIsAppCollaborationEnable = HwUtility.isAppCollaborationEnable();
        if (!mIsAppCollaborationEnable) {
            mHwBottomNavigationView.setVisibility(View.GONE);
        }
        // The width starts from the left pane's current width; refreshFragmentLayout later sets it
        // to match the parent or to the left pane's layout width.
        mBottomNavigationViewParams = new RelativeLayout.LayoutParams(getLeftLayout().getWidth(),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mBottomNavigationViewParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        mBottomNavigationViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Tabs are added in list order before the bar is attached to this layout.
        setupTabs(list);
        addView(mHwBottomNavigationView, mBottomNavigationViewParams);
        getSplitLine().setVisibility(GONE);
        mEmailModule = mailModule;
        // mailModule and its activity must be non-null here, because the split line color is
        // resolved with the activity's theme.
        getSplitLine().setBackgroundColor(getResources().getColor(R.color.color_splitLine,
                mEmailModule.getActivity().getTheme()));
    }

    private void setupTabs(ArrayList<TabItem> list) {
        int size = list.size();
        for(int i=0; i<size; i++) {
            TabItem tabItem = list.get(i);
            int iconResourceId = tabItem.getIconResourceId();
            addTab(tabItem.getTitle(), iconResourceId);
        }
    }

    /**
     * Does nothing when init returned before creating the bar or storing a context.
     */
    private void addTab(String title, int drawableId) {
        if (null != mHwBottomNavigationView && null != mContext) {
            Drawable drawable = mContext.getDrawable(drawableId);
            mHwBottomNavigationView.addMenu(title, drawable);
        }
    }

    /**
     * The split mode is set before the superclass refresh, and the column count is read after it.
     * In full screen with two columns the left pane is hidden. With one column the bar spans the
     * parent, and the width is set only when it differs. With two columns the bar matches the left
     * pane's width. Any other count is logged and the width is left as it is. The split line and
     * the action bar padding then follow the same column count.
     */
    @Override
    protected void refreshFragmentLayout() {
        updateFragmentLayoutSplitMode();
        super.refreshFragmentLayout();
        int columnNumber = calculateColumnsNumber();
        // Full screen shows the right pane alone across the width, the list hidden.
        if (mEmailModule != null && mEmailModule.getController() != null
                && mEmailModule.getController().isCurrentFullScreenMode() && columnNumber == 2) {
            getLeftLayout().setVisibility(GONE);
        }
        // The pane work above still runs when init returned early; only the bar, split line and
        // toolbar steps are skipped.
        if (null == mHwBottomNavigationView || null == mBottomNavigationViewParams) {
            return;
        }

        LogUtils.info(LOG_TAG, "refreshFragmentLayout-->column : " + columnNumber);
        if (columnNumber == 1) {
            if (mBottomNavigationViewParams.width != RelativeLayout.LayoutParams.MATCH_PARENT) {
                mBottomNavigationViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                mHwBottomNavigationView.setLayoutParams(mBottomNavigationViewParams);
            }
        } else if (columnNumber == 2) {
            if (mHwBottomNavigationView != null) {
                mBottomNavigationViewParams.width = getLeftLayout().getLayoutParams().width;
                mHwBottomNavigationView.setLayoutParams(mBottomNavigationViewParams);
            }
        } else {
            LogUtils.warn(LOG_TAG, "refreshFragmentLayout--> illegal columnNumber");
        }

        updateSplitLineVisible(columnNumber);

        if (mEmailModule != null && mEmailModule.getController() != null) {
            MailActionBarView actionbar = mEmailModule.getController().getActionBarView();
            if (actionbar != null) {
                actionbar.updateToolbarPadding(false, columnNumber);
            }
            return;
        }
        LogUtils.warn(LOG_TAG, "refreshFragmentLayout -> getController failed");
    }

    /**
     * Recomputes the column count from the current state before applying the two-column rule.
     */
    public void updateSplitLineVisible(){
        int columnsNumber = calculateColumnsNumber();
        updateSplitLineVisible(columnsNumber);
    }

    /**
     * Only two columns change the line: it is hidden when there are no accounts or the left pane
     * is (full screen). With one column its visibility stays as it was.
     */
    private void updateSplitLineVisible(int columnsNumber){
        if(columnsNumber == 2){
            int accountSize = MailAppProvider.getAccountSize();
            getSplitLine().setVisibility((accountSize == 0 || getLeftLayout().getVisibility() == GONE)
                    ? GONE : VISIBLE);
        }
    }

    /**
     * A null listener or a missing bar leaves the bar's listener unchanged.
     */
    public void setBottomNavigationViewListener(HwBottomNavigationView.BottemNavListener listener) {
        if (null != mHwBottomNavigationView && null != listener) {
            mHwBottomNavigationView.setBottemNavListener(listener);
        }
    }

    /**
     * Marks the tab at the given position as checked; does nothing if the bar was never created.
     */
    public void setDefaultBottomNavigationView(int position) {
        if (mHwBottomNavigationView == null) {
            return;
        }
        mHwBottomNavigationView.setItemChecked(position);
    }

    /**
     * Makes the bar follow the left pane's visibility, but only when app collaboration is enabled;
     * otherwise the bar keeps the GONE state set in init.
     */
    public void updateButtomNavigationViewVisible() {
        if (!mIsAppCollaborationEnable) {
            return;
        }
        if (getLeftLayout().getVisibility() == View.GONE) {
            mHwBottomNavigationView.setVisibility(View.GONE);
        } else {
            mHwBottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the new rate and refreshes at once, so the bar width, split line and toolbar padding
     * are recomputed.
     */
    public void changeDisplayRate(float rate) {
        setDisplayRate(rate);
        refreshFragmentLayout();
    }

    /**
     * Runs displayAnimation unless the screen is e-ink or the current configuration reports custom
     * fold animation support. The support check receives a copy of the resource configuration.
     */
    public void setAnimationEnable() {
        // no animation on e-ink screens
        if (HwUtils.isEink()) {
            return;
        }

        Configuration config = new Configuration(getResources().getConfiguration());
        if(isSupportCustomFoldAnimation(config)){
            return;
        }

        displayAnimation();
    }

    /**
     * Scales screenWidthDp by densityDpi / 160 before asking for the column count. For example,
     * 360 dp at 480 dpi gives 360 * 480 / 160 = 1080. Two columns count as two panes, and the
     * result is also kept in mIsTwoPane.
     */
    public boolean isTwoPane() {
        Configuration config = getResources().getConfiguration();
        int minWidthDp = config.screenWidthDp * config.densityDpi / 160;
        int columns = calculateColumnsNumber(config.orientation, minWidthDp);
        mIsTwoPane = (columns == 2);
        return mIsTwoPane;
    }

    /**
     * Does nothing on non-foldable screens. Split mode 1 requires split flag 0 and display mode 1;
     * every other combination gives split mode 0. For example, flag 1 with display mode 1 gives
     * split mode 0.
     */
    private void updateFragmentLayoutSplitMode(){
        if(!FoldableScreenHelper.isFoldableScreen()){
            return;
        }
        if (mSplitFlag == 0 && (FoldableScreenHelper.getDisplayMode() == 1)) {
            setSplitMode(1);
        } else {
            setSplitMode(0);
        }
    }

    /**
     * Only stores the flag; it takes effect at the next refreshFragmentLayout, which calls
     * updateFragmentLayoutSplitMode.
     */
    public void updateSpiltFlag(int splitFlag) {
        this.mSplitFlag = splitFlag;
    }

    /**
     * This functions enables or disables the custom fold animation
     * @param lp Current window layout parameters
     * @param methodName Name of the LayoutParamsEx method to invoke with the custom fold animation flag
     */
    public void addOrClearUseCustomFoldAnimation(WindowManager.LayoutParams lp, String methodName) {
        // Looks up LayoutParamsEx by reflection, wraps lp in a new instance and calls methodName
        // with its FLAG_USE_CUSTOM_FOLDANIMATION value, or with -1 when that value is not an
        // Integer. methodName must be declared on LayoutParamsEx itself, because getDeclaredMethod
        // skips inherited methods. Any reflection failure is logged and not rethrown.
        try {
            Class clazzLayoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Field FLAG_USE_CUSTOM_FOLDANIMATION =
                    clazzLayoutParamsEx.getField("FLAG_USE_CUSTOM_FOLDANIMATION");
            Object object = FLAG_USE_CUSTOM_FOLDANIMATION.get(null);
            int flag = object instanceof Integer ? (int) object : -1;
            Constructor constructor = clazzLayoutParamsEx.getConstructor(new Class[]{WindowManager.LayoutParams.class});
            Object objLayoutParamsEx = constructor.newInstance(lp);
            Method method = clazzLayoutParamsEx.getDeclaredMethod(methodName, new Class[]{int.class});
            method.invoke(objLayoutParamsEx, flag);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            LogUtils.error("AllInOneFragmentLayout", "addOrClearUseCustomFold " +
                    "ClassNotFoundException or NoSuchMethodException or NoSuchFieldException");
        } catch (IllegalAccessException e) {
            LogUtils.error("AllInOneFragmentLayout", "addOrClearUseCustomFold IllegalAccessException");
        } catch (InvocationTargetException | InstantiationException e) {
            LogUtils.error("AllInOneFragmentLayout", "addOrClearUseCustomFold "
                    + "InvocationTargetException or InstantiationException");
        }
    }

    /**
     * Prepares action for smooth fold animation on folding screens
     * @param cfg Previous screen configuration
     * @param config Current screen configuration
     */
    public void prepareFoldAnimation(Configuration cfg, Configuration config) {
        // The checks run in order: foldable screen, both configurations present with custom fold
        // support, same orientation, then a changed width. Any failed check returns without
        // animating.
        if (!FoldableScreenHelper.isFoldableScreen()) {
            return;
        }
        if (cfg == null || config == null || !isSupportCustomFoldAnimation(config)) {
            LogUtils.warn(LOG_TAG,
                    "prepareFoldAnimation config is null or device not support executing custom actions");
            return;
        }
        // If this is an orientation change, no need for this animation
        if (cfg.orientation != config.orientation) {
            LogUtils.warn(LOG_TAG, "prepareFoldAnimation device orientation is changed");
            return;
        }
        // If the screen width has not changed, no need for this animation
        if (cfg.screenWidthDp == config.screenWidthDp) {
            LogUtils.warn(LOG_TAG, "prepareFoldAnimation screenWidthDp not changed");
            return;
        }

        // Flag is 1 when the screen width shrinks, 0 when it grows
        int flag = cfg.screenWidthDp > config.screenWidthDp ? 1 : 0;
        LogUtils.info(LOG_TAG, "prepareFoldAnimation flag = " + flag);
        addFoldAnimation(flag);
    }

    /**
     * Reads FLAG_USE_CUSTOM_FOLDANIMATION from LayoutParamsEx and the extension flag of config
     * through ConfigurationEx, and reports support when the two share a set bit. For example, 6 &
     * 4 = 4 gives true and 6 & 1 = 0 gives false. A value that is not an Integer becomes -1, with
     * all bits set, so the result then depends on the other value alone. Any reflection failure
     * yields false.
     */
    private boolean isSupportCustomFoldAnimation(Configuration config) {
        boolean result = false;
        try {
            Class clazzLayoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Field FLAG_USE_CUSTOM_FOLDANIMATION =
                    clazzLayoutParamsEx.getField("FLAG_USE_CUSTOM_FOLDANIMATION");
            Object objField = FLAG_USE_CUSTOM_FOLDANIMATION.get(null);

            Class clazzConfigurationEx = Class.forName("com.huawei.android.content.res.ConfigurationEx");
            Constructor constructor = clazzConfigurationEx.getConstructor(new Class[]{Configuration.class});
            Object objConfigurationEx = constructor.newInstance(config);
            Method getExtFlag = clazzConfigurationEx.getDeclaredMethod("getExtFlag");
            Object objResult = getExtFlag.invoke(objConfigurationEx);
            int flage = objResult instanceof Integer ? (int) objResult : -1;
            int flagField = objField instanceof Integer ? (int) objField : -1;
            int and = flage & flagField;
            if (and != 0) {
                result = true;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            LogUtils.error(LOG_TAG, "isSupportCustomFoldAnimation " +
                    "ClassNotFoundException or NoSuchMethodException or NoSuchFieldException");
        } catch (IllegalAccessException e) {
            LogUtils.error(LOG_TAG, "isSupportCustomFoldAnimation IllegalAccessException");
        } catch (InvocationTargetException | InstantiationException e) {
            LogUtils.error(LOG_TAG, "isSupportCustomFoldAnimation "
                    + "InvocationTargetException or InstantiationException");
        }
        return result;
    }

    /**
     * Calls doFoldAnimation on this layout through reflection; getMethod finds it only if it is
     * public. Failures are logged and not rethrown.
     */
    private void addFoldAnimation(int flag) {
        try {
            Class clazzLayout = Class.forName("com.huawei.android.app.HwFragmentLayout");
            Method doFoldAnimation = clazzLayout.getMethod("doFoldAnimation", new Class[]{int.class});
            doFoldAnimation.invoke(this, flag);
        } catch (ClassNotFoundException | NoSuchMethodException  e) {
            LogUtils.error(LOG_TAG, "addFoldAnimation ClassNotFoundException or NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.error(LOG_TAG, "addFoldAnimation IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.error(LOG_TAG, "addFoldAnimation InvocationTargetException");
        }
    }
}
