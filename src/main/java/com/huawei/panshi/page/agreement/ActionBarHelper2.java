/*
 * Sets an ActionBar to show one custom view and fills that view with a background colour, a tinted
 * navigation icon, an optional menu icon and a title. setup is the entry point. It stops when
 * either view is null, and otherwise runs initActionBar, then initNavigationIcon, then the menu
 * icon and margin steps, then the title. The navigation icon and menu icon are ViewStubs that
 * setup inflates itself. The colour argument is a colour resource id, not a packed ARGB value.
 */
package com.huawei.panshi.page.agreement;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.hms.network.networkkit.api.UiUtil;
import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.petalmail.R;

/**
 * 邮件页面标题栏工具类
 *
 */
public class ActionBarHelper2 {
    /**
     * create
     *
     * @param actionBar ActionBar
     * @param actionbarView setup actionbarView
     * @param context context
     * @param showMenu show menu
     * @param subMenuTitle subMenuTitle
     * @param oneMenuTitle oneMenuTitle
     * @param builderNavigationIcon builderNavigationIcon
     * @param builderMenuIcon builderMenuIcon
     * @param builderNavigationClickListener builderNavigationClickListener
     * @param builderMenuClickListener builderMenuClickListener
     * @param stubNotConsist stubNotConsist
     * @param actionBarColor actionBarColor
     */
    public static void setup(ActionBar actionBar, View actionbarView, Context context, boolean showMenu, String subMenuTitle, String oneMenuTitle,
                             Drawable builderNavigationIcon, Drawable builderMenuIcon, View.OnClickListener builderNavigationClickListener, View.OnClickListener builderMenuClickListener, ViewStub stubNotConsist, int actionBarColor) {
        // A null view or bar only logs a warning. Nothing on the bar is changed.
        if (actionbarView == null || actionBar == null) {
            NetworkLogger.logWarn("ActionBarExWrapper", "actionbarView or actionBar is null.", true);
            return;
        }

        initActionBar(actionBar, actionbarView);
        initNavigationIcon(actionbarView, context, builderNavigationIcon, builderNavigationClickListener, actionBarColor);
        // A stub passed in is used as given. Otherwise the menu stub is looked up inside
        // actionbarView, and the result is null if the layout has none, which skips the menu and
        // margin steps.
        ViewStub stub =
                stubNotConsist == null ? actionbarView.findViewById(R.id.hwappbarpattern_menu_icon_container) : stubNotConsist;
        showMenuIcon(showMenu, builderMenuIcon, builderMenuClickListener, stub);
        if (stub != null) {
            // getDimension returns pixels as a float and the cast truncates it, so 36.75 px
            // becomes a margin of 36. The margin is set whether or not the menu icon was shown.
            setStubMarginEnd(stub, (int) context.getResources().getDimension(R.dimen.m_12_dp));
        }
        TextView tv = actionbarView.findViewById(R.id.hwappbarpattern_title);
        if (tv != null) {
            // A null or empty subMenuTitle leaves the title text from the layout in place.
            if (!TextUtils.isEmpty(subMenuTitle)) {
                tv.setText(subMenuTitle);
            }
        }
    }

    /**
     * Inflates the stub only when the stub and icon are non-null and showMenu is true. It returns
     * true only when the inflated layout has no menu ImageView, and false in every other case. The
     * click listener is optional.
     */
    private static boolean showMenuIcon(boolean showMenu, Drawable builderMenuIcon, View.OnClickListener builderMenuClickListener, ViewStub stubNotConsist) {
        if (stubNotConsist != null && builderMenuIcon != null) {
            if (showMenu && builderMenuIcon != null) {
                View v = stubNotConsist.inflate();
                v.setVisibility(View.VISIBLE);
                ImageView iv = v.findViewById(R.id.hwappbarpattern_menu_icon);
                if (iv == null) {
                    return true;
                }

                iv.setImageDrawable(builderMenuIcon);
                iv.setVisibility(View.VISIBLE);
                if (builderMenuClickListener != null) {
                    iv.setOnClickListener(builderMenuClickListener);
                }
            }

        }
        return false;
    }

    /**
     * Makes the custom view visible and colours its background first, then inflates the navigation
     * stub if the layout still contains it. The icon drawable and the listener are each applied
     * only when non-null.
     */
    private static void initNavigationIcon(View actionbarView, Context context, Drawable builderNavigationIcon, View.OnClickListener builderNavigationClickListener, int actionBarColor) {

        actionbarView.setVisibility(View.VISIBLE);
        actionbarView.setBackgroundColor(context.getResources().getColor(actionBarColor));
        ViewStub navigationStub = actionbarView.findViewById(R.id.hwappbarpattern_navigation_icon_container);

        if (navigationStub != null) {
            View v = navigationStub.inflate();
            ImageView iv = v.findViewById(R.id.hwappbarpattern_navigation_icon);
            iv.setVisibility(View.VISIBLE);
            if (builderNavigationIcon != null) {
                // The drawable is not set directly. It goes through UiUtil.tintDrawable with the
                // primary text colour first.
                Drawable newIcon = UiUtil.tintDrawable(context, builderNavigationIcon, R.color.petal_mail_sdk_color_text_primary);
                iv.setImageDrawable(newIcon);
            }
            if (builderNavigationClickListener != null) {
                iv.setOnClickListener(builderNavigationClickListener);
            }
        }
    }

    /**
     * setStubMarginEnd set marginEnd.
     *
     * @param stub ViewStub
     * @param margin marginEnd value in pixels
     */
    public static void setStubMarginEnd(ViewStub stub, int margin) {
        ((ViewGroup.MarginLayoutParams)stub.getLayoutParams()).setMarginEnd(margin);
    }

    /**
     * init
     *
     * @param actionBar 标题栏
     * @param actionbarView 自定义标题栏View
     */
    public static void initActionBar(ActionBar actionBar, View actionbarView) {
        // setDisplayOptions with this single flag replaces the whole option mask, so title and
        // home display are cleared as well. The calls that follow state the same settings one by
        // one.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        // 是否显示返回按钮
        actionBar.setDisplayHomeAsUpEnabled(false);
        // 禁用home按钮
        actionBar.setHomeButtonEnabled(false);
        // 是否显示home图标
        actionBar.setDisplayShowHomeEnabled(false);
        // 去掉阴影
        actionBar.setElevation(0.0f);
        // MATCH_PARENT on both axes makes the custom view fill the bar.
        actionBar.setCustomView(actionbarView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }
}
