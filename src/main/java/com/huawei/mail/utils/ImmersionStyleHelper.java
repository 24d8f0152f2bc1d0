/*
 * Decides whether the device theme suggests a dark foreground style, then adjusts icons and colors
 * to match. It calls a platform immersion-style class through reflection: first to fetch the
 * primary color, then to get the suggested foreground style for that color. The answer is cached
 * in static fields until resetStatusForImmersionStyle clears them. When isSuggestDarkStyle holds,
 * action bar image views always get their icons swapped for fixed drawables, and option menu items
 * do too, but only in landscape. It also reads a system accent color by resource name to tint
 * drawables, and switches the select-all menu item between its two states.
 */
package com.huawei.mail.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImmersionStyleHelper {
    /**
     * Class and method names are resolved at run time. If the class or either method is absent,
     * the lookup throws, and the callers fall back to NULL_COLOR.
     */
    private static final String CLS_IMMERSION_STYLE = "com.huawei.android.immersion.ImmersionStyle";

    private static final String GET_PRIMARY_COLOR = "getPrimaryColor";

    private static final String GET_SUGGEST_FOR_COLOR_STYLE = "getSuggestionForgroundColorStyle";

    private static final String TAG = "ImmersionStyleHelper";

    /**
     * Sentinel returned when a reflective call fails or returns a non-Integer; the cache also
     * holds it after a reset. It never equals SUGGESTION_DARK_STYLE, so a failed lookup reads as a
     * light style.
     */
    private static final int NULL_COLOR = -999;

    private static final int SUGGESTION_DARK_STYLE = 0;

    private static final String COLORFUL_EMUI_ANDROIDHWEXT = "colorful_emui";

    /**
     * Cache state shared by all callers. Once the flag is set, the stored value is returned
     * without reflection, even when that value is a stored failure, until
     * resetStatusForImmersionStyle clears both fields.
     */
    private static boolean sIsInitImmersionStyleFlag = false;

    private static int sCurrentSuggestionValue = NULL_COLOR;

    private ImmersionStyleHelper() {
        // do nothing
    }

    /**
     * Loads the immersion-style class, creates a fresh instance through its no-argument
     * constructor and invokes getPrimaryColor(Context) on it. Each caught exception is logged and
     * leaves the result at NULL_COLOR.
     */
    private static int getPrimaryColor(Context context) {
        int primaryColor = NULL_COLOR;
        try {
            Class<?> othersClass = Class.forName(CLS_IMMERSION_STYLE);
            Method method = othersClass.getMethod(GET_PRIMARY_COLOR, new Class[]{Context.class});
            Object objectTemp = method.invoke(othersClass.newInstance(), context);
            // A null or non-Integer return keeps the sentinel.
            if (objectTemp instanceof Integer) {
                primaryColor = (Integer) objectTemp;
            }
            LogUtils.debug(TAG, "getPrimaryColor->ImmersionStyle.getPrimaryColor() rtn:" + primaryColor);
        } catch (ClassNotFoundException e) {
            LogUtils.error(TAG, "getPrimaryColor->ImmersionStyle.getPrimaryColor() ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.error(TAG, "getPrimaryColor->ImmersionStyle.getPrimaryColor() NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.error(TAG, "getPrimaryColor->ImmersionStyle.getPrimaryColor() IllegalAccessException");
        } catch (InvocationTargetException e) {
            LogUtils.error(TAG, "getPrimaryColor->ImmersionStyle.getPrimaryColor() InvocationTargetException");
        } catch (InstantiationException e) {
            LogUtils.error(TAG, "getPrimaryColor->ImmersionStyle.getPrimaryColor() InstantiationException");
        }
        return primaryColor;
    }

    /**
     * Same reflective path as the Context overload, but passes the primary color as an int
     * argument. Callers compare the result with SUGGESTION_DARK_STYLE, where 0 means dark.
     */
    private static int getSuggestionForgroundColorStyle(int primaryColor) {
        int rtn = NULL_COLOR;
        try {
            Class<?> othersClass = Class.forName(CLS_IMMERSION_STYLE);
            Method method = othersClass.getMethod(GET_SUGGEST_FOR_COLOR_STYLE, int.class);
            Object objectTemp = method.invoke(othersClass.newInstance(), primaryColor);
            if (objectTemp instanceof Integer) {
                rtn = (Integer) objectTemp;
            }
            LogUtils.debug(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() rtn:" + rtn);
        } catch (ClassNotFoundException e) {
            LogUtils.error(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.error(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() NoSuchMethodException");
        } catch (IllegalAccessException e) {
            LogUtils.error(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() IllegalAccessException");
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() IllegalArgumentException");
        } catch (InvocationTargetException e) {
            LogUtils.error(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() InvocationTargetException");
        } catch (InstantiationException e) {
            LogUtils.error(TAG, "ImmersionStyle.getSuggestionForgroundColorStyle() InstantiationException");
        }
        return rtn;
    }

    private static int getSuggestionForgroundColorStyle(Context context) {
        // A null context only logs a warning; the lookup still runs and receives the null.
        if (context == null) {
            LogUtils.warn(TAG, "getSuggestionForgroundColorStyle->context = null ");
        }
        if (sIsInitImmersionStyleFlag) {
            LogUtils.debug(TAG, "getSuggestionForgroundColorStyle->has already init immersion style");
            return sCurrentSuggestionValue;
        }
        // The flag is set before the lookups, so a failing lookup is tried only once and its
        // NULL_COLOR is cached. Later calls skip reflection until a reset.
        sIsInitImmersionStyleFlag = true;
        int primaryColor = getPrimaryColor(context);
        // Returns before the second reflective call, because there is no primary color to pass on.
        if (primaryColor == NULL_COLOR) {
            LogUtils.warn(TAG, "getSuggestionForgroundColorStyle getPrimaryColor failed. ");
            sCurrentSuggestionValue = primaryColor;
            return sCurrentSuggestionValue;
        }
        int suggestColor = getSuggestionForgroundColorStyle(primaryColor);
        if (suggestColor == NULL_COLOR) {
            LogUtils.warn(TAG, "getSuggestionForgroundColorStyle->getSuggestionForgroundColorStyle failed. ");
            sCurrentSuggestionValue = suggestColor;
            return sCurrentSuggestionValue;
        } else {
            LogUtils.debug(TAG, "getSuggestionForgroundColorStyle->getSuggestionForgroundColorStyle success. suggestColor:" + suggestColor);
            sCurrentSuggestionValue = suggestColor;
            return suggestColor;
        }
    }

    /**
     * Get whether EMUI unified color scheme is black and white subject
     *
     * @param context context
     * @return boolean
     */
    public static boolean isSuggestDarkStyle(Context context) {
        // Example: a suggested style of 0 gives true, while 1 or the -999 sentinel gives false.
        int type = getSuggestionForgroundColorStyle(context);
        return type == SUGGESTION_DARK_STYLE;

    }

    /**
     * deal with action item in actionbar
     *
     * @param context context
     * @param view    MenuItem view
     */
    public static void immersionStyleForActionBar(Context context, View view) {
        if (context == null || view == null) {
            LogUtils.warn(TAG, "immeserionStyleForActionBar -> directly return for context == null or view == null");
            return;
        }
        // This check runs again in every recursive call, but after the first call it is answered
        // from the cache.
        boolean suggestDarkStyle = isSuggestDarkStyle(context);
        if (suggestDarkStyle) {
            // Walks the view tree depth first, so image views nested at any depth inside groups
            // are reached.
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View itemView = viewGroup.getChildAt(index);
                    immersionStyleForActionBar(context, itemView);
                }
            } else if (view instanceof ImageView) {
                if (context.getResources() == null) {
                    return;
                }
                int vid = view.getId();
                // Only image views with these two ids get replacement drawables; every other image
                // view keeps its own.
                if (vid == R.id.vip) {
                    ((ImageView) view).setImageDrawable(context.getDrawable(R.drawable.ic_vip));
                } else if (vid == R.id.end_icon) {
                    ((ImageView) view).setImageDrawable(context.getDrawable(R.drawable.ic_action_ok_immersion));
                } else {
                    LogUtils.debug(TAG, "immeserionStyleForActionBar -> view is ImageView, do nothing");
                }
            } else {
                LogUtils.debug(TAG, "immeserionStyleForActionBar -> do nothing");
            }
        } else {
            LogUtils.debug(TAG, "immeserionStyleForActionBar -> suggestionStyle is SUGGESTION_LIGHT");
        }
    }

    /**
     * reset immersion style init status
     */
    public static void resetStatusForImmersionStyle() {
        LogUtils.debug(TAG, "resetStatusForImmersionStyle()");
        // Both fields are cleared together, so the next isSuggestDarkStyle call repeats the
        // reflective lookups instead of returning the old answer.
        sIsInitImmersionStyleFlag = false;
        sCurrentSuggestionValue = NULL_COLOR;
    }

    /**
     * when change theme from Immersive style to Android's default style.
     * The color of the EMUI Icon needs to change.
     *
     * @param context context
     * @param item    menu item
     */
    private static void immersionStyleForMenuItem(Context context, MenuItem item) {
        if (context == null || item == null) {
            LogUtils.warn(TAG, "immsersionStyleForMenuItem failed");
            return;
        }
        int itemId = item.getItemId();
        Drawable drawable = item.getIcon();
        // Items without an icon are left alone, so an item shown only as text never gains an icon.
        if (drawable == null) {
            return;
        } else if (itemId == R.id.compose) {
            item.setIcon(context.getDrawable(R.drawable.ic_email_menu_add_normal));
        } else if (itemId == R.id.search) {
            item.setIcon(context.getDrawable(R.drawable.ic_search));
        } else if (itemId == R.id.delete) {
            // Delete, discard drafts and change folders all share this trash drawable. Compose and
            // add account likewise share the add drawable.
            item.setIcon(context.getDrawable(R.drawable.ic_menu_trash_holo_light));
        } else if (itemId == R.id.reply) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_reply_holo_light));
        } else if (itemId == R.id.reply_all) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_reply_all_holo_light));
        } else if (itemId == R.id.forward) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_forward_holo_light));
        } else if (itemId == R.id.discard_drafts) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_trash_holo_light));
        } else if (itemId == R.id.read) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_mark_read_holo_light));
        } else if (itemId == R.id.unread) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_mark_unread_holo_light));
        } else if (itemId == R.id.move_to) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_move_to_holo_light));
        } else if (itemId == R.id.select_all) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_selectall));
        } else if (itemId == R.id.change_folders) {
            item.setIcon(context.getDrawable(R.drawable.ic_menu_trash_holo_light));
        } else if (itemId == R.id.add_new_account) {
            item.setIcon(context.getDrawable(R.drawable.ic_email_menu_add_normal));
        } else {
            LogUtils.debug(TAG, "immsersionStyleForMenuItem do nothing.");
        }
    }

    /**
     * when change theme from Immersive style to Android's default style.
     * The color of the EMUI Icon needs to change.
     *
     * @param menu    menu
     * @param context context
     */
    public static void immersionStyleForOptionMenu(Context context, Menu menu) {
        if (context == null || menu == null) {
            return;
        }
        // Icons are swapped only when the dark style is suggested and the resources report
        // landscape orientation; otherwise the menu is left unchanged.
        if (ImmersionStyleHelper.isSuggestDarkStyle(context)
            && HwUtils.isOrientationLandscape(context.getResources())) {
            // Only top-level items are visited; items inside submenus are not reached.
            int size = menu.size();
            for (int index = 0; index < size; index++) {
                MenuItem item = menu.getItem(index);
                immersionStyleForMenuItem(context, item);
            }
        }

    }

    /**
     * get accent Color in Devices Dark Immersive Style.
     * The color of the footerView Icon needs to change.
     *
     * @param resources resources
     * @return int
     */
    public static int getControlColor(Resources resources) {
        int resId = 0;
        int controlColor = 0;
        if (resources != null) {
            // Looks up a color named colorful_emui in the androidhwext package. getIdentifier
            // returns 0 when no such resource exists, and the method then returns 0 as well.
            resId = resources.getIdentifier(COLORFUL_EMUI_ANDROIDHWEXT, "color", "androidhwext");
            if (resId != 0) {
                controlColor = resources.getColor(resId);
            }
        }
        return controlColor;
    }

    /**
     * update select all menu's resource
     *
     * @param context           context
     * @param isSelectedAllMail isSelectedAllMail
     * @param selectAllItem     selectAllItem
     */
    public static void setMenuSelectAllCheckedOrNot(Context context, boolean isSelectedAllMail, MenuItem selectAllItem) {
        if (selectAllItem == null) {
            LogUtils.warn(TAG, "setSelectAllMenuCheckedOrNot-> menu is null");
            return;
        }
        // Example: with isSelectedAllMail true, the item gets the deselect-all title, the checked
        // icon and a checked state. With false, it gets the select-all title, the plain icon and
        // an unchecked state.
        int selectAllString = isSelectedAllMail ? R.string.action_mode_deselect_all : R.string.action_mode_select_all;
        int selectAllIcon = isSelectedAllMail ? R.drawable.ic_menu_selectall_checked : R.drawable.ic_menu_selectall;

        selectAllItem.setIcon(selectAllIcon);
        selectAllItem.setTitle(selectAllString);
        selectAllItem.setChecked(isSelectedAllMail);
    }

    /**
     * change Drawable Color
     *
     * @param drawable  drawable
     * @param resources resources
     */
    public static void changeDrawableColor(Drawable drawable, Resources resources) {
        int controlColor = ImmersionStyleHelper.getControlColor(resources);
        // A control color of 0 means the resource was missing or resources were null; in that case
        // the drawable's tint is left unchanged.
        if (controlColor != 0) {
            drawable.setTint(controlColor);
        }
    }
}
