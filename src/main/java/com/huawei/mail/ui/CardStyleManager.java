/*
 * Chooses a card background type for preference rows and list rows and passes it to CardDrawer,
 * together with whether a pressed background is wanted. A preference's type comes from its place
 * inside a parent PreferenceCategory. A list row's type comes from whether the rows just before
 * and after it exist and need a card. Every public method returns without drawing while the
 * private flag sIsUseCardStyle is false.
 */
package com.huawei.mail.ui;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.EmuiSwitchPreference;

public class CardStyleManager {

    private static final String TAG = "CardStyleManager";

    private static boolean sIsUseCardStyle = true;

    private CardStyleManager() {

    }

    /**
     * Apply the card background to the view of a preference
     *
     * @param preference preference being bound
     * @param view view of the preference
     */
    public static void onBindView(Preference preference, View view) {
        if (preference == null || view == null) {
            LogUtils.error(TAG, "params null");
            return;
        }
        // Category headers get no card background; only their children do.
        if (preference instanceof PreferenceCategory) {
            return;
        }

        if (!sIsUseCardStyle) {
            return;
        }

        CardDrawer.setViewCardBackground(view, getCardType(preference), isNeedPressBackground(preference));
    }

    /**
     * Rows that cannot be pressed, because they are unselectable or disabled, get no pressed
     * background, and neither do EmuiSwitchPreference rows; every other preference gets one.
     */
    private static boolean isNeedPressBackground(Preference lastPreference) {
        if (!lastPreference.isSelectable() || !lastPreference.isEnabled()) {
            return false;
        }
        if (lastPreference instanceof EmuiSwitchPreference) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A preference whose parent is not a PreferenceCategory, including one with no parent, gets 7,
     * the same value a lone child of a category gets.
     */
    private static int getCardType(Preference lastPreference) {
        PreferenceGroup groupParent = lastPreference.getParent();
        int ret = 7;
        if (groupParent instanceof PreferenceCategory) {
            ret = getChildCardType((PreferenceCategory) groupParent, lastPreference);
        }

        return ret;
    }

    /**
     * Compares by identity with the category's first and last child. Worked values: a middle child
     * stays 1, the first child alone gives 3, the last child alone gives 1 | 5 = 5, and an only
     * child is both, so it gives 3 | 5 = 7.
     */
    private static int getChildCardType(PreferenceCategory parent, Preference child) {
        Preference firstPreference = parent.getPreference(0);
        Preference lastPreference = parent.getPreference(parent.getPreferenceCount() - 1);
        int ret = 1;
        if (child == firstPreference) {
            ret = 3;
        }

        if (child == lastPreference) {
            ret |= 5;
        }
        return ret;
    }

    /**
     * Unlike onBindView, a list row asks for a pressed background whenever it is drawn.
     */
    public static void setListItemForCardBackground(View view,
            ListViewCardModeInterface listViewCardMode, int position) {
        if (listViewCardMode == null || view == null) {
            return;
        }

        if (!sIsUseCardStyle) {
            return;
        }

        CardDrawer.setViewCardBackground(view, getListItemCardType(listViewCardMode, position), true);
    }

    public static void setListItemForCardSelectedBackground(View view) {
        if (!sIsUseCardStyle) {
            return;
        }

        CardDrawer.setSelectedCardBackground(view);
    }

    /**
     * Computes the same card type as setListItemForCardBackground but passes it to CardDrawer's
     * Eink selected background.
     */
    public static void setListItemSelectedForCardBackground(View view,
            ListViewCardModeInterface listViewCardMode, int position) {
        if (listViewCardMode == null || view == null) {
            return;
        }
        if (!sIsUseCardStyle) {
            return;
        }
        CardDrawer.setSelectedCardBackgroundForEink(view, getListItemCardType(listViewCardMode, position));
    }

    /**
     * Uses the same values as getChildCardType, with neighbours that exist and need a card
     * standing in for siblings: no such neighbour gives 7, only the previous one gives 5, only the
     * next one gives 3, and both give 1. For example, if position - 1 exists and needs a card
     * while position + 1 exists but does not, the row gets 5. Both neighbours are queried
     * unchecked, so at the ends of the list isExist receives a position outside it.
     */
    private static int getListItemCardType(ListViewCardModeInterface listViewCardMode, int position) {
        boolean isAfterNeedSetCard = listViewCardMode.isExist(position + 1);
        boolean isBeforeNeedSetCard = listViewCardMode.isExist(position - 1);

        int ret = 7;
        if (isBeforeNeedSetCard || isAfterNeedSetCard) {
            if (isBeforeNeedSetCard) {
                if (!isAfterNeedSetCard) {
                    ret = listViewCardMode.isNeedSetCardBackground(position - 1) ?
                            5
                            : 7;
                } else if (!listViewCardMode.isNeedSetCardBackground(position + 1)
                        && !listViewCardMode.isNeedSetCardBackground(position - 1)) {
                    ret = 7;
                } else if (!listViewCardMode.isNeedSetCardBackground(position + 1)
                        && listViewCardMode.isNeedSetCardBackground(position - 1)) {
                    ret = 5;
                } else if (listViewCardMode.isNeedSetCardBackground(position + 1)
                        && !listViewCardMode.isNeedSetCardBackground(position - 1)) {
                    ret = 3;
                } else {
                    ret = 1;
                    LogUtils.debug(TAG, "type is default");
                }
            } else {
                // Only the next neighbour exists here: 3 if it needs a card, otherwise 7.
                ret = listViewCardMode.isNeedSetCardBackground(position + 1) ?
                        3
                        : 7;
            }
        }
        return ret;
    }
}
